/*
 * Stand-in for the application's FIFO cost calculation, a calculation engine not part of this
 * project: it only logs and records what it was asked to do.
 */
package kd.fi.cal.business.calculate.out;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class FIFOCalculate {
    /** Every request made, in order, as the line that was logged. */
    public static final List<String> CALLS = Collections.synchronizedList(new ArrayList<>());

    private static final Log LOG = LogFactory.getLog(FIFOCalculate.class);

    private final String line;

    public FIFOCalculate(Long[] billIds, String entity, String type, long costAccountId) {
        line = "FIFO " + entity + " " + Arrays.toString(billIds) + " type " + type + " costaccount " + costAccountId;
    }

    /** Would re-price the bills' FIFO entries. */
    public void calculate() {
        CALLS.add(line);
        LOG.info(line);
    }
}
