/*
 * Cancels a completed cost estimate on fee-estimate balance bills and undoes what that estimate
 * wrote into cost records. Inside the operation transaction it first unaudits and deletes the
 * fee-estimate cost adjustment bills and standard cost difference bills that point at the bill's
 * result rows. For each bill it then loads the cost records whose estimate sub-rows reference it,
 * rewrites their fee-share cost elements, takes the estimated amounts back out, clears the bill's
 * results and saves. After all bills, it refreshes balances for every touched cost record entry.
 * After the transaction, it traces the expense rows back to their source payable rows and resets
 * their allocated amounts in a separate transaction. A nested validator blocks the cancel before
 * any of this when the bill is not in status "C", when an adjustment bill was struck back or has a
 * voucher, when fees were already shared, or when cost records carry vouchers.
 */
package kd.fi.cal.opplugin.bill;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.cal.business.balance.BalanceCalculator;
import kd.fi.cal.business.balance.BalanceOpInvoker;
import kd.fi.cal.business.balance.BalanceSourceEnum;
import kd.fi.cal.business.calculate.out.CalIntimeBufferPoolHelper;
import kd.fi.cal.business.process.inner.PrevCostAdjustProcessHelper;
import kd.fi.cal.common.enums.CostAdjustBilCreateTypeEnum;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CostElementHelper;
import kd.fi.cal.common.helper.CostEstCostDetailHelper;
import kd.fi.cal.common.helper.FeeShareHelper;
import kd.fi.cal.common.util.CommonUtils;

/**
 * 取消暂估操作插件
 */
public class CostEstimateBillCancelOp extends AbstractOperationServicePlugIn {

    /**
     * Maps each cost record entry id to whether its cost account computes by cost element.
     * beginOperationTransaction replaces it for every bill from that bill's cost records, and
     * rewriteCostDetail reads it, so it only ever holds the entries of the bill being processed.
     */
    private Map<Long, Boolean> entryCostElementMap = new HashMap<>(16);
    /**
     * Read once when the plugin instance is created; it decides which of the two balance update
     * paths updateBalance takes.
     */
    private boolean isNewBalance =CalBalanceModelHelper.isNewBalance();

