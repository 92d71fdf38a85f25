package kd.fi.cal.common.helper;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Supply chain data the cost accounting reads. */
public class SCMHelper {
    /** The ids of the warehouses of the storage organizations. */
    public static Long[] getAllWarehouseIDs(Long[] storageOrgIds) {
        return getWarehouseIDs(new QFilter("createorg", "in", storageOrgIds));
    }

    /** The ids of the warehouses of the storage organization with this number. */
    public static Long[] getAllInUseWarehouseIDs(String storageOrgNumber) {
        return getWarehouseIDs(new QFilter("createorg.number", "=", storageOrgNumber));
    }

    private static Long[] getWarehouseIDs(QFilter filter) {
        DynamicObjectCollection rows = QueryServiceHelper.query("bd_warehouse", "id", filter.toArray());
        Long[] ids = new Long[rows.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = rows.get(i).getLong("id");
        }
        return ids;
    }
}
