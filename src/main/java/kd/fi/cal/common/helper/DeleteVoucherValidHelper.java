package kd.fi.cal.common.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Finds the cost records behind general-ledger vouchers that are to be deleted. */
public class DeleteVoucherValidHelper {
    private static final String[] VOUCHER_FIELDS = {"fivoucherid", "tempvoucherid", "dischargevoucherid",
            "carryovervoucherid", "feevoucherid"};

    private final Set<Long> costRecordIds;
    private final Set<Long> voucherIds;

    /** costRecordIds, when given, limits the records; voucherIds are the vouchers. */
    public DeleteVoucherValidHelper(Set<Long> costRecordIds, Set<Long> voucherIds) {
        this.costRecordIds = costRecordIds;
        this.voucherIds = voucherIds;
    }

    /**
     * Voucher id -> its cost records (id, billno): those naming the voucher in one of their voucher
     * fields, and those linked to it by the voucher table cal_voucher.
     */
    public Map<Long, DynamicObjectCollection> getVoucherRecordColMap() {
        Map<Long, Set<Long>> linked = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("cal_voucher", "voucherid,costrecordid",
                new QFilter("voucherid", "in", voucherIds).toArray())) {
            linked.computeIfAbsent(row.getLong("costrecordid"), k -> new HashSet<>()).add(row.getLong("voucherid"));
        }
        QFilter q = new QFilter("id", "in", linked.keySet());
        for (String field : VOUCHER_FIELDS) {
            q.or(field, "in", voucherIds);
        }
        QFilter[] filters = costRecordIds == null ? q.toArray()
                : new QFilter[]{q, new QFilter("id", "in", costRecordIds)};
        Map<Long, DynamicObjectCollection> map = new HashMap<>();
        for (DynamicObject record : QueryServiceHelper.query("cal_costrecord",
                "id,billno," + String.join(",", VOUCHER_FIELDS), filters)) {
            Set<Long> vouchers = new HashSet<>(linked.getOrDefault(record.getLong("id"), new HashSet<>()));
            for (String field : VOUCHER_FIELDS) {
                if (voucherIds.contains(record.getLong(field))) {
                    vouchers.add(record.getLong(field));
                }
            }
            for (Long voucherId : vouchers) {
                map.computeIfAbsent(voucherId, k -> new DynamicObjectCollection()).add(record);
            }
        }
        return map;
    }
}
