/* Stand-in for the host platform's DynamicObjectCollection: the rows of an entry, a multi-reference
 * property or a query result. */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private final DynamicObjectType type;

    public DynamicObjectCollection(DynamicObjectType type) {
        this.type = type;
    }

    /** Appends a new row with default values and returns it. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(type);
        add(row);
        return row;
    }

    /** The row type. */
    public DynamicObjectType getDynamicObjectType() {
        return type;
    }
}
