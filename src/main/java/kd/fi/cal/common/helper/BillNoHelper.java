package kd.fi.cal.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DBServiceHelper;

/** Numbers of bills the application creates. */
public class BillNoHelper {
    /** A new number of the entity's bills of the org: "&lt;entity&gt;-&lt;org id&gt;-&lt;new id&gt;". */
    public static String getBillNo(String entityName, DynamicObject bill, String orgId) {
        return entityName + "-" + orgId + "-" + DBServiceHelper.genLongIds(entityName, 1)[0];
    }
}
