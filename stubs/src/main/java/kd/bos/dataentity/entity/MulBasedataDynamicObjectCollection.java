/* Stand-in for the host platform's MulBasedataDynamicObjectCollection: the value of a multi-reference
 * property; its rows hold fbasedataid (the referenced object) and fbasedataid_id (its id). */
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataDynamicObjectCollection extends DynamicObjectCollection {

    public MulBasedataDynamicObjectCollection(DynamicObjectType type) {
        super(type);
    }
}
