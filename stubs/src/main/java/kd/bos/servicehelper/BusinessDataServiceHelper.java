/* Stand-in for the host platform's BusinessDataServiceHelper: full objects from the in-memory store (all fields
 * and entries whatever the select list; references load lazily at any depth). */
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mem.MemStore;
import kd.bos.mem.Meta;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    private BusinessDataServiceHelper() {
    }

    /** The object with that pk, or null. */
    public static DynamicObject loadSingle(Object pk, String entityName) {
        return MemStore.load(entityName, pk);
    }

    /** The first matching object, or null. */
    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        List<DynamicObject> objects = MemStore.load(entityName, filters);
        return objects.isEmpty() ? null : objects.get(0);
    }

    /** The matching objects; an entry condition selects records without trimming their rows. */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return MemStore.load(entityName, filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return MemStore.load(entityName, pk);
    }

    /** The matching objects by pk. */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        MemStore.load(entityName, filters).forEach(o -> result.put(o.getPkValue(), o));
        return result;
    }

    /** A new object with default values and empty entries; id is 0 until set or saved. */
    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(Meta.entity(entityName));
    }
}
