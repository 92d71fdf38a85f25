package kd.fi.cal.common.helper;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Supply chain data the cost accounting reads. */
public class SCMHelper {
    /** The ids of the warehouses of the storage organizations. */
    public static Long[] getAllWarehouseIDs(Long[] storageOrgIds) {
        DynamicObjectCollection rows = QueryServiceHelper.query("bd_warehouse", "id",
                new QFilter("createorg", "in", storageOrgIds).toArray());
        Long[] ids = new Long[rows.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = rows.get(i).getLong("id");
        }
        return ids;
    }

    /** The ids of the warehouses of the storage organization with this number. */
    public static Long[] getAllInUseWarehouseIDs(String storageOrgNumber) {
        DynamicObjectCollection rows = QueryServiceHelper.query("bd_warehouse", "id",
                new QFilter("createorg.number", "=", storageOrgNumber).toArray());
        Long[] ids = new Long[rows.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = rows.get(i).getLong("id");
        }
        return ids;
    }
}
