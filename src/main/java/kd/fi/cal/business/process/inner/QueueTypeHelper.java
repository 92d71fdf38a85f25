package kd.fi.cal.business.process.inner;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The calculation queue (queuetype) of bill entries: an entry linked to a cost record entry joins that entry's
 * queue; others join the receipt queue (business type A) or the issue queue.
 */
public class QueueTypeHelper {
    static final String IN_QUEUE = "0";
    static final String OUT_QUEUE = "1";

    /** Sets the queue of entries that have none, and, when update is set, of the entries whose ids are listed. */
    public static void assingQueueType4CostAdjust(DynamicObject[] bills, boolean update, Set<String> updateEntryIds) {
        Set<Long> linkedIds = new HashSet<>(16);
        for (DynamicObject bill : bills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
                if (entry.getString("invbizentityobject").startsWith("cal_costrecord")) {
                    linkedIds.add(entry.getLong("invbillentryid"));
                }
            }
        }
        Map<Long, String> linkedQueues = new HashMap<>(16);
        if (!linkedIds.isEmpty()) {
            for (DynamicObject row : QueryServiceHelper.query("cal_costrecord_subentity", "entry.id as id,entry.queuetype as queuetype",
                    new QFilter("entry.id", "in", linkedIds).toArray())) {
                linkedQueues.put(row.getLong("id"), row.getString("queuetype"));
            }
        }
        for (DynamicObject bill : bills) {
            String own = "A".equals(bill.getString("biztype")) ? IN_QUEUE : OUT_QUEUE;
            for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
                boolean listed = update && updateEntryIds != null && updateEntryIds.contains(String.valueOf(entry.getLong("id")));
                if (entry.getString("queuetype").isEmpty() || listed) {
                    String linked = linkedQueues.get(entry.getLong("invbillentryid"));
                    entry.set("queuetype", linked == null || linked.isEmpty() ? own : linked);
                }
            }
        }
    }
}
