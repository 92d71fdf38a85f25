/*
 * Deletes the general-ledger vouchers linked to cost records, with the voucher kind chosen by the
 * operation key. A validator first checks that each selected record carries that kind of voucher.
 * After the transaction, getBuildVch gathers the voucher ids, removes cal_voucher rows whose
 * vouchers are gone from gl_voucher, and the surviving ids go to the gl_voucher "delete" operation
 * in one batch. Ledger errors are prefixed with the linked bill numbers, and their record ids are
 * kept in the "errorids" option so onReturnOperation can drop them from the success list. For kind
 * B, successful deletions also reset istempvoucher on descendant sub-entity rows.
 */
package kd.fi.cal.opplugin.bill;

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
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.enums.DischargeTypeEnum;
import kd.fi.cal.common.helper.DeleteVoucherValidHelper;

/**
 * @Description 成本核算账单删除凭证
 */
public class CostRecordDeleteVoucherOP extends AbstractOperationServicePlugIn {
    private static final Log logger = LogFactory.getLog(CostRecordDeleteVoucherOP.class);

    /**
     * Runs at the end of the operation transaction, after the validator has passed the records.
     * Its flow is: collect the existing voucher ids, delete them in gl_voucher, rewrite the
     * failures, then for kind B clear the temp-voucher flags on descendant rows.
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] costRecords = e.getDataEntities();
        // A null or empty selection returns before any query or log line.
        if (costRecords == null || costRecords.length <= 0) {
            return;
        }
        String operationKey = e.getOperationKey();
        String voucherType = getVoucherTypeByOperationKey(operationKey);
        long startTime = System.currentTimeMillis();
        logger.info("CostRecordDeleteVoucherOP.endOperationTransaction-开始，单据类型为" +
                voucherType + ",单量为" + costRecords.length + "条");

        //构建凭证ID集合
        List<Object> list = getBuildVch(costRecords, voucherType);
        // Element 0 holds only voucher ids confirmed to exist in gl_voucher. Missing ids were
        // already removed from cal_voucher, so they are never sent to the ledger.
        Set<Long> vPks = (Set<Long>) list.get(0);
        if (vPks != null && vPks.size() > 0) {
            // Maps each voucher id to the cost records tied to it. It is read twice below: to
            // attach bill numbers to ledger errors, and to find the records whose vouchers were
            // actually deleted.
            Map<Long, DynamicObjectCollection> voucherMap = new DeleteVoucherValidHelper(null, vPks).getVoucherRecordColMap();
            //删除总账凭证,添加机制标识
            OperateOption op = OperateOption.create();
            op.setVariableValue("mechanism", "true");
            op.setVariableValue("ishasright", String.valueOf(true));
            long startInvokeGlTime = System.currentTimeMillis();
            // All vouchers go in one batch call, and failures for single vouchers are read from
            // the returned result rather than caught as exceptions.
            OperationResult result = OperationServiceHelper.executeOperate("delete", "gl_voucher", vPks.toArray(), op);
            logger.info("CostRecordDeleteVoucherOP-调用总账delete耗时："
                    + (System.currentTimeMillis() - startInvokeGlTime) + "ms");
            List<IOperateInfo> errors = result.getAllErrorOrValidateInfo();
            StringBuilder errorbuilder = new StringBuilder();
            for (IOperateInfo error : errors) {
                // An error is rewritten and copied into this plugin's result only when voucherMap
                // has entries. With an empty map the ledger errors are not added at all.
                if (voucherMap.size() > 0) {
                    // Each error's pk value is a voucher id, which selects the cost records linked
                    // to that voucher.
                    DynamicObjectCollection costRecordCollection = voucherMap.get(error.getPkValue());
                    OperateErrorInfo errorInfo = (OperateErrorInfo) error;
                    //追加单据的编号信息
                    int index = 0;
                    StringBuilder errorOperaBuilder = new StringBuilder();
                    for (DynamicObject costRecord : costRecordCollection) {
                        String billno = costRecord.getString("billno");
                        // Only the first eleven bill numbers (index 0 to 10) go into the message.
                        // For example, with 15 linked records, 11 numbers are shown and index ends
                        // at 15.
                        if (index <= 10) {
                            errorOperaBuilder.append(billno);
                            errorOperaBuilder.append(",");
                        }
                        // Every linked record id goes into errorbuilder, not just the ones shown,
                        // and this builder collects ids across all errors.
                        errorbuilder.append(costRecord.getLong("id"));
                        errorbuilder.append(",");
                        index++;
                    }
                    //追加错误时来源成本核算的单据编号数据，用于错误信息打印显示，单据较多时只显示前面部分单据编号
                    if (errorOperaBuilder.length() > 0) {
                        // Once more than ten records were walked, "......:" marks the list as cut
                        // short. Otherwise a plain colon joins the bill numbers to the ledger
                        // message.
                        if (index > 10) {
                            // The substring drops the trailing comma, so "CR1,CR2," plus message M
                            // becomes "CR1,CR2......:M".
                            errorInfo.setMessage(errorOperaBuilder.substring(0, errorOperaBuilder.length() - 1)
                                    + "......:" + errorInfo.getMessage());
                        } else {
                            errorInfo.setMessage(errorOperaBuilder.substring(0, errorOperaBuilder.length() - 1)
                                    + ":" + errorInfo.getMessage());
                        }
                    }
                    // operationResult is the plugin's own result, so the prefixed ledger error
                    // becomes an error of this operation.
                    operationResult.addErrorInfo(errorInfo);
                }
            }
            if (errorbuilder != null && errorbuilder.length() > 0) {
                String errorids = errorbuilder.substring(0, errorbuilder.length() - 1);
                // The comma-joined record ids, with the last comma trimmed, are stored in the
                // operation option because onReturnOperation runs later and can read them only
                // from there.
                getOption().setVariableValue("errorids", errorids);
            }

            // Success pk ids from the ledger result are voucher ids, not cost-record ids.
            List<Object> voucherList = result.getSuccessPkIds();
            // 暂估凭证删除成功时清除下游单据的暂估凭证标识
            if (!voucherList.isEmpty() && "B".equals(voucherType)) {
                Set<Long> voucherSet = new HashSet<>(voucherList.size());
                for (Object id : voucherList) {
                    voucherSet.add((Long) id);
                }
                Set<Long> billSet = new HashSet<>(16);
                for (Map.Entry<Long, DynamicObjectCollection> entry : voucherMap.entrySet()) {
                    // Vouchers that failed to delete are skipped, so only records whose voucher
                    // really went away reach billSet.
                    if (!voucherSet.contains(entry.getKey())) {
                        continue;
                    }
                    DynamicObjectCollection coll = entry.getValue();
                    for (DynamicObject info : coll) {
                        billSet.add(info.getLong("id"));
                    }
                }
                if (!billSet.isEmpty()) {
                    clearChildBillTempVoucher(costRecords, billSet);
                }
            }
        }
        logger.info("CostRecordDeleteVoucherOP.endOperationTransaction-结束，单据类型为" + voucherType
                + ",单量为" + costRecords.length + "条，耗时：" + (System.currentTimeMillis() - startTime) + "ms");
    }

    /**
     * Narrows the records to those not split-created, whose dischargetype equals the BILLCOMECLEAR
     * value and whose id is in billSet. It then loads every cal_costrecord_subentity row whose
     * entry.ancestorbillid is one of them and saves it with istempvoucher set to false.
     * issplitcreate and dischargetype are readable here because onPreparePropertys loads them.
     */
    private void clearChildBillTempVoucher(DynamicObject[] costRecords, Set<Long> billSet) {
        Set<Long> billIds = new HashSet<>(costRecords.length);
        for (DynamicObject info : costRecords) {
            boolean issplitCreate = info.getBoolean("issplitcreate");
            String dischargeType = info.getString("dischargetype");
            if (!issplitCreate && DischargeTypeEnum.BILLCOMECLEAR.getValue().equals(dischargeType) &&
                    billSet.contains(info.getLong("id"))) {
                billIds.add(info.getLong("id"));
            }
        }
        // When no record qualifies, nothing is loaded or saved.
        if (!billIds.isEmpty()) {
            QFilter q = new QFilter("entry.ancestorbillid", "in", billIds);
            DynamicObject[] infos = BusinessDataServiceHelper.load("cal_costrecord_subentity",
                    "id,istempvoucher", q.toArray());
            for (DynamicObject info : infos) {
                info.set("istempvoucher", false);
            }
            SaveServiceHelper.save(infos);
        }
    }

