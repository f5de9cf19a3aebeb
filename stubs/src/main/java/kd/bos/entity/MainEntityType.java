/* Stand-in for the host platform's MainEntityType: the type of a stored entity (from the schema files). */
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

    public MainEntityType(String name, LocaleString displayName) {
        super(name, displayName);
    }
}
