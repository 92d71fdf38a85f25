/*
 * Stand-in for the application's automatic sort of bills for calculation (new group model), a
 * calculation engine not part of this project: it only logs and records what it was asked to do.
 */
package kd.fi.cal.business.calculate.billgroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class AutoSortServic {
    /** Every request made, in order, as the line that was logged. */
    public static final List<String> CALLS = Collections.synchronizedList(new ArrayList<>());

    private static final Log LOG = LogFactory.getLog(AutoSortServic.class);

    /** Would sort, in the background, the bills of the cost accounts (null: of all accounts). */
    public void sortByAsync(Set<Long> costAccountIds) {
        String line = "sortByAsync " + costAccountIds;
        CALLS.add(line);
        LOG.info(line);
    }
}
