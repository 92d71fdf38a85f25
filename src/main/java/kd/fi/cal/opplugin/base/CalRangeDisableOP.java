/*
 * Runs after calculation ranges are disabled: the base class first, then the range-specific work
 * for all records together. The calorg ids and cost account ids are collected, the stop-sync
 * setting is switched on, and the range id is written back per record. The auto sort order is then
 * rebuilt, and the setting is switched off in finally. The reset always runs in the current
 * transaction, even when the work fails.
 */
package kd.fi.cal.opplugin.base;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.cal.business.autosort.AutoSortHelperNew;
import kd.fi.cal.business.calculate.billgroup.AutoSortServic;
import kd.fi.cal.common.helper.AcctGroupModelHelper;
import kd.fi.cal.common.helper.PreparePropertysHelper;
import kd.fi.cal.common.helper.StopSyncSettingModifyHelper;

/**
 * description:核算范围禁用操作插件
 */
public class CalRangeDisableOP extends CalBaseAuditOrUnAuditOP {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // 字段加入预处理集合
        PreparePropertysHelper.setPreparePropertys(e,"cal_bd_calrange");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // Unlike audit and enable, the base class runs before the range-specific work.
        super.endOperationTransaction(e);
        DynamicObject[] infos = e.getDataEntities();
        Set<Long> calOrgIdSet = new HashSet<>(1);
        Set<Long> costaccountIds = new HashSet<>(4);
        for (DynamicObject info : infos) {
            calOrgIdSet.add(info.getDynamicObject("costaccount").getDynamicObject("calorg").getLong("id"));
            // The sets remove duplicates, so an account shared by several ranges is rebuilt only
            // once under the old group model.
            costaccountIds.add(info.getLong("costaccount.id"));
        }
        try{
            new StopSyncSettingModifyHelper().modifySetting(calOrgIdSet, null,
                    null, null, new HashSet<>(1), true,TimeServiceHelper.now());
            // 回写成本记录表中的核算范围id
            for (DynamicObject info : infos) {
                WriteBackCostRecordAccTypeHelper.writeBack4CalRangeId(info);
            }
            //异步计算自动分组排序号
            if(AcctGroupModelHelper.isNewGroupModel()) {
                AutoSortServic autoSortService = new AutoSortServic();
                autoSortService.sortByAsync(null);
            }else{
                String desc = ResManager.loadKDString("核算范围禁用", "CalRangeDisableOP_0",
                        "fi-cal-opplugin", new Object[0]);
                new AutoSortHelperNew().rebuildAllSortResultByCostAccounts(costaccountIds, desc);
            }
        } finally {
            // Runs on both success and failure, with no new transaction.
            new StopSyncSettingModifyHelper().modifySetting(calOrgIdSet, null,
                    null, null, new HashSet<>(1), false,TimeServiceHelper.now());
        }
    }

}
