/*
 * Checks calculation ranges before they are enabled, then updates dependent data afterwards.
 * Enabling is refused by CalRangeDuplicateValidator, or when a range's dividebasis differs from
 * its cost account's. After the transaction, the stop-sync setting is switched on for every
 * affected calorg. The basis field is written back per record, the auto sort order is rebuilt, and
 * the setting is switched off in finally. The base class runs last.
 */
package kd.fi.cal.opplugin.base;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.cal.business.autosort.AutoSortHelperNew;
import kd.fi.cal.business.calculate.billgroup.AutoSortServic;
import kd.fi.cal.common.helper.AcctGroupModelHelper;
import kd.fi.cal.common.helper.PreparePropertysHelper;
import kd.fi.cal.common.helper.StopSyncSettingModifyHelper;
import kd.fi.cal.opplugin.validator.CalRangeDuplicateValidator;

/**
 * description:核算范围启用操作插件
 */
public class CalRangeEnableOP extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // 字段加入预处理集合
        PreparePropertysHelper.setPreparePropertys(e,"cal_bd_calrange");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs evt) {
        evt.addValidator(new CalRangeDuplicateValidator());
        evt.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject info = dataEntity.getDataEntity();
                    DynamicObject divideBasis = info.getDynamicObject("dividebasis");
                    DynamicObject costAccount = info.getDynamicObject("costaccount");
                    // Each range whose dividebasis id differs from its cost account's dividebasis
                    // gets its own error, using this class's message key.
                    if(divideBasis.getLong("id") != costAccount.getLong("dividebasis.id")){
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("核算范围的划分依据与成本账簿的划分依据不一致",
                                "CalRangeEnableOP_0", "fi-cal-opplugin", new Object[0]));
                    }
                }
            }
        });
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] infos = e.getDataEntities();
        Set<Long> calOrgIdSet = new HashSet<>(1);
        Set<Long> costaccountIds = new HashSet<>(4);
        for (DynamicObject info : infos) {
            calOrgIdSet.add(info.getDynamicObject("costaccount").getDynamicObject("calorg").getLong("id"));
            // Cost account ids are collected once, so under the old group model the rebuild covers
            // each account a single time.
            costaccountIds.add(info.getLong("costaccount.id"));
        }
        try{
            new StopSyncSettingModifyHelper().modifySetting(calOrgIdSet, null,
                    null, null, new HashSet<>(1), true,TimeServiceHelper.now());
            //回写成本记录表中的成本核算范围依据字段值
            for (DynamicObject info : infos) {
                // Enable writes back the basis field, matching audit; disable and unaudit write
                // back the range id instead.
                WriteBackCostRecordAccTypeHelper.writeBackByCalRangeBasisField(info);
            }
            //异步计算自动分组排序号
            if(AcctGroupModelHelper.isNewGroupModel()) {
                AutoSortServic autoSortService = new AutoSortServic();
                autoSortService.sortByAsync(null);
            }else{
                String desc = ResManager.loadKDString("核算范围启用", "CalRangeEnableOP_1",
                        "fi-cal-opplugin", new Object[0]);
                new AutoSortHelperNew().rebuildAllSortResultByCostAccounts(costaccountIds, desc);
            }
        } finally {
            // Switches the setting off in the current transaction whether or not the work above
            // threw.
            new StopSyncSettingModifyHelper().modifySetting(calOrgIdSet, null,
                    null, null, new HashSet<>(1), false,TimeServiceHelper.now());
        }
        // The base class is reached only if the work above succeeded.
        super.endOperationTransaction(e);
    }
}
