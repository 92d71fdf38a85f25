package kd.fi.cal.common.helper;

import java.util.Date;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

/**
 * Period checks of cost records before their vouchers are made or removed: the cost account must
 * have finished initialization, and the record's date must lie in its current period or later
 * (a closed period keeps its vouchers). Each check gives the error text or null.
 */
public class PeriodVoucherValidHelper {
    private final Map<Long, DynamicObject> currentPeriods;

    public PeriodVoucherValidHelper(Set<Long> costAccountIds) {
        this.currentPeriods = PeriodHelper.getCurrentPeriods(costAccountIds);
    }

    /** Formal voucher, by the book date. */
    public String doValidate(DynamicObject costRecord, boolean isDelete) {
        return check(costRecord, costRecord.getDate("bookdate"), isDelete);
    }

    /** Temporary (estimate) voucher, by the book date. */
    public String doTempValidate(DynamicObject costRecord) {
        return check(costRecord, costRecord.getDate("bookdate"), false);
    }

    /** Discharge voucher, by the write-off date (the book date while not written off). */
    public String doDischargeValidate(DynamicObject costRecord) {
        Date date = costRecord.getDate("writeoffdate");
        return check(costRecord, date != null ? date : costRecord.getDate("bookdate"), false);
    }

    /** Cost carry-over voucher of sales, by the book date. */
    public String doSaleCarryOverValidate(DynamicObject costRecord, boolean isDelete) {
        return check(costRecord, costRecord.getDate("bookdate"), isDelete);
    }

    /** Fee voucher, by the book date. */
    public String doFeeValidate(DynamicObject costRecord, boolean isDelete) {
        return check(costRecord, costRecord.getDate("bookdate"), isDelete);
    }

    private String check(DynamicObject costRecord, Date date, boolean isDelete) {
        DynamicObject period = currentPeriods.get(costRecord.getLong("costaccount_id"));
        if (period == null) {
            return ResManager.loadKDString("成本账簿未结束初始化，不允许处理凭证", "PeriodVoucherValidHelper_0", "fi-cal-common");
        }
        if (date != null && date.before(period.getDate("begindate"))) {
            return isDelete
                    ? ResManager.loadKDString("不能删除核算已结账期间的凭证", "PeriodVoucherValidHelper_1", "fi-cal-common")
                    : ResManager.loadKDString("单据所在的核算期间已结账，不允许生成凭证", "PeriodVoucherValidHelper_2", "fi-cal-common");
        }
        return null;
    }
}
