/* Stand-in for the host platform: application parameters of an organization, read from the entity bos_appparam. */
package kd.bos.servicehelper.parameter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SystemParamServiceHelper {
    /** The value of the parameter of the application for the organization; null if not set. */
    public static Object getAppParameter(String appId, String viewType, Long orgId, long unitId, String key) {
        QFilter filter = new QFilter("appid", "=", appId);
        filter.and("org", "=", orgId).and("key", "=", key);
        DynamicObject row = QueryServiceHelper.queryOne("bos_appparam", "value", filter.toArray());
        return row == null ? null : row.getString("value");
    }
}
