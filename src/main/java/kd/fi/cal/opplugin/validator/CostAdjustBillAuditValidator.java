/*
 * Rejects auditing cost adjustment bills booked before the start of their cost account's current
 * period, loading the current periods of all the batch's accounts in one call.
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

/** A cost adjustment bill booked before the current period of its cost account may not be audited. */
public class CostAdjustBillAuditValidator extends AbstractValidator {
    @Override
    public void validate() {
        Set<Long> costAccountIds = new HashSet<>(16);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            costAccountIds.add(dataEntity.getDataEntity().getLong("costaccount_id"));
        }
        Map<Long, DynamicObject> currentPeriods = PeriodHelper.getCurrentPeriods(costAccountIds);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            Date bookdate = bill.getDate("bookdate");
            DynamicObject currentPeriod = currentPeriods.get(bill.getLong("costaccount_id"));
            // An account with no current period lets the bill pass, and since before is strict a
            // bill booked on the begin date itself also passes.
            if (currentPeriod != null && bookdate.before(currentPeriod.getDate("begindate"))) {
                addErrorMessage(dataEntity, getPastPeriodMessage());
            }
        }
    }

    /**
     * Subclasses can override this to change the message while keeping the check.
     */
    protected String getPastPeriodMessage() {
        return ResManager.loadKDString("成本调整单为往期数据不允许审核。", "CostAdjustBillAuditValidator_1", "fi-cal-opplugin");
    }
}
