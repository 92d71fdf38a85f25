/*
 * Checks bills before their voucher is deleted, adding an error to each bill that fails a rule.
 * For each bill it first requires an accounting org and a non-empty create type, and skips the
 * remaining checks if either is missing. It then blocks purchase or outsourcing write-off bills
 * whose first entry has a source bill number, when the org's discharge type parameter is set to
 * anything but "C" and the operation key is deletevoucher. Finally it compares the book date with
 * the cost account's current period, which is cached per cost account for the life of this
 * validator instance.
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
import kd.fi.cal.common.helper.PeriodHelper;

public class StdCostDiffBillDeleteVoucherValidator extends AbstractValidator{
    
    /**
     * Maps cost account id to its current period; a null period is stored but still reads as a
     * miss, so such accounts are queried again.
     */
    private Map<Long, DynamicObject> currentPeriodCache=new HashMap<>(16);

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
                final String msgFormat = ResManager.loadKDString("核算组织，创建类型为空，请检查！",
                    "CostAdjustBillDeleteVoucherValidator_0", "fi-cal-opplugin");
                addMessage(dataEntity, msgFormat, ErrorLevel.Error);
                continue;
            }
            //判断暂估冲回方式不是C、创建类型为采购核销、委外核销，如果是提示用户信息
            Long orgId = (Long) org.get("id");
            // The org id is passed into the parameter lookup, which here runs once per bill
            // without caching.
            String dischargetype = (String) SystemParamServiceHelper.getAppParameter("/KIUHEXROK3D","10",orgId,0L, "dischargetype");
            boolean isWriteOff=CostAdjustBilCreateTypeEnum.PUR_WIRTEOFF.getValue().equals(createtype)
                || CostAdjustBilCreateTypeEnum.OM_WRITEOFF.getValue().equals(createtype);
            //对应的红字单是否生成，如果生成了可以删除凭证
            boolean notRedWfCreated=!"".equals(dataEntity.getDataEntity().getDynamicObjectCollection("entryentity").get(0).getString("srcbillnum"));
            isWriteOff=isWriteOff&&notRedWfCreated;
            String operateKey=this.getOperateKey();
            
            // A null discharge type never triggers this error.
            if(null!=dischargetype && !"C".equals(dischargetype) && isWriteOff && "deletevoucher".equals(operateKey)) {
                final String msgFormat = ResManager.loadKDString("暂估冲回方式为“月初一次冲回”或“单到冲回”时，创建类型为“采购核销”、“委外核销”的成本调整单不允许手工删除凭证，凭证统一由应付模块处理！",
                    "CostAdjustBillDeleteVoucherValidator_1", "fi-cal-opplugin");
                addMessage(dataEntity, msgFormat, ErrorLevel.Error);
            }
            Date bookdate=(Date) dataEntity.getValue("bookdate");
            DynamicObject currentPeriod = getCurrentPeriod(dataEntity);
            if (null == currentPeriod){
                final String msgFormat = ResManager.loadKDString("成本账簿未结束初始化",
                    "CostAdjustBillSubmitOp_0", "fi-cal-opplugin");
                addMessage(dataEntity, msgFormat, ErrorLevel.Error);
            }else {
                Date periodBeginDate = currentPeriod.getDate("begindate");
                // Book dates before the current period's begin date fall in a closed period; a
                // date equal to the begin date passes.
                if(bookdate.compareTo(periodBeginDate)<0) {
                    final String msgFormat=ResManager.loadKDString("不能删除核算已结账期间的凭证",
                        "CostAdjustBillDeleteVoucherValidator_3", "fi-cal-opplugin");
                    addMessage(dataEntity, msgFormat, ErrorLevel.Error);
                }
            }
        }
    }

    private DynamicObject getCurrentPeriod(ExtendedDataEntity dataEntity) {
        DynamicObject costaccount = (DynamicObject) dataEntity.getValue("costaccount");
        DynamicObject  period=this.currentPeriodCache.get(costaccount.getLong("id"));
        if(null==period) {
            period = PeriodHelper.getCurrentPeriod(costaccount.getLong("id"));
            currentPeriodCache.put(costaccount.getLong("id"), period);
        }
        return period;
    }
}
