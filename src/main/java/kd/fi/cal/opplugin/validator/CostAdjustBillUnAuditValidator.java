package kd.fi.cal.opplugin.validator;

import kd.bos.dataentity.resource.ResManager;

/**
 * 调整单为往期数据不允许反审核: a bill booked before the current period of its cost account is not unaudited.
 */
public class CostAdjustBillUnAuditValidator extends CostAdjustBillAuditValidator {
    @Override
    protected String getPastPeriodMessage() {
        return ResManager.loadKDString("单据为往期数据不允许反审核。", "CostAdjustBillUnAuditValidator_1", "fi-cal-opplugin");
    }
}
