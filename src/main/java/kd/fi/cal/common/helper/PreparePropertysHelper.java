package kd.fi.cal.common.helper;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/** Fills the fields an operation loads. */
public class PreparePropertysHelper {
    /** Asks for every header field of the entity. */
    public static void setPreparePropertys(PreparePropertysEventArgs e, String entityName) {
        for (IDataEntityProperty property : EntityMetadataCache.getDataEntityType(entityName).getProperties()) {
            e.getFieldKeys().add(property.getName());
        }
    }
}
