package kd.fi.cal.business.balance;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Posts adjustment bills of an entity (entries with sub-entries holding sub_adjustamt) to the balance: each
 * sub-entry's amount is added to the actual cost of the balance row (cal_bal) of its dimensions (cost account,
 * calculation range, material, storage organization, warehouse, lot) in the bill's period, and kept in cal_bal_tp
 * so that it can be reversed.
 */
public class BalanceOpInvoker {
    private String entity;

    public void setEntity(String entity) {
        this.entity = entity;
    }

    /** Posts the bills (only these entries when entryIds is not null); a bill posted again replaces its amounts. */
    public void invokeBalOp(Set<Long> billIds, Set<Long> entryIds) {
        invokeBalReverseOp(billIds, entryIds);
        if (billIds.isEmpty()) {
            return;
        }
        Map<String, DynamicObject> balances = new LinkedHashMap<>();
        List<DynamicObject> posted = new ArrayList<>();
        for (DynamicObject bill : BusinessDataServiceHelper.load(billIds.toArray(), MetadataServiceHelper.getDataEntityType(entity))) {
            int periodNo = periodNo(bill);
            for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
                if (entryIds != null && !entryIds.contains(entry.getLong("id"))) {
                    continue;
                }
                String key = keyCol(bill.getLong("costaccount_id"), entry.getLong("storageorgunit_id"), entry);
                DynamicObject balance = balances.computeIfAbsent(key + "@" + periodNo, k -> balance(key, periodNo, bill, entry));
                for (DynamicObject detail : entry.getDynamicObjectCollection("subentryentity")) {
                    BigDecimal amount = detail.getBigDecimal("sub_adjustamt");
                    balance.set("actualcost_bal", balance.getBigDecimal("actualcost_bal").add(amount));
                    DynamicObject tp = BusinessDataServiceHelper.newDynamicObject("cal_bal_tp");
                    tp.set("billid", bill.getLong("id"));
                    tp.set("billentryid", entry.getLong("id"));
                    tp.set("entryid", detail.getLong("id"));
                    tp.set("keycol", key);
                    tp.set("period", periodNo);
                    tp.set("actualcost", amount);
                    posted.add(tp);
                }
            }
        }
        SaveServiceHelper.save(balances.values().toArray(new DynamicObject[0]));
        SaveServiceHelper.save(posted.toArray(new DynamicObject[0]));
    }

    /** Takes the posted amounts of the bills (only these entries when entryIds is not null) back out of the balance. */
    public void invokeBalReverseOp(Set<Long> billIds, Set<Long> entryIds) {
        QFilter filter = new QFilter("billid", "in", billIds);
        if (entryIds != null) {
            filter.and("billentryid", "in", entryIds);
        }
        Map<String, DynamicObject> balances = new LinkedHashMap<>();
        for (DynamicObject tp : BusinessDataServiceHelper.load("cal_bal_tp", "id,keycol,period,actualcost", filter.toArray())) {
            DynamicObject balance = balances.computeIfAbsent(tp.getString("keycol") + "@" + tp.getInt("period"),
                    k -> balance(tp.getString("keycol"), tp.getInt("period"), null, null));
            balance.set("actualcost_bal", balance.getBigDecimal("actualcost_bal").subtract(tp.getBigDecimal("actualcost")));
        }
        SaveServiceHelper.save(balances.values().toArray(new DynamicObject[0]));
        DeleteServiceHelper.delete("cal_bal_tp", filter.toArray());
    }

    /** The balance key of the entry: cost account, calculation range, material, storage organization, warehouse, lot. */
    private static String keyCol(long costAccountId, long storageOrgId, DynamicObject entry) {
        return costAccountId + "_" + entry.getLong("calrange_id") + "_" + entry.getLong("material_id") + "_" + storageOrgId
                + "_" + entry.getLong("warehouse_id") + "_" + entry.getString("lot");
    }

    /** The bill's period as yyyymm; 0 when it has none. */
    private static int periodNo(DynamicObject bill) {
        DynamicObject period = bill.getDynamicObject("period");
        return period == null ? 0 : BalanceCalculator.periodNo(period);
    }

    private static DynamicObject balance(String key, int period, DynamicObject bill, DynamicObject entry) {
        QFilter filter = new QFilter("keycol", "=", key);
        filter.and("period", "=", period);
        DynamicObject balance = BusinessDataServiceHelper.loadSingle("cal_bal", "id,actualcost_bal", filter.toArray());
        if (balance == null) {
            balance = BusinessDataServiceHelper.newDynamicObject("cal_bal");
            balance.set("keycol", key);
            balance.set("period", period);
            balance.set("costaccount_id", bill.getLong("costaccount_id"));
            balance.set("material_id", entry.getLong("material_id"));
        }
        return balance;
    }

    /**
     * Posts to the balance what the cost records' entries' actual cost has moved since they last posted it: the rows
     * of cal_bal_sp keep what each entry posted (nothing when it has none).
     */
    public void invokeCostRecordUpdateBalOp(Set<Long> costRecordIds, BalanceSourceEnum source) {
        for (DynamicObject record : BusinessDataServiceHelper.load(costRecordIds.toArray(), MetadataServiceHelper.getDataEntityType("cal_costrecord"))) {
            int periodNo = periodNo(record);
            for (DynamicObject entry : record.getDynamicObjectCollection("entry")) {
                BigDecimal amount = entry.getBigDecimal("actualcost");
                for (DynamicObject posted : BusinessDataServiceHelper.load("cal_bal_sp", "actualcost",
                        new QFilter("billid", "=", record.getLong("id")).and("entryid", "=", entry.getLong("id")).toArray())) {
                    amount = amount.subtract(posted.getBigDecimal("actualcost"));
                }
                if (amount.signum() == 0) {
                    continue;
                }
                String key = keyCol(record.getLong("costaccount_id"), record.getLong("storageorgunit_id"), entry);
                DynamicObject balance = balance(key, periodNo, record, entry);
                balance.set("actualcost_bal", balance.getBigDecimal("actualcost_bal").add(amount));
                DynamicObject sp = BusinessDataServiceHelper.newDynamicObject("cal_bal_sp");
                sp.set("billid", record.getLong("id"));
                sp.set("entryid", entry.getLong("id"));
                sp.set("keycol", key);
                sp.set("period", periodNo);
                sp.set("actualcost", amount);
                SaveServiceHelper.save(new DynamicObject[]{balance, sp});
            }
        }
    }
}
