/* Stand-in for the host platform: loads whole data entities (header, entries, references) and makes new ones. */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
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
        Set<Object> ids = new LinkedHashSet<>();
        for (Object[] row : OrmQuery.run(entityName, "id", filters, orderBy, -1).rows) {
            ids.add(row[0]);
        }
        return Store.load(Metadata.get(entityName), new ArrayList<>(ids));
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        DynamicObject[] found = Store.load(Metadata.get(entityName), List.of(pk));
        return found.length == 0 ? null : found[0];
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectFields) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingle(String entityName, String selectFields, QFilter[] filters) {
        DynamicObject[] found = load(entityName, selectFields, filters);
        return found.length == 0 ? null : found[0];
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }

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

    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        return loadFromCache(entityName, "id", filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectFields, QFilter[] filters) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject o : load(entityName, selectFields, filters)) {
            map.put(o.getPkValue(), o);
        }
        return map;
    }

    public static DynamicObject newDynamicObject(String entityName) {
        MainEntityType type = Metadata.get(entityName);
        return new DynamicObject(type);
    }
}
