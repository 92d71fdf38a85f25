package kd.fi.cal.common.log;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/** Operation logs of the cost-accounting application, kept in the entity cal_applog. */
public class CalLogUtils {
    /** A log row of the current user, now, for the operation on the entity in the org. */
    public static CalLogInfo buildCalAppLog(String entity, String opName, String description, long orgId) {
        return new CalLogInfo(entity, opName, description, orgId, UserServiceHelper.getCurrentUserId(), TimeServiceHelper.now());
    }

    public static void addBatchLog(List<CalLogInfo> logs) {
        DynamicObject[] rows = new DynamicObject[logs.size()];
        for (int i = 0; i < rows.length; i++) {
            CalLogInfo log = logs.get(i);
            rows[i] = BusinessDataServiceHelper.newDynamicObject("cal_applog");
            rows[i].set("bizobj", log.entity);
            rows[i].set("opname", log.opName);
            rows[i].set("opdescription", log.description);
            rows[i].set("org_id", log.orgId);
            rows[i].set("user_id", log.userId);
            rows[i].set("optime", log.time);
        }
        SaveServiceHelper.save(rows);
    }
}
