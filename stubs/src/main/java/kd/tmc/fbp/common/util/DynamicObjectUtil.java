/* Replacement for the treasury base module's DynamicObjectUtil: copies property values between
 * objects of the same type. */
package kd.tmc.fbp.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicObjectUtil {

    private DynamicObjectUtil() {
    }

    /**
     * Copies every property of source except id into target. Entry rows (and sub-entry rows) are
     * appended to the target as new rows with their own values, again without id; multi-reference
     * rows are appended with the same referenced data.
     */
    public static void copy(DynamicObject source, DynamicObject target) {
        for (IDataEntityProperty prop : source.getDynamicObjectType().getProperties()) {
            String name = prop.getName();
            String type = prop.getType();
            if ("id".equalsIgnoreCase(name)) {
                continue;
            }
            if ("entry".equals(type)) {
                DynamicObjectCollection targetRows = target.getDynamicObjectCollection(name);
                source.getDynamicObjectCollection(name).forEach(row -> copy(row, targetRows.addNew()));
            } else if (type != null && type.startsWith("multiref:")) {
                DynamicObjectCollection targetRows = target.getDynamicObjectCollection(name);
                source.getDynamicObjectCollection(name).forEach(row -> targetRows.addNew().set("fbasedataid", row.get("fbasedataid")));
            } else {
                target.set(name, source.get(name));
            }
        }
    }
}
