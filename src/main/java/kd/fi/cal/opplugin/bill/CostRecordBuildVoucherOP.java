/*
 * Validates and prepares the generate-voucher operations on cost records, then releases the
 * concurrency locks taken during validation. The validator maps the operation key to a voucher
 * type code from A to E. For type B it first rejects conflicting records within a group. It then
 * requests a lock for each business bill, stores the selected record ids in the operation option,
 * and runs one per-type check on each remaining record through a shared PeriodVoucherValidHelper.
 * Before the transaction, the type code is written into each selected record's row, and
 * onReturnOperation later reads the stored ids back from the same option to release the locks.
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
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.enums.DischargeTypeEnum;
import kd.fi.cal.common.helper.PeriodVoucherValidHelper;
import kd.fi.cal.common.helper.ScmParamsHelper;
import kd.fi.cal.common.helper.VoucherCalMutexHelper;
import kd.fi.cal.common.util.CommonUtils;

/**
 * 成本记录生成凭证操作插件
 */
public class CostRecordBuildVoucherOP extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(CostRecordBuildVoucherOP.class);

    /**
     * Set by the validator and read again in onReturnOperation, so lock release depends on
     * validation having run in the same plugin instance; while it is null, onReturnOperation
     * releases nothing.
     */
    private OperateOption option;

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // One validator covers every voucher type: group checks, lock acquisition and per-record
        // checks all run in a single validate() call over the whole selection.
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                long startTime = System.currentTimeMillis();
                String voucherType = null;
                ExtendedDataEntity[] costRecords = this.dataEntities;
                String operationKey = super.getOperateKey();
                // An operation key outside the five known ones yields null, so no per-record
                // branch below matches and only the lock request and stored ids apply.
                voucherType = getVoucherTypeByOperationKey(operationKey);
                logger.info("CostRecordBuildVoucherOP-生成凭证开始校验，单据类型为" + voucherType + "，单量为" + costRecords.length + "条");
                Set<ExtendedDataEntity> unValidEntitySet = new HashSet<>();
                // Only temporary-estimate vouchers (code B) get the cross-record group check; for
                // other types unValidEntitySet stays empty and every record goes through the
                // per-type check.
                if ("B".equals(voucherType)) {
                    unValidEntitySet = doTempInnerValidate(costRecords);
                }
                // One lock request per cost record is collected here and sent to the lock helper
                // in a single batch after the loop.
                List<Map<String, Object>> generateRequireList = new ArrayList<>(16);
                // Keyed by bizbillid, because lock failures come back as business bill ids and
                // every cost record of a failed bill must get the error.
                Map<Long, Set<ExtendedDataEntity>> entityMap = new HashMap<>();
                Map<String, Set<Long>> entityBillIdMap = new HashMap<String, Set<Long>>(16);
                Set<Long> costAccountIdSet = new HashSet<>();
                // Every lock request is built with isStrict set to true.
                boolean isStrict = true;
                // Defaults to false unless the caller passes the isOpenIntentLocks variable in the
                // option; the text is parsed with Boolean.parseBoolean, so any value other than
                // "true" (case-insensitive) gives false.
                boolean isOpenIntentLocks = false;
                option = this.validateContext.getOption();
                if (option != null &&
                        option.containsVariable("isOpenIntentLocks")) {
                    isOpenIntentLocks = Boolean.parseBoolean(option.getVariableValue("isOpenIntentLocks"));
                }
                StringBuilder mutexbuilder = new StringBuilder();
                // Records already rejected by the group check still get a lock request and an
                // entry in mutexbuilder, but their cost account is left out of the period helper's
                // account set.
                for (ExtendedDataEntity entity : costRecords) {
                    DynamicObject costRecord = entity.getDataEntity();
                    if (!unValidEntitySet.contains(entity)) {
                        Object costAccount = costRecord.get("costaccount");
                        long costAccountId = 0L;
                        // The costaccount property can hold a loaded DynamicObject or a bare Long
                        // id, so both forms are accepted; any other value leaves the id at 0,
                        // which is never added to the set.
                        if (costAccount instanceof DynamicObject) {
                            costAccountId = ((DynamicObject) costAccount).getLong("id");
                        } else if (costAccount instanceof Long) {
                            costAccountId = ((Long) costAccount);
                        }
                        if (costAccountId != 0) {
                            costAccountIdSet.add(costAccountId);
                        }
                    }
                    // Several cost records can share one business bill; they are gathered under
                    // that bill id so a lock error on the bill reaches all of them.
                    if (entityMap.containsKey(costRecord.getLong("bizbillid"))) {
                        entityMap.get(costRecord.getLong("bizbillid")).add(entity);
                    } else {
                        Set<ExtendedDataEntity> entitySet = new HashSet<>();
                        entitySet.add(entity);
                        entityMap.put(costRecord.getLong("bizbillid"), entitySet);
                    }

                    // Groups business bill ids by the primary key of the business entity object,
                    // converted to a string; a record whose bizentityobject is null would throw
                    // here.
                    String entityKeyId = costRecord.getDynamicObject("bizentityobject").getPkValue().toString();
                    Long bizbillid = costRecord.getLong("bizbillid");
                    if (entityBillIdMap.containsKey(entityKeyId)) {
                        entityBillIdMap.get(entityKeyId).add(bizbillid);
                    } else {
                        Set<Long> bizbillidSet = new HashSet<Long>(16);
                        bizbillidSet.add(bizbillid);
                        entityBillIdMap.put(entityKeyId, bizbillidSet);
                    }
                    // Builds a comma-separated list of cost record ids; for ids 101 and 102 it
                    // becomes "101,102," and the trailing comma is cut off below.
                    mutexbuilder.append(costRecord.getLong("id"));
                    mutexbuilder.append(",");
                    Map<String, Object> generateRequireParam = new HashMap<>();
                    // The lock is keyed by business bill and entity, not by cost record, under
                    // group default_netctrl with operation key generatevoucher. The release in
                    // releaseVoucherCalMutex rebuilds the same four keys.
                    generateRequireParam.put("dataObjId", costRecord.get("bizbillid").toString());
                    generateRequireParam.put("groupId", "default_netctrl");
                    generateRequireParam.put("entityKey", costRecord.getDynamicObject("bizentityobject").getPkValue());
                    generateRequireParam.put("operationKey", "generatevoucher");
                    generateRequireParam.put("isStrict", isStrict);
                    generateRequireParam.put("isOpenIntentLocks", isOpenIntentLocks);
                    generateRequireList.add(generateRequireParam);
                }
                // Locks are requested before the per-record checks, so a bill that is being edited
                // or unaudited is reported even when the record would also fail a later check.
                requireVoucherCalMutex(generateRequireList, entityMap);
                //临时变量保存一份在option中，给操作最终结果的时候调用
                if (mutexbuilder != null && mutexbuilder.length() > 0) {
                    // Removes the trailing comma, so "101,102," becomes "101,102". That string is
                    // what onReturnOperation splits and parses back into ids.
                    String mutexids = mutexbuilder.substring(0, mutexbuilder.length() - 1);
                    if (option != null) {
                        option.setVariableValue("mutexids", mutexids);
                    }
                }
                //周期校验上下文对象
                PeriodVoucherValidHelper helper = new PeriodVoucherValidHelper(costAccountIdSet);
                // The period helper is built once from the collected account ids and reused for
                // every record, and each record is sent to the check that matches the voucher
                // type.
                for (ExtendedDataEntity entity : costRecords) {
                    //在成组校验中未通过校验的不再校验
                    if (unValidEntitySet.contains(entity)) {
                        // A record already rejected by the group check gets no second, per-type
                        // error.
                        continue;
                    }
                    if ("A".equals(voucherType)) {
                        doValidate(entity, helper);
                    } else if ("B".equals(voucherType)) {
                        doTempValidate(entity, helper);
                    } else if ("C".equals(voucherType)) {
                        doDischargeValidate(entity, helper);
                    } else if ("D".equals(voucherType)) {
                        doCarryOverValidate(entity, helper);
                    } else if ("E".equals(voucherType)) {
                        doFeeValidate(entity, helper);
                    }
                }
                // Logs elapsed time from the start of validate(), covering the group check, the
                // lock request and all per-record checks.
                logger.info("CostRecordBuildVoucherOP-生成凭证结束校验，单据类型为" + voucherType + "，单量为" + costRecords.length + "条，耗时："
                        + (System.currentTimeMillis() - startTime) + "ms");
            }

            // Requests locks for all selected business bills in one batch and marks every cost
            // record of a bill that could not be locked.
            private void requireVoucherCalMutex(List<Map<String, Object>> generateRequireList,
                                                Map<Long, Set<ExtendedDataEntity>> entityMap) {
                // When parameter INV0005 is enabled, no lock is requested and no lock error can be
                // raised.
                boolean isBizFinInt = ScmParamsHelper.isEnable("INV0005");
                //参数INV0005启用时不加互斥锁
                if (isBizFinInt) {
                    return;
                }
                // The helper returns a map whose "error" entry holds the bill ids that could not
                // be locked; a null map or a missing or empty entry means no record is marked.
                Map<String, Set<Long>> resultMap = VoucherCalMutexHelper.batchRequireVoucherCalMutex(generateRequireList, entityMap);
                if (resultMap != null) {
                    Set<Long> errorSet = resultMap.get("error");
                    if (errorSet != null && errorSet.size() > 0) {
                        // Each failed bill id is looked up in entityMap, which was built from the
                        // same bizbillid values sent in dataObjId, so every cost record of that
                        // bill gets the message.
                        for (Long billId : errorSet) {
                            Set<ExtendedDataEntity> entitySets = entityMap.get(billId);
                            for (ExtendedDataEntity entity : entitySets) {
                                addErrorMessage(entity,
                                        ResManager.loadKDString("您选择的单据正在反审核或者编辑，不能同时生成凭证！", "VoucherCalMutexHelper_1", "fi-cal-common"));
                            }
                        }
                    }
                }
            }

            /**
             * 成组校验（未分单）
             */
            private Set<ExtendedDataEntity> doGroupInnerValidate(ExtendedDataEntity[] costRecords) {
                // Holds the selected records that have unselected group members; the caller can
                // use it to skip further checks on them.
                Set<ExtendedDataEntity> entitySet = new HashSet<>(32);
                Set<Long> bizBillIdSet = new HashSet<>(costRecords.length);
                Set<Long> calBillIdSet = new HashSet<>(costRecords.length);
                Set<Long> costAccountSet = new HashSet<>(costRecords.length);
                Map<Long, ExtendedDataEntity> map = new HashMap<>(costRecords.length);
                // Only records not created by a split (issplitcreate false) add their business
                // bill, calculation bill and account to the lookup sets, but every selected record
                // is indexed by id.
                for (ExtendedDataEntity entity : costRecords) {
                    DynamicObject costRecord = entity.getDataEntity();
                    boolean isSplitCreate = costRecord.getBoolean("issplitcreate");
                    long bizBillId = costRecord.getLong("bizbillid");
                    long calBillId = costRecord.getLong("calbillid");
                    long costAccountId = costRecord.getLong("costaccount_id");
                    long id = costRecord.getLong("id");
                    if (!isSplitCreate) {
                        bizBillIdSet.add(bizBillId);
                        calBillIdSet.add(calBillId);
                        costAccountSet.add(costAccountId);
                    }
                    map.put(id, entity);
                }
                // With no unsplit record in the selection the query is skipped and an empty set is
                // returned.
                if (!bizBillIdSet.isEmpty()) {
                    QFilter idFilter = new QFilter("id", "in", map.keySet());
                    // Finds other unsplit cost records with the same business bill and account
                    // whose calculation bill is not among the selected ones. Such a record belongs
                    // to the same group but was left out of the selection.
                    QFilter q = new QFilter("bizbillid", "in", bizBillIdSet);
                    q.and("costaccount", "in", costAccountSet);
                    q.and("calbillid", "not in", calBillIdSet);
                    q.and("issplitcreate", "=", Boolean.FALSE);
                    // The selected rows are re-read by id and joined with the group rows on both
                    // bizbillid and costaccount. Each output row pairs a selected id with the
                    // billno of an unselected group member.
                    try (DataSet costRecordDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord", "id,bizbillid,costaccount", idFilter.toArray(), null);
                         DataSet groupDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord", "id,bizbillid,billno,costaccount", q.toArray(), null);
                         DataSet dataSet = costRecordDataSet.join(groupDataSet).on("bizbillid", "bizbillid").on("costaccount", "costaccount").select(new String[]{"id"}, new String[]{"billno"}).finish()) {

                        // A selected record can appear several times if it has several unselected
                        // members; the set keeps it once, but an error is added for each missing
                        // billno.
                        for (Row row : dataSet) {
                            entitySet.add(map.get(row.getLong("id")));
                            String content = String.format(ResManager.loadKDString("成组的单据未勾选，%1$s", "CostRecordBuildVoucherOP_12", "fi-cal-opplugin"), row.getString("billno"));
                            addErrorMessage(map.get(row.getLong("id")), content);
                        }
                    }
                }
                return entitySet;
            }

            /**
             * 暂估凭证时，对月初一次冲回的单据进行成组校验
             */
            private Set<ExtendedDataEntity> doTempInnerValidate(ExtendedDataEntity[] costRecords) {
                // Returns the records rejected here so the main loop can skip their per-type
                // check.
                Set<ExtendedDataEntity> entitySet = new HashSet<>();
                Set<Long> idSet = new HashSet<>();
                for (ExtendedDataEntity entity : costRecords) {
                    DynamicObject costRecord = entity.getDataEntity();
                    String dischargeType = costRecord.getString("dischargetype");
                    // Only records whose discharge type is BEGINPERIODCLEAR take part in this
                    // check; all other records pass.
                    if (DischargeTypeEnum.BEGINPERIODCLEAR.getValue().equals(dischargeType)) {
                        idSet.add(costRecord.getLong("id"));
                    }
                }
                QFilter q = new QFilter("id", "in", idSet);
                try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord",
                        "id,costaccount,calbillid,auditdate", q.toArray(), null)) {
                    // Within each account and calculation bill, keeps the id of the record with
                    // the latest auditdate. Removing those ids leaves only records that have a
                    // later-audited record in the same group.
                    DataSet groupDataSet = dataSet.groupBy(new String[]{"costaccount", "calbillid"})
                            .maxP("auditdate", "id")
                            .finish();
                    // For example, with X (audited day 1) and Y (day 5) in one group and Z alone,
                    // Y and Z are removed and only X stays in idSet, so X is rejected.
                    for (Row row : groupDataSet) {
                        idSet.remove(row.getLong("id"));
                    }
                }

                // When every selected record is the latest of its group, nothing is rejected.
                if (idSet.isEmpty()) {
                    return entitySet;
                }
                for (ExtendedDataEntity entity : costRecords) {
                    DynamicObject costRecord = entity.getDataEntity();
                    if (idSet.contains(costRecord.getLong("id"))) {
                        this.addErrorMessage(entity, ResManager.loadKDString("所选单据中，月初一次冲回的单据可能同时包含了原单与对应子单B，只允许其中最末级子单B生成暂估凭证",
                                "CostRecordBuildVoucherOP_0", "fi-cal-opplugin"));
                        entitySet.add(entity);
                    }
                }
                return entitySet;
            }

            /**
             * 正式凭证校验
             */
            private void doValidate(ExtendedDataEntity entity, PeriodVoucherValidHelper helper) {
                DynamicObject costRecord = entity.getDataEntity();
                boolean isvoucher = costRecord.getBoolean("isfivoucher");
                // A record that already has its formal voucher is rejected without running the
                // period check.
                if (isvoucher) {
                    this.addErrorMessage(entity, ResManager.loadKDString("已生成过正式凭证，不允许重复生成",
                            "CostRecordBuildVoucherOP_1", "fi-cal-opplugin"));
                    return;
                }
                // The period check is called with false as its second argument, and any non-null
                // message is reported as the record's error.
                String periodError = helper.doValidate(costRecord, false);
                if (periodError != null) {
                    this.addErrorMessage(entity, periodError);
                }
            }



            /**
             * 暂估凭证校验
             */
            private void doTempValidate(ExtendedDataEntity entity, PeriodVoucherValidHelper helper) {
                DynamicObject costRecord = entity.getDataEntity();
                costRecord.getString("billno");
                boolean isvoucher = costRecord.getBoolean("istempvoucher");
                // A record that already has its temporary-estimate voucher is rejected at once;
                // none of the checks below run for it.
                if (isvoucher) {
                    this.addErrorMessage(entity, ResManager.loadKDString("已生成过暂估凭证，不允许重复生成", "CostRecordBuildVoucherOP_2",
                            "fi-cal-opplugin"));
                    return;
                }
                String dischargeType = costRecord.getString("dischargetype");
                if (DischargeTypeEnum.BEGINPERIODCLEAR.getValue().equals(dischargeType)) {
                    DynamicObject costAccount = (DynamicObject) costRecord.get("costaccount");
                    // Only initialization bills under BEGINPERIODCLEAR must have a manually
                    // generated discharge voucher on their source record before an estimate
                    // voucher is allowed.
                    if (costRecord.getBoolean("isinitbill")) {
                        long srcCostRecordId = 0;
                        // An unsplit record is its own source. A split-created record finds its
                        // source as the record with the same calculation bill and account that was
                        // split (issplit 1) but not split-created.
                        if (!costRecord.getBoolean("issplitcreate")) {
                            srcCostRecordId = costRecord.getLong("id");
                        } else {
                            QFilter q = new QFilter("calbillid", "=", costRecord.get("calbillid"));
                            q.and("issplit", "=", '1');
                            q.and("issplitcreate", "=", '0');
                            q.and("costaccount", "=", costAccount.getLong("id"));
                            DynamicObject srcCostRecord = QueryServiceHelper.queryOne("cal_costrecord", "id", q.toArray());
                            srcCostRecordId = srcCostRecord.getLong("id");
                        }
                        // The source record must have a cal_voucher entry for the same account
                        // with vouchersource A and vouchertype C; if none exists the record is
                        // rejected.
                        QFilter q = new QFilter("costaccount", "=", costAccount.getLong("id"));
                        q.and("vouchersource", "=", "A");
                        q.and("costrecordid", "=", srcCostRecordId);
                        q.and("vouchertype", "=", "C");
                        if (!QueryServiceHelper.exists("cal_voucher",
                                q.toArray())) {
                            this.addErrorMessage(entity, ResManager.loadKDString("所选初始化单据的原单没有手工生成冲回凭证",
                                    "CostRecordBuildVoucherOP_5", "fi-cal-opplugin"));
                        }

                    }
                } else if (DischargeTypeEnum.BILLCOMECLEAR.getValue().equals(dischargeType)) {
                }

                // This period check runs even when the discharge-voucher error above was already
                // added, so a record can carry two messages.
                String periodError = helper.doTempValidate(costRecord);
                if (periodError != null) {
                    this.addErrorMessage(entity, periodError);
                }
            }

            /**
             * 冲回凭证校验
             */
            private void doDischargeValidate(ExtendedDataEntity entity, PeriodVoucherValidHelper helper) {
                DynamicObject costRecord = entity.getDataEntity();
                boolean isvoucher = costRecord.getBoolean("isdischargevoucher");
                // A record that already has its discharge voucher is rejected without the period
                // check.
                if (isvoucher) {
                    this.addErrorMessage(entity, ResManager.loadKDString("已生成过冲回凭证，不允许重复生成",
                            "CostRecordBuildVoucherOP_6", "fi-cal-opplugin"));
                    return;
                }
                String periodError = helper.doDischargeValidate(costRecord);
                if (periodError != null) {
                    this.addErrorMessage(entity, periodError);
                }
            }


            /**
             * 结转凭证校验
             */
            private void doCarryOverValidate(ExtendedDataEntity entity, PeriodVoucherValidHelper helper) {
                DynamicObject costRecord = entity.getDataEntity();
                boolean isvoucher = costRecord.getBoolean("iscostcarryover");
                // The iscostcarryover flag marks a record whose cost carry-over voucher already
                // exists; such a record is rejected before the sale carry-over period check runs.
                if (isvoucher) {
                    this.addErrorMessage(entity,
                            ResManager.loadKDString("已生成过成本结转凭证，不允许重复生成", "CostRecordBuildVoucherOP_7",
                                    "fi-cal-opplugin"));
                    return;
                }
                String periodError = helper.doSaleCarryOverValidate(costRecord, false);
                if (periodError != null) {
                    this.addErrorMessage(entity, periodError);
                }
            }

            /**
             * 费用凭证校验
             */
            private void doFeeValidate(ExtendedDataEntity entity, PeriodVoucherValidHelper helper) {
                DynamicObject costRecord = entity.getDataEntity();
                boolean isvoucher = costRecord.getBoolean("isfeevoucher");
                // A record that already has its fee voucher is rejected without any further
                // checks.
                if (isvoucher) {
                    this.addErrorMessage(entity,
                            ResManager.loadKDString("已生成过费用凭证，不允许重复生成", "CostRecordBuildVoucherOP_8",
                                    "fi-cal-opplugin"));
                    return;
                }
                String dischargeType = costRecord.getString("dischargetype");
                // Records whose discharge type is UNCLEAR are refused a fee voucher before the
                // period check runs.
                if (DischargeTypeEnum.UNCLEAR.getValue().equals(dischargeType)) {
                    this.addErrorMessage(entity,
                            ResManager.loadKDString("冲回方式为差额调整，不允许生成费用凭证", "CostRecordBuildVoucherOP_9",
                                    "fi-cal-opplugin"));
                    return;
                }

                // Only records that pass both the duplicate check and the discharge-type check
                // reach the fee period check.
                String periodError = helper.doFeeValidate(costRecord, false);
                if (periodError != null) {
                    this.addErrorMessage(entity, periodError);
                }
            }

            /**
             * 检测是否存在本期间的成本记录子单据
             */
            private boolean checkChildVoucherPeriod(DynamicObject costRecord) {
                // Child records are matched by a billno that starts with this record's billno.
                // They must also be split-created, have writeoffstatus A, belong to the same
                // account and have a writeoff period equal to this record's period.
                String number = costRecord.getString("billno");
                DynamicObject costAccount = costRecord.getDynamicObject("costaccount");
                DynamicObject period = (DynamicObject) costRecord.get("period");
                QFilter q = new QFilter("billno", "like", number + "%");
                q.and("writeoffstatus", "=", "A");
                q.and("issplitcreate", "=", '1');//子单据
                q.and("costaccount", "=", costAccount.getLong("id"));
                q.and("writeoffperiod", "=", period.getLong("id"));
                return QueryServiceHelper.exists("cal_costrecord", new QFilter[]{q});
            }

            /**
             * 暂估生成凭证，检测子单据是否已经生成暂估凭证
             */
            private boolean checkChildTempVoucher(DynamicObject costRecord) {
                // Uses the same billno prefix and account match as checkChildVoucherPeriod,
                // without the period condition, and returns true once any split-created child has
                // istempvoucher set.
                String number = costRecord.getString("billno");
                DynamicObject costAccount = costRecord.getDynamicObject("costaccount");
                QFilter q = new QFilter("billno", "like", number + "%");
                q.and("issplitcreate", "=", '1');//子单据
                q.and("costaccount", "=", costAccount.getLong("id"));
                q.and("istempvoucher", "=", "1");
                return QueryServiceHelper.exists("cal_costrecord", new QFilter[]{q});
            }

        });
        //库存单据状态校验
        e.addValidator(new CostRecordVoucherInvBillStatusValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // Runs after validation and before the transaction, so only records that passed the
        // validators arrive here.
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] costRecords = e.getDataEntities();
        // Only the first record's discharge type is tested. When it is "B", the
        // ignoretemplateunique option variable is set for the whole batch.
        String dischargetype = costRecords[0].getString("dischargetype");
        if ("B".equals(dischargetype)) {
            this.getOption().setVariableValue("ignoretemplateunique", "true");
        }
        Set<Long> ids = new HashSet<>(costRecords.length);
        for (int i = 0; i < costRecords.length; i++) {
            ids.add(costRecords[i].getLong("id"));
        }
        // With no ids there is nothing to update and the method returns before the SQL runs.
        if (ids.isEmpty())
            return;

        String voucherType = null;
        String operationKey = e.getOperationKey();
        voucherType = getVoucherTypeByOperationKey(operationKey);
        // The ids are split into smaller sets so each UPDATE carries a bounded IN list. Each set
        // is sent as its own statement through the cal database route.
        List<Set<Long>> list = CommonUtils.getSplitList(ids);
        // Writes the voucher type code derived from the operation key into fvouchertype of every
        // selected record's row in t_cal_calcostrecord.
        String updateSql = "update t_cal_calcostrecord set fvouchertype = '" + voucherType + "' where";
        for (Set<Long> idSet : list) {
            SqlBuilder sqlBuilder = new SqlBuilder();
            sqlBuilder.append(updateSql).appendIn("fid", idSet.toArray());
            DB.execute(DBRoute.of("cal"), sqlBuilder);
        }
    }

    /**
     * 根据操作Key获取凭证类型
     */
    private String getVoucherTypeByOperationKey(String operationKey) {
        String voucherType = null;
        // Maps the five generate operations to codes A to E. The validator and
        // beforeExecuteOperationTransaction both use this mapping, and any other key falls through
        // to null.
        switch (operationKey) {
            case "generatevoucher":
                voucherType = "A";
                break;
            case "generatetempvoucher":
                voucherType = "B";
                break;
            case "generatedischargevoucher":
                voucherType = "C";
                break;
            case "generatecarryovervoucher":
                voucherType = "D";
                break;
            case "generatefeevoucher":
                voucherType = "E";
                break;
            default:
        }
        return voucherType;
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Lists the fields that the validators and beforeExecuteOperationTransaction read from the
        // loaded records, so they are loaded onto the data entities. That includes the voucher
        // flags, discharge type, account, bill links and split markers.
        e.getFieldKeys().add("vouchertype");
        e.getFieldKeys().add("isfivoucher");
        e.getFieldKeys().add("istempvoucher");
        e.getFieldKeys().add("isdischargevoucher");
        e.getFieldKeys().add("iscostcarryover");
        e.getFieldKeys().add("isfeevoucher");
        e.getFieldKeys().add("billnumber");
        e.getFieldKeys().add("dischargetype");
        e.getFieldKeys().add("costaccount");
        e.getFieldKeys().add("calbillid");
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("period");
        e.getFieldKeys().add("isinitbill");
        e.getFieldKeys().add("issplitcreate");
        e.getFieldKeys().add("bizdate");
        e.getFieldKeys().add("writeoffdate");
        e.getFieldKeys().add("writeofftype");
        e.getFieldKeys().add("writeoffstatus");
        e.getFieldKeys().add("bizentityobject");
        e.getFieldKeys().add("calbillid");
        e.getFieldKeys().add("bizbillid");
        e.getFieldKeys().add("calbilltype");
        e.getFieldKeys().add("dischargetype");
        e.getFieldKeys().add("bookdate");
        e.getFieldKeys().add("modifytime");
        e.getFieldKeys().add("lastupdatetime");
    }


    /**
     * 操作返回时释放生成凭证互斥锁
     */
    @Override
    public void onReturnOperation(ReturnOperationArgs e) {
        // Releases the locks after the base handling, using the ids the validator stored in the
        // shared option.
        super.onReturnOperation(e);
        if (option != null && option.containsVariable("mutexids")) {
            String mutexids = option.getVariableValue("mutexids");
            if (!StringUtils.isBlank(mutexids)) {
                Set<Object> allIdList = new HashSet<>(16);
                // Splits the stored text, for example "101,102" into 101 and 102. Each part must
                // parse as a long, since Long.parseLong throws on any other text.
                String[] ids = mutexids.split(",");
                for (String id : ids) {
                    Long recordId = Long.parseLong(id);
                    allIdList.add(recordId);
                }
                releaseVoucherCalMutex(allIdList);
            }
        }
    }

    /**
     * The locks were requested per business bill, so the stored cost record ids are first mapped
     * back to their bizbillid and business entity with a query.
     */
    private void releaseVoucherCalMutex(Set<Object> allIdList) {
        if (allIdList != null && allIdList.size() > 0) {
            QFilter costRecordQ = new QFilter("id", "in", allIdList);
            DynamicObjectCollection infos = QueryServiceHelper.query("cal_costrecord",
                    "bizentityobject,bizbillid", new QFilter[]{costRecordQ});
            List<Map<String, Object>> releaseParamList = new ArrayList<>();
            for (DynamicObject costRecord : infos) {
                Map<String, Object> releaseParam = new HashMap<>();
                // Rebuilds the same key as the lock request: bill id as a string, group
                // default_netctrl, the entity key and operation key generatevoucher. The release
                // must match these four values to free the right lock.
                releaseParam.put("dataObjId", costRecord.get("bizbillid").toString());
                releaseParam.put("groupId", "default_netctrl");
                // In this flat query row, bizentityobject is read as a string value rather than as
                // a DynamicObject, which is how the validator read it.
                releaseParam.put("entityKey", costRecord.getString("bizentityobject"));
                releaseParam.put("operationKey", "generatevoucher");
                releaseParamList.add(releaseParam);
            }
            VoucherCalMutexHelper.batchReleaseVoucherCalMutex(releaseParamList);
        }
    }
}
