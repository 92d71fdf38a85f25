package kd.fi.cal.business.calculate.out;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.enums.ActionEnum;

/**
 * Puts the entries of audited or unaudited bills into the in-time calculation buffer pool
 * (cal_intimebufferpool), from which the in-time calculation re-prices them. Standard-cost entries are not
 * re-priced and stay out of the pool. On unaudit with deleteBill, an entry whose audit still waits in the pool is
 * taken out of it instead (it was never calculated).
 */
public class IntimeBufferPoolHandle {
    private final DynamicObject[] bills;
    private final String entity;
    private final String action;
    private final boolean deleteBill;
    private final Map<Long, Set<Long>> noInPoolBillEntryIdMap = new HashMap<>(16);
    private final Set<Long> billids = new HashSet<>(16);

    public IntimeBufferPoolHandle(DynamicObject[] bills, String entity, String action, boolean deleteBill) {
        this.bills = bills;
        this.entity = entity;
        this.action = action;
        this.deleteBill = deleteBill;
    }

    public void insertIntoPool() {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject bill : bills) {
            long billId = bill.getLong("id");
            for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
                long entryId = entry.getLong("id");
                if (AccountTypeEnum.STANDARDCOST.getValue().equals(entry.getString("accounttype"))) {
                    noInPoolBillEntryIdMap.computeIfAbsent(billId, k -> new HashSet<>(16)).add(entryId);
                    continue;
                }
                billids.add(billId);
                if (ActionEnum.UN_AUDIT.getValue().equals(action) && deleteBill) {
                    QFilter pending = new QFilter("entryid", "=", entryId);
                    pending.and("billentity", "=", entity).and("action", "=", ActionEnum.AUDIT.getValue());
                    if (DeleteServiceHelper.delete("cal_intimebufferpool", pending.toArray()) > 0) {
                        continue;
                    }
                }
                DynamicObject row = BusinessDataServiceHelper.newDynamicObject("cal_intimebufferpool");
                row.set("billid", billId);
                row.set("entryid", entryId);
                row.set("billentity", entity);
                row.set("action", action);
                row.set("costaccount_id", bill.getLong("costaccount_id"));
                rows.add(row);
            }
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }

    /** Bill id -> its entries that stay out of the pool. */
    public Map<Long, Set<Long>> getNoInPoolBillEntryIdMap() {
        return noInPoolBillEntryIdMap;
    }

    /** The bills with entries in the pool. */
    public Set<Long> getBillids() {
        return billids;
    }
}