    /**
     * Each field read later from the data entities is listed here: status, the result rows with
     * their sub-rows and cost detail links, and the expense rows used by the post-transaction
     * write-back.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("billstatus");
        e.getFieldKeys().add("standardcurrency");   // 默认本位币
        e.getFieldKeys().add("exratetable");    // 汇率表
        e.getFieldKeys().add("convertmode");    // 换算方式
        e.getFieldKeys().add("estimatedate");   // 估算日期
        e.getFieldKeys().add("resultentity");                   //暂估费用平衡表ID
        e.getFieldKeys().add("expenseentity");                  //费用记录
        e.getFieldKeys().add("resultentity.calentryid");        //核算成本ID
        e.getFieldKeys().add("resultentity.shareamt");        //分摊金额
        e.getFieldKeys().add("resultentity.costdetail");        //入库单成本明细id
        e.getFieldKeys().add("resultentity.costdetail.id");     //入库单成本明细id
        e.getFieldKeys().add("resultentity.subresultentity");   // 暂估费用平衡表扩展信息 子单据体
        e.getFieldKeys().add("resultentity.subresultentity.sharedetailexitem");   // 取消暂估后，根据分摊费用项目更新核算成本记录单据体费用分摊明细成本要素
    }

    /**
     * Registered so the checks in CostEsBillAmtValidator run before beginOperationTransaction
     * deletes or changes anything.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new CostEsBillAmtValidator());
    }

    /**
     * Step order matters here: adjustment bills go first, then per-bill cost record work, then one
     * balance update for everything.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        DynamicObject[] bills = e.getDataEntities();
        // Both deletes find their bills through the primary keys of resultentity rows, and
        // clearEstResult empties that collection, so the deletes must run before the loop.
        deleteCostAdjustBill(bills);
        deleteStdCostDiffBill(bills);
        // entryIdSets gathers cost record entry ids over all bills and idSets the cost record ids;
        // both are handed once to updateBalance after the loop.
        Set<Long> entryIdSets = new HashSet<>(16);
        Set<Long> idSets = new HashSet<>(16); //核算成本记录id
        for (DynamicObject bill : bills) {
            long billId = bill.getLong("id");
            //获取核算成本记录
            DynamicObject[] costrecordarr = BusinessDataServiceHelper.load("cal_costrecord",
                    "id,localcurrency.id,localcurrency.amtprecision,costaccount,costaccount.costtype.id," +
                            "calorg,storageorgunit,localcurrency.priceprecision," +
                            "material,auditdate," +
                            "entry.baseqty,entry.fee,entry.unitfee,entry.materialcost," +
                            "entry.actualcost,entry.unitactualcost,entry.processcost,entry.manufacturecost," +
                            "entry.resource," +
                            "subentryentityest.sharedetailamt,subentryentityest.estimatebillid,subentryentityest.sharedetailexitem",
                    new QFilter("entry.subentryentityest.estimatebillid", "in", billId).toArray());
            // A bill with no linked cost record still has its results cleared and saved, but adds
            // nothing to the balance update.
            if (costrecordarr == null || costrecordarr.length == 0) {
                //核算成本记录不存在
                clearEstResult(bill);
                continue;
            }
            // These record ids later feed the sharding hint in updateBalance.
            for (DynamicObject costRecord : costrecordarr) {
                idSets.add(costRecord.getLong("id"));
            }
            //获取成本项目是否根据成本要素维度计算
            entryCostElementMap = CostEstCostDetailHelper.getCostElementByCostAccounts(costrecordarr);

            // 重写费用分摊明细成本要素
            Set<Long> entryIdSet = rewriteCostDetail(bill, costrecordarr);
            // rewriteCostDetail must run before subtractCostRecord, because it reads this bill's
            // estimate sub-rows from the loaded records and subtractCostRecord removes them from
            // those same objects.
            entryIdSets.addAll(entryIdSet);
            //核算成本记录金额归零
            subtractCostRecord(billId, costrecordarr);
            //清除暂估结果
            clearEstResult(bill);

        }
        // Runs even when every bill hit the no-cost-record path, in which case both sets are
        // empty.
        updateBalance(entryIdSets,idSets);
    }

    private void updateBalance(Set<Long> entryIdSets, Set<Long> idSets) {
        // Limits queries on t_cal_calcostrecord to fid values in idSets; ctx.set() activates the
        // hint and the try-with-resources closes it after the balance update.
        try (ShardingHintContext ctx = ShardingHintContext.create("t_cal_calcostrecord",
                new ShardingHintContext.ShardingHintCondition[]{
                        new ShardingHintContext.ShardingHintCondition("fid", FilterType.in_range, idSets)})) {
            ctx.set();
            // The new balance model needs cost record ids, so the record ids owning the collected
            // entries are queried again. The old model takes the entry ids and record ids
            // directly.
            if (isNewBalance) {
                Set<Long> idSet = new HashSet<>();
                try (DataSet dataSet = QueryServiceHelper.queryDataSet(
                        this.getClass().getName(), "cal_costrecord", "id",
                        new QFilter("entry.id", "in", entryIdSets).toArray(), null)) {
                    for (Row row : dataSet) {
                        idSet.add(row.getLong("id"));
                    }
                }
                new BalanceOpInvoker().invokeCostRecordUpdateBalOp(idSet, BalanceSourceEnum.FEE_ESTIMATE_CANCEL);
            }else {
                new BalanceCalculator().updateBalance4Others(entryIdSets.toArray(), BalanceSourceEnum.FEE_ESTIMATE_CANCEL,idSets);
            }
        }
    }

    /**
     * 重写费用分摊明细成本要素
     *
     * @param bill
     * @param costrecordarr
     * @return
     */
    private Set<Long> rewriteCostDetail(DynamicObject bill, DynamicObject[] costrecordarr) {
        // Resolves a cost element for each estimate sub-row of this bill, then writes one batch
        // that updates the records' cost detail amounts.
        DynamicObjectCollection resultEntitys = bill.getDynamicObjectCollection("resultentity");
        long billId = bill.getLong("id");
        // 获取核算成本记录物料上的费用分摊明细编码
        List<Object> exitemAndEntryIdList = CostEstCostDetailHelper.getExitemMaterialIdEntryId(costrecordarr);
        // 获取暂估费用平衡表成本分摊信息，每一费用项目对应的明细成本要素
        CostEstCostDetailHelper.getExitem(resultEntitys, exitemAndEntryIdList);

        // 获取可能存在的成本要素
        Map<String, Object> returnMap = CostEstCostDetailHelper.getElementMap(exitemAndEntryIdList);
        // exitemElementMap is keyed by "costTypeId|exitemId", for example cost type 5 and expense
        // item 9 give "5|9". defaultId is the fallback element when no key matches.
        Map<String, Long[]> exitemElementMap = (Map<String, Long[]>) returnMap.get("exitemElementMap");
        long defaultId = (long) returnMap.get("defaultId");
        List<Object[]> costRecordDetailList = new ArrayList<>();
        Set<Long> entryIdSet = new HashSet<>(16);
        Set<Long> ids = new HashSet<>(16); //核算成本记录id
        // Only the first default material element is used, for accounts that do not compute by
        // cost element.
        Long[] defaultElementIds = CostElementHelper.getDefaultMaterialElements();  //启用成本要素类别获取默认材料
        long defaultMaterialId = defaultElementIds[0];
        for (DynamicObject costRecord : costrecordarr) {
            ids.add(costRecord.getLong("id"));
            long costTypeId = costRecord.getLong("costaccount.costtype.id");
            DynamicObjectCollection costRecordEntrys = costRecord.getDynamicObjectCollection("entry");
            for (DynamicObject costRecordEntry : costRecordEntrys) {
                long entryId = costRecordEntry.getLong("id");
                entryIdSet.add(entryId);
                DynamicObjectCollection subEntryEntityEst = costRecordEntry.getDynamicObjectCollection("subentryentityest");
                for (DynamicObject estDetail : subEntryEntityEst) {
                    // Only sub-rows written by the bill being cancelled are considered; boxing
                    // billId compares the two ids by value.
                    if (Long.valueOf(billId).equals(estDetail.getLong("estimatebillid"))) {
                        BigDecimal shareDetailAmt = estDetail.getBigDecimal("sharedetailamt");
                        long elementId = 0;
                        Boolean calByCostElement = entryCostElementMap.get(entryId);
                        // Accounts that compute by cost element get the element mapped from the
                        // sub-row's expense item; the others get the default material element.
                        if (calByCostElement) {
                            elementId = getDefaultElementId(costTypeId, estDetail, defaultId, exitemElementMap);
                        } else {
                            elementId = defaultMaterialId;
                        }
                        // Each array is one parameter row for the SQL from
                        // getSubCostRecordDetailSql, in the order amount, entry id, element id.
                        costRecordDetailList.add(new Object[]{shareDetailAmt, entryId, elementId});
                    }
                }
            }
        }
        try (ShardingHintContext ctx = ShardingHintContext.create("t_cal_calcostrecord",
                new ShardingHintContext.ShardingHintCondition[]{
                        new ShardingHintContext.ShardingHintCondition("fid", FilterType.in_range, ids)})) {
            ctx.set();
            // With no matching sub-row, no SQL runs and unit costs are not recalculated.
            // entryIdSet still holds every entry of every loaded record and is returned for the
            // balance update.
            if (!costRecordDetailList.isEmpty()) {
                DB.executeBatch(CommonUtils.getCalDBRouteKey(), CostEstCostDetailHelper.getSubCostRecordDetailSql(), costRecordDetailList);
                // The detail unit actual costs are recalculated after the batch, so they reflect
                // the reduced detail amounts. The cost price source is then recalculated for the
                // same entries.
                CostEstCostDetailHelper.caculateDetailUnitActual(entryIdSet);
                CostElementHelper.calCostpricesourceRecordCost(entryIdSet.toArray(new Long[0]), "UnCostEstimate");
            }
        }

        return entryIdSet;
    }

