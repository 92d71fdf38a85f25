/*
 * Checks bills before their voucher is deleted. A bill without calorg or createtype gets the empty
 * message and no further check; otherwise the validateCreateType hook runs, and then the bill's
 * cost account must have a current period from PeriodHelper. Subclasses replace the hook and both
 * messages.
 */
package kd.fi.cal.opplugin.validator;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cal.common.helper.PeriodHelper;

/** 集团差异确认单-删除凭证-校验: calorg and createtype set, cost account initialized. */
public class GroupDiffBillDeleteVoucherValidator extends AbstractValidator {
    /**
     * Current period per cost account, shared by all bills this validator checks; computeIfAbsent
     * stores nothing when the lookup returns null, so an account without a period is looked up
     * again for each of its bills.
     */
    private final Map<Long, DynamicObject> currentPeriods = new HashMap<>(16);

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            String createtype = bill.getString("createtype");
            if (bill.getDynamicObject("calorg") == null || createtype == null || createtype.isEmpty()) {
                addErrorMessage(dataEntity, getEmptyMessage());
                continue;
            }
            // An error added by the hook does not skip the period check, so one bill can get both
            // messages.
            validateCreateType(dataEntity, createtype);
            long costAccountId = bill.getLong("costaccount_id");
            if (currentPeriods.computeIfAbsent(costAccountId, PeriodHelper::getCurrentPeriod) == null) {
                addErrorMessage(dataEntity, getNotInitMessage());
            }
        }
    }

    /** Further checks of the createtype of a bill with calorg and createtype set; none here. */
    protected void validateCreateType(ExtendedDataEntity dataEntity, String createtype) {
    }

    protected String getEmptyMessage() {
        return ResManager.loadKDString("核算组织，创建类型为空，请检查！", "GroupDiffBillDeleteVoucherValidator_0", "fi-cal-opplugin");
    }

    protected String getNotInitMessage() {
        return ResManager.loadKDString("成本账簿未结束初始化", "GroupDiffBillDeleteVoucherValidator_1", "fi-cal-opplugin");
    }
}
