/* Stand-in for the host platform: the type of a data entity, read from the metadata file. */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicObjectType implements IDataEntityType {
    private final String name;
    /** table, its key column and (for entry rows) the column holding the parent's key. */
    public final String table;
    /** whether the key is text (an entity keyed by its number) rather than a long id. */
    public boolean textKey;
    public final String pkColumn;
    public final String parentColumn;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name, String table, String pkColumn, String parentColumn) {
        this.name = name;
        this.table = table;
        this.pkColumn = pkColumn;
        this.parentColumn = parentColumn;
    }

    public void addProperty(DynamicProperty property) {
        property.parent = this;
        properties.put(property.name.toLowerCase(), property);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public LocaleString getDisplayName() {
        return new LocaleString(name);
    }

    public DynamicProperty getProperty(String propertyName) {
        return properties.get(propertyName.toLowerCase());
    }

    public Collection<DynamicProperty> getProperties() {
        return properties.values();
    }

    @Override
    public String toString() {
        return name;
    }
}