    /**
     * 获取默认费用要素
     *
     * @param costTypeId
     * @param estDetail
     * @param defaultId
     * @param exitemElementMap
     * @return
     */
    private long getDefaultElementId(long costTypeId, DynamicObject estDetail, long defaultId, Map<String, Long[]> exitemElementMap) {
        // Looks up by cost type and expense item and takes the first mapped element. For example,
        // key "5|9" mapped to [301, 302] gives 301, and a missing key gives defaultId.
        long exitemId = estDetail.getLong("sharedetailexitem.id");
        long elementId = 0L;
        Long[] elementIds = exitemElementMap.get(costTypeId + "|" + exitemId);
        if (elementIds == null) {
            elementId = defaultId;
        } else {
            elementId = elementIds[0];
        }
        return elementId;
    }

    /**
     * 删除成本调整单
     *
     * @param bills
     */
    private void deleteCostAdjustBill(DynamicObject[] bills) {
        // Collects result row keys across all bills so one query finds every related adjustment
        // bill.
        Set<Object> resultEntryIdSet = new HashSet<>();
        for (DynamicObject bill : bills) {
            for (DynamicObject resultEntry : bill.getDynamicObjectCollection("resultentity")) {
                resultEntryIdSet.add(resultEntry.getPkValue());
            }
        }
        // Only adjustment bills created by fee estimation that are not struck back are removed;
        // the validator already stops the cancel when a struck-back one exists.
        QFilter filter = new QFilter("createtype", QCP.equals, CostAdjustBilCreateTypeEnum.FEE_ESTIMATE.getValue());
        filter.and("entryentity.srcbillentryid", QCP.in, resultEntryIdSet);
        filter.and("checkstrikeaccount", QCP.equals, false);
        DynamicObject[] adjustBillArr = BusinessDataServiceHelper.load("cal_costadjust_subentity",
                "id", filter.toArray());
        if (adjustBillArr == null || adjustBillArr.length == 0) {
            return;
        }
        Set<Object> adjustBillPkSet = new HashSet<>(32);
        Set<Long> inAdjustBillIds = new HashSet<>(32);
        for (DynamicObject adjustBill : adjustBillArr) {
            adjustBillPkSet.add(adjustBill.getPkValue());
            inAdjustBillIds.add((Long) adjustBill.getPkValue());
        }
        Object[] adjustBillPk = adjustBillPkSet.toArray();
        OperateOption op = OperateOption.create();
        // Both variables are passed to the unaudit and to the later delete.
        op.setVariableValue("unwriteoff", "true");
        op.setVariableValue("ishasright", "true");
        OperationResult result = OperationServiceHelper.executeOperate("unaudit", "cal_costadjust_subentity", adjustBillPk, op);
        // Any failure throws, which aborts the whole cancel operation.
        dealOPResult(result);
        //删除成本调整缓存表
        Set<Long> delBillids = CalIntimeBufferPoolHelper.removeBufferPoolRevBill("cal_costadjust_subentity", inAdjustBillIds);
        if (!delBillids.isEmpty()) {
            result = OperationServiceHelper.executeOperate("delete", "cal_costadjust_subentity", delBillids.toArray(), op);
            dealOPResult(result);
        }

        PrevCostAdjustProcessHelper prevCostHelper = new PrevCostAdjustProcessHelper();
        // The same adjustment bill ids then go to PrevCostAdjustProcessHelper for its own unaudit
        // and delete handling.
        prevCostHelper.unAduitAndDelAdjustBill(inAdjustBillIds);
    }

