package kd.fi.cal.opplugin.base;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.util.CommonUtils;

/**
 * Writes a calculation range and the pricing method (accounttype) of its rows into the entries of the cost
 * records it holds, or takes the range off them again.
 */
public class WriteBackCostRecordAccTypeHelper {
    /**
     * The range's basis fields pick the entries: its cost account, a row's storage organization and that row's
     * warehouse; a row without warehouse holds the org's entries in warehouses no other range of the account
     * names for that org.
     */
    public static void writeBackByCalRangeBasisField(DynamicObject calRange) {
        long rangeId = calRange.getLong("id");
        long accountId = calRange.getLong("costaccount.id");
        List<Object[]> params = new ArrayList<>();
        for (DynamicObject row : calRange.getDynamicObjectCollection("entryentity")) {
            long orgId = row.getLong("storageorgunit.id");
            long warehouseId = row.getLong("warehouse.id");
            QFilter filter = new QFilter("costaccount", "=", accountId).and("storageorgunit", "=", orgId);
            if (warehouseId != 0L) {
                filter.and("entry.warehouse", "=", warehouseId);
            } else {
                filter.and("entry.warehouse", "not in", otherWarehouses(accountId, orgId, rangeId));
            }
            for (DynamicObject entry : QueryServiceHelper.query("cal_costrecord", "entry.id as entryid", filter.toArray())) {
                params.add(new Object[]{rangeId, row.getString("accounttype"), entry.getLong("entryid")});
            }
        }
        if (!params.isEmpty()) {
            DB.executeBatch(CommonUtils.getCalDBRouteKey(),
                    "update t_cal_calcostrecordentry set fcalrangeid = ?, faccounttype = ? where fentryid = ?", params);
        }
    }

    /** Takes the range off the cost record entries that carry its id. */
    public static void writeBack4CalRangeId(DynamicObject calRange) {
        DB.execute(CommonUtils.getCalDBRouteKey(), "update t_cal_calcostrecordentry set fcalrangeid = 0 where fcalrangeid = ?",
                new Object[]{calRange.getLong("id")});
    }

    private static Set<Long> otherWarehouses(long accountId, long orgId, long rangeId) {
        Set<Long> ids = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("cal_bd_calrange", "entryentity.warehouse as warehouse",
                new QFilter("costaccount", "=", accountId).and("id", "<>", rangeId)
                        .and("entryentity.storageorgunit", "=", orgId).and("entryentity.warehouse", "<>", 0L).toArray())) {
            ids.add(row.getLong("warehouse"));
        }
        return ids;
    }
}
