/* Stand-in for the host platform: the ordered columns of a DataSet; names are matched ignoring case. */
package kd.bos.algo;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class RowMeta {
    private final Field[] fields;
    private final Map<String, Integer> indexByName = new HashMap<>();

    public RowMeta(Field[] fields) {
        this.fields = fields.clone();
        for (int i = 0; i < this.fields.length; i++) {
            indexByName.putIfAbsent(key(this.fields[i].getAlias()), i);
        }
    }

    public RowMeta(String[] names, DataType[] types) {
        this(toFields(names, types));
    }

    private static Field[] toFields(String[] names, DataType[] types) {
        if (names.length != types.length) {
            throw new IllegalArgumentException("names and types differ in length");
        }
        Field[] fields = new Field[names.length];
        for (int i = 0; i < names.length; i++) {
            fields[i] = new Field(names[i], types[i]);
        }
        return fields;
    }

    private static String key(String name) {
        return name.trim().toLowerCase(Locale.ROOT);
    }

    public Field[] getFields() {
        return fields.clone();
    }

    public String[] getFieldNames() {
        String[] names = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            names[i] = fields[i].getAlias();
        }
        return names;
    }

    public int getFieldCount() {
        return fields.length;
    }

    public Field getField(int index) {
        return fields[index];
    }

    /** Returns -1 when no column has this name. */
    public int getFieldIndex(String name) {
        Integer index = name == null ? null : indexByName.get(key(name));
        return index == null ? -1 : index;
    }

    int requireIndex(String name) {
        int index = getFieldIndex(name);
        if (index < 0) {
            throw new IllegalArgumentException("no field '" + name + "' in " + java.util.Arrays.toString(getFieldNames()));
        }
        return index;
    }

    @Override
    public String toString() {
        return java.util.Arrays.toString(fields);
    }
}
