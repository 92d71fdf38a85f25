/*
 * Runs the unaudit of standard cost difference bills in two stages. First, validators reject bills
 * that have the wrong creation type, a voucher, a downstream difference bill that has a voucher,
 * or a cost account whose initialization is not finished. Then, inside the transaction, the
 * operation deletes the linked group difference bills and resets every entry's status. It then
 * reverses the balances through BalanceOpInvoker. When in-time split calculation is enabled, the
 * bills first go to the buffer pool, and only the bills reported as not pooled have their balances
 * reversed directly.
 */
package kd.fi.cal.opplugin.bill;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.business.balance.BalanceOpInvoker;
import kd.fi.cal.business.calculate.out.IntimeBufferPoolHandle;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.enums.ActionEnum;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.CalDiffGroupBillHelper;
import kd.fi.cal.opplugin.validator.CalDiffBill4VoucherValidator;
import kd.fi.cal.opplugin.validator.CostAdjustBillUnAuditValidator;

/**
 * @Description: 标准成本差异单反审核操作类
 **/
public class StdCostDiffBillUnAuditOp extends AbstractOperationServicePlugIn {

    /**
     * Declares every field that the validators, the transaction step and IntimeBufferPoolHandle
     * read, so the operation loads them onto the data entities; dropping a key here leaves the
     * code that reads it without that field.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("biztype");
        e.getFieldKeys().add("costaccount.id");
        e.getFieldKeys().add("costaccount.name");
        e.getFieldKeys().add("auditdate");
        e.getFieldKeys().add("bizdate");
        e.getFieldKeys().add("bookdate");
        e.getFieldKeys().add("createtype");
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("costaccount");
        e.getFieldKeys().add("calorg");
        e.getFieldKeys().add("isvoucher");
        e.getFieldKeys().add("storageorgunit");
        e.getFieldKeys().add("entryentity.lot");
        e.getFieldKeys().add("entryentity.adjustamt");
        e.getFieldKeys().add("entryentity.material");
        e.getFieldKeys().add("entryentity.warehouse");
        e.getFieldKeys().add("entryentity.location");
        e.getFieldKeys().add("entryentity.assist");
        e.getFieldKeys().add("entryentity.project");
        e.getFieldKeys().add("entryentity.ownertype");
        e.getFieldKeys().add("entryentity.owner");
        e.getFieldKeys().add("currency");
        e.getFieldKeys().add("period");
        e.getFieldKeys().add("entryentity.invbizdate");
        e.getFieldKeys().add("entryentity.invauditdate");
        e.getFieldKeys().add("entryentity.invbillnum");
        e.getFieldKeys().add("entryentity.invbizentityobject");
        e.getFieldKeys().add("entryentity.accounttype");
        e.getFieldKeys().add("entryentity.queuetype");
        e.getFieldKeys().add("entryentity.ecalstatus");
        e.getFieldKeys().add("entryentity.entrystatus");
        e.getFieldKeys().add("calstatus");
        e.getFieldKeys().add("entryentity.srcbillid");
        e.getFieldKeys().add("entryentity.groupdiffbillid");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        // 1.清理集合组数据
        DynamicObject[] costAdjustBill = e.getDataEntities();
        // Both sets gather values across the whole batch, so a group bill or cost account shared
        // by several bills is passed to the delete helper only once.
        Set<Long> diffGroupIdSet = new HashSet<>(16);
        Set<Long> accountIdSet = new HashSet<>(16);
        for (DynamicObject dataEntity : costAdjustBill) {
            accountIdSet.add(dataEntity.getDynamicObject("costaccount").getLong("id"));
            DynamicObjectCollection entrys = dataEntity.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entrys) {
                Long groupDiffBillId = entry.getLong("groupdiffbillid");
                // Entries with no group bill link, whether null or 0, are skipped, so only real
                // group difference bill ids reach the delete.
                if (groupDiffBillId != null && Long.compare(groupDiffBillId, 0) != 0)
                    diffGroupIdSet.add(groupDiffBillId);
            }
        }
        new CalDiffGroupBillHelper();
        // The group bills are deleted before the entry statuses are reset and the balances are
        // reversed, and this runs on every path, including the ignoreop early return.
        CalDiffGroupBillHelper.deleteGroupDiffBill(diffGroupIdSet, accountIdSet);

        // 2.将单据回退到未计算状态
        Set<Long> allBillIds = new HashSet<>(16);
        for (int i = 0; i < costAdjustBill.length; i++) {
            DynamicObject info = costAdjustBill[i];
            allBillIds.add(info.getLong("id"));  // 全部单据ID
            DynamicObjectCollection entrys = info.getDynamicObjectCollection("entryentity");
            for (DynamicObject entryDyc : entrys) {
                entryDyc.set("entrystatus", "A");
            }
        }
        // When the caller sets ignoreop, the buffer pool is bypassed entirely and the balances of
        // all bills in the batch are reversed, just as when the parameter is off.
        if (getOption().containsVariable("ignoreop")) {
            updateNewBal(allBillIds);
            return;
        }
        // 3.计算入缓存池
        if (CalDbParamServiceHelper.getBoolean(CalDbParamConstant.ENTRY_SPLIT_INTIME_CAL)) {
            // Defaults to true: the flag is false only when the isdeletebill variable is present
            // and equals "false". For example, absent gives true, "true" gives true and "false"
            // gives false.
            boolean isdeletebill = !getOption().containsVariable("isdeletebill") || !"false".equals(getOption().getVariableValue("isdeletebill"));
            IntimeBufferPoolHandle handle = new IntimeBufferPoolHandle(costAdjustBill, "cal_stdcostdiffbill", ActionEnum.UN_AUDIT.getValue(), isdeletebill);
            handle.insertIntoPool();
            // Only the keys of this map are used, as bill ids. For bills 1, 2 and 3 where only
            // bill 2 appears as a key, only bill 2's balance is reversed here.
            Map<Long, Set<Long>> noInPoolBillIdEntryIdMap = handle.getNoInPoolBillEntryIdMap();
            Set<Long> notInPoolBillIds = new HashSet<>(16);
            for (Map.Entry<Long, Set<Long>> noInPoolBillIdEntryIdEnt : noInPoolBillIdEntryIdMap.entrySet()) {
                notInPoolBillIds.add(noInPoolBillIdEntryIdEnt.getKey());
            }
            updateNewBal(notInPoolBillIds);
        }
        else {
            updateNewBal(allBillIds);
        }

    }

    // 回冲新余额
    private void updateNewBal(Set<Long> billIds) {
        BalanceOpInvoker balanceOpInvoker = new BalanceOpInvoker();
        balanceOpInvoker.setEntity("cal_stdcostdiffbill");
        balanceOpInvoker.invokeBalReverseOp(billIds, null);
    }


    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new CostAdjustBillUnAuditValidator());
        e.addValidator(new CalDiffBill4VoucherValidator());
        // Inline validator that maps each bill id to its entity and each cost account id to its
        // name. It then runs the creation-type, voucher, downstream-voucher and initialization
        // checks in that order.
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] billInfos = this.getDataEntities();
                Set<Long> billIdSets = new HashSet<>(16);
                Map<Long, ExtendedDataEntity> billDataMap = new HashMap<>(16);
                Map<Long, String> costAccountNameMap = new HashMap<>(16);
                for (ExtendedDataEntity billInfo : billInfos) {
                    DynamicObject bill = billInfo.getDataEntity();
                    Long costAccountId = bill.getLong("costaccount.id");
                    String costAccountName = bill.getString("costaccount.name");
                    costAccountNameMap.put(costAccountId, costAccountName);
                    billIdSets.add(bill.getLong("id"));
                    billDataMap.put(bill.getLong("id"), billInfo);
                    // The creation-type check is skipped when the diffAlloc or unwriteoff option
                    // is set. Otherwise a bill whose createtype is empty, "A", "O" or "WW-A5"
                    // passes, and any other value gets the not-manually-created error.
                    if (!getOption().containsVariable("diffAlloc") && !getOption().containsVariable("unwriteoff")) {
                        String createtype = bill.getString("createtype");
                        if (!StringUtils.isEmpty(createtype) && !"A".equals(createtype) && !"O".equals(createtype) && !"WW-A5".equals(createtype)) {
                            this.addErrorMessage(billInfo, ResManager.loadKDString("非手工新增的标准成本差异单不允许反审核", "CostAdjustBillUnAuditOp_2", "fi-cal-opplugin", new Object[0]));
                        }
                    }
                }
                if (billIdSets != null && billIdSets.size() > 0) {
                    // The ignore map is a raw Map parsed from JSON, so its keys are matched as
                    // strings; that is why the bill id is converted with toString before the
                    // lookup.
                    Map ignoreVoucherMap = new HashMap<>(16);
                    if (getOption().containsVariable("ignorevouchermap")) {
                        String ignoreVoucherMapStr = getOption().getVariableValue("ignorevouchermap");
                        if (ignoreVoucherMapStr != null) {
                            ignoreVoucherMap = SerializationUtils.fromJsonString(ignoreVoucherMapStr, Map.class);
                        }
                    }
                    QFilter filter = new QFilter("sourcebillid", "in", billIdSets);
                    // Any voucher tracker row whose sourcebillid is one of these bills marks that
                    // bill with the voucher error, unless the bill's id is a key in the ignore
                    // map.
                    DynamicObjectCollection daptrackers = QueryServiceHelper.query("ai_daptracker", "sourcebillid", new QFilter[]{filter});
                    if (daptrackers != null && daptrackers.size() > 0) {
                        for (DynamicObject info : daptrackers) {
                            Long id = info.getLong("sourcebillid");
                            if (ignoreVoucherMap.containsKey(id.toString())) continue;
                            ExtendedDataEntity billData = billDataMap.get(id);
                            if (billData != null) {
                                this.addErrorMessage(billData, ResManager.loadKDString("成本调整单已生成凭证，不允许反审核，请先删除成本调整单的凭证！", "CostAdjustBillUnAuditOp_1", "fi-cal-opplugin", new Object[0]));
                            }
                        }
                    }
                    // Looks for other difference bills with isvoucher '1' whose entries name one
                    // of these bills as srcbillid. The error is attached to the source bill, found
                    // through the entry's srcbillid.
                    QFilter costAdjustF = new QFilter("isvoucher", "=", '1');
                    costAdjustF.and("entryentity.srcbillid", "in", billIdSets);
                    DataSet oldDiffBillDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_stdcostdiffbill", "id,entryentity.srcbillid", costAdjustF.toArray(), null);
                    for (Row row : oldDiffBillDataSet) {
                        Long srcbillid = row.getLong("entryentity.srcbillid");
                        ExtendedDataEntity billData = billDataMap.get(srcbillid);
                        if (billData != null) {
                            addErrorMessage(billData, ResManager.loadKDString("存在下游的差异单已生成凭证，不允许反审核，请先删除下游的差异单的凭证！",
                                    "CostAdjustBillUnAuditOp_6", "fi-cal-opplugin", new Object[0]));
                        }
                    }
                    oldDiffBillDataSet.close();
                }

                // 判断未结束初始化的成本账簿不允许反审核
                QFilter costAccountFilter = new QFilter("entry.costaccount", "in", costAccountNameMap.keySet());
                // Only enabled system-control entries count. Each cost account found here has
                // finished initialization and is removed from the name map, so only the accounts
                // still initializing remain.
                costAccountFilter.and("entry.isenabled", "=", true);
                DynamicObjectCollection costAccounts = QueryServiceHelper.query("cal_sysctrlentity"
                        , "entry.costaccount", costAccountFilter.toArray());
                for (DynamicObject costAccount : costAccounts)
                    costAccountNameMap.remove(costAccount.getLong("entry.costaccount"));
                if (!costAccountNameMap.isEmpty()) {
                    // Two unfinished accounts named Main and Branch are joined as Main】,【Branch
                    // inside the brackets. Because this throws instead of adding a per-bill error,
                    // the whole validation fails for every bill in the batch.
                    String errorMsg = String.format(ResManager.loadKDString("成本账簿【%1$s】未结束初始化，不允许反审核",
                            "CostAdjustBillUnAuditOp_3", "fi-cal-opplugin", new Object[0]),
                            String.join("】,【", costAccountNameMap.values()));
                    throw new KDBizException(errorMsg);
                }
            }
        });
    }
}
