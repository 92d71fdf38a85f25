package kd.fi.cal.common.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The mutex between making vouchers of business bills and other work on them (unaudit, edit,
 * calculation): network-control locks, kept as rows of bos_datamutex.
 */
public class VoucherCalMutexHelper {
    private static final String ENTITY = "bos_datamutex";

    /**
     * Locks each business bill (keys dataObjId, groupId, entityKey, operationKey). A bill already
     * locked by any operation is not locked again; its id comes back under "error".
     */
    public static Map<String, Set<Long>> batchRequireVoucherCalMutex(List<Map<String, Object>> params,
                                                                     Map<Long, Set<ExtendedDataEntity>> entityMap) {
        Set<Long> errors = new HashSet<>();
        Set<String> taken = new HashSet<>();
        for (Map<String, Object> param : params) {
            String dataObjId = String.valueOf(param.get("dataObjId"));
            String entityKey = String.valueOf(param.get("entityKey"));
            String groupId = String.valueOf(param.get("groupId"));
            if (!taken.add(entityKey + "|" + dataObjId)) {
                continue;
            }
            QFilter q = new QFilter("dataobjid", "=", dataObjId).and("entitykey", "=", entityKey).and("groupid", "=", groupId);
            if (QueryServiceHelper.exists(ENTITY, q.toArray())) {
                Long billId = Long.valueOf(dataObjId);
                if (entityMap.containsKey(billId)) {
                    errors.add(billId);
                }
                continue;
            }
            DynamicObject lock = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            lock.set("dataobjid", dataObjId);
            lock.set("entitykey", entityKey);
            lock.set("groupid", groupId);
            lock.set("operationkey", param.get("operationKey"));
            SaveServiceHelper.save(new DynamicObject[]{lock});
        }
        Map<String, Set<Long>> result = new HashMap<>();
        result.put("error", errors);
        return result;
    }

    /** Releases the locks of these bills taken by the given operation. */
    public static void batchReleaseVoucherCalMutex(List<Map<String, Object>> params) {
        for (Map<String, Object> param : params) {
            QFilter q = new QFilter("dataobjid", "=", String.valueOf(param.get("dataObjId")))
                    .and("entitykey", "=", String.valueOf(param.get("entityKey")))
                    .and("groupid", "=", String.valueOf(param.get("groupId")))
                    .and("operationkey", "=", String.valueOf(param.get("operationKey")));
            DeleteServiceHelper.delete(ENTITY, q.toArray());
        }
    }
}