    /**
     * 删除标准成本差异调整单
     *
     * @param bills
     */
    private void deleteStdCostDiffBill(DynamicObject[] bills) {
        // Same flow as deleteCostAdjustBill but for standard cost difference bills, and without
        // the PrevCostAdjustProcessHelper step.
        Set<Object> resultEntryIdSet = new HashSet<>();
        for (DynamicObject bill : bills) {
            for (DynamicObject resultEntry : bill.getDynamicObjectCollection("resultentity")) {
                resultEntryIdSet.add(resultEntry.getPkValue());
            }
        }
        QFilter filter = new QFilter("createtype", QCP.equals, CostAdjustBilCreateTypeEnum.FEE_ESTIMATE.getValue());
        filter.and("entryentity.srcbillentryid", QCP.in, resultEntryIdSet);
        filter.and("checkstrikeaccount", QCP.equals, false);
        DynamicObject[] adjustBillArr = BusinessDataServiceHelper.load("cal_stdcostdiffbill",
                "id", filter.toArray());
        if (adjustBillArr == null || adjustBillArr.length == 0) {
            return;
        }
        Set<Object> adjustBillPkSet = new HashSet<>(32);
        Set<Long> inAdjustBillIds = new HashSet<>(32);
        for (DynamicObject adjustBill : adjustBillArr) {
            adjustBillPkSet.add(adjustBill.getPkValue());
            inAdjustBillIds.add((Long) adjustBill.getPkValue());
        }
        Object[] adjustBillPk = adjustBillPkSet.toArray();
        OperateOption op = OperateOption.create();
        op.setVariableValue("unwriteoff", "true");
        op.setVariableValue("ishasright", "true");
        OperationResult result = OperationServiceHelper.executeOperate("unaudit", "cal_stdcostdiffbill", adjustBillPk, op);
        dealOPResult(result);
        //删除成本调整缓存表
        Set<Long> delBillids = CalIntimeBufferPoolHelper.removeBufferPoolRevBill("cal_stdcostdiffbill", inAdjustBillIds);
        if (!delBillids.isEmpty()) {
            result = OperationServiceHelper.executeOperate("delete", "cal_stdcostdiffbill", delBillids.toArray(), op);
            dealOPResult(result);
        }
    }

