/* Stand-in for the host platform's DynamicObjectType: the type of an entity, an entry row or a
 * flat query row. */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType {

    private final String name;
    private final LocaleString displayName;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType(String name, LocaleString displayName) {
        this.name = name;
        this.displayName = displayName;
    }

    /** Entity key (main types, flat rows) or entry key (entry rows). */
    public String getName() {
        return name;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }
}
