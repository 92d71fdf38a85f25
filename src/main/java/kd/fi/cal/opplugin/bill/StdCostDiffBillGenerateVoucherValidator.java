/*
 * Checks bills before vouchers are generated for them, attaching an error to each bill that breaks
 * a rule. Bills without an accounting org or create type get one error and skip the rest. Other
 * bills are checked in turn against three rules: write-off bills under a bill-arrival or
 * beginning-of-period discharge type, bills created by bill sync, and book dates before the cost
 * account's current period, so one bill can collect several errors. Discharge types are cached per
 * org and current periods per cost account, both in maps that live as long as this validator
 * instance.
 */
package kd.fi.cal.opplugin.bill;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.cal.common.enums.CostAdjustBilCreateTypeEnum;
import kd.fi.cal.common.enums.DischargeTypeEnum;
import kd.fi.cal.common.helper.PeriodHelper;

/**
 * 标准成本差异单-生成凭证-校验
 */
@Deprecated
public class StdCostDiffBillGenerateVoucherValidator extends AbstractValidator{
    
    private Map<Long, DynamicObject> currentPeriodCache=new HashMap<>(16);
    /**
     * Holds the discharge type parameter per org id; a null parameter value is stored as null and
     * so is fetched again for that org.
     */
    private Map<Long, String> disChargeTypeCache=new HashMap<>(16);
    
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject org = (DynamicObject) dataEntity.getValue("calorg");
            String createtype = (String) dataEntity.getValue("createtype");
            // 校验核算组织，创建类型是否为空
            if (null == org
                || null == createtype
                || "".equals(createtype)) {
                final String msgFormat = ResManager.loadKDString("核算组织和创建类型不能为空，请检查！",
                    "CostAdjustBillGenerateVoucherValidator_0", "fi-cal-opplugin");
                addMessage(dataEntity, msgFormat, ErrorLevel.Error);
                continue;
            }
            //判断暂估冲回方式、创建类型是否为采购核销、委外核销，如果是提示用户信息
            Long orgId = org.getLong("id");
            String dischargetype = this.getDischargeType(orgId);
            boolean isWriteOff=CostAdjustBilCreateTypeEnum.PUR_WIRTEOFF.getValue().equals(createtype)
                || CostAdjustBilCreateTypeEnum.OM_WRITEOFF.getValue().equals(createtype);
            //对应的红字单是否生成，如果生成了可以生成凭证
            boolean notRedWfCreated=!"".equals(dataEntity.getDataEntity().getDynamicObjectCollection("entryentity").get(0).getString("srcbillnum"));
            //如果暂估冲回方式为单到冲回或月初一次冲回、创建类型为采购核销、委外核销，并且红字单没有生成，不能生成凭证
            isWriteOff=isWriteOff&&notRedWfCreated;
            // The rule fires only for the two named discharge types; a null or any other discharge
            // type lets write-off bills through. Example: a purchase write-off bill with
            // srcbillnum set on its first entry and the bill-arrival discharge type is rejected.
            if ((DischargeTypeEnum.BILLCOMECLEAR.getValue().equals(dischargetype)
                || DischargeTypeEnum.BEGINPERIODCLEAR.getValue().equals(dischargetype))
                && isWriteOff) {
                final String msgFormat = ResManager.loadKDString("暂估冲回方式为“月初一次冲回”或“单到冲回”时，创建类型为“采购核销”、“委外核销”的标准成本差异单不允许手工生成凭证，凭证统一由应付模块处理！",
                    "CostAdjustBillGenerateVoucherValidator_7", "fi-cal-opplugin");
                addMessage(dataEntity, msgFormat, ErrorLevel.Error);
            }
            
            // 加入“单据同步”成本调整单不需要生成凭证的业务逻辑
            if(CostAdjustBilCreateTypeEnum.BILL_SYNC.getValue().equals(createtype)) {
                // 单据同步的差异单不允许生成凭证，统一用核算成本记录进行生成
                final String msgFormat = ResManager.loadKDString("单据同步的差异单不允许生成凭证，统一用核算成本记录进行生成",
                    "CostAdjustBillGenerateVoucherValidator_6", "fi-cal-opplugin");
                addMessage(dataEntity, msgFormat, ErrorLevel.Error);
            }
            
            // The book date is compared with the begin date of the cost account's current period:
            // an equal date passes, an earlier one is rejected, and a missing period means the
            // cost book has not finished initialization.
            Date bookdate=(Date) dataEntity.getValue("bookdate");
            DynamicObject currentPeriod = getCurrentPeriod(dataEntity);
            if (null == currentPeriod){
                final String msgFormat = ResManager.loadKDString("成本账簿未结束初始化",
                    "CostAdjustBillSubmitOp_0", "fi-cal-opplugin");
                addMessage(dataEntity, msgFormat, ErrorLevel.Error);
            }else {
                Date periodBeginDate = currentPeriod.getDate("begindate");
                if(bookdate.compareTo(periodBeginDate)<0) {
                    final String msgFormat=ResManager.loadKDString("记账日期必须大于等于当前期间。",
                        "CostAdjustBillDeleteVoucherValidator_2", "fi-cal-opplugin");
                    addMessage(dataEntity, msgFormat, ErrorLevel.Error);
                }
            }
        }
    }
    
    /**
     * Cache hits avoid a PeriodHelper call for later bills that share a cost account within this
     * validator instance.
     */
    private DynamicObject getCurrentPeriod(ExtendedDataEntity dataEntity) {
        DynamicObject costaccount = (DynamicObject) dataEntity.getValue("costaccount");
        DynamicObject  period=this.currentPeriodCache.get(costaccount.getLong("id"));
        if(null==period) {
            period = PeriodHelper.getCurrentPeriod(costaccount.getLong("id"));
            currentPeriodCache.put(costaccount.getLong("id"), period);
        }
        return period;
    }
    
    /**
     * Fetches each org's discharge type once per validator instance, so many bills of one org need
     * only one parameter lookup.
     */
    private String getDischargeType(Long calorgid) {
        String  dischargetype=this.disChargeTypeCache.get(calorgid);
        if(dischargetype==null) {
            dischargetype = (String) SystemParamServiceHelper.getAppParameter("/KIUHEXROK3D", "10", calorgid, 0L,
                "dischargetype");
            this.disChargeTypeCache.put(calorgid, dischargetype);
        }
        return dischargetype;
    }
}
