package kd.fi.cal.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Reads the supply-chain parameters (entity scm_param: number, value). */
public class ScmParamsHelper {
    /** Whether the parameter is switched on ("true" or "1"); an absent parameter is off. */
    public static boolean isEnable(String number) {
        DynamicObject param = QueryServiceHelper.queryOne("scm_param", "value", new QFilter("number", "=", number).toArray());
        if (param == null) {
            return false;
        }
        String value = param.getString("value");
        return "1".equals(value) || Boolean.parseBoolean(value);
    }
}
