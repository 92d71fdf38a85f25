/*
 * Re-enables sync for the stop-sync settings being operated on, then re-runs the sync records that
 * failed while sync was stopped. After the transaction, StopSyncSettingModifyHelper returns bill
 * ids grouped by stop type ("inv" or "cal"). Unless parameter INV0005 is enabled, failed submit
 * and unsubmit records in cal_syncbizbillrecord are re-run for "inv" bills. After a pause, failed
 * audit and unaudit records in cal_businesslog are re-run for both types. onPreparePropertys loads
 * the fields the operation needs, and onAddValidators registers the validator that runs before it.
 */
package kd.fi.cal.opplugin.setting;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.enums.ActionEnum;
import kd.fi.cal.common.helper.ScmParamsHelper;
import kd.fi.cal.common.helper.StopSyncSettingModifyHelper;
import kd.fi.cal.opplugin.validator.StopSyncBillSetStartValidator;

/**
 *
 * 停止集成-重新启用停用核算组织单据
 *
 */
public class StopSyncBillSetStartOP extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] settings=e.getDataEntities();
        Set<Object> settingIds=new HashSet<>(32);
        for (DynamicObject dynamicObject : settings) {
            settingIds.add(dynamicObject.getPkValue());
        }
        Map<String, Set<String>> stopTypeReExeBillIdsMap=null;
        if (!settingIds.isEmpty()) {
            // Restarts sync for the settings and returns, per stop type, the ids of bills whose
            // failed records need re-running.
            stopTypeReExeBillIdsMap = new StopSyncSettingModifyHelper().startSyncServiceOp(settingIds);
        }
        // Sync is restarted in either case; only the re-running of failed records is skipped when
        // the parameter is on.
        boolean isBizFinInt =ScmParamsHelper.isEnable("INV0005");
        // 参数INV0005启用时不重新执行失败记录
        if (isBizFinInt) {
            return;
        }
        if (stopTypeReExeBillIdsMap == null || stopTypeReExeBillIdsMap.isEmpty()){
            return;
        }
        Set<Long> submitBillId=new HashSet<>(16);
        Set<Long> auditBillId=new HashSet<>(16);
        // Bills under a stopped inventory org need both submit and audit re-runs; those under a
        // stopped costing org need audit only.
        Set<String> stopInvOrgBillIds=stopTypeReExeBillIdsMap.get("inv");
        if (stopInvOrgBillIds != null) {
            for (String billId : stopInvOrgBillIds) {
                if (StringUtils.isNotEmpty(billId)) {
                    submitBillId.add(Long.valueOf(billId));
                    auditBillId.add(Long.valueOf(billId));

                }
            }
        }
        Set<String> stopCalOrgBillIds=stopTypeReExeBillIdsMap.get("cal");
        if (stopCalOrgBillIds!=null){
            for (String billId : stopCalOrgBillIds) {
                if (StringUtils.isNotEmpty(billId)) {
                    auditBillId.add(Long.valueOf(billId));
                }
            }
        }

        if (!submitBillId.isEmpty()){
            QFilter qser=new QFilter("bizbillid","in",submitBillId);
            // Only records not marked successful are re-run.
            qser.and("success","<>","1");
            qser.and("actionname","in",new String[]{ActionEnum.SUBMIT.getValue(),ActionEnum.UN_SUBMIT.getValue()});
            DynamicObjectCollection serinfos =
                    QueryServiceHelper.query("cal_syncbizbillrecord", "id",qser.toArray());
            Set<Object> serlogids = new HashSet<>(16);
            for (DynamicObject logInfo : serinfos) {
                serlogids.add(logInfo.getLong("id"));
            }
            if (!serlogids.isEmpty()){
                OperateOption serop = OperateOption.create();
                serop.setVariableValue("ishasright", "true");
                // Runs the "excute" operation on the matching sync records with the permission
                // check skipped.
                OperationServiceHelper.executeOperate("excute","cal_syncbizbillrecord", serlogids.toArray(), serop);
            }
        }
        if (!auditBillId.isEmpty()){
            // 先处理提交 再处理审核
            if (!submitBillId.isEmpty()){
                try {
                    Thread.sleep(5 * 1000);
                } catch (InterruptedException e1) {
                }
            }
            // Failed audit and unaudit business logs for all collected bills, both inventory and
            // costing.
            QFilter q=new QFilter("bizbillid","in",auditBillId);
            q.and("success","<>","1");
            q.and("actionname","in",new String[]{ActionEnum.AUDIT.getValue(),ActionEnum.UN_AUDIT.getValue()});
            DynamicObjectCollection infos =
                    QueryServiceHelper.query("cal_businesslog", "id",q.toArray());
            Set<Object> logids = new HashSet<>(16);
            for (DynamicObject logInfo : infos) {
                logids.add(logInfo.getLong("id"));
            }
            if (!logids.isEmpty()) {
                OperateOption op = OperateOption.create();
                op.setVariableValue("ishasright", "true");
                OperationServiceHelper.executeOperate("excute","cal_businesslog",
                        logids.toArray(),op);
            }
        }
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Makes sure these setting fields are loaded on the data entities passed to the operation.
        e.getFieldKeys().add("id");
        e.getFieldKeys().add("stoptype");
        e.getFieldKeys().add("calorg");
        e.getFieldKeys().add("material");
        e.getFieldKeys().add("isfinish");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new StopSyncBillSetStartValidator());
    }
}
