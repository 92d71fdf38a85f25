/*
 * Stand-in for the host platform: the bill-flow links between bills, read from the plain link table of the
 * entity bos_bflink (one row a link: source entity, bill and entry; target entity, bill and entry), filled by the user.
 */
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BFTrackerServiceHelper {
    /** Source entity -> ids of the source bills of the target bills. */
    public static Map<String, HashSet<Long>> findSourceBills(String entityName, Long[] billIds) {
        Map<String, HashSet<Long>> sources = new HashMap<>();
        for (DynamicObject link : links(new QFilter("tbillentity", "=", entityName).and("tbillid", "in", billIds))) {
            sources.computeIfAbsent(link.getString("sbillentity"), k -> new HashSet<>()).add(link.getLong("sbillid"));
        }
        return sources;
    }

    /** The source rows of the target entries of the entity's entry. */
    public static List<BFRow> loadSourceRowIds(String entityName, String entryKey, Long[] entryIds) {
        List<BFRow> rows = new ArrayList<>();
        for (DynamicObject link : links(new QFilter("tbillentity", "=", entityName).and("tentryid", "in", entryIds))) {
            rows.add(new BFRow(new BFRowId(link.getLong("sentryid"))));
        }
        return rows;
    }

    private static List<DynamicObject> links(QFilter filter) {
        return QueryServiceHelper.query("bos_bflink", "sbillentity,sbillid,sentryid", filter.toArray());
    }
}
