/* Replacement for the treasury base module's TmcDataServiceHelper: load, clone and save of
 * business objects, delegating to the host's BusinessDataServiceHelper and SaveServiceHelper. */
package kd.tmc.fbp.common.helper;

import java.util.Arrays;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.util.DynamicObjectUtil;

public class TmcDataServiceHelper {

    private TmcDataServiceHelper() {
    }

    /** The complete object (header and entries) with that primary key. */
    public static DynamicObject loadSingle(Object pk, String entityNumber) {
        return BusinessDataServiceHelper.loadSingle(pk, entityNumber);
    }

    public static DynamicObject[] load(String entityNumber, String selectProperties, QFilter[] filters) {
        return BusinessDataServiceHelper.load(entityNumber, selectProperties, filters);
    }

    /** Complete objects for the given primary keys; an empty key array gives an empty array. */
    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return Arrays.stream(pks)
                .map(pk -> BusinessDataServiceHelper.loadSingle(pk, type.getName()))
                .filter(Objects::nonNull)
                .toArray(DynamicObject[]::new);
    }

    /**
     * A deep copy for a new record (not saved): every property is copied, and the header and every
     * entry row get fresh primary keys.
     */
    public static DynamicObject clone(DynamicObject source) {
        DynamicObject target = BusinessDataServiceHelper.newDynamicObject(source.getDynamicObjectType().getName());
        DynamicObjectUtil.copy(source, target);
        assignNewIds(target);
        return target;
    }

    private static void assignNewIds(DynamicObject obj) {
        obj.set("id", DBServiceHelper.genGlobalLongId());
        obj.getDynamicObjectType().getProperties().stream()
                .filter(p -> "entry".equals(p.getType()))
                .forEach(p -> obj.getDynamicObjectCollection(p.getName()).forEach(TmcDataServiceHelper::assignNewIds));
    }

    /** Inserts or updates the objects; a failure throws. */
    public static void save(DynamicObject[] objects) {
        SaveServiceHelper.save(objects);
    }
}
