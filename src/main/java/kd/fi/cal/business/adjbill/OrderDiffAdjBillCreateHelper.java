/*
 * Creates cost adjustment bills for standard-cost record entries whose actual and standard cost
 * differ. The caller first fills two maps through setCalentryIdGroupIdSrcBillValue, then passes
 * both to createCostAdjustBill. That method queries the per-element differences, builds one bill
 * per group with newBill and saves the bills. If asked, it then audits them, passing every element
 * difference along as JSON. Both public methods read the same costRecords array, matching record
 * entries by id against the maps.
 */
package kd.fi.cal.business.adjbill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.enums.CostAdjustBilCreateTypeEnum;
import kd.fi.cal.common.enums.CostAdjustBillDiffTypeEnum;
import kd.fi.cal.common.helper.BillNoHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.model.CostAdjustDetailParams;

/**
 * Order-price difference cost adjustment bills (created by bill sync) of standard-cost cost records: one bill per
 * group of record entries; each entry adjusts a record entry by its actual minus standard cost, per cost element.
 */
public class OrderDiffAdjBillCreateHelper {
    /**
     * Entity number of the adjustment bill, used for new objects, bill numbers and the audit
     * operation.
     */
    private static final String BILL = "cal_costadjust_subentity";
    /**
     * Reference fields copied from the record entry to the bill entry under the same "<name>_id"
     * key.
     */
    private static final String[] ENTRY_REFS = {"material", "owner", "warehouse", "location", "assist", "invtype",
            "configuredcode", "baseunit"};

    private final boolean isAudit;
    /**
     * Scanned by both public methods; an entry is used only if its id is in the map built from
     * these records.
     */
    private final DynamicObject[] costRecords;

    /** isAudit: the bills are audited once saved. */
    public OrderDiffAdjBillCreateHelper(boolean isAudit, DynamicObject[] costRecords) {
        this.isAudit = isAudit;
        this.costRecords = costRecords;
    }

    /**
     * For the cost records of the business bills: standard-cost record entry id -> group ("cost account id|business
     * bill id"), and group -> its source bill "entity number|bill id|bill number".
     */
    public void setCalentryIdGroupIdSrcBillValue(Set<Long> bizBillIds, Map<Long, String> calentryIdGroupIdMap,
            Map<String, String> groupIdSrcBillValueStrMap) {
        for (DynamicObject record : costRecords) {
            long bizBillId = record.getLong("bizbillid");
            if (!bizBillIds.contains(bizBillId)) {
                continue;
            }
            // Keying on cost account and business bill gives records of one bill in different cost
            // accounts separate bills, e.g. account 7, bill 42 gives "7|42".
            String groupId = record.getLong("costaccount_id") + "|" + bizBillId;
            groupIdSrcBillValueStrMap.put(groupId, record.getString("bizentityobject.number") + "|" + bizBillId + "|"
                    + record.getString("billno"));
            for (DynamicObject entry : record.getDynamicObjectCollection("entry")) {
                // Only standard-cost entries enter the map, so only they can get adjustment
                // entries later.
                if (AccountTypeEnum.STANDARDCOST.getValue().equals(entry.getString("accounttype"))) {
                    calentryIdGroupIdMap.put(entry.getLong("id"), groupId);
                }
            }
        }
    }

