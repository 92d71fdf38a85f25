/*
 * Reverses fee-share records. For each selected record it checks whether the reversal is allowed
 * and gathers the update parameters into a FeeBackSqlParams holder. Then, in the record's own
 * transaction, it rewrites cost record entries, unaudits and deletes the generated cost adjustment
 * and standard cost difference bills, deletes the share record rows, refreshes balances and
 * restores allocation amounts on the payable bill. The record's write-off type chooses between two
 * kinds of reversal: estimated-fee shares against business payable bills, and all other shares
 * against financial payable bills. Check methods only append messages and clear the isBackFeeShare
 * flag in BackFeeShareResult, and backShareOp reads that flag before any write. Messages are
 * collected per org#number key and written to the application log after every record has been
 * processed.
 */
package kd.fi.cal.opplugin.bill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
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
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.cal.business.balance.BalanceCalculator;
import kd.fi.cal.business.balance.BalanceOpInvoker;
import kd.fi.cal.business.balance.BalanceSourceEnum;
import kd.fi.cal.business.calculate.out.CalIntimeBufferPoolHelper;
import kd.fi.cal.business.process.inner.PrevCostAdjustProcessHelper;
import kd.fi.cal.common.constant.CommonConstant;
import kd.fi.cal.common.enums.CostAdjustBilCreateTypeEnum;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CostElementHelper;
import kd.fi.cal.common.helper.FeeShareHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.log.CalLogInfo;
import kd.fi.cal.common.log.CalLogUtils;
import kd.fi.cal.common.util.CommonUtils;

/**
 * @Description 费用分摊反写
 */
