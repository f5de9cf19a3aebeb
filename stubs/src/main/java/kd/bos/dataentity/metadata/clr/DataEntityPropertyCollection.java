/* Stand-in for the host platform's DataEntityPropertyCollection: the properties of a type, also
 * reachable by name (case-insensitive). */
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {

    private final Map<String, IDataEntityProperty> byName = new HashMap<>();

    @Override
    public boolean add(IDataEntityProperty property) {
        byName.put(property.getName().toLowerCase(), property);
        return super.add(property);
    }

    public boolean containsKey(String name) {
        return name != null && byName.containsKey(name.toLowerCase());
    }

    /** The property with that name, or null. */
    public IDataEntityProperty get(String name) {
        return name == null ? null : byName.get(name.toLowerCase());
    }
}