    /**
     * On failure, joins every error or validation message, one per line, then adds the overall
     * message and throws them as a single business exception.
     */
    private void dealOPResult(OperationResult result) {
        if (result.isSuccess()) {
            return;
        }
        StringBuilder exceptionSb = new StringBuilder();
        for (IOperateInfo errorInfo : result.getAllErrorOrValidateInfo()) {
            exceptionSb.append(errorInfo.getMessage());
            exceptionSb.append('\n');
        }
        exceptionSb.append(result.getMessage());
        throw new KDBizException(exceptionSb.toString());
    }

    /**
     * 清空暂估结果
     *
     * @param bill
     */
    private void clearEstResult(DynamicObject bill) {
        // Status becomes 'A'. Because the validator only accepts "C", the bill cannot be cancelled
        // again while it keeps this status.
        bill.set("billstatus", 'A');
        DynamicObjectCollection resultEntitys = bill.getDynamicObjectCollection("resultentity");
        for (DynamicObject resultEntity : resultEntitys) {
            // 清空暂估费用平衡表
            DynamicObjectCollection subresultentity = resultEntity.getDynamicObjectCollection("subresultentity");
            if (subresultentity.isEmpty()) {
                continue;
            }
            // Sub-rows are emptied before their parent rows are cleared.
            subresultentity.clear();
        }
        if (!resultEntitys.isEmpty()) {
            resultEntitys.clear();
        }
        SaveServiceHelper.save(new DynamicObject[]{bill});
    }

