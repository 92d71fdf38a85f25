package kd.fi.cal.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/** Parameters of cost accounts and calculation organizations. */
public class ParamsHelper {
    /** Whether the cost account's accounting policy calculates by cost element. */
    public static boolean getCostElementByCostAccount(long costAccountId) {
        DynamicObject row = QueryServiceHelper.queryOne("cal_bd_costaccount", "calpolicy.calbycostelement as calbyele",
                new QFilter("id", "=", costAccountId).toArray());
        return row != null && row.getBoolean("calbyele");
    }

    /** The value of the cost accounting's application parameter for the org, or null when it is not set. */
    public static Object getAppParam(long orgId, String key) {
        return SystemParamServiceHelper.getAppParameter("/KIUHEXROK3D", "10", orgId, 0L, key);
    }

    /** Whether the cal org accounts per storage org (parameter multifactoryaccount). */
    public static boolean getMultifactoryaccountByCalOrg(long calOrgId) {
        Object value = getAppParam(calOrgId, "multifactoryaccount");
        return value != null && ("1".equals(value) || Boolean.parseBoolean(value.toString()));
    }
}
