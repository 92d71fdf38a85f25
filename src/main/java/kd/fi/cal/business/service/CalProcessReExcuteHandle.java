/*
 * Re-runs a costing action on logged bills and then closes their matching business logs.
 * writeOffBillReExcuter loads the records, hands them to the costing service, and passes the ids
 * of the loaded records to finishLogs. handle calls finishLogs once per entity number, using the
 * audit action. finishLogs moves a log from success "2" to "1" only when the log matches the bill
 * ids, the action and the entity number together.
 */
package kd.fi.cal.business.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.common.enums.ActionEnum;

/** Re-runs the costing work of logged bills and closes their running business logs. */
public class CalProcessReExcuteHandle {

    /** Re-runs the write-off of the existing write-off records through the costing service. */
    public void writeOffBillReExcuter(String entityNumber, Set<Long> billIds, String action) {
        DynamicObject[] records = BusinessDataServiceHelper.load(billIds.toArray(), MetadataServiceHelper.getDataEntityType(entityNumber));
        // If nothing is loaded, there is nothing to re-run and no log is closed.
        if (records.length == 0) {
            return;
        }
        DispatchServiceHelper.invokeBizService("fi", "cal", "CalBizService", "doService", new Object[]{action, null, records});
        // The ids come from the loaded records, not from billIds, so the log of an id that loaded
        // nothing stays open.
        List<Long> done = new ArrayList<>(records.length);
        for (DynamicObject record : records) {
            done.add(record.getLong("id"));
        }
        finishLogs(entityNumber, done, action);
    }

    /** Marks the running audit logs of the re-audited bills (entity number to bill ids) done. */
    public void handle(Map<String, List<Long>> auditBillIdMap) {
        for (Map.Entry<String, List<Long>> entry : auditBillIdMap.entrySet()) {
            finishLogs(entry.getKey(), entry.getValue(), ActionEnum.AUDIT.getValue());
        }
    }

    private void finishLogs(String entityNumber, Collection<Long> billIds, String action) {
        // Only logs still at success "2" match, so a second call for the same bills changes no
        // log.
        QFilter filter = new QFilter("bizbillid", "in", billIds).and("actionname", "=", action)
                .and("bizentityobject.number", "=", entityNumber).and("success", "=", "2");
        DynamicObject[] logs = BusinessDataServiceHelper.load("cal_businesslog", "success", filter.toArray());
        for (DynamicObject log : logs) {
            log.set("success", "1");
        }
        SaveServiceHelper.save(logs);
    }
}