    /**
     * 核算成本记录单减
     *
     * @param billId
     * @param costrecordarr
     */
    private void subtractCostRecord(Long billId, DynamicObject[] costrecordarr) {
        // Removes this bill's estimate sub-rows from each cost record entry and lowers the entry's
        // fee and actual cost by their total.
        for (DynamicObject costRecord : costrecordarr) {
            DynamicObjectCollection costRecordEntrys = costRecord.getDynamicObjectCollection("entry");
            for (DynamicObject costRecordEntry : costRecordEntrys) {
                DynamicObjectCollection subEntryEntityEst = costRecordEntry.getDynamicObjectCollection("subentryentityest");
                BigDecimal substractAmt = BigDecimal.ZERO;
                //获取待删除的顺序
                for (int i = (subEntryEntityEst.size() - 1); i >= 0; i--) {
                    DynamicObject estDetail = subEntryEntityEst.get(i);
                    if (billId.equals(estDetail.getLong("estimatebillid"))) {
                        //如果id相等的删除该行
                        BigDecimal shareDetailAmt = estDetail.getBigDecimal("sharedetailamt");
                        substractAmt = substractAmt.add(shareDetailAmt);
                        subEntryEntityEst.remove(i);
                    }
                }
                if (substractAmt != BigDecimal.ZERO) {
                    // Example: fee 100, removed sub-rows 30 and baseqty 4 give a fee of 70 and a
                    // unit fee of 17.5000000000.
                    BigDecimal fee = costRecordEntry.getBigDecimal("fee"); //入库成本
                    fee = fee.subtract(substractAmt); //暂估金额撤销后-》暂估费用
                    costRecordEntry.set("fee", fee);
                    // Unit prices use a fixed 10 decimal places with HALF_UP rounding, not the
                    // currency precision loaded with the record.
                    int priceprecision = 10;
                    BigDecimal baseqty = costRecordEntry.getBigDecimal("baseqty");
                    BigDecimal unitEntryFee = fee.divide(baseqty, priceprecision, RoundingMode.HALF_UP);
                    costRecordEntry.set("unitfee", unitEntryFee); //核算成本单减后-》核算成本单价

                    //重新计算“暂估前实际成本”
                    BigDecimal actualCost = costRecordEntry.getBigDecimal("materialcost").add(costRecordEntry.getBigDecimal("fee"))
                            .add(costRecordEntry.getBigDecimal("processcost")).add(costRecordEntry.getBigDecimal("manufacturecost"))
                            .add(costRecordEntry.getBigDecimal("resource"));
                    BigDecimal unitActualCost = actualCost.divide(baseqty, priceprecision, RoundingMode.HALF_UP);
                    costRecordEntry.set("actualcost", actualCost);
                    costRecordEntry.set("unitactualcost", unitActualCost);
                }
            }
        }
        // Saves every loaded record in one call, including entries that had nothing removed.
        SaveServiceHelper.save(costrecordarr);
    }


    /**
     * Runs after the operation transaction; the source rows are found from the bills' expense rows
     * and then written back.
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] bills = e.getDataEntities();

        //获取费用记录单据体ID
        Set<Long> sourceEntryIdSet = getSourceEntryIdSetByBills(bills);

        //回写有单到货费用单状态
        writeBackUpBill(sourceEntryIdSet);
    }

    /**
     * 获取费用记录
     *
     * @param bills 暂估费用平衡表
     * @return 费用记录单据体Id
     */
    private Set<Long> getSourceEntryIdSetByBills(DynamicObject[] bills) {
        Set<Long> sourceEntryIdSet = new HashSet<>();
        for (DynamicObject bill : bills) {
            DynamicObjectCollection expenseEntrys = bill.getDynamicObjectCollection("expenseentity");
            // Expense row ids of this bill, used to ask BOTP for the source rows they were pushed
            // from.
            Long[] entryIdArr = new Long[expenseEntrys.size()];
            for (int i = 0; i < expenseEntrys.size(); i++) {
                entryIdArr[i] = expenseEntrys.get(i).getLong("id");
            }
            List<BFRow> list = BFTrackerServiceHelper.loadSourceRowIds(
                    "cal_costestimatebill", "expenseentity",
                    entryIdArr);
            // Bills whose expense rows have no tracked source are skipped.
            if (list == null || list.isEmpty()) {
                continue;
            }
            for (BFRow row : list) {
                // Only the source entry id is kept; the write-back filters payable rows by it.
                sourceEntryIdSet.add(row.getSId().getEntryId());
            }
        }

        return sourceEntryIdSet;
    }

