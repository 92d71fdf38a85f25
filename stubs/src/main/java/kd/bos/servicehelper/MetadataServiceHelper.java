/* Stand-in for the host platform: entity types from the metadata file. */
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import kd.bos.host.Metadata;

public class MetadataServiceHelper {
    public static MainEntityType getDataEntityType(String entityName) {
        return Metadata.get(entityName);
    }
}
