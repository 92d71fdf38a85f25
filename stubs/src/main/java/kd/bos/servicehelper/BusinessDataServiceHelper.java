/*
 * Stand-in for the host platform: loads whole data entities (header, entries, references) and makes new ones.
 * A load with a field list marks the fields it names: only those are saved of what it gives.
 */
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.host.Metadata;
import kd.bos.host.OrmQuery;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return Store.load(Metadata.get(type.getName()), Arrays.asList(pks));
    }

    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters) {
        return load(entityName, selectFields, filters, null);
    }

    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        MainEntityType type = Metadata.get(entityName);
        Map<DynamicObjectType, Set<String>> loaded = new HashMap<>();
        for (String field : selectFields.split(",")) {
            DynamicObjectType at = type;
            for (String name : field.trim().toLowerCase().split("\\.")) {
                DynamicProperty p = at == null ? null : mark(at, name, loaded);
                at = p != null && p.isCollection() ? p.itemType : null;
            }
        }
        DynamicObject[] objects = Store.load(type, OrmQuery.ids(entityName, filters, orderBy));
        for (DynamicObject o : objects) {
            markLoaded(o, loaded);
        }
        return objects;
    }

    /** Marks a field named in a select list on its type, or on an entry's below it (and that entry). */
    private static DynamicProperty mark(DynamicObjectType type, String name, Map<DynamicObjectType, Set<String>> loaded) {
        DynamicProperty p = type.getProperty(name);
        DynamicProperty via = null;
        for (DynamicProperty c : type.getProperties()) {
            if (p == null && c.isCollection() && (p = mark(c.itemType, name, loaded)) != null) {
                via = c;
            }
        }
        if (p != null) {
            loaded.computeIfAbsent(type, t -> new HashSet<>()).add((via == null ? p : via).getName().toLowerCase());
        }
        return p;
    }

    /** Only the fields marked on a type are saved of its objects (all, where none is marked). */
    private static void markLoaded(DynamicObject o, Map<DynamicObjectType, Set<String>> loaded) {
        Set<String> fields = loaded.get(o.getDataEntityType());
        o.getDataEntityState().setLoaded(fields == null ? null : new HashSet<>(fields));
        for (Object value : o.getValues().values()) {
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    markLoaded(row, loaded);
                }
            }
        }
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return Store.loadRef(entityName, pk);
    }

    public static DynamicObject loadSingle(String entityName, String selectFields, QFilter[] filters) {
        DynamicObject[] found = load(entityName, selectFields, filters);
        return found.length == 0 ? null : found[0];
    }

    /**
     * Reads the store through load on every call and keeps nothing between calls in this stub,
     * unlike the platform's loadFromCache, which serves data entities from its cache where it can.
     */
    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, DynamicObjectType type) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject o : load(pks, type)) {
            map.put(o.getPkValue(), o);
        }
        return map;
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        return loadFromCache(pks, Metadata.get(entityName));
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(Metadata.get(entityName));
    }
}