    /**
     * 回写费用
     *
     * @param sourceEntryIdSet 有单到货费用单据体Id
     */
    private void writeBackUpBill(Set<Long> sourceEntryIdSet) {
        if (sourceEntryIdSet == null || sourceEntryIdSet.isEmpty()) {
            return;
        }
        //写未分摊金额
        try (TXHandle h = TX.requiresNew()) {
            try {
                DynamicObject[] busbills = BusinessDataServiceHelper.load("ap_busbill",
                        "entry.id,entry.isallocate,entry.e_allocatedamt,entry.e_unallocatedamt",
                        new QFilter("entry.id", QCP.in, sourceEntryIdSet).toArray());
                // Every matched row is marked as not allocated.
                boolean isallocate = false;
                for (DynamicObject busbill : busbills) {
                    for (DynamicObject entry : busbill.getDynamicObjectCollection("entry")) {
                        if (sourceEntryIdSet.contains(entry.getLong("id"))) {
                            // The allocated amount moves to unallocated. For example, allocated 50
                            // becomes allocated 0 and unallocated 50; any earlier unallocated
                            // value is overwritten, not added to.
                            BigDecimal amt = entry.getBigDecimal("e_allocatedamt");
                            entry.set("e_allocatedamt", BigDecimal.ZERO);
                            entry.set("e_unallocatedamt", amt);
                            entry.set("isallocate", isallocate);
                        }
                    }
                }
                SaveServiceHelper.save(busbills);
            } catch (Exception e) {
                h.markRollback();
                throw e;
            }
        }
    }



