/* Stand-in for the host platform's EntityMetadataCache: entity types from the schema files. */
package kd.bos.entity;

import kd.bos.mem.Meta;

public class EntityMetadataCache {

    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String entityName) {
        return Meta.entity(entityName);
    }
}
