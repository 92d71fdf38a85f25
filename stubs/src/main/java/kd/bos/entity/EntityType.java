/* Stand-in for the host platform: an entity type of the metadata (bill header or entry). */
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntityType extends DynamicObjectType {
    public EntityType(String name, String table, String pkColumn, String parentColumn) {
        super(name, table, pkColumn, parentColumn);
    }

    /** The property of this type or of any of its entries, by name. */
    public IDataEntityProperty findProperty(String propertyName) {
        DynamicProperty own = getProperty(propertyName);
        if (own != null) {
            return own;
        }
        for (DynamicProperty property : getProperties()) {
            if ("entry".equals(property.kind)) {
                IDataEntityProperty found = ((EntityType) property.itemType).findProperty(propertyName);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
