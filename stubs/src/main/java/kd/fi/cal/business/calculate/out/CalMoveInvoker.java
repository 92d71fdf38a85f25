/*
 * Stand-in for the application's moving-average cost calculation, a calculation engine not part of
 * this project: it only logs and records what it was asked to do.
 */
package kd.fi.cal.business.calculate.out;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class CalMoveInvoker {
    /** Every request made, in order, as the line that was logged. */
    public static final List<String> CALLS = Collections.synchronizedList(new ArrayList<>());

    private static final Log LOG = LogFactory.getLog(CalMoveInvoker.class);

    /** Would re-price the moving-average entries of the adjustment bills. */
    public void doCalAdjBill(Long[] billIds, String entity, String type) {
        String line = "moving average " + entity + " " + Arrays.toString(billIds) + " type " + type;
        CALLS.add(line);
        LOG.info(line);
    }
}
