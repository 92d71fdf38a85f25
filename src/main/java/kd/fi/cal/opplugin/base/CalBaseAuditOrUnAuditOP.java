package kd.fi.cal.opplugin.base;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * Base of the audit, unaudit and disable operations of cost accounting base data: an audit stamps the
 * current user and time into the fields the subclass names, an unaudit clears them.
 */
public class CalBaseAuditOrUnAuditOP extends AbstractOperationServicePlugIn {
    public String getApproverName() {
        return "auditor";
    }

    public String getApprovetimeName() {
        return "auditdate";
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        String type = (String) operateMeta.get("type");
        boolean audit = "audit".equals(type);
        if (!audit && !"unaudit".equals(type)) {
            return;
        }
        DynamicObject[] infos = e.getDataEntities();
        for (DynamicObject info : infos) {
            info.set(getApproverName(), audit ? UserServiceHelper.getCurrentUserId() : 0L);
            info.set(getApprovetimeName(), audit ? TimeServiceHelper.now() : null);
        }
        SaveServiceHelper.save(infos);
    }
}
