/* Stand-in for the host platform: loads whole data entities (header, entries, references) and makes new ones. */
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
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
        return Store.load(Metadata.get(entityName), OrmQuery.ids(entityName, filters, orderBy));
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return Store.loadRef(entityName, pk);
    }

    public static DynamicObject loadSingle(String entityName, String selectFields, QFilter[] filters) {
        DynamicObject[] found = load(entityName, selectFields, filters);
        return found.length == 0 ? null : found[0];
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

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(Metadata.get(entityName));
    }
}