    /**
     * Checks that every selected bill may be cancelled, using one query for all fee-estimate
     * adjustment bills linked to the bills' result rows.
     */
    private static class CostEsBillAmtValidator extends AbstractValidator {
        @Override
        public void validate() {
            ExtendedDataEntity[] datas = this.getDataEntities();
            Set<Object> resultEntryIdSet = new HashSet<>();
            for (ExtendedDataEntity data : datas) {
                DynamicObject bill = data.getDataEntity();
                for (DynamicObject result : bill.getDynamicObjectCollection("resultentity")) {
                    resultEntryIdSet.add(result.getPkValue());
                }
            }
            // Unlike the delete steps, this query has no strike-back filter, so struck-back bills
            // are found and can be rejected.
            QFilter filter = new QFilter("createtype", QCP.equals, CostAdjustBilCreateTypeEnum.FEE_ESTIMATE.getValue());
            filter.and("entryentity.srcbillentryid", QCP.in, resultEntryIdSet);
            DynamicObject[] adjustBillArr = BusinessDataServiceHelper.load("cal_costadjust_subentity",
                    "billno,checkstrikeaccount,isvoucher,entryentity.srcbillid,entryentity.srcbillentryid", filter.toArray());

            Map<Long, String> billAndAdjBillMap = new HashMap<>(16);
            Set<Long> adjSrcBillIds = new HashSet<>(16);
            for (DynamicObject adjustBill : adjustBillArr) {
                if (adjustBill.getBoolean("checkstrikeaccount")) {
                    String content = String.format(ResManager.loadKDString("成本调整单【%1$s】已冲回不允许取消暂估",
                            "CostEstimateBillCancelOp_6", "fi-cal-opplugin", new Object[0]), adjustBill.getString("billno"));
                    // Throws at once, so one struck-back adjustment bill fails the whole batch
                    // rather than only its own bill.
                    throw new KDBizException(content);
                }
                DynamicObjectCollection entrys = adjustBill.getDynamicObjectCollection("entryentity");
                for (DynamicObject entry : entrys) {
                    adjSrcBillIds.add(entry.getLong("srcbillid"));
                    // Keeps the first adjustment bill number that has a voucher for each result
                    // row; later ones for the same row are ignored.
                    if (adjustBill.getBoolean("isvoucher")
                            && !billAndAdjBillMap.containsKey(entry.getLong("srcbillentryid"))) {
                        billAndAdjBillMap.put(entry.getLong("srcbillentryid"), adjustBill.getString("billno"));
                    }
                }
            }

            for (ExtendedDataEntity data : datas) {
                DynamicObject bill = data.getDataEntity();
                String billStatus = bill.getString("billstatus");
                // Only status "C" bills are checked further; any other status gets the error in
                // the else branch.
                if ("C".equals(billStatus)) {
                    DynamicObjectCollection resultcol = bill.getDynamicObjectCollection("resultentity");
                    resultLoop:
                    for (DynamicObject result : resultcol) {

                        // A voucher on a linked adjustment bill adds an error, but the loop goes
                        // on to the other checks for this row.
                        String adjBillno = billAndAdjBillMap.get(result.getLong("id"));
                        if (adjBillno != null) {
                            addFatalErrorMessage(data, String.format(ResManager.loadKDString("成本调整单【%1$s】已经生成凭证，不允许反审核，请先删除成本调整单的凭证！",
                                    "CostEstimateBillCancelOp_7", "fi-cal-opplugin", new Object[0]), adjBillno));
                        }
                        long calEntryId = result.getLong("calentryid");
                        //判断该单据成本记录是否存在费用分摊的暂估费用
                        DynamicObject bizCostRecord = QueryServiceHelper.queryOne("cal_costrecord", "entry.id",
                                new QFilter("entry.calentryid", QCP.equals, calEntryId).and("calbilltype", QCP.equals, "IN")
                                        .and("issplitcreate", QCP.equals, Boolean.FALSE).toArray());
                        long id = bizCostRecord == null ? 0L : bizCostRecord.getLong("entry.id");
                        boolean hasFeeShared = FeeShareHelper.isEntryIdShare(id);

                        if (hasFeeShared) {
                            // 如果该核算单据已经参与费用分摊，则不允许取消暂估
                            addFatalErrorMessage(data,
                                    ResManager.loadKDString("暂估单已经分摊过不能取消暂估", "CostEstimateBillCancelOp_1", "fi-cal-opplugin",
                                            new Object[0]));
                            // After a fee-share error, the remaining result rows of this bill are
                            // not checked.
                            break;
                        }


                        DynamicObjectCollection costRecords = QueryServiceHelper.query("cal_costrecord",
                                "isfeevoucher,isfivoucher,isdischargevoucher,istempvoucher,iscostcarryover",
                                new QFilter("entry.calentryid", QCP.equals, calEntryId).toArray());

                        for (DynamicObject costRecord : costRecords) {
                            //校验成本记录是否存在凭证
                            boolean hasVoucher = costRecord.getBoolean("isfeevoucher") ||
                                    costRecord.getBoolean("isfivoucher") ||
                                    costRecord.getBoolean("iscostcarryover") ||
                                    costRecord.getBoolean("istempvoucher") ||
                                    costRecord.getBoolean("isdischargevoucher");
                            if (hasVoucher) {
                                //已生成成本调整单时不拦截
                                if (adjSrcBillIds.contains(bill.getLong("id"))) {
                                    continue;
                                }
                                addFatalErrorMessage(data, ResManager.loadKDString("核算成本记录已经生成凭证，不允许反暂估",
                                        "CostEstimateBillCancelOp_2", "fi-cal-opplugin", new Object[0]));
                                // Leaves the outer result loop, so each bill gets this error at
                                // most once.
                                break resultLoop;
                            }
                        }

                    }
                } else {
                    addFatalErrorMessage(data, ResManager.loadKDString("暂估完成的暂估单才能进行取消暂估",
                            "CostEstimateBillCancelOp_0", "fi-cal-opplugin", new Object[0]));
                }
            }

        }

    }
}
