/* Stand-in for the host platform: deletes whole data entities (header, entries, sub-entries). */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Metadata;
import kd.bos.host.OrmQuery;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    public static int delete(String entityName, QFilter[] filters) {
        List<Object> ids = new ArrayList<>();
        for (Object[] row : OrmQuery.run(entityName, "id", filters, null, -1).rows) {
            if (!ids.contains(row[0])) {
                ids.add(row[0]);
            }
        }
        Store.delete(Metadata.get(entityName), ids);
        return ids.size();
    }

    public static void delete(DynamicObjectType type, Object[] pks) {
        Store.delete(Metadata.get(type.getName()), Arrays.asList(pks));
    }
}
