package kd.fi.cal.common.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** The db parameters of the cost accounting: key/value rows of the entity cal_dbparam. */
public class CalDbParamServiceHelper {
    /** The value of the parameter, or the default when it is not set. */
    public static String getString(String key, String defaultValue) {
        DynamicObject row = QueryServiceHelper.queryOne("cal_dbparam", "value", new QFilter("key", "=", key).toArray());
        return row == null ? defaultValue : row.getString("value");
    }

    /** Whether the parameter is set to true. */
    public static boolean getBoolean(String key) {
        return Boolean.parseBoolean(getString(key, "false").trim());
    }

    /** Org id -> value of the parameter's rows that name an org. */
    public static Map<String, String> getKeyOrgValueMap(String key) {
        Map<String, String> map = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("cal_dbparam", "org,value",
                new QFilter("key", "=", key).and("org", "<>", 0L).toArray())) {
            map.put(row.getString("org"), row.getString("value"));
        }
        return map;
    }
}
