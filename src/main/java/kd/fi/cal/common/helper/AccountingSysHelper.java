package kd.fi.cal.common.helper;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** The accounting system of calculation organizations. */
public class AccountingSysHelper {
    /** The latest begin date of the current periods of the org's cost accounts; null when none has finished initialization. */
    public static Date getCurrentPeriodMaxDateByOrg(Long calOrgId) {
        Set<Long> accountIds = new HashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query("cal_bd_costaccount", "id", new QFilter("calorg", "=", calOrgId).toArray())) {
            accountIds.add(row.getLong("id"));
        }
        Date max = null;
        for (DynamicObject period : PeriodHelper.getCurrentPeriods(accountIds).values()) {
            Date begin = period.getDate("begindate");
            if (max == null || begin.after(max)) {
                max = begin;
            }
        }
        return max;
    }
}
