/* Stand-in for the host platform: the type of a bill or basic data entity, with its operation bindings. */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

public class MainEntityType extends EntityType {
    /** operation key -> {type, plug-in classes, validator classes}, from the metadata file. */
    public final Map<String, String[]> operations = new LinkedHashMap<>();

    public MainEntityType(String name, String table, String pkColumn) {
        super(name, table, pkColumn, null);
    }
}
