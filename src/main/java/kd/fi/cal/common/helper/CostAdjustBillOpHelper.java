package kd.fi.cal.common.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Fills the period of adjustment bills (cost adjustment, standard cost difference) and the calculation range
 * of their entries. A calculation range (cal_bd_calrange) of a cost account lists, in its entries, the storage
 * organizations (and optionally one warehouse of each) it holds, each with its pricing method (accounttype).
 */
public class CostAdjustBillOpHelper {
    private final Map<DynamicObject, DynamicObject> rangeRows;

    public CostAdjustBillOpHelper(DynamicObject[] bills) {
        this.rangeRows = matchCalRangeRows(bills);
    }

    /** Sets each bill's period to the period of its cost account holding its book date. */
    public void handleBillPeriod(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            DynamicObject period = PeriodHelper.getPeriodByDate(bill.getDate("bookdate"), bill.getLong("costaccount_id"));
            if (period != null) {
                bill.set("period_id", period.getPkValue());
            }
        }
    }

    /** Sets each entry's calculation range (0 when no range holds it). */
    public void handleBillCalRange(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
                DynamicObject row = rangeRows.get(entry);
                entry.set("calrange_id", row == null ? 0L : row.getLong("id"));
            }
        }
    }

    /**
     * Bill entry -> the calculation range entry holding it (id = range id, accounttype): a range of the bill's
     * cost account with the entry's storage organization and its warehouse, else with no warehouse.
     */
    static Map<DynamicObject, DynamicObject> matchCalRangeRows(DynamicObject[] bills) {
        Set<Long> accountIds = new HashSet<>(16);
        for (DynamicObject bill : bills) {
            accountIds.add(bill.getLong("costaccount_id"));
        }
        Map<String, DynamicObject> byKey = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("cal_bd_calrange", "id,costaccount,entryentity.storageorgunit as org,"
                + "entryentity.warehouse as warehouse,entryentity.accounttype as accounttype",
                new QFilter("costaccount", "in", accountIds).toArray())) {
            byKey.put(row.getLong("costaccount") + "#" + row.getLong("org") + "#" + row.getLong("warehouse"), row);
        }
        Map<DynamicObject, DynamicObject> result = new HashMap<>(16);
        for (DynamicObject bill : bills) {
            String account = bill.getLong("costaccount_id") + "#";
            for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
                String org = account + entry.getLong("storageorgunit_id") + "#";
                DynamicObject row = byKey.get(org + entry.getLong("warehouse_id"));
                if (row == null) {
                    row = byKey.get(org + 0L);
                }
                if (row != null) {
                    result.put(entry, row);
                }
            }
        }
        return result;
    }
}
