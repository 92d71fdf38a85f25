/*
 * Runs after a calculation range is audited or unaudited, and checks beforehand that the operation
 * may proceed. For each record, doAudit or doUnAudit first switches the stop-sync setting on for
 * the record's calorg. It then writes back to the cost records and rebuilds the auto sort order,
 * and finally switches the setting off again. The audit validator rejects ranges whose dividebasis
 * differs from their cost account's. The unaudit validator rejects ranges already used by cost
 * records, or by adjustment or init bills, unless the ischeckexistdata parameter has entries.
 */
package kd.fi.cal.opplugin.base;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DbInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.cal.business.autosort.AutoSortHelperNew;
import kd.fi.cal.business.calculate.billgroup.AutoSortServic;
import kd.fi.cal.common.helper.AcctGroupModelHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.PreparePropertysHelper;
import kd.fi.cal.common.helper.StopSyncSettingModifyHelper;

/**
 * description:核算范围审核、反审核操作
 */
public class CalRangeAuditOrUnAuditOP extends CalBaseAuditOrUnAuditOP {

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // The operation key picks the per-record path; any other key skips the records and only
        // reaches the base class.
        String key = e.getOperationKey();
        DynamicObject[] infos = e.getDataEntities();
        for (DynamicObject info : infos) {
            if ("unaudit".equals(key)) {
                doUnAudit(info);
            } else if ("audit".equals(key)) {
                doAudit(info);
            }
        }
        // The base class runs after every record has been processed, so a failure in doAudit or
        // doUnAudit stops it from running.
        super.endOperationTransaction(e);
    }

    /**
     * Handles one record: setting on for its single calorg, write back the basis field, re-sort,
     * then setting off in finally. The finally block runs whether or not the try block fails.
     */
    public void doAudit(DynamicObject info){
        Set<Long> calOrgIdSet = new HashSet<>(1);
        calOrgIdSet.add(info.getDynamicObject("costaccount").getDynamicObject("calorg").getLong("id"));
        new StopSyncSettingModifyHelper().modifySetting(calOrgIdSet, null, null, null,
                new HashSet<>() , true, TimeServiceHelper.now());
        // Records whether the try block threw, which decides in finally whether the reset needs
        // its own transaction.
        boolean needNewTx = false;
        try{
            //审核成功后，回写成本记录表中的成本核算范围依据字段值
            WriteBackCostRecordAccTypeHelper.writeBackByCalRangeBasisField(info);
            //异步计算自动分组排序号
            if(AcctGroupModelHelper.isNewGroupModel()) {
                AutoSortServic autoSortService = new AutoSortServic();
                // Under the new group model, sorting is handed to AutoSortServic with a null
                // argument instead of being limited to this cost account.
                autoSortService.sortByAsync(null);
            } else {
                String desc = ResManager.loadKDString("核算范围审核", "CalRangeAuditOrUnAuditOP_2",
                        "fi-cal-opplugin", new Object[0]);
                // Under the old model, only this record's cost account is rebuilt, with a
                // localized description of the operation.
                new AutoSortHelperNew().rebuildAllSortResultByCostAccounts(Collections.singleton(info.getDynamicObject("costaccount").getLong("id")), desc);
            }
        }catch (Throwable t){
            // The flag is set before rethrowing, so finally knows the surrounding transaction is
            // failing; the original error still propagates.
            needNewTx = true;
            throw  t;
        } finally {
            // 直接使用 TX.requiresNew() 开启一个新事务
            if(needNewTx) {
                // The reset runs in a transaction opened with TX.requiresNew, so it commits
                // independently of the failing outer transaction.
                try (TXHandle tx = TX.requiresNew()) {
                    new StopSyncSettingModifyHelper().modifySetting(calOrgIdSet, null, null, null,
                            new HashSet<>(), false, TimeServiceHelper.now());
                }
            } else {
                // On success, the reset joins the current transaction and commits with the audit
                // work.
                new StopSyncSettingModifyHelper().modifySetting(calOrgIdSet, null, null, null,
                        new HashSet<>(), false, TimeServiceHelper.now());
            }
        }
    }

    /**
     * Mirrors doAudit, but writes the range id back to the cost records instead of the basis
     * field.
     */
    public void doUnAudit(DynamicObject info){
        Set<Long> calOrgIdSet = new HashSet<>(1);
        calOrgIdSet.add(info.getDynamicObject("costaccount").getDynamicObject("calorg").getLong("id"));
        new StopSyncSettingModifyHelper().modifySetting(calOrgIdSet, null, null, null,
                new HashSet<>() , true, TimeServiceHelper.now());
        boolean needNewTx = false;
        try{
            //	反审核成功后，回写成本记录表中的核算范围id
            WriteBackCostRecordAccTypeHelper.writeBack4CalRangeId(info);
            //异步计算自动分组排序号
            if(AcctGroupModelHelper.isNewGroupModel()) {
                AutoSortServic autoSortService = new AutoSortServic();
                autoSortService.sortByAsync(null);
            } else {
                String desc = ResManager.loadKDString("核算范围反审核", "CalRangeAuditOrUnAuditOP_3",
                        "fi-cal-opplugin", new Object[0]);
                new AutoSortHelperNew().rebuildAllSortResultByCostAccounts(Collections.singleton(info.getDynamicObject("costaccount").getLong("id")), desc);
            }
        }catch (Throwable t){
            needNewTx = true;
            throw t;
        } finally {
            // 直接使用 TX.requiresNew() 开启一个新事务
            if (needNewTx) {
                try (TXHandle tx = TX.requiresNew()) {
                    new StopSyncSettingModifyHelper().modifySetting(calOrgIdSet, null, null, null,
                            new HashSet<>(), false, TimeServiceHelper.now());
                }
            } else {
                new StopSyncSettingModifyHelper().modifySetting(calOrgIdSet, null, null, null,
                        new HashSet<>(), false, TimeServiceHelper.now());
            }
        }
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // 字段加入预处理集合
        PreparePropertysHelper.setPreparePropertys(e, "cal_bd_calrange");
        super.onPreparePropertys(e);
    }

    @Override
    public String getApproverName() {
        return "auditor";
    }

    @Override
    public String getApprovetimeName() {
        return "auditdate";
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The operation type from operateMeta selects which validator to register; other types get
        // none.
        String key = (String) this.operateMeta.get("type");

        if ("audit".equals(key)) {
            e.addValidator(new AbstractValidator() {
                @Override
                public void validate() {
                    for (ExtendedDataEntity dataEntity : dataEntities) {
                        DynamicObject info = dataEntity.getDataEntity();
                        DynamicObject divideBasis = info.getDynamicObject("dividebasis");
                        DynamicObject costAccount = info.getDynamicObject("costaccount");
                        // Compares the range's dividebasis id with the id reached through
                        // costaccount.dividebasis; each mismatching record gets its own error.
                        if (divideBasis.getLong("id") != costAccount.getLong("dividebasis.id")) {
                            this.addErrorMessage(dataEntity,
                                    ResManager.loadKDString("核算范围的划分依据与成本账簿的划分依据不一致",
                                            "CalRangeAuditOrUnAuditOP_0", "fi-cal-opplugin", new Object[0]));
                        }
                    }
                }
            });
        }else if ("unaudit".equals(key)) {
            e.addValidator(new AbstractValidator() {
                @Override
                public void validate() {
                    // 添加参数控制是否要取消此校验
                    CalDbParamServiceHelper calDbParamServiceHelper = new CalDbParamServiceHelper();
                    // Any entry at all under ischeckexistdata skips the existence check for every
                    // record in this operation.
                    Map<String, String> dbParams = CalDbParamServiceHelper.getKeyOrgValueMap("ischeckexistdata");
                    // 有参数控制则不校验
                    if (!dbParams.isEmpty()) {
                        return;
                    }
                    // Maps each range id back to its data entity, so a hit returned by the query
                    // can be reported on the right record.
                    Map<Long, ExtendedDataEntity> calrangeIdAndDataMap = new HashMap<>(16);
                    DBRoute route = new DBRoute("cal");
                    RowMeta rowMeta = new RowMeta(new String[] { "fcalrangeid" },
                            new DataType[]{ DataType.LongType});
                    List<List<DbInput>> batchInputList = new ArrayList<>(16);
                    List<DbInput> dbInputlist = null;
                    for (ExtendedDataEntity dataEntity : dataEntities){
                        Long calrangeId = dataEntity.getDataEntity().getLong("id");
                        calrangeIdAndDataMap.put(calrangeId, dataEntity);
                        // 每批12条查询（每个核算范围3条）
                        if (dbInputlist == null || dbInputlist.size()%12 == 0 ){
                            dbInputlist = new ArrayList<>(16);
                            batchInputList.add(dbInputlist);
                        }
                        // Returns at most one row when any cost record entry carries this range
                        // id; the id is a Long appended to the SQL text.
                        DbInput recordDBInput = new DbInput(this.getClass().getName(),
                                route.getRouteKey(),"select top 1 fcalrangeid from t_cal_calcostrecordentry"
                                        + " where fcalrangeid = "+calrangeId,
                                null,rowMeta);
                        // Counts adjustment bill entries only when their bill status is not 'A'.
                        DbInput adjustDBInput = new DbInput(this.getClass().getName(),
                                route.getRouteKey(),"select top 1 a.fcalrangeid from"
                                        + " t_cal_costadjustbillentry a join t_cal_costadjustbill b"
                                        + " on a.fid = b.fid where b.fbillstatus != 'A' and a.fcalrangeid = "+calrangeId,
                                null,rowMeta);
                        // Applies the same status condition as the adjustment query, here to init
                        // bills.
                        DbInput initBillDBInput = new DbInput(this.getClass().getName(),
                                route.getRouteKey(),"select top 1 a.fcalrangeid from"
                                        + " t_cal_initbillentry a join t_cal_initbill b"
                                        + " on a.fid = b.fid"
                                        + " where b.fbillstatus != 'A' and a.fcalrangeid = "+calrangeId,
                                null,rowMeta);
                        dbInputlist.add(recordDBInput);
                        dbInputlist.add(adjustDBInput);
                        dbInputlist.add(initBillDBInput);
                    }
                    DataSet allDataSet = null;
                    for (List<DbInput> inputlist : batchInputList) {
                        // Each batch's inputs become one DataSet, and the batches are unioned into
                        // allDataSet; allDataSet stays null only when there are no records.
                        Algo algo = Algo.create(this.getClass().getName());
                        DataSet batchDataSet = algo.createDataSet(inputlist.toArray(new DbInput[inputlist.size()]));
                        if(allDataSet == null) {
                            allDataSet = batchDataSet;
                            continue;
                        }
                        allDataSet = allDataSet.union(batchDataSet);
                    }
                    if (allDataSet != null){
                        // Up to three rows per range, one from each table, are collapsed into one,
                        // so each range gets a single error.
                        allDataSet = allDataSet.groupBy(new String[]{"fcalrangeid"}).finish();
                        for (Row row : allDataSet) {
                            Long calrangeId = row.getLong("fcalrangeid");
                            ExtendedDataEntity dataEntity = calrangeIdAndDataMap.get(calrangeId);
                            this.addErrorMessage(dataEntity,
                                    ResManager.loadKDString("此核算范围已发生业务数据，不允许反审核",
                                            "CalRangeAuditOrUnAuditOP_1", "fi-cal-opplugin", new Object[0]));
                        }
                    }
                    Algo.closeAllDataSet();
                }
            });
        }
    }
	
}