    /** Saves one bill per group holding the grouped entries whose actual and standard cost differ; audits them if asked. */
    public void createCostAdjustBill(Map<Long, String> calentryIdGroupIdMap, Map<String, String> groupIdSrcBillValueStrMap) {
        // Entries whose every element nets to zero are missing from the result and are skipped
        // below.
        Map<Long, List<CostAdjustDetailParams>> diffs = getElementDiffs(calentryIdGroupIdMap.keySet());
        // Insertion order keeps bills in the order their groups first appear in the records.
        Map<String, DynamicObject> bills = new LinkedHashMap<>(16);
        // Collects every element difference across all bills, each tagged with its bill entry id,
        // for the audit option.
        List<CostAdjustDetailParams> params = new ArrayList<>(16);
        for (DynamicObject record : costRecords) {
            for (DynamicObject recordEntry : record.getDynamicObjectCollection("entry")) {
                String groupId = calentryIdGroupIdMap.get(recordEntry.getLong("id"));
                List<CostAdjustDetailParams> entryDiffs = diffs.get(recordEntry.getLong("id"));
                if (groupId == null || entryDiffs == null) {
                    continue;
                }
                // The first qualifying entry of a group builds the bill header from its own
                // record; later records of the group share that header.
                DynamicObject bill = bills.computeIfAbsent(groupId, k -> newBill(record));
                DynamicObject entry = bill.getDynamicObjectCollection("entryentity").addNew();
                // The id is generated before saving so the element differences can refer to the
                // entry at once.
                long entryId = DBServiceHelper.genLongIds("t_cal_costadjustbillentry", 1)[0];
                entry.set("id", entryId);
                entry.set("storageorgunit_id", record.getLong("storageorgunit_id"));
                for (String field : ENTRY_REFS) {
                    entry.set(field + "_id", recordEntry.getLong(field + "_id"));
                }
                entry.set("lot", recordEntry.getString("lot"));
                entry.set("accounttype", recordEntry.getString("accounttype"));
                entry.set("invbillid", record.getLong("id"));
                entry.set("invbillentryid", recordEntry.getLong("id"));
                entry.set("invbizentityobject", "cal_costrecord");
                entry.set("invbillnum", record.getString("billno"));
                // Requires every group in the entry map to have a source value, which
                // setCalentryIdGroupIdSrcBillValue fills together. Limit 3 keeps any "|" inside
                // the bill number in the third part, e.g. "ent|42|NO|1" gives "ent", "42", "NO|1".
                String[] src = groupIdSrcBillValueStrMap.get(groupId).split("\\|", 3);
                entry.set("srcbizentityobject", src[0]);
                entry.set("srcbillid", Long.valueOf(src[1]));
                entry.set("srcbillnum", src[2]);
                // The entry amount is the sum of its element differences, e.g. +5 and −2 give 3.
                BigDecimal amount = BigDecimal.ZERO;
                for (CostAdjustDetailParams diff : entryDiffs) {
                    diff.setEntryid(entryId);
                    amount = amount.add(diff.getAdjustAmt());
                    params.add(diff);
                }
                entry.set("adjustamt", amount);
            }
        }
        // No differing entry anywhere: nothing is saved or audited.
        if (bills.isEmpty()) {
            return;
        }
        DynamicObject[] saved = bills.values().toArray(new DynamicObject[0]);
        SaveServiceHelper.save(saved);
        if (!isAudit) {
            return;
        }
        List<Object> ids = new ArrayList<>(saved.length);
        for (DynamicObject bill : saved) {
            ids.add(bill.getPkValue());
        }
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", "true");
        // The element details reach the audit only through this option, serialized as JSON.
        option.setVariableValue("CostAdjustDetailParms", SerializationUtils.toJsonString(params));
        OperationResult result = OperationServiceHelper.executeOperate("audit", BILL, ids.toArray(), option);
        // Every error or validation message goes on its own line, followed by the overall message,
        // all in one exception.
        if (!result.isSuccess()) {
            StringBuilder msg = new StringBuilder();
            for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
                msg.append(info.getMessage()).append('\n');
            }
            throw new KDBizException(msg.append(result.getMessage()).toString());
        }
    }

    /** Record entry id -> actual minus standard cost of each of its cost elements, for entries where any differs. */
    private static Map<Long, List<CostAdjustDetailParams>> getElementDiffs(Set<Long> entryIds) {
        Map<Long, List<CostAdjustDetailParams>> diffs = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("cal_costrecord_detail",
                "entryid,costelement,costsubelement,actualcost,standardcost", new QFilter("entryid", "in", entryIds).toArray())) {
            // Actual minus standard, e.g. actual 105 and standard 100 give 5; negative when actual
            // cost is lower.
            BigDecimal diff = row.getBigDecimal("actualcost").subtract(row.getBigDecimal("standardcost"));
            // signum ignores scale, so 0.00 also counts as no difference.
            if (diff.signum() == 0) {
                continue;
            }
            CostAdjustDetailParams param = new CostAdjustDetailParams();
            param.setCostElementId(row.getLong("costelement"));
            param.setCostSubElementId(row.getLong("costsubelement"));
            param.setAdjustAmt(diff);
            // Rows of the same entry accumulate into one list, one item per element row.
            diffs.computeIfAbsent(row.getLong("entryid"), k -> new ArrayList<>()).add(param);
        }
        return diffs;
    }

    /** A submitted bill-sync actual-cost adjustment of the record, booked on its book date or the current period's start if later. */
    private static DynamicObject newBill(DynamicObject record) {
        long costAccountId = record.getLong("costaccount_id");
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(BILL);
        bill.set("billno", BillNoHelper.getBillNo(BILL, bill, String.valueOf(record.getLong("calorg_id"))));
        bill.set("billstatus", "B");
        bill.set("createtype", CostAdjustBilCreateTypeEnum.BILL_SYNC.getValue());
        bill.set("difftype", CostAdjustBillDiffTypeEnum.ACT_COST.getValue());
        // Receipt records (calbilltype IN) give biztype A; all others give B.
        bill.set("biztype", "IN".equals(record.getString("calbilltype")) ? "A" : "B");
        bill.set("costaccount_id", costAccountId);
        bill.set("calorg_id", record.getLong("calorg_id"));
        bill.set("currency_id", record.getLong("localcurrency_id"));
        Date bookDate = record.getDate("bookdate");
        DynamicObject currentPeriod = PeriodHelper.getCurrentPeriod(costAccountId);
        // A missing book date, or one before the current period's begin date, moves to that begin
        // date. For example, the 10th of last month becomes the 1st of this month. Without a
        // current period the record's date is kept as is, even when null.
        if (currentPeriod != null && (bookDate == null || bookDate.before(currentPeriod.getDate("begindate")))) {
            bookDate = currentPeriod.getDate("begindate");
        }
        bill.set("bookdate", bookDate);
        // The business date follows the possibly moved book date.
        bill.set("bizdate", bookDate);
        return bill;
    }
}
