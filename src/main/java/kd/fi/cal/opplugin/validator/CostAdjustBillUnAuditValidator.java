package kd.fi.cal.opplugin.validator;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cal.common.helper.PeriodHelper;

/**
 * 调整单为往期数据不允许反审核: a bill booked before the current period of its cost account is not unaudited.
 */
public class CostAdjustBillUnAuditValidator extends AbstractValidator {
    @Override
    public void validate() {
        Set<Long> costAccountIds = new HashSet<>(16);
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            costAccountIds.add(extendedDataEntity.getDataEntity().getLong("costaccount_id"));
        }
        Map<Long, DynamicObject> costAccountPeriodMap = PeriodHelper.getCurrentPeriods(costAccountIds);
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject bill = extendedDataEntity.getDataEntity();
            DynamicObject currentPeriod = costAccountPeriodMap.get(bill.getLong("costaccount_id"));
            if (currentPeriod != null && bill.getDate("bookdate").before(currentPeriod.getDate("begindate"))) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("单据为往期数据不允许反审核。",
                        "CostAdjustBillUnAuditValidator_1", "fi-cal-opplugin"));
            }
        }
    }
}