    /**
     * Maps the five delete keys to the letters A to E. Any other key returns null, and the letter
     * checks in the validator and in getBuildVch then match no branch.
     */
    private String getVoucherTypeByOperationKey(String operationKey) {
        String voucherType = null;
        switch (operationKey) {
            case "deletefivoucher":
                voucherType = "A";
                break;
            case "deletetempvoucher":
                voucherType = "B";
                break;
            case "deletedischargevoucher":
                voucherType = "C";
                break;
            case "delcarryovervoucher":
                voucherType = "D";
                break;
            case "delfeevoucher":
                voucherType = "E";
                break;
            default:
        }
        return voucherType;
    }

    /**
     * Builds a three-element list: [0] voucher ids existing in gl_voucher, [1] ids missing there,
     * [2] voucher id to bill number. The ids come from the records' own voucher field plus
     * cal_voucher rows of the same kind whose period matches. cal_voucher rows pointing at missing
     * vouchers are deleted as a side effect.
     */
    private List<Object> getBuildVch(DynamicObject[] costRecords, String voucherType) {
        List<Object> list = new ArrayList<>();
        Set<Long> existsVoucherIdSet = new HashSet<>(costRecords.length);
        Set<Long> noExistsVoucherIdSet = new HashSet<>(16);
        Set<Long> voucherIdSet = new HashSet<>(costRecords.length);
        Map<Long, String> voucherBillnoMap = new HashMap<>(costRecords.length);
        Map<Long, Set<Long>> voucherRecordMap = new HashMap<>(512);
        Map<Long, String> costRecordMap = new HashMap<>(costRecords.length);
        Map<Long, Long> periodMap = new HashMap<>();
        Set<Long> costRecordIdSet = new HashSet<>(costRecords.length);

        String voucherIdCol = "";
        // The letter picks the record field holding the voucher id. The same letter is matched
        // against cal_voucher.vouchertype below.
        if ("A".equals(voucherType)) {
            voucherIdCol = "fivoucherid";
        } else if ("B".equals(voucherType)) {
            voucherIdCol = "tempvoucherid";
        } else if ("C".equals(voucherType)) {
            voucherIdCol = "dischargevoucherid";
        } else if ("D".equals(voucherType)) {
            voucherIdCol = "carryovervoucherid";
        } else if ("E".equals(voucherType)) {
            voucherIdCol = "feevoucherid";
        }
        // 获取源数据关联的总账凭证ID信息
        for (DynamicObject costRecord : costRecords) {
            long voucherId = costRecord.getLong(voucherIdCol);
            long costRecordId = costRecord.getLong("id");
            costRecordIdSet.add(costRecordId);
            voucherIdSet.add(voucherId);
            voucherBillnoMap.put(voucherId, costRecord.getString("billno"));
            // Records sharing a voucher share one set. For example, records 11 and 12 both on
            // voucher 900 give {900:[11,12]}. voucherBillnoMap keeps only the last bill number
            // seen per voucher.
            Set<Long> costRecordSet = voucherRecordMap.get(voucherId);
            if (costRecordSet != null) {
                costRecordSet.add(costRecordId);
            } else {
                Set<Long> set = new HashSet<>();
                set.add(costRecordId);
                voucherRecordMap.put(voucherId, set);
            }
            costRecordMap.put(costRecord.getLong("id"), costRecord.getString("billno"));
        }

        // 查询总账凭证期间，记录到对应的源数据
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_voucher", "id,period",
                new QFilter("id", "in", voucherIdSet).toArray(), null);
        try {
            for (Row row : dataSet) {
                // The voucher's period is copied to every record linked to it. A record whose
                // voucher is absent from gl_voucher gets no period, so none of its cal_voucher
                // rows pass the period test below.
                Set<Long> costRecordSet = voucherRecordMap.get(row.getLong("id"));
                if (costRecordSet != null && !costRecordSet.isEmpty()) {
                    for (long costRecordId : costRecordSet) {
                        periodMap.put(costRecordId, row.getLong("period"));
                    }
                }
            }
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
        // 补充凭证中间表中期间一致的凭证
        QFilter q = new QFilter("costrecordid", "in", costRecordIdSet);
        q.and("vouchertype", "=", voucherType);
        DataSet voucherRecordDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "cal_voucher", "voucherid,costrecordid,periodid", q.toArray(), null);
        try {
            for (Row row : voucherRecordDataSet) {
                long costRecordId = row.getLong("costrecordid");
                long voucherId = row.getLong("voucherid");
                Long period = row.getLong("periodid");
                Long curPeriod = periodMap.get(costRecordId);
                // A cal_voucher row adds its voucher only if periodid equals the period of the
                // record's current voucher. For example, if record 11's voucher has period 7, a
                // row with voucher 901 and periodid 7 adds 901, while periodid 6 does not. The
                // bill-number mapping is still recorded either way.
                if (period != null && curPeriod != null && period.longValue() == curPeriod.longValue()) {
                    voucherIdSet.add(voucherId);
                }
                voucherBillnoMap.put(voucherId, costRecordMap.get(costRecordId));
            }
        } finally {
            if (voucherRecordDataSet != null) {
                voucherRecordDataSet.close();
            }
        }
        // 校验总账中是否存在
        q = new QFilter("id", "in", voucherIdSet);
        // Loading only the id field confirms which collected vouchers still exist in the ledger.
        DynamicObject[] vouchers = BusinessDataServiceHelper.load("gl_voucher", "id", new QFilter[]{q});
        for (DynamicObject voucher : vouchers) {
            existsVoucherIdSet.add(voucher.getLong("id"));
        }
        // 总账中不存在的凭证ID集合
        for (Long voucherId : voucherIdSet) {
            long id = voucherId;
            if (!existsVoucherIdSet.contains(id)) {
                noExistsVoucherIdSet.add(id);
            }
        }
        // 批量删除成本核算中的凭证中间表
        if (!noExistsVoucherIdSet.isEmpty()) {
            // The cal_voucher cleanup runs in a new transaction opened just for this delete, not
            // in the caller's transaction.
            try (TXHandle tx = TX.requiresNew()) {
                DeleteServiceHelper.delete("cal_voucher",
                        new QFilter[]{new QFilter("voucherid", "in", noExistsVoucherIdSet)});
            }
        }
        // Only element 0 is read by endOperationTransaction.
        list.add(existsVoucherIdSet); //0:存在的凭证ID
        list.add(noExistsVoucherIdSet); //1:不存在的凭证ID
        list.add(voucherBillnoMap); //2:匹配出来的voucherid,billno
        return list;
    }

    /**
     * Loads onto each data entity the fields read later: the voucher flags, numbers and ids for
     * all five kinds, billno, dischargetype, issplitcreate and others. Fields not listed here
     * would not be populated for the validator or endOperationTransaction.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("vouchertype");
        e.getFieldKeys().add("isfivoucher");
        e.getFieldKeys().add("istempvoucher");
        e.getFieldKeys().add("isdischargevoucher");
        e.getFieldKeys().add("iscostcarryover");
        e.getFieldKeys().add("isfeevoucher");
        e.getFieldKeys().add("fivouchernum");
        e.getFieldKeys().add("tempvouchernum");
        e.getFieldKeys().add("dischargevouchernum");
        e.getFieldKeys().add("carryovervouchernum");
        e.getFieldKeys().add("feevouchernum");
        e.getFieldKeys().add("fivoucherid");
        e.getFieldKeys().add("tempvoucherid");
        e.getFieldKeys().add("dischargevoucherid");
        e.getFieldKeys().add("carryovervoucherid");
        e.getFieldKeys().add("feevoucherid");
        e.getFieldKeys().add("billnumber");
        e.getFieldKeys().add("dischargetype");
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("costaccount");
        e.getFieldKeys().add("writeoffdate");
        e.getFieldKeys().add("writeofftype");
        e.getFieldKeys().add("writeoffstatus");
        e.getFieldKeys().add("bizentityobject");
        e.getFieldKeys().add("bizdate");
        e.getFieldKeys().add("isinitbill");
        e.getFieldKeys().add("issplitcreate");
        e.getFieldKeys().add("bookdate");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // 按凭证类型校验选中单据是否可删除凭证
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                long startTime = System.currentTimeMillis();

                Set<Long> voucherIdSet = new HashSet<>(32);
                String operationKey = super.getOperateKey();
                String vouchertype = getVoucherTypeByOperationKey(operationKey);
                logger.info("CostRecordDeleteVoucherOP-删除凭证开始校验，单据类型为" +
                        vouchertype + "，单量为" + dataEntities.length + "条");

                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject costRecord = dataEntity.getDataEntity();

                    //获取校验公共字段信息
                    Object costAccount = costRecord.get("costaccount");
                    long costAccountId = 0L;
                    if (costAccount instanceof DynamicObject) {
                        costAccountId = ((DynamicObject) costAccount).getLong("id");
                    } else if (costAccount instanceof Long) {
                        costAccountId = (Long) costAccount;
                    }
                    if ("A".equals(vouchertype)) {
                        voucherIdSet.add(costRecord.getLong("fivoucherid"));
                    } else if ("B".equals(vouchertype)) {
                        voucherIdSet.add(costRecord.getLong("tempvoucherid"));
                    } else if ("C".equals(vouchertype)) {
                        voucherIdSet.add(costRecord.getLong("dischargevoucherid"));
                    } else if ("D".equals(vouchertype)) {
                        voucherIdSet.add(costRecord.getLong("carryovervoucherid"));
                    } else if ("E".equals(vouchertype)) {
                        voucherIdSet.add(costRecord.getLong("feevoucherid"));
                    }
                }

                // For kind A, the collected ids are replaced by those whose cal_voucher row has
                // vouchersource "C". The query is built before clear(), so the filter still uses
                // the original ids.
                if ("A".equals(vouchertype)) {
                    // 处理由应付发生的凭证
                    QFilter q = new QFilter("voucherid", "in", voucherIdSet);
                    q.and("vouchersource", "=", "C");
                    DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_voucher",
                            "voucherid", q.toArray(), null);
                    try {
                        voucherIdSet.clear();
                        for (Row row : dataSet) {
                            voucherIdSet.add(row.getLong("voucherid"));
                        }
                    } finally {
                        if (dataSet != null) {
                            dataSet.close();
                        }
                    }
                }

                // addErrorMessage marks the single record as failed. Records that pass continue
                // into endOperationTransaction.
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    if ("A".equals(vouchertype)) {
                        doValidate(dataEntity, voucherIdSet);
                    } else if ("B".equals(vouchertype)) {
                        doTempValidate(dataEntity);
                    } else if ("C".equals(vouchertype)) {
                        doDischargeValidate(dataEntity);
                    } else if ("D".equals(vouchertype)) {
                        doCarryOverValidate(dataEntity);
                    } else if ("E".equals(vouchertype)) {
                        doFeeValidate(dataEntity);
                    }
                }
                logger.info("CostRecordDeleteVoucherOP-删除凭证结束校验，单据类型为" +
                        vouchertype + "，单量为" + dataEntities.length + "条，耗时：" + (System.currentTimeMillis() - startTime)
                        + "ms");
            }

            // Rejects a record with isfivoucher false. Otherwise, when the set of source-"C"
            // vouchers is non-empty, it rejects a record whose fivoucherid is in that set.
            private void doValidate(ExtendedDataEntity dataEntity, Set<Long> fiVoucherIds) {
                DynamicObject costRecord = dataEntity.getDataEntity();
                if (!costRecord.getBoolean("isfivoucher")) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("选中的单据尚未生成正式凭证或凭证已删除",
                            "CostRecordDeleteVoucherOP_3", "fi-cal-opplugin"));
                } else if (!fiVoucherIds.isEmpty()) {
                    Long fiVoucherId = costRecord.getLong("fivoucherid");
                    if (fiVoucherIds.contains(fiVoucherId)) {
                        String error = ResManager.loadKDString("由应付反写生成的正式凭证不允许手工删除",
                                "CostRecordDeleteVoucherOP_8", "fi-cal-opplugin");
                        addErrorMessage(dataEntity, error);
                    }
                }
            }

            // Both conditions must hold to pass: istempvoucher must be true and tempvouchernum
            // non-empty. A flagged record with a blank number is rejected.
            private void doTempValidate(ExtendedDataEntity dataEntity) {
                DynamicObject costRecord = dataEntity.getDataEntity();
                if (!(costRecord.getBoolean("istempvoucher")
                        && !StringUtils.isEmpty(costRecord.getString("tempvouchernum")))) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("选中的单据尚未生成暂估凭证或凭证已删除",
                            "CostRecordDeleteVoucherOP_4", "fi-cal-opplugin"));
                }
            }

            // The discharge, carry-over and fee checks each look only at their own boolean flag,
            // not at a voucher number.
            private void doDischargeValidate(ExtendedDataEntity dataEntity) {
                DynamicObject costRecord = dataEntity.getDataEntity();
                if (!costRecord.getBoolean("isdischargevoucher")) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("选中的单据尚未生成冲回凭证或凭证已删除",
                            "CostRecordDeleteVoucherOP_5", "fi-cal-opplugin"));
                }
            }

            private void doCarryOverValidate(ExtendedDataEntity dataEntity) {
                DynamicObject costRecord = dataEntity.getDataEntity();
                if (!costRecord.getBoolean("iscostcarryover")) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("选中的单据尚未生成成本结转凭证或凭证已删除",
                            "CostRecordDeleteVoucherOP_6", "fi-cal-opplugin"));
                }
            }

            private void doFeeValidate(ExtendedDataEntity dataEntity) {
                DynamicObject costRecord = dataEntity.getDataEntity();
                if (!costRecord.getBoolean("isfeevoucher")) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("选中的单据尚未生成费用凭证或凭证已删除",
                            "CostRecordDeleteVoucherOP_7", "fi-cal-opplugin"));
                }
            }
        });
    }

    /**
     * Removes the ids stored in "errorids" from the success pk list, so records whose ledger
     * voucher failed to delete are not reported as successful.
     */
    @Override
    public void onReturnOperation(ReturnOperationArgs e) {
        super.onReturnOperation(e);
        if (getOption().containsVariable("errorids")) {
            String errorids = getOption().getVariableValue("errorids");
            if (!StringUtils.isBlank(errorids)) {
                Set<Object> idList = new HashSet<>(16);
                // The string was built from getLong values joined by commas, so each part parses
                // as a long. For example, "11,12" yields {11, 12}.
                String[] ids = errorids.split(",");
                for (String id : ids) {
                    Long recordId = Long.parseLong(id);
                    idList.add(recordId);
                }
                IOperationResult iOperationResult = e.getOperationResult();
                // With no result, or an empty success list, there is nothing to remove.
                if (iOperationResult != null) {
                    List<Object> successList = iOperationResult.getSuccessPkIds();
                    if (successList != null && !successList.isEmpty()) {
                        successList.removeAll(idList);
                    }
                }
            }
        }
    }
}
