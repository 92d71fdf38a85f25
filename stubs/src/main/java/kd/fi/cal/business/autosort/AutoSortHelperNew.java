/*
 * Stand-in for the application's automatic sort of bills for calculation (old group model), a
 * calculation engine not part of this project: it only logs and records what it was asked to do.
 */
package kd.fi.cal.business.autosort;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class AutoSortHelperNew {
    /** Every request made, in order, as the line that was logged. */
    public static final List<String> CALLS = Collections.synchronizedList(new ArrayList<>());

    private static final Log LOG = LogFactory.getLog(AutoSortHelperNew.class);

    /** Would rebuild the sort order of all bills of the cost accounts. */
    public void rebuildAllSortResultByCostAccounts(Set<Long> costAccountIds, String desc) {
        String line = "rebuildAllSortResultByCostAccounts " + new java.util.TreeSet<>(costAccountIds) + " " + desc;
        CALLS.add(line);
        LOG.info(line);
    }
}
