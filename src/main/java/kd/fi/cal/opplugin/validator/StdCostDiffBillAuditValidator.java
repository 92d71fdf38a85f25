/*
 * Blocks the audit of standard cost difference bills whose book date falls before the start of
 * their cost account's current period. Current periods for all cost accounts in the batch are
 * fetched in one call, and then each bill is checked against its account's period.
 */
package kd.fi.cal.opplugin.validator;

import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cal.common.helper.PeriodHelper;

/**
 * 标准成本差异单为往期数据不允许审核
 */
public class StdCostDiffBillAuditValidator extends AbstractValidator {
    @Override
    public void validate() {
        Set<Long> costAccountIds = new HashSet<>(16);
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject billInfo = extendedDataEntity.getDataEntity();
            Long costAccountId = billInfo.getLong("costaccount_id");
            costAccountIds.add(costAccountId);
        }

        // The period map is keyed by cost account id; an account with no entry returns null below.
        Map<Long, DynamicObject> costAccountPeriodMap = PeriodHelper.getCurrentPeriods(costAccountIds);
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject billInfo = extendedDataEntity.getDataEntity();
            Date bookdate = billInfo.getDate("bookdate");
            Long costAccountId = billInfo.getLong("costaccount_id");

            DynamicObject currentPeriod = costAccountPeriodMap.get(costAccountId);
            // With no current period the bill passes; a bill dated one day before the period's
            // begin date is rejected, and one dated on the begin date passes.
            if (currentPeriod != null && bookdate.before(currentPeriod.getDate("begindate"))) {
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString(
                        "标准成本差异单为往期数据不允许审核。", "StdCostDiffBillAuditValidator_1",
                        "fi-cal-opplugin"));
            }
        }
    }
}
