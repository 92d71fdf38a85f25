/*
 * Stand-in for the host platform: a data entity (bill, entry row, basic data, or a query row) holding
 * its values by property name, names matched ignoring case. A reference holds its id (read and written
 * as "name_id") and loads the referenced entity on first use; "a.b" walks references.
 */
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.host.Store;

public class DynamicObject implements Serializable {
    private final transient DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private DynamicObject parent;
    private final DataEntityState state = new DataEntityState();

    public DynamicObject() {
        this(null);
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public DynamicObject getParent() {
        return parent;
    }

    void setParent(DynamicObject parent) {
        this.parent = parent;
    }

    public Object getPkValue() {
        Object id = values.get("id");
        return id == null ? Long.valueOf(0L) : id;
    }

    public void setPkValue(Object pk) {
        values.put("id", pk);
    }

    private DynamicProperty property(String key) {
        DynamicProperty p = type.getProperty(key);
        if (p == null && key.endsWith("_id")) {
            p = type.getProperty(key.substring(0, key.length() - 3));
        }
        return p;
    }

    public Object get(String name) {
        String key = name.toLowerCase();
        if (type == null) {
            if (values.containsKey(key)) {
                return values.get(key);
            }
            int dot = key.indexOf('.');
            Object head = dot > 0 ? values.get(key.substring(0, dot)) : null;
            return head instanceof DynamicObject ? ((DynamicObject) head).get(key.substring(dot + 1)) : null;
        }
        if ("id".equals(key)) {
            return getPkValue();
        }
        DynamicProperty p = type.getProperty(key);
        if (p != null) {
            Object v = values.get(key);
            if (v != null) {
                return v;
            }
            switch (p.kind) {
                case "ref": {
                    Object id = values.get(key + "_id");
                    if (id == null || NO_ID.equals(toId(id))) {
                        return null;
                    }
                    DynamicObject ref = Store.loadRef(p.refEntity, id);
                    values.put(key, ref);
                    return ref;
                }
                case "entry":
                case "mref": {
                    DynamicObjectCollection rows = new DynamicObjectCollection(p.itemType, this);
                    values.put(key, rows);
                    return rows;
                }
                default:
                    return defaultValue(p.kind);
            }
        }
        if (key.endsWith("_id") && property(key) != null) {
            Object id = values.get(key);
            return id == null ? Long.valueOf(0L) : id;
        }
        int dot = key.indexOf('.');
        if (dot > 0) {
            String head = key.substring(0, dot);
            String rest = key.substring(dot + 1);
            DynamicProperty hp = type.getProperty(head);
            if (hp != null && "ref".equals(hp.kind) && "id".equals(rest)) {
                return get(head + "_id");
            }
            Object ref = get(head);
            return ref instanceof DynamicObject ? ((DynamicObject) ref).get(rest) : null;
        }
        if ("seq".equals(key)) {
            return values.getOrDefault(key, 0);
        }
        throw new IllegalArgumentException("no property " + name + " on entity " + type.getName());
    }

    private static Object defaultValue(String kind) {
        switch (kind) {
            case "long":
                return 0L;
            case "int":
                return 0;
            case "decimal":
                return BigDecimal.ZERO;
            case "bool":
                return Boolean.FALSE;
            case "date":
                return null;
            default:
                return "";
        }
    }

    public void set(String name, Object value) {
        String key = name.toLowerCase();
        if ("id".equals(key)) {
            values.put(key, toId(value));
            return;
        }
        DynamicProperty p = type == null ? null : type.getProperty(key);
        if (p == null && type != null && key.endsWith("_id") && property(key) != null) {
            values.remove(key.substring(0, key.length() - 3));
            values.put(key, toId(value));
            return;
        }
        if (p == null) {
            if (type != null && !"seq".equals(key)) {
                throw new IllegalArgumentException("no property " + name + " on entity " + type.getName());
            }
            values.put(key, value);
            return;
        }
        switch (p.kind) {
            case "ref":
                if (value instanceof DynamicObject) {
                    values.put(key, value);
                    values.put(key + "_id", toId(value));
                } else {
                    values.remove(key);
                    values.put(key + "_id", toId(value));
                }
                return;
            case "entry":
            case "mref":
                values.put(key, value);
                return;
            default:
                values.put(key, convert(p.kind, value));
        }
    }

    /** Converts a value to the Java type of a field kind of the metadata. */
    public static Object convert(String kind, Object value) {
        if (value == null) {
            return defaultValue(kind);
        }
        switch (kind) {
            case "long":
                return toLong(value);
            case "int":
                return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString().trim());
            case "decimal":
                return value instanceof BigDecimal ? value : new BigDecimal(value.toString().trim());
            case "bool":
                return toBoolean(value);
            case "date":
                return value instanceof Date ? new Date(((Date) value).getTime()) : value;
            default:
                return value.toString();
        }
    }

    private static final Long NO_ID = 0L;

    /** An id as stored: a number as long, a text key (an entity keyed by its number) as text, none as 0. */
    public static Object toId(Object value) {
        if (value instanceof DynamicObject) {
            return toId(((DynamicObject) value).getPkValue());
        }
        if (value == null || "".equals(value)) {
            return NO_ID;
        }
        String text = value.toString().trim();
        return value instanceof Number ? ((Number) value).longValue() : text.matches("-?\\d+") ? Long.valueOf(text) : text;
    }

    private static long toLong(Object value) {
        if (value == null || "".equals(value)) {
            return 0L;
        }
        if (value instanceof DynamicObject) {
            return toLong(((DynamicObject) value).getPkValue());
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString().trim());
    }

    private static boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        String s = value.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public int getInt(String name) {
        Object v = get(name);
        return v == null || "".equals(v) ? 0 : v instanceof Number ? ((Number) v).intValue() : Integer.parseInt(v.toString().trim());
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        return v == null || "".equals(v) ? BigDecimal.ZERO : (BigDecimal) convert("decimal", v);
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        return v != null && toBoolean(v);
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public LocaleString getLocaleString(String name) {
        Object v = get(name);
        return v == null ? null : new LocaleString(v.toString());
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        if (v == null || v instanceof DynamicObject) {
            return (DynamicObject) v;
        }
        throw new IllegalArgumentException(name + " is not a data entity on " + this);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    /** The values as stored, by lower-case name (references as "name_id"). */
    public Map<String, Object> getValues() {
        return values;
    }

    @Override
    public String toString() {
        return (type == null ? "row" : type.getName()) + values;
    }
}
