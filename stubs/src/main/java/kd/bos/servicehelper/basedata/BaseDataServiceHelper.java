/* Stand-in for the host platform: basic data an organization may use (here every row is shared by all organizations). */
package kd.bos.servicehelper.basedata;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BaseDataServiceHelper {
    public static DynamicObjectCollection queryBaseData(String entityName, Long orgId, QFilter filter, String selectFields) {
        return QueryServiceHelper.query(entityName, selectFields, filter == null ? null : filter.toArray());
    }
}