public class FeeBackShareOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(FeeBackShareOp.class);
    /**
     * Read once when the plugin instance is created; updateBalance uses it to choose between
     * BalanceOpInvoker and BalanceCalculator.
     */
    private boolean isNewBalance = CalBalanceModelHelper.isNewBalance();

    /**
     * Only these fields are loaded for the selected records. Records of entity
     * cal_feeshare_newrecord also load entry.billid and wfnumber, which the later code reads as
     * the cost record reference and the record number. Other record types use entry.billtypeid and
     * billno for the same purposes.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("id");
        e.getFieldKeys().add("sharedate");
        e.getFieldKeys().add("entry.billentryid");
        e.getFieldKeys().add("entry.ismianbill");
        e.getFieldKeys().add("entry.expenseitem");
        e.getFieldKeys().add("entry.calentryid");
        e.getFieldKeys().add("writeofftypeid");
        e.getFieldKeys().add("org");
        if(billEntityType.getName().equals("cal_feeshare_newrecord")){
            e.getFieldKeys().add("entry.billid");
            e.getFieldKeys().add("entry.billtypeid");
            e.getFieldKeys().add("wfnumber");
        }else{
            e.getFieldKeys().add("entry.billtypeid");
            e.getFieldKeys().add("entry.billtype");
            e.getFieldKeys().add("billno");
        }
        e.getFieldKeys().add("entry.costpricesource");
        e.getFieldKeys().add("entry.shareamount");
    }

    /**
     * Runs inside the operation transaction. It first resolves the business bill ids behind the
     * records' cost record references so that a sharding hint can route t_cal_calcostrecord
     * access. It then processes every record, writes the log and puts the summary on the operation
     * result.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] feeShareRecordArray = e.getDataEntities();
        // 根据反分摊记录获取CostRecordId,查询行上原核算成本记录 中获取BizbillId
        Set<Long> ids = new HashSet<>(16);
        for (DynamicObject feeShareRecord : feeShareRecordArray) {
            DynamicObjectCollection entrys = feeShareRecord.getDynamicObjectCollection("entry");
            boolean isNewRecord = isNewRecord(feeShareRecord);
            for (DynamicObject entry : entrys) {
                // New records reference the cost record through billid and other records through
                // billtypeid; either value is looked up as an id of cal_costrecord_subentity
                // below.
                if(isNewRecord){
                    ids.add(entry.getLong("billid"));
                }else {
                    ids.add(entry.getLong("billtypeid"));
                }
            }
        }

        // Maps those cost record ids to their bizbillid values; ids that match no cost record
        // simply add nothing to bizBillIds.
        DataSet costRecord = QueryServiceHelper.queryDataSet(this.getClass().getName(),"cal_costrecord_subentity","id,bizbillid",
                new QFilter[]{new QFilter("id", "in", ids)},null);
        Set<Long> bizBillIds = new HashSet<>(16);
        for (Row row : costRecord) {
            bizBillIds.add(row.getLong("bizbillid"));
        }
        costRecord.close();

        BackFeeShareResult backFeeShareResult = new BackFeeShareResult();
        // While backShareOp runs, the hint restricts t_cal_calcostrecord to shards whose
        // fbizbillid is among the collected values. It is released when the try block ends, so
        // logging and the result message run without it.
        try(ShardingHintContext ctx = ShardingHintContext.create("t_cal_calcostrecord",new ShardingHintContext.ShardingHintCondition[]{new ShardingHintContext.ShardingHintCondition("fbizbillid", FilterType.in_range,bizBillIds)})){
            ctx.set();
            backShareOp(feeShareRecordArray,backFeeShareResult);
        }

        // Logging runs after all records, so each org#number key already holds its complete
        // message text.
        insertOpLog(backFeeShareResult);

        this.getOperationResult().setMessage(backFeeShareResult.getResultMsg());
    }

    /**
     * Turns each org#number key into one log line. An empty builder means nothing was appended for
     * that record and it is logged as a success; otherwise the collected text becomes the failure
     * reason. For example, key 1001#FS-01 with an empty builder yields the success text for FS-01
     * under org 1001. If the number itself contains '#', key[1] keeps only the part before it.
     */
    private void insertOpLog(BackFeeShareResult backFeeShareResult) {
        Map<String, StringBuilder> logInfoMap = backFeeShareResult.getLogInfos();
        List<CalLogInfo> logInfos = new ArrayList<>(16);

        String opName = ResManager.loadKDString("反分摊","FeeBackShareOp_14", "fi-cal-opplugin", new Object[0]);
        String successMsg = ResManager.loadKDString("编号【%1$s】反分摊成功","FeeBackShareOp_15", "fi-cal-opplugin", new Object[0]);
        String errorMsg = ResManager.loadKDString("编号【%1$s】反分摊失败：%2$s","FeeBackShareOp_16", "fi-cal-opplugin", new Object[0]);
        for (Map.Entry<String, StringBuilder> loginfo : logInfoMap.entrySet()) {
            String[] key = loginfo.getKey().split("#");
            long orgId = Long.parseLong(key[0]);
            StringBuilder msg = loginfo.getValue();
            if (msg.length() <= 0) {
                String description = String.format(successMsg,key[1]);
                logInfos.add(CalLogUtils.buildCalAppLog(billEntityType.getName(),opName,description, orgId));
            } else {
                String description = String.format(errorMsg,key[1],msg.toString());
                logInfos.add(CalLogUtils.buildCalAppLog(billEntityType.getName(),opName,description, orgId));
            }
        }
        CalLogUtils.addBatchLog(logInfos);
    }

    /**
     * The entity name decides which entry field holds the cost record reference and which header
     * field holds the record number.
     */
    private boolean isNewRecord(DynamicObject feeShareRecord) {
        return feeShareRecord.getDataEntityType().getName().equals("cal_feeshare_newrecord");
    }

    /**
     * 反分摊遍历单据处理
     * @param feeShareRecordArray
     */
    private void backShareOp(DynamicObject[] feeShareRecordArray,BackFeeShareResult backFeeShareResult) {
        // The set is reused for all records and cleared at the start of each iteration, so error
        // main entries of one record never carry over to the next.
        Set<Long> mainEntryIds = new HashSet<>(16);
        for (DynamicObject info : feeShareRecordArray) {
            mainEntryIds.clear();
            try {
                //反分摊
                backFeeShareResult.isBackFeeShare = true;
                long infoId = info.getLong("id");
                Date feeShareDate = info.getDate("sharedate");
                String billnoField;
                boolean isNewRecord = isNewRecord(info);
                if(isNewRecord){
                    billnoField = "wfnumber";
                }else{
                    billnoField = "billno";
                }
                String infoBillNo = info.getString(billnoField);
                // 当前单据所属组织+分摊序号：用于记录整个分摊过程中存在错误的单据与详情的关联情况
                Long org = info.getLong("org.id");
                // Must run before any appendMsg call for this record, because appendMsg writes
                // into the builder registered under this key.
                backFeeShareResult.setCurrentRecordNum(org + "#" + infoBillNo);

                // Holds every parameter list for this record; nothing is written to the database
                // until doSqlOp.
                FeeBackSqlParams feeBackSqlParams = new FeeBackSqlParams(infoId,feeShareDate);
                feeBackSqlParams.setInfoBillNo(infoBillNo);

                // An empty expense item set makes buildBackFeeShare return without queuing any
                // cost record changes.
                Set<Long> expenseitemIds = getExpenseitemId(info);
               // The write-off type on the header selects the estimated-fee path when it equals
               // HXLB_ESTFEE_SHARE; any other type id follows the ordinary path.
               boolean isEstFeeShare = CommonConstant.HXLB_ESTFEE_SHARE.compareTo(info.getLong("writeofftypeid.id")) == 0;
                if (isEstFeeShare) {
                    buildBackEstFeeShare(backFeeShareResult, feeBackSqlParams,expenseitemIds);
                } else {
                    buildBackFeeShare(backFeeShareResult, feeBackSqlParams, expenseitemIds);
                }

                // Checks run after the build step, so both may append messages. Each check returns
                // the main entry ids that must not be reversed.
                if(isEstFeeShare){
                    mainEntryIds.addAll(checkEstFeeShare(info,backFeeShareResult,feeBackSqlParams));
                }else{
                    mainEntryIds.addAll(checkFeeShare(info, backFeeShareResult, feeBackSqlParams,expenseitemIds));
                }
                buildMainBillMap(info, feeBackSqlParams,isEstFeeShare);
                // When the flagged main entries cover every key of the main bill map, the record
                // counts as failed and nothing is written. buildMainBillMap keeps only the first
                // main entry, and both check methods return either no ids or all main entry ids,
                // so any record flagged by a check meets this test.
                if (!mainEntryIds.isEmpty() && mainEntryIds.containsAll(feeBackSqlParams.getMainBillMap().keySet())) {
                    backFeeShareResult.increaseFaultCount();
                    continue;
                }
                // Bills generated by the ordinary share are found through feeshareflag; the
                // estimated path queues its bills inside checkEstFeeShare instead.
                if (!isEstFeeShare) {
                    buildCostAdjustFee(backFeeShareResult, feeBackSqlParams);
                    buildStdCostDiffBillFee(backFeeShareResult, feeBackSqlParams);
                }
                // Runs after every builder and check has added cost account ids, so the period
                // test covers all accounts touched by the record.
                judgeFeeShareDate(backFeeShareResult, feeBackSqlParams);
                // Any earlier step may have cleared the flag, for example a voucher, a later share
                // or a past-period date. Such a record is counted as failed with no writes.
                if(!backFeeShareResult.isBackFeeShare){
                    backFeeShareResult.increaseFaultCount();
                    continue;
                }

                // Only the ordinary path subtracts the stored total shared fee from cost record
                // entries.
                if (!isEstFeeShare) {
                    buildTotalFeeShare(infoId,feeBackSqlParams);
                }
                // Each record gets its own new transaction, so a failure rolls back only this
                // record's writes while records handled earlier keep theirs.
                TXHandle txHandle = TX.requiresNew();
                try {
                     doSqlOp(feeBackSqlParams, isEstFeeShare);
                    backFeeShareResult.increaseSuccessCount();
                }catch (Exception opEx){
                    logger.error(opEx);
                    backFeeShareResult.increaseFaultCount();
                    String message = CommonUtils.getLogMessage(opEx);
                    backFeeShareResult.appendMsg( message);
                    // Marking rollback before close discards every cost-side write doSqlOp made
                    // for this record.
                    txHandle.markRollback();
                } finally {
                    txHandle.close();
                }
            } catch (Exception ex) {
                logger.error(ex);
                backFeeShareResult.increaseFaultCount();
                String message = CommonUtils.getLogMessage(ex);
                backFeeShareResult.appendMsg(message);
            }
        }
    }

    /**
     * 获取费用项目
     * @param info
     */
    private Set<Long> getExpenseitemId(DynamicObject info) {
        // Returns the ids gathered so far as soon as an entry has no expense item, so later
        // entries are ignored. If the first entry lacks one, the result is empty.
        Set<Long> expenseitemIds = new HashSet<>();
        DynamicObjectCollection expenseitem = info.getDynamicObjectCollection("entry");
        DynamicObject expenseitemObj = null;
        for (DynamicObject dynamic : expenseitem) {
            expenseitemObj = dynamic.getDynamicObject("expenseitem");
            if (expenseitemObj == null) {
                return expenseitemIds;
            }
            expenseitemIds.add(dynamic.getDynamicObject("expenseitem").getLong("id"));
        }
        return expenseitemIds;
    }

    private void buildTotalFeeShare(long infoId,FeeBackSqlParams feeBackSqlParams) {
        // Each cal_fee_totalsharefee row of this record names a cost record entry and the fee
        // total shared to it. That amount is queued both for the cost adjustment update and for
        // the standard cost difference update. The entry id joins the list later used for estimate
        // flags and balances.
        DynamicObjectCollection totalFeeShareDynamic = QueryServiceHelper.query("cal_fee_totalsharefee", "costrecordentryid,totalfee", new QFilter("feeshareid", "=", infoId).toArray());
        for (DynamicObject dynamic : totalFeeShareDynamic) {
            long entryId = dynamic.getLong("costrecordentryid");
            feeBackSqlParams.addEntryIdObj(entryId);
            BigDecimal adjustAmt = dynamic.getBigDecimal("totalfee");
            feeBackSqlParams.setCostAdjustObj(entryId,adjustAmt);
            feeBackSqlParams.setStdCostDiffBillObj(entryId,adjustAmt);
        }
    }

    private void buildMainBillMap(DynamicObject info,FeeBackSqlParams feeBackSqlParams,boolean isEstFeeShare) {
        DynamicObjectCollection mainBillEntries = info.getDynamicObjectCollection("entry");
        // Only the first entry marked ismianbill is used, because the loop breaks after it.
        // Without any main entry, the map stays empty, the fee parameters stay null and the bill
        // id stays 0, so both main bill updates do nothing.
        long billEntryId = 0;
        boolean isMainBill = false;
        boolean isNewRecord = isNewRecord(info);
        DynamicObject writeofftypeid = info.getDynamicObject("writeofftypeid");
        for (DynamicObject dynamicObject : mainBillEntries) {
            isMainBill = dynamicObject.getBoolean("ismianbill");
            if (!isMainBill) {
                continue;
            }
            billEntryId = dynamicObject.getLong("billentryid");
            if(isEstFeeShare){
                // The estimated path points at the business payable entry table and the ordinary
                // path at the financial payable detail entry table; updateMainBill clears
                // fisallocate there.
                feeBackSqlParams.addMainBillMap(billEntryId,"t_ap_busbillentry");
            }else{
                feeBackSqlParams.addMainBillMap(billEntryId,"t_ap_finapbilldetailentry");
            }
            BigDecimal shareamount = dynamicObject.getBigDecimal("shareamount");
            // The array order matches the statement in updateMainBillFee: the amount is subtracted
            // from fallocatedamt, then added to funallocatedamt, and the last value selects
            // fentryid.
            feeBackSqlParams.setMainBillFeeParams(new Object[]{shareamount,shareamount,billEntryId});
            // Same field choice as in beginOperationTransaction. The id set here becomes the
            // sharding key in updateMainBillFee.
            if(isNewRecord){
                feeBackSqlParams.setMainBillId(dynamicObject.getLong("billid"));
            }else{
                feeBackSqlParams.setMainBillId(dynamicObject.getLong("billtypeid"));
            }
            break;
        }
    }

    /**
     * Finds the latest begin date among the current periods of all collected cost accounts. The
     * reversal is rejected when the share date lies before that date. If one account's current
     * period starts after the share date and another's before it, the later start wins and the
     * record is rejected. Accounts without a current period or begin date are ignored, and an
     * empty account list skips the check.
     */
    private void judgeFeeShareDate(BackFeeShareResult backFeeShareResult, FeeBackSqlParams feeBackSqlParams) {
        Date maxDate = null;
        if (!feeBackSqlParams.getCostAccountIdList().isEmpty()) {
            for (int i = 0; i < feeBackSqlParams.getCostAccountIdList().size(); i++) {
                DynamicObject currentPeriod = PeriodHelper.getCurrentPeriod(feeBackSqlParams.getCostAccountIdList().get(i));
                if (currentPeriod != null) {
                    Date periodDate = currentPeriod.getDate("beginDate");
                    if (periodDate != null) {
                        if (maxDate == null) {
                            maxDate = periodDate;
                        } else {
                            maxDate = maxDate.compareTo(periodDate) >= 0 ? maxDate : periodDate;
                        }
                    }
                }
            }
            if (maxDate != null && feeBackSqlParams.getFeeShareDate().compareTo(maxDate) < 0) {
                backFeeShareResult.appendMsg("\r\n" + String.format(ResManager.loadKDString("勾稽序号：%1$s的分摊日期在往期","FeeBackShareOp_18", "fi-cal-opplugin", new Object[0]),
                        feeBackSqlParams.getInfoBillNo()));
                backFeeShareResult.setIsBackFeeShareFalse();
            }
        }
    }

    /**
     * Loads every cost adjustment bill generated by this share record, whose id is stored in
     * feeshareflag, and queues it for unaudit and deletion.
     */
    private void buildCostAdjustFee(BackFeeShareResult backFeeShareResult, FeeBackSqlParams feeBackSqlParams){
        DynamicObject[] costAdjustBillList =
                BusinessDataServiceHelper.load(
                        "cal_costadjustbill",
                        "id,billno,costaccount,costaccount.id,isvoucher,entryentity.srcbillid,entryentity.id,createtype,entryentity.invbillentryid,entryentity.adjustamt,entryentity.feesharetotalamt,entryentity.srcbizentityobject",
                        new QFilter[] {new QFilter("feeshareflag", "=", feeBackSqlParams.getInfoId())});

        for (DynamicObject costAdjustBill: costAdjustBillList) {

            // The id is queued before the voucher test. A vouchered bill also clears the flag, so
            // backShareOp never reaches the writes.
            feeBackSqlParams.addCostAdjustBillIdSet(costAdjustBill.getLong("id"));
            boolean isvoucher = costAdjustBill.getBoolean("isvoucher");
            // A bill with a voucher blocks the reversal; the break also stops collecting account
            // and entry ids from the remaining bills.
            if (isvoucher) {
                String content = String.format("\r\n" + ResManager.loadKDString("成本调整单%1$s已经生成凭证", "FeeBackShareOp_9", "fi-cal-opplugin", new Object[0]), costAdjustBill.get("billno"));
                backFeeShareResult.appendMsg(content);
                backFeeShareResult.setIsBackFeeShareFalse();
                break;
            } else if (CostAdjustBilCreateTypeEnum.FEE_SHARE_RUSH_BACK.getValue().equals(costAdjustBill.getString("createtype"))) {
                Long srcbillid = costAdjustBill.getDynamicObjectCollection("entryentity").get(0).getLong("srcbillid");
                feeBackSqlParams.addiCostAdjustBillId(srcbillid);
            }
            //记录成本调整单对应的成本账户id
            feeBackSqlParams.addCostAccountId(costAdjustBill.getLong("costaccount.id"));


            DynamicObjectCollection costAdjustBillEntrys = costAdjustBill.getDynamicObjectCollection("entryentity");
            for (DynamicObject costAdjustBillEntry : costAdjustBillEntrys) {
                feeBackSqlParams.addCostAdjustBillEntryId(costAdjustBillEntry.getLong("id"));
            }
        }
    }

    /**
     * Same procedure as buildCostAdjustFee, applied to standard cost difference bills linked by
     * feeshareflag. Its ids feed updateStdCostDiffBill and updateEstStdCostDiffBill.
     */
    private void buildStdCostDiffBillFee(BackFeeShareResult backFeeShareResult, FeeBackSqlParams feeBackSqlParams){
        DynamicObject[] stdCostDiffBillList =
                BusinessDataServiceHelper.load(
                        "cal_stdcostdiffbill",
                        "id,billno,costaccount,costaccount.id,isvoucher,entryentity.srcbillid,entryentity.id,createtype,entryentity.invbillentryid,entryentity.adjustamt,entryentity.feesharetotalamt,entryentity.srcbizentityobject",
                        new QFilter[] {new QFilter("feeshareflag", "=", feeBackSqlParams.getInfoId())});

        for (DynamicObject stdCostDiffBill: stdCostDiffBillList) {

            feeBackSqlParams.addStdCostDiffBillIdSet(stdCostDiffBill.getLong("id"));
            boolean isvoucher = stdCostDiffBill.getBoolean("isvoucher");
            // A vouchered bill stops the loop and blocks the reversal, as for cost adjustment
            // bills.
            if (isvoucher) {
                String content = String.format("\r\n" + ResManager.loadKDString("成本调整单%1$s已经生成凭证", "FeeBackShareOp_9", "fi-cal-opplugin", new Object[0]), stdCostDiffBill.get("billno"));
                backFeeShareResult.appendMsg(content);
                backFeeShareResult.setIsBackFeeShareFalse();
                break;
            } else if (CostAdjustBilCreateTypeEnum.FEE_SHARE_RUSH_BACK.getValue().equals(stdCostDiffBill.getString("createtype"))) {
                Long srcbillid = stdCostDiffBill.getDynamicObjectCollection("entryentity").get(0).getLong("srcbillid");
                feeBackSqlParams.addiStdCostDiffBillId(srcbillid);
            }
            //记录成本调整单对应的成本账户id
            feeBackSqlParams.addCostAccountId(stdCostDiffBill.getLong("costaccount.id"));


            DynamicObjectCollection stdCostDiffBillEntrys = stdCostDiffBill.getDynamicObjectCollection("entryentity");
            for (DynamicObject stdCostDiffBillEntry : stdCostDiffBillEntrys) {
                feeBackSqlParams.addStdCostDiffBillEntryId(stdCostDiffBillEntry.getLong("id"));
            }
        }
    }

    private void buildBackFeeShare(BackFeeShareResult backFeeShareResult, FeeBackSqlParams feeBackSqlParams,Set<Long> expenseitemIds) {
        // With no expense items, no share details or cost record changes are queued for this
        // record.
        if (expenseitemIds.isEmpty()) {
            return;
        }
        // Share details are keyed by cost record entry id, and a later detail for the same entry
        // replaces an earlier one in the map. Every detail's cost account is collected for the
        // period check.
        DynamicObjectCollection feeShareDetailList =QueryServiceHelper.query("cal_fee_sharedetail","costaccount.id,costrecordid,expenseitem.id,entryid,shareamount,realshareamount", new QFilter("sharercdid","=", feeBackSqlParams.getInfoId()).toArray());
        Set<Long> entryIdSet = new HashSet<>();
        Map<Long, DynamicObject> feeShareDetailMap = new HashMap<>();
        for (DynamicObject feeShareDetail : feeShareDetailList) {
            long entryId = feeShareDetail.getLong("entryid");
            feeShareDetailMap.put(entryId,feeShareDetail);
            entryIdSet.add(entryId);
            feeBackSqlParams.addCostAccountId(feeShareDetail.getLong("costaccount.id"));
        }

        long infoId = feeBackSqlParams.getInfoId();
        // Only cost record entries that carry a share sub-entry from this record, with one of the
        // record's expense items, are read. The alias costpricesource gives the entry field a flat
        // name.
        DynamicObjectCollection costRecordCollection = QueryServiceHelper.query("cal_costrecord", "id,billno,calorg.id,costaccount.costtype.id,costaccount.calpolicy.calbycostelement,"
                + "entry.material,entry.material.id,isfivoucher,isfeevoucher,localcurrency.amtprecision,costaccount.id,"
                + "entry.id,entry.fee,entry.bizbillentryid,entry.calentryid," + "entry.totalsharefee,entry.baseqty,entry.materialcost,"
                + "entry.actualcost,entry.unitactualcost,entry.subentryentity.expenseitem.id,entry.costpricesource as costpricesource",
            new QFilter("entry.id", "in", entryIdSet).and("entry.subentryentity.sharercdid", "=",infoId)
                .and("entry.subentryentity.expenseitem.id","in",expenseitemIds).toArray());
        // No matching cost records means nothing is queued, and the element map and detail list
        // are not set.
        if (costRecordCollection.isEmpty()) {
            return;
        }
        for (DynamicObject costRecord: costRecordCollection) {
            long entryId = costRecord.getLong("entry.id");
            DynamicObject feeShareDetail = feeShareDetailMap.get(entryId);
            // A cost record with either voucher flag blocks the reversal. The break leaves the
            // remaining rows unqueued, but the cleared flag stops the writes anyway.
            if (costRecord.getBoolean("isfivoucher") || costRecord.getBoolean("isfeevoucher")) {
                String content = String.format("\r\n" + ResManager.loadKDString("对应的单据编号 %1$s 已经生成凭证", "FeeBackShareOp_10", "fi-cal-opplugin", new Object[0]), costRecord.get("billno"));
                backFeeShareResult.appendMsg(content);
                backFeeShareResult.setIsBackFeeShareFalse();
                break;
            } else {
                // Pairs the cost record row with its share detail by entry id; the detail is null
                // when no detail row has that entry id.
                feeBackSqlParams.addBackFeeShareParams(costRecord,feeShareDetail);
            }
        }
        // The element map and detail list are built from all queried rows, including those after a
        // voucher break, and stored in the holder together with the detail map.
        Map<String, Object> returnMap = FeeShareHelper.getBackFeeShareElementMap(costRecordCollection);
        feeBackSqlParams.setCostDetailList(returnMap,costRecordCollection,feeShareDetailMap);
    }

    private void buildBackEstFeeShare(BackFeeShareResult backFeeShareResult, FeeBackSqlParams feeBackSqlParams,Set<Long> expenseitemIds) {
        long infoId = feeBackSqlParams.getInfoId();
        // Reads cost record entries whose estimate sub-entry belongs to this record. The aliases
        // give the estimate expense item and amount the same field names the ordinary path reads,
        // so rows from both paths look alike to FeeShareHelper.
        DynamicObjectCollection costRecordCollection = QueryServiceHelper.query("cal_costrecord_subentity", "id as costrecordid,billno,calorg.id,costaccount.costtype.id,costaccount.calpolicy.calbycostelement,"
                        + "entry.material,entry.material.id,isfivoucher,isfeevoucher,localcurrency.amtprecision,costaccount.id,"
                        + "entry.id,entry.fee,entry.bizbillentryid,entry.calentryid," + "entry.totalsharefee,entry.baseqty,entry.materialcost,"
                        + "entry.actualcost,entry.unitactualcost,entry.subentryentityest.sharedetailexitem as expenseitem.id,entry.subentryentityest.sharedetailexitem as entry.subentryentity.expenseitem.id,entry.subentryentityest.sharedetailamt as shareamount",
                new QFilter("entry.subentryentityest.estimatebillid", "=", infoId).toArray());
        if (costRecordCollection.isEmpty()) {
            return;
        }
        for (DynamicObject costRecord: costRecordCollection) {

            // Each row's cost account is collected for judgeFeeShareDate, up to a voucher break.
            feeBackSqlParams.addCostAccountId(costRecord.getLong("costaccount.id"));
            long entryId = costRecord.getLong("entry.id");
            // Same voucher rule as on the ordinary path.
            if (costRecord.getBoolean("isfivoucher") || costRecord.getBoolean("isfeevoucher")) {
                String content = String.format("\r\n" + ResManager.loadKDString("对应的单据编号 %1$s 已经生成凭证", "FeeBackShareOp_10", "fi-cal-opplugin", new Object[0]), costRecord.get("billno"));
                backFeeShareResult.appendMsg(content);
                backFeeShareResult.setIsBackFeeShareFalse();
                break;
            } else {
                feeBackSqlParams.addBackEstFeeShareParams(costRecord);
            }
        }
        Map<String, Object> returnMap = FeeShareHelper.getBackFeeShareElementMap(costRecordCollection);
        feeBackSqlParams.setEstCostDetailList(returnMap,costRecordCollection);
    }

    private void doSqlOp(FeeBackSqlParams feeBackSqlParams, boolean isEstFeeShare) {
        // Write order: cost record entries first, then the generated bills, the share record rows,
        // the estimate flags and the rush-back bill flags. Balances come last, after every cost
        // record change of this record.
        updateCostRecord(feeBackSqlParams,isEstFeeShare);
        updateCostAdjust(feeBackSqlParams.getCostAdjustObj(),feeBackSqlParams.getCostAdjustBillId(),feeBackSqlParams.getInfoId(),feeBackSqlParams.getCostAdjustBillEntryId());
        updateStdCostDiffBill(feeBackSqlParams.getStdCostDiffBillObj(),feeBackSqlParams.getStdCostDiffBillId(),feeBackSqlParams.getInfoId(),feeBackSqlParams.getStdCostDiffBillEntryId());
        // Runs before updateCostEstimate. Within the same transaction, the lookup of remaining
        // share records there therefore happens after this record's rows in t_cal_feerecord and
        // t_cal_feerecordentry are deleted.
        deleteFeeShareRecord(feeBackSqlParams.getInfoId(),isEstFeeShare);
        updateCostEstimate(feeBackSqlParams.getEntryIdObj());
        updateEstCostAdjustBill(feeBackSqlParams.getiCostAdjustBillId());
        updateEstStdCostDiffBill(feeBackSqlParams.getiStdCostDiffBillId());
        updateBalance(feeBackSqlParams.getEntryIdObj(),feeBackSqlParams);

        // When the option variable ignorefiroute is "true", the payable bill write-back is skipped
        // and only the cost-side changes are made.
        String ignorefiroute = this.getOption().getVariables().get("ignorefiroute");
		if ("true".equals(ignorefiroute)) {
			return;
		}

        // The payable bill updates run in their own new transaction. On failure it is rolled back
        // and a KDBizException is thrown; backShareOp's inner catch then rolls back this record's
        // cost-side writes and counts a failure.
        TXHandle txHandle = TX.requiresNew();
        try {
            updateMainBill(feeBackSqlParams.getMainBillMap());
            updateMainBillFee(feeBackSqlParams,isEstFeeShare);
        } catch (Exception opEx) {
            logger.error(opEx);
            txHandle.markRollback();
            throw new KDBizException(ResManager.loadKDString("\r\n财务应付单反写失败", "FeeBackShareOp_4", "fi-cal-opplugin", new Object[0]));
        } finally {
            txHandle.close();
        }
    }

    private void updateMainBillFee(FeeBackSqlParams feeBackSqlParams,boolean isEstFeeShare) {
        // The header table only serves the sharding hint on the bill id; the amounts live in the
        // _e table of the entries.
        String table = "t_ap_finapbill";
        String entryTable ="t_ap_finapbilldetailentry_e";
        if(isEstFeeShare){
            table = "t_ap_busbill";
            entryTable ="t_ap_busbillentry_e";
        }
        // A zero bill id or missing parameters means no main entry was found, so there is nothing
        // to restore.
        if(feeBackSqlParams.getMainBillId() == 0 || feeBackSqlParams.getMainBillFeeParams() == null){
            return;
        }
        try (ShardingHintContext ctx = ShardingHintContext.create(table,new ShardingHintContext.ShardingHintCondition[]{new ShardingHintContext.ShardingHintCondition(
            "id", FilterType.eq,feeBackSqlParams.getMainBillId())})){
            ctx.set();
            // Moves the shared amount back from allocated to unallocated. Entries whose
            // fallocatedamt is already 0 are left unchanged. Example: allocated 100, unallocated 0
            // and a share amount of 30 become 70 and 30.
            DB.execute(new DBRoute("fi"),"update " + entryTable
                + " set fallocatedamt = fallocatedamt - ?,funallocatedamt = funallocatedamt + ? where fallocatedamt <> 0 and fentryid = ?",feeBackSqlParams.getMainBillFeeParams());
        }
    }

    private void updateEstCostAdjustBill(List<Object[]> estCostAdjustBillIds) {
        // Each parameter row holds one bill id taken from a rush-back bill's source. The statement
        // clears that bill's fcheckstrikeaccount flag.
        if (estCostAdjustBillIds.isEmpty()) {
            return;
        }
        DB.executeBatch(getDbRoute("cal"), getEstCostAdjustBillUpdateSql(), estCostAdjustBillIds);
    }

    private void updateEstStdCostDiffBill(List<Object[]> estStdCostDiffBillIds) {
        // Same as updateEstCostAdjustBill, for standard cost difference bills.
        if (estStdCostDiffBillIds.isEmpty()) {
            return;
        }
        DB.executeBatch(getDbRoute("cal"), getEstStdCostDiffBillUpdateSql(), estStdCostDiffBillIds);
    }

    private String getEstCostAdjustBillUpdateSql(){
        return "update t_cal_costadjustbill set fcheckstrikeaccount  = 0 where FId = ? ";
    }

    private String getEstStdCostDiffBillUpdateSql(){
        return "update t_cal_stdcostdiff set fcheckstrikeaccount  = 0 where FId = ? ";
    }

    private void updateBalance(List<Object> entryIdObj,FeeBackSqlParams feeBackSqlParams) {
        // Rows follow the parameter order of getFeeShareUpdateSql (ffee, funitfee, ftotalsharefee,
        // fentryid, fid), so index 4 is the cost record header id.
        List<Object[]> backFeeshareParams = feeBackSqlParams.getBackFeeshareParams();
        Set<Long> costRecordIds = new HashSet<>(16);
        for (Object[] param: backFeeshareParams) {
            costRecordIds.add(Long.valueOf(param[4].toString()));
        }

        // The new balance model is driven by the header ids of the cost records that own the
        // processed entries. The old model takes the entry ids together with the header ids from
        // the update parameters.
        if (isNewBalance) {
            Set<Long> idSet = new HashSet<>();
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord", "id",
                new QFilter("entry.id", "in", entryIdObj).toArray(), null)) {
                for (Row row : dataSet) {
                    idSet.add(row.getLong("id"));
                }
            }

            new BalanceOpInvoker().invokeCostRecordUpdateBalOp(idSet, BalanceSourceEnum.FEE_DIVIDE_CANCEL);
        } else {
            BalanceCalculator calculator = new BalanceCalculator();
            calculator.updateBalance4Others(entryIdObj.toArray(new Object[entryIdObj.size()]), BalanceSourceEnum.FEE_DIVIDE_CANCEL, costRecordIds);
        }
    }

    private void updateMainBill(Map<Long, String> mainBillMap){
        // Groups the main entry ids by table so that each table gets one update. With the map from
        // buildMainBillMap, this is at most one entry.
        if(!mainBillMap.isEmpty()){
            Map<String, Set<Long>> map = new HashMap<>(16);
            for (Map.Entry<Long, String> mainBillEntry : mainBillMap.entrySet()) {
                Long entryid = mainBillEntry.getKey();
                String mainBillTable = mainBillEntry.getValue();
                Set<Long> entryids = map.computeIfAbsent(mainBillTable, k -> new HashSet<>(16));
                entryids.add(entryid);
            }

            for (Map.Entry<String, Set<Long>> entry : map.entrySet()) {
                Set<Long> entryids = entry.getValue();
                String mainBillTable = entry.getKey();
                updateMainBillDB(entryids, mainBillTable);
            }
        }

    }

    /**
     * 根据分录更新单据反写状态
     * @param entryids
     * @param mainBillTable
     */
    private void updateMainBillDB(Set<Long> entryids, String mainBillTable) {
        // Clears the allocation flag with a single IN statement on the fi route. The caller only
        // passes non-empty groups, so the set is never empty here.
        SqlBuilder builder = new SqlBuilder();
        builder.append("update ");
        builder.append(mainBillTable);
        builder.append(" set fisallocate = '0' where ");
        builder.appendIn("fentryid", entryids.toArray());
        DB.execute(new DBRoute("fi"), builder);
    }

    private void deleteFeeShareRecord(Long infoId,boolean isEstFeeShare) {
        // All statements share one parameter row holding the record id. The estimated path removes
        // its estimate detail rows by festimatebillid and the ordinary path its share detail rows
        // by fsharercdid. Both then remove the record header and entries by fid.
        if (infoId != null) {
            List<Object[]> costRecordDetailParams = new ArrayList<>();
            Object[] costRecordDetail = new Object[1];
            costRecordDetail[0] = infoId;
            costRecordDetailParams.add(costRecordDetail);
            if(isEstFeeShare){
                DB.executeBatch(getDbRoute("cal"), getEstFeeShareRecordDetailSql(), costRecordDetailParams);
            }else{
                DB.executeBatch(getDbRoute("cal"), getShareRecordDetailSql(), costRecordDetailParams);
            }

            DB.executeBatch(getDbRoute("cal"), getShareRecordSql(), costRecordDetailParams);
            DB.executeBatch(getDbRoute("cal"), getShareRecordEntrySql(), costRecordDetailParams);
        }
    }

    private DBRoute getDbRoute(String route) {
        return new DBRoute(route);
    }

    private void updateCostAdjust(List<Object[]> costAdjustObj, Set<Long> costAdjustBillId,Long infoId,List<Object[]> costAdjustBillEntryId) {
        // The total-fee subtraction and the deletion of this record's cal_fee_totalsharefee rows
        // happen only when amounts were queued. The bill handling below depends only on the queued
        // bill ids.
        if (!costAdjustObj.isEmpty()) {
            DB.executeBatch(getDbRoute("cal"), getFeeCostUpdateSql(), costAdjustObj);
            DeleteServiceHelper.delete("cal_fee_totalsharefee",new QFilter("feeshareid","=",infoId).toArray());
        }

        if(costAdjustBillId.isEmpty()){
            return;
        }
        // Unaudit runs before deletion. A failed unaudit throws a KDBizException built from every
        // error message plus the result message, which makes backShareOp roll back the record.
        OperateOption op = OperateOption.create();
        op.setVariableValue("unwriteoff", "true");
        op.setVariableValue("ishasright", "true");// 跳过权限校验
        OperationResult result = OperationServiceHelper.executeOperate("unaudit","cal_costadjust_subentity", costAdjustBillId.toArray(), op);
        if (!result.isSuccess()) {
            StringBuilder strContain = new StringBuilder(ResManager.loadKDString("成本调整单反审核失败：", "FeeBackShareOp_5", "fi-cal-opplugin", new Object[0]));
            List<IOperateInfo> errors = result.getAllErrorOrValidateInfo();
            for (IOperateInfo error : errors) {
                OperateInfo operror = (OperateInfo) error;
                strContain.append("\r\n");
                strContain.append(operror.getMessage());
            }
            strContain.append(result.getMessage());
            throw new KDBizException(strContain.toString());
        }

        // 删除成本调整单
        Set<Long> deleteIds = CalIntimeBufferPoolHelper.removeBufferPoolRevBill("cal_costadjust_subentity", costAdjustBillId);
        // Only ids returned by the buffer pool helper are deleted.
        if (!deleteIds.isEmpty()) {
            QFilter deleFilter = new QFilter("id", "in", deleteIds);
            DeleteServiceHelper.delete("cal_costadjust_subentity", deleFilter.toArray());
        }

        //删除前一成本调整单
        PrevCostAdjustProcessHelper helper = new PrevCostAdjustProcessHelper();
        // Runs for the full queued id set, regardless of which ids were deleted above.
        helper.unAduitAndDelAdjustBill(costAdjustBillId);
    }

    private void updateStdCostDiffBill(List<Object[]> stdCostDiffBillObj, Set<Long> stdCostDiffBillIds, Long infoId, List<Object[]> stdCostDiffBillEntryId){

        // Without queued standard cost difference bills, nothing is unaudited or deleted.
        if(stdCostDiffBillIds == null || stdCostDiffBillIds.isEmpty()){
            return;
        }
        OperateOption op = OperateOption.create();
        op.setVariableValue("unwriteoff", "true");
        op.setVariableValue("ishasright", "true");// 跳过权限校验
        // Same unaudit-then-delete sequence as for cost adjustment bills, without a previous-bill
        // step. Error messages here are appended without line breaks.
        OperationResult result = OperationServiceHelper.executeOperate("unaudit","cal_stdcostdiffbill", stdCostDiffBillIds.toArray(), op);
        List<IOperateInfo> errors = result.getAllErrorOrValidateInfo();
        if (!result.isSuccess()) {
            StringBuilder strContain = new StringBuilder(ResManager.loadKDString("标准成本差异单反审核失败", "FeeBackShareOp_19", "fi-cal-opplugin", new Object[0]));
            for (IOperateInfo error : errors) {
                OperateInfo operror = (OperateInfo) error;
                strContain.append(operror.getMessage());
            }
            strContain.append(result.getMessage());
            throw new KDBizException(strContain.toString());
        }

        // 删除标准成本差异单
        Set<Long> deleteIds = CalIntimeBufferPoolHelper.removeBufferPoolRevBill("cal_stdcostdiffbill", stdCostDiffBillIds);
        if (!deleteIds.isEmpty()) {
            QFilter deleFilter = new QFilter("id", "in", deleteIds);
            DeleteServiceHelper.delete("cal_stdcostdiffbill", deleFilter.toArray());
        }
    }

    private Set<Long> checkEstFeeShare(DynamicObject feeShareRecordInfo,BackFeeShareResult backFeeShareResult,FeeBackSqlParams feeBackSqlParams) {
        // Validates an estimated-fee reversal. Main entries identify the payable lines whose
        // generated bills are looked up. The other entries' calentryid values identify cost record
        // entries whose estimate may already be followed by an actual share. The result is empty
        // when nothing blocks the reversal, otherwise it holds every main entry id.
        long infoId = feeBackSqlParams.getInfoId();
        Set<Long> errorMainEntryIds = new HashSet<>(16);

        DynamicObjectCollection entry = feeShareRecordInfo.getDynamicObjectCollection("entry");
        Set<Long> mainEntryIds = new HashSet<>(16);
        Set<Long> costRecordCalEntryIds = new HashSet<>(16);
        // Entries are split by ismianbill: main entries give billentryid and the rest give
        // calentryid.
        for (DynamicObject entryRow : entry) {
            boolean isMainBill = entryRow.getBoolean("ismianbill");
            if (isMainBill) {
                mainEntryIds.add(entryRow.getLong("billentryid"));
            } else {
                costRecordCalEntryIds.add(entryRow.getLong("calentryid"));
            }
        }

        // Matches bills created by estimation or rush-back for this record's main entries; the
        // same filter is reused for standard cost difference bills below.
        QFilter adjustfilter = new QFilter("createtype", "in", new String[]{CostAdjustBilCreateTypeEnum.FEE_ESTIMATE.getValue(), CostAdjustBilCreateTypeEnum.FEE_SHARE_RUSH_BACK.getValue()});
        adjustfilter.and("entryentity.srcbillentryid", "in", mainEntryIds);
        adjustfilter.and("feeshareflag", "=", infoId);
        Set<String> strikeCostAdjustBillno = new HashSet<>(16);
        Set<String> isvoucherCostAdjustBillno = new HashSet<>(16);
        try(DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costadjust_subentity","id,costaccount,billno,checkstrikeaccount,isvoucher",adjustfilter.toArray(),null)){
            for(Row row:ds){
                feeBackSqlParams.addCostAccountId(row.getLong("costaccount"));
                // A bill already struck or carrying a voucher blocks the reversal and is reported
                // by number. Only bills with neither flag are queued for unaudit and deletion.
                Boolean checkstrikeaccount = row.getBoolean("checkstrikeaccount");
                if(checkstrikeaccount){
                    strikeCostAdjustBillno.add(row.getString("billno"));
                }
                Boolean isvoucher = row.getBoolean("isvoucher");
                if(isvoucher){
                    isvoucherCostAdjustBillno.add(row.getString("billno"));
                }
                if(!checkstrikeaccount && !isvoucher){
                    feeBackSqlParams.addCostAdjustBillIdSet(row.getLong("id"));
                }
            }
        }

        Set<String> strikeStdCostDiffBillno = new HashSet<>(16);
        Set<String> isvoucherStdCostDiffBillno = new HashSet<>(16);
        // Same classification as for cost adjustment bills.
        try(DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_stdcostdiffbill","id,costaccount,billno,checkstrikeaccount,isvoucher",adjustfilter.toArray(),null)){
            for(Row row:ds){
                feeBackSqlParams.addCostAccountId(row.getLong("costaccount"));
                Boolean checkstrikeaccount = row.getBoolean("checkstrikeaccount");
                if(checkstrikeaccount){
                    strikeStdCostDiffBillno.add(row.getString("billno"));
                }
                Boolean isvoucher = row.getBoolean("isvoucher");
                if(isvoucher){
                    isvoucherStdCostDiffBillno.add(row.getString("billno"));
                }
                if(!checkstrikeaccount && !isvoucher){
                    feeBackSqlParams.addStdCostDiffBillIdSet(row.getLong("id"));
                }
            }
        }

        Set<String> feeSharedBillnos = new HashSet<>(16);
        Set<String> isvoucherBillnos = new HashSet<>(16);
        // Selects non-split cost record entries of the non-main lines that carry an estimate from
        // this record; rows without an estimate expense item are filtered out.
        QFilter costRecordFilter = new QFilter("entry.calentryid","in",costRecordCalEntryIds);
        costRecordFilter.and("entry.subentryentityest.estimatebillid","=",infoId);
        costRecordFilter.and("issplitcreate","=",false);

        try(DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord_subentity","billno,costaccount,isvoucher,bookdate,entry.id,entry.subentryentityest.sharedetailexitem as estExpenseItemId,entry.subentryentityest.sharedetailasstact as estAsstact,entry.subentryentity.expenseitem as expenseItemId,entry.subentryentity.asstact as asstact",costRecordFilter.toArray(),null)
                   .filter("estExpenseItemId <> 0 and estExpenseItemId <> null ")){
            // The first filter keeps rows whose actual share sub-entry has the same expense item
            // and counterparty as the estimate. The second keeps rows with no actual expense item,
            // which are checked against fee-share cost adjustment bills below.
            DataSet[] dataSets = ds.splitByFilter(new String[]{"estAsstact = asstact and estExpenseItemId = expenseItemId","estExpenseItemId <> 0 and expenseItemId = 0"},false);
            // Every row here blocks the reversal. Its number is reported as already shared, and
            // vouchered rows are also reported as vouchered.
            for (Row row : dataSets[0]) {
                feeBackSqlParams.addCostAccountId(row.getLong("costaccount"));
                String billno = row.getString("billno");
                boolean isvoucher = row.getBoolean("isvoucher");
                if(isvoucher)
                {
                    isvoucherBillnos.add(billno);
                }
                feeSharedBillnos.add(billno);
                backFeeShareResult.setIsBackFeeShareFalse();
                errorMainEntryIds.addAll(mainEntryIds);
            }

            Set<Long> costAccountids = new HashSet<>(16);
            Set<Long> entryids = new HashSet<>(16);
            Set<Long> expenseItemIds = new HashSet<>(16);
            Set<Long> asstactIds = new HashSet<>(16);
            Date minBookdate = null;
            Map<String,String> key2BillnoMap = new HashMap<>(16);
            //检查成本调整单
            for (Row row : dataSets[1]) {
                feeBackSqlParams.addCostAccountId(row.getLong("costaccount"));
                String billno = row.getString("billno");
                Long entryid = row.getLong("entry.id");
                Date bookdate = row.getDate("bookdate");
                Long costAccountid = row.getLong("costaccount");
                Long estExpenseItemId = row.getLong("estExpenseItemId");
                Long estAsstact = row.getLong("estAsstact");
                boolean isvoucher = row.getBoolean("isvoucher");
                if(isvoucher)
                {
                    isvoucherBillnos.add(billno);
                }
                costAccountids.add(costAccountid);
                entryids.add(entryid);
                expenseItemIds.add(estExpenseItemId);
                asstactIds.add(estAsstact);
                // The earliest book date among these rows becomes the lower bound of the bill
                // search.
                if(minBookdate == null || minBookdate.after(bookdate)){
                    minBookdate = bookdate;
                }
                // The key is the entry id, expense item id and counterparty id written one after
                // another without a separator; for example, entry 5, item 8 and counterparty 3
                // give "583". The bill query below uses independent IN lists, so this key keeps
                // only bills that match a row on all three values.
                key2BillnoMap.put(entryid.toString()+ estExpenseItemId + estAsstact,billno);
            }
            // Looks for fee-share cost adjustment bills on the same accounts, booked on or after
            // the earliest row, for the same entries, items and counterparties.
            if(!entryids.isEmpty()){
                QFilter feeShareCostAdjustBillFilter = new QFilter("costaccount","in",costAccountids);
                feeShareCostAdjustBillFilter.and("bookdate",">=",minBookdate);
                feeShareCostAdjustBillFilter.and("createtype","=", CostAdjustBilCreateTypeEnum.FEE_SHARE.getValue());
                feeShareCostAdjustBillFilter.and("entryentity.invbillentryid","in",entryids);
                feeShareCostAdjustBillFilter.and("entryentity.feeprojectid","in",expenseItemIds);
                feeShareCostAdjustBillFilter.and("custsupplier","in",asstactIds);
                try(DataSet adjustDs =  QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costadjustbill","entryentity.invbillentryid,entryentity.feeprojectid,custsupplier,costaccount",feeShareCostAdjustBillFilter.toArray(),null)){
                    for(Row row : adjustDs){
                        feeBackSqlParams.addCostAccountId(row.getLong("costaccount"));
                        Long entryid = row.getLong("entryentity.invbillentryid");
                        Long estExpenseItemId = row.getLong("entryentity.feeprojectid");
                        Long estAsstact = row.getLong("custsupplier");
                        String billno = key2BillnoMap.get(entryid.toString()+estExpenseItemId+estAsstact);
                        // A matching bill means the entry was shared after the estimate, so the
                        // row's number is reported and the reversal is blocked.
                        if(billno != null){
                            feeSharedBillnos.add(billno);
                            backFeeShareResult.setIsBackFeeShareFalse();
                            errorMainEntryIds.addAll(mainEntryIds);
                        }
                    }
                }
            }
        }

        // Every blocking category clears the flag, marks all main entries and appends its own
        // message with the bill numbers joined by commas.
        if (!strikeCostAdjustBillno.isEmpty()) {
            backFeeShareResult.setIsBackFeeShareFalse();
            errorMainEntryIds.addAll(mainEntryIds);
            String content = String.format(ResManager.loadKDString("成本调整单【%1$s】已冲回不允许取消暂估","CostEstimateBillCancelOp_6",
                "fi-cal-opplugin",new Object[0]),String.join(",",strikeCostAdjustBillno));
            backFeeShareResult.appendMsg("\r\n");
            backFeeShareResult.appendMsg(content);
        }

        if (!isvoucherCostAdjustBillno.isEmpty()) {
            backFeeShareResult.setIsBackFeeShareFalse();
            errorMainEntryIds.addAll(mainEntryIds);
            String content = String.format(ResManager.loadKDString("成本调整单【%s】已经生成凭证，不允许反审核，请先删除成本调整单的凭证！",
                "CostEstimateBillCancelOp_5","fi-cal-opplugin",new Object[0]),String.join(",",isvoucherCostAdjustBillno));
            backFeeShareResult.appendMsg("\r\n");
            backFeeShareResult.appendMsg(content);
        }
        if(!feeSharedBillnos.isEmpty()){
            backFeeShareResult.setIsBackFeeShareFalse();
            errorMainEntryIds.addAll(mainEntryIds);
            String content = String.format(ResManager.loadKDString("核算成本记录【%s】已经分摊过不允许反分摊。","FeeBackShareOp_12","fi-cal-opplugin",new Object[0]),String.join(",",feeSharedBillnos));
            backFeeShareResult.appendMsg("\r\n");
            backFeeShareResult.appendMsg(content);
        }

        if(!isvoucherBillnos.isEmpty()){
            backFeeShareResult.setIsBackFeeShareFalse();
            errorMainEntryIds.addAll(mainEntryIds);
            String content = String.format(ResManager.loadKDString("核算成本记录【%s】已经生成凭证不允许反分摊。","FeeBackShareOp_13","fi-cal-opplugin",new Object[0]),String.join(",",isvoucherBillnos));
            backFeeShareResult.appendMsg("\r\n");
            backFeeShareResult.appendMsg(content);
        }
        // The standard cost difference messages are appended without a leading line break.
        if (!strikeStdCostDiffBillno.isEmpty()) {
            backFeeShareResult.setIsBackFeeShareFalse();
            errorMainEntryIds.addAll(mainEntryIds);
            String content = String.format(ResManager.loadKDString("标准成本差异单【%1$s】已冲回不允许取消暂估","CostEstimateBillCancelOp_8",
                "fi-cal-opplugin",new Object[0]),String.join(",",strikeStdCostDiffBillno));
            backFeeShareResult.appendMsg(content);
        }

        if(!isvoucherStdCostDiffBillno.isEmpty()){
            backFeeShareResult.setIsBackFeeShareFalse();
            errorMainEntryIds.addAll(mainEntryIds);
            String content = String.format(ResManager.loadKDString("标准成本差异单【%s】已经生成凭证，不允许反审核，请先删除成本调整单的凭证！",
                "CostEstimateBillCancelOp_9","fi-cal-opplugin",new Object[0]),String.join(",",isvoucherStdCostDiffBillno));
            backFeeShareResult.appendMsg(content);
        }
        return errorMainEntryIds;
    }

    private Set<Long> checkFeeShare(DynamicObject feeShareRecordInfo,BackFeeShareResult backFeeShareResult,FeeBackSqlParams feeBackSqlParams,Set<Long> expenseitemIds){
        // Blocks an ordinary reversal while a later share record still depends on the same
        // estimate entries. The result is either empty or every main entry id of the record.
        long infoId = feeBackSqlParams.getInfoId();
        Set<Long> mainEntryIds = new HashSet<>(16);
        // 判断单据是否是最新的分摊的分摊单据：首先判断是否有办法找到核算成本记录的分摊的后续的分摊，方式如下：
        // 1.利用cal_fee_sharerecord的entry中对应的费用单据与分录拿到核算成本记录主分录，这里要拿到所有单据，
        // 因为一个主单据对应多个核算成本记录
        // 2.通过1的核算成本记录主分录拿到暂估记录，再找到引用这些暂估分录的分摊记录
        // 3.若存在分摊记录id大于当前执行费用分摊的id，且该分录没有更早的分摊，则禁止反分摊

        DataSet costRecordData = QueryServiceHelper.queryDataSet("kd.fi.cal.opplugin.bill.FeeBackShareOp.checkFeeShare1", "cal_fee_sharerecord",
                "entry.bizbillentryid as bizbillEntryid",new QFilter("id", "=",infoId).toArray(), null);
        Set<Long> bizBillEntryIds = new HashSet<>(16);
        for (Row row: costRecordData) {
            bizBillEntryIds.add(row.getLong("bizbillEntryid"));
        }
        costRecordData.close();
        // 如果没有分摊记录则判断其他逻辑
        if(bizBillEntryIds.isEmpty()){
            return mainEntryIds;
        }
        //2. 拿到主分录行
        DynamicObjectCollection costRecordCollection = QueryServiceHelper.query("cal_costrecord_subentity", "entry.calentryid,entry.subentryentityest.estimatebillid", new QFilter("entry.bizbillentryid", "in", bizBillEntryIds).toArray());
        if (costRecordCollection.isEmpty()) {
            return mainEntryIds;
        }
        Set<Long> calBillEntryIds = new HashSet<>(16);
        for (DynamicObject recordInfo: costRecordCollection) {
            calBillEntryIds.add(recordInfo.getLong("entry.calentryid"));
        }

        // Estimate records of those cost record entries give the estimate detail ids that share
        // records reference through entry.billentryid.
        DynamicObjectCollection costRecordEstimateCollection  = QueryServiceHelper.query("cal_costestimaterecord", "costdetail.id", new QFilter("calentryid", "in", calBillEntryIds).toArray());
        if (costRecordEstimateCollection.isEmpty()) {
            return mainEntryIds;
        }
        Set<Long> estEntryIds = new HashSet<>(16);
        for (DynamicObject costRecordEstimate: costRecordEstimateCollection) {
            estEntryIds.add(costRecordEstimate.getLong("costdetail.id"));
        }

        QFilter shareRecordFilter = new QFilter("entry.billentryid","in",estEntryIds);

        DataSet shareRecordData = QueryServiceHelper.queryDataSet("kd.fi.cal.opplugin.bill.FeeBackShareOp.checkFeeShare2", "cal_fee_sharerecord",
                "entry.id,id,billno",shareRecordFilter.toArray(), null);
        Map<Long,Set<Long>> futureShareMap = new HashMap<>(16);
        Set<Long> historyShareCostRecordEntryIds = new HashSet<>(16);
        Map<Long,String> feeShareRecordMap = new HashMap<>(16);
        // Each matched share record row is sorted by comparing its record id with the current one;
        // rows of the current record fall into neither group.
        for (Row row : shareRecordData) {
            Long entryId = row.getLong("entry.id");
            if (!feeShareRecordMap.containsKey(row.getLong("id"))) {
                feeShareRecordMap.put(row.getLong("id"),row.getString("billno"));
            }

            if (infoId < row.getLong("id")) {
                if (!futureShareMap.containsKey(entryId)) {
                    Set<Long> sharercdids = new HashSet<>(16);
                    futureShareMap.put(entryId,sharercdids);
                }
                futureShareMap.get(entryId).add(row.getLong("id"));
            }
            if (infoId > row.getLong("id")) {
                historyShareCostRecordEntryIds.add(entryId);
            }
        }
        shareRecordData.close();

        Set<Long> effectShareIdSet = new HashSet<>(16);
        // A later record's ids count only when no earlier record has a row with the same entry.id.
        // Example: with current id 100 and rows (entry 7, record 120), (entry 7, record 90) and
        // (entry 8, record 130), entry 7 is dropped because of record 90, leaving record 130 as
        // blocking.
        for (Map.Entry<Long,Set<Long>> futureShare : futureShareMap.entrySet()) {
            if (!historyShareCostRecordEntryIds.contains(futureShare.getKey())) {
                effectShareIdSet.addAll(futureShare.getValue());
            }
        }
        if(effectShareIdSet.isEmpty()){
            return mainEntryIds;
        }

        // Numbers are joined with a trailing comma that the substring below removes. The builder
        // is never empty once effectShareIdSet has ids.
        StringBuilder shareRecordNos = new StringBuilder();

        for (Long shareId : effectShareIdSet) {
            shareRecordNos.append(feeShareRecordMap.get(shareId)).append(",");
        }

        if(shareRecordNos.length() > 0){
            DynamicObjectCollection mainBillEntries = feeShareRecordInfo.getDynamicObjectCollection("entry");
            boolean isMainBill;
            // All main entries are returned so that backShareOp treats the whole record as
            // blocked.
            for (DynamicObject dynamicObject : mainBillEntries) {
                isMainBill = dynamicObject.getBoolean("ismianbill");
                if (!isMainBill) {
                    continue;
                }
                mainEntryIds.add(dynamicObject.getLong("billentryid"));
            }
            String content = String.format("\r\n" + ResManager.loadKDString("勾稽序号【 %1$s】存在后续分摊，不能直接反分摊，请先反分摊如下勾稽序号的分摊记录：%2$s", "FeeBackShareOp_11", "fi-cal-opplugin", new Object[0]),
                    feeBackSqlParams.getInfoBillNo(),shareRecordNos.substring(0,shareRecordNos.length()-1));
            backFeeShareResult.appendMsg(content);
            backFeeShareResult.setIsBackFeeShareFalse();
        }
        return mainEntryIds;
    }

    private void updateCostRecord(FeeBackSqlParams feeBackSqlParams,boolean isEstFeeShare) {
        List<Object[]> backFeeshareParams = feeBackSqlParams.getBackFeeshareParams();
        // An empty parameter list means no cost record entries to restore, so detail rows, unit
        // costs and cost elements are left alone too.
        if (backFeeshareParams.isEmpty()) {
            return;
        }
        // Sets fee, unit fee and total shared fee of each entry to the queued values, matched by
        // entry id and header id.
        DB.executeBatch(getDbRoute("cal"), getFeeShareUpdateSql(), backFeeshareParams);

        //分摊的时候会删除核算成本记录详情，反分摊则需补回
        List<Object[]> costRecordDetailList = feeBackSqlParams.getCostRecordDetailList();
        // As the existing note says, the share step removed these detail rows; this batch inserts
        // them again from the queued list.
        DB.executeBatch(getDbRoute("cal"), FeeShareHelper.getSubCostRecordDetailSql(), costRecordDetailList);
        List<Object> entryIdObj = feeBackSqlParams.getEntryIdObj();
        // The unchecked cast relies on every queued entry id being a Long; any other element type
        // fails at toArray(new Long[0]).
        Set<Long> entryIdSet = new HashSet<>((List<Long>) (List<?>) entryIdObj);
        FeeShareHelper.caculateDetailUnitActual(entryIdSet);

        if(isEstFeeShare){
            CostElementHelper.calCostpricesourceRecordCost(entryIdSet.toArray(new Long[0]),"UnCostEstimate");
        }else{
            CostElementHelper.calCostpricesourceRecordCost(entryIdSet.toArray(new Long[0]),"FeeBackShare");
        }

    }

    /**
     * 重置不再被实际费用分摊引用的成本记录分录的分摊标识
     * @param entryIdObj 成本记录分录表id
     */
    private void updateCostEstimate(List<Object> entryIdObj) {
        // The cast requires the queued entry ids to be Long values, otherwise a ClassCastException
        // ends the record's writes.
        Set<Long> entryObj = new HashSet<>(32);
        for(Object entryId:entryIdObj){
            entryObj.add((Long)entryId);
        }
        // Maps business bill entry ids to the cost record entries created for them, so one
        // remaining share on a business entry keeps all of its cost record entries.
        Map<Long,Set<Long>> bizEntry2costRecordEntryMap = new HashMap<>(16);
        try(DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord",
            "entry.bizbillentryid,entry.id",
            new QFilter("entry.id", "in", entryObj).toArray(), null)){
            for(Row row:ds){
                Long costRecordEntryid = row.getLong("entry.id");
                Long bizbillentryid = row.getLong("entry.bizbillentryid");
                Set<Long> costRecordEntryids = bizEntry2costRecordEntryMap.computeIfAbsent(bizbillentryid, k -> new HashSet<>(4));
                costRecordEntryids.add(costRecordEntryid);
            }
        }

        // Non-main entries of actual-fee share records, or of records with write-off type 0, that
        // still reference one of these business entries keep their cost record entries flagged.
        // Those entries are removed from the reset set. Example: entries 1 and 2 belong to
        // business entries 10 and 20, and a remaining record references 20, so only entry 1 is
        // reset.
        try(DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_feeshare_newrecord",
            "entry.bizbillentryid",
            new QFilter("entry.bizbillentryid", "in", bizEntry2costRecordEntryMap.keySet()).and("entry.ismianbill","=","0").and("writeofftypeid", "in", new Long[]{CommonConstant.HXLB_ACTUALFEE_SHARE,0L}).toArray(), null)){
            for(Row row:ds){
                entryObj.removeAll(bizEntry2costRecordEntryMap.get(row.getLong("entry.bizbillentryid")));
            }
        }
        // If every entry is still referenced, no update runs.
        if(entryObj.isEmpty()){
            return;
        }

        updateCostRecordIsAllocate(entryObj);

    }

    private void updateCostRecordIsAllocate(Set<Long> entryObj) {
        // Each id becomes a one-element parameter row for the batch update.
        List<Object[]> entryObjs = new ArrayList<>(32);
        for(Object objects:entryObj){
            Object[] entryIdobj = {objects};
            entryObjs.add(entryIdobj);
        }
        DB.executeBatch(getDbRoute("cal"), " update t_cal_calcostrecordentry set fisallocate = 0  where fentryid = ?" , entryObjs);
    }

    /**
     * Accumulates counts and messages for all records of one operation call. backShareOp reads
     * isBackFeeShare directly and resets it for each record.
     */
    private static class BackFeeShareResult {
        /**
         * countMsg receives the count summary in getResultMsg, while msg holds every record's
         * messages in the order they were appended.
         */
        private StringBuffer countMsg = new StringBuffer(16);
        private StringBuffer msg = new StringBuffer(16);
        private int faultsCount = 0;
        private int successCount = 0;
        private boolean isBackFeeShare = true;

        /**
         * One message builder per org#number key; in insertOpLog, an empty builder marks a
         * success.
         */
        private Map<String, StringBuilder> logInfos = new HashMap<>();
        private String currentRecordNum = "";

        /**
         * The result text is the count summary, then the literal marker FEEBACKSHARE, then all
         * messages. Each call appends to countMsg again; beginOperationTransaction calls it once.
         */
        public String getResultMsg() {
            String format = ResManager.loadKDString("反分摊成功数量：%1$s,失败数量：%2$s。","FeeBackShareOp_6", "fi-cal-opplugin", new Object[0]);
            format = String.format(format, successCount,faultsCount);
            countMsg.append(format);
            countMsg.append("FEEBACKSHARE");
            return countMsg.append(msg).toString();
        }

        public void increaseSuccessCount() {
            this.successCount++;
        }

        public void increaseFaultCount() {
            this.faultsCount++;
        }

        public void setIsBackFeeShareFalse() {
            isBackFeeShare = false;
        }

        /**
         * Appends to both the overall text and the current record's builder. setCurrentRecordNum
         * must have registered the current key first, otherwise the map lookup returns null.
         */
        public void appendMsg(String str) {
            this.msg.append(str);
            StringBuilder builder = this.logInfos.get(currentRecordNum);
            builder.append(str);
        }

        /**
         * Registers a fresh builder; a key repeated by a later record gets a new builder in place
         * of the earlier one.
         */
        public void setCurrentRecordNum(String currentRecordNum) {
            this.currentRecordNum = currentRecordNum;
            this.logInfos.put(currentRecordNum,new StringBuilder());
        }

        public Map<String, StringBuilder> getLogInfos() {
            return logInfos;
        }
    }

    /**
     * Parameter rows give the amount to subtract and then the entry id.
     */
    private String getFeeCostUpdateSql(){
        return " update t_cal_calcostrecordentry set  ftotalsharefee = ftotalsharefee - ?  where fentryid = ? ";
    }

    /**
     * Parameter order is fee, unit fee, total shared fee, entry id, header id; updateBalance reads
     * index 4 as the header id.
     */
    private String getFeeShareUpdateSql(){
        StringBuilder sql = new StringBuilder(32);
        sql.append(" update t_cal_calcostrecordentry set ");
        sql.append(" ffee =  ? ,funitfee = ? ,ftotalsharefee = ? ");
        sql.append(" where fentryid = ? and fid = ?  ");
        return sql.toString();
    }

    private String getFinapbBillsUpdateSql() {
        return "update t_ap_finapbilldetailentry set fisallocate  = 0 where fentryid = ? ";
    }

    /**
     * Deletes the record header, and getShareRecordEntrySql deletes its entries; both are keyed by
     * the record id.
     */
    private String getShareRecordSql(){
        StringBuilder sql = new StringBuilder(" delete from ");
        sql.append("  t_cal_feerecord  ");
        sql.append(" where fid = ? ");
        return sql.toString();
    }

    private String getShareRecordEntrySql(){
        StringBuilder sql = new StringBuilder(" delete from ");
        sql.append("  t_cal_feerecordentry  ");
        sql.append(" where fid = ? ");
        return sql.toString();
    }

    /**
     * Ordinary shares keep their details by fsharercdid, while estimated ones are removed by
     * festimatebillid in getEstFeeShareRecordDetailSql.
     */
    private String getShareRecordDetailSql(){
        StringBuilder sql = new StringBuilder(32);
        sql.append(" delete from ");
        sql.append("  t_cal_sharedetailentry  ");
        sql.append(" where fsharercdid = ? ");
        return sql.toString();
    }

    private String getEstFeeShareRecordDetailSql(){
        StringBuilder sql = new StringBuilder(32);
        sql.append(" delete from ");
        sql.append("  t_cal_esbilldetailentry  ");
        sql.append(" where festimatebillid = ? ");
        return sql.toString();
    }


}
