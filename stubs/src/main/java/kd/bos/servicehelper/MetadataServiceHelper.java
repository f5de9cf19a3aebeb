/* Stand-in for the host platform's MetadataServiceHelper: entity types from the schema files. */
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import kd.bos.mem.Meta;

public class MetadataServiceHelper {

    private MetadataServiceHelper() {
    }

    public static MainEntityType getDataEntityType(String entityName) {
        return Meta.entity(entityName);
    }
}
