/* Stand-in for the host platform: deletes whole data entities (header, entries, sub-entries). */
package kd.bos.servicehelper.operation;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Metadata;
import kd.bos.host.OrmQuery;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    public static int delete(String entityName, QFilter[] filters) {
        List<Object> ids = OrmQuery.ids(entityName, filters, null);
        Store.delete(Metadata.get(entityName), ids);
        return ids.size();
    }

    public static void delete(DynamicObjectType type, Object[] pks) {
        Store.delete(Metadata.get(type.getName()), Arrays.asList(pks));
    }
}
