/* Stand-in for the host platform: entity types from the metadata file (a sub-type is the whole type here). */
package kd.bos.entity;

import java.util.List;

import kd.bos.host.Metadata;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entityName) {
        return Metadata.get(entityName);
    }

    public static MainEntityType getSubDataEntityType(String entityName, List<String> fields) {
        return Metadata.get(entityName);
    }
}
