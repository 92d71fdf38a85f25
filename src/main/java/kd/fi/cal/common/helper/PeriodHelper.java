package kd.fi.cal.common.helper;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.util.DateUtils;

/**
 * Periods (bd_period) of cost accounts: the period of the account's calendar (the period type of its
 * accounting policy) holding a date, and the account's current period kept by the system control
 * (cal_sysctrlentity); an account with no enabled system control row has not finished initialization.
 */
public class PeriodHelper {
    /** The period of the cost account's calendar holding the date; null if none. */
    public static DynamicObject getPeriodByDate(Date date, long costAccountId) {
        DynamicObject account = QueryServiceHelper.queryOne("cal_bd_costaccount", "calpolicy.periodtype",
                new QFilter("id", "=", costAccountId).toArray());
        if (account == null || date == null) {
            return null;
        }
        Date day = DateUtils.getDayStartTime(date);
        QFilter filter = new QFilter("periodtype", "=", account.getLong("calpolicy.periodtype"));
        filter.and("begindate", "<=", day).and("enddate", ">=", day);
        return BusinessDataServiceHelper.loadSingle("bd_period", "id,begindate,enddate,periodyear,periodnumber",
                filter.toArray());
    }

    /** The start period of the cost account kept by the system control; null if none is set. */
    public static DynamicObject getStartPeriod(long costAccountId) {
        DynamicObject row = QueryServiceHelper.queryOne("cal_sysctrlentity", "entry.startperiod as startperiod",
                new QFilter("entry.costaccount", "=", costAccountId).toArray());
        return row == null ? null : BusinessDataServiceHelper.loadSingle(row.getLong("startperiod"), "bd_period");
    }

    /** The current period of the cost account; null if it has not finished initialization. */
    public static DynamicObject getCurrentPeriod(long costAccountId) {
        Set<Long> ids = new java.util.HashSet<>();
        ids.add(costAccountId);
        return getCurrentPeriods(ids).get(costAccountId);
    }

    /** Cost account id -> its current period, for the accounts that have finished initialization. */
    public static Map<Long, DynamicObject> getCurrentPeriods(Set<Long> costAccountIds) {
        QFilter filter = new QFilter("entry.costaccount", "in", costAccountIds);
        filter.and("entry.isenabled", "=", true);
        Map<Long, DynamicObject> periods = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("cal_sysctrlentity",
                "entry.costaccount as costaccount,entry.currentperiod as currentperiod", filter.toArray())) {
            DynamicObject period = BusinessDataServiceHelper.loadSingle(row.getLong("currentperiod"), "bd_period");
            if (period != null) {
                periods.put(row.getLong("costaccount"), period);
            }
        }
        return periods;
    }

    /** Whether the date falls in the period of the cost record's cost account holding its book date. */
    public static boolean isSamePeriod(DynamicObject costRecord, Date date) {
        long costAccountId = costRecord.getLong("costaccount_id");
        DynamicObject period = getPeriodByDate(costRecord.getDate("bookdate"), costAccountId);
        DynamicObject other = getPeriodByDate(date, costAccountId);
        return period != null && other != null && period.getPkValue().equals(other.getPkValue());
    }
}
