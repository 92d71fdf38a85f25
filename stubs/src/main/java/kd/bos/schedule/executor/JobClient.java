/* Stand-in for the host platform: the scheduler client; dispatched jobs are only logged and recorded, not run. */
package kd.bos.schedule.executor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;

public final class JobClient {
    /** Every job dispatched, in order. */
    public static final List<JobInfo> JOBS = Collections.synchronizedList(new ArrayList<>());

    private static final Log LOG = LogFactory.getLog(JobClient.class);

    private JobClient() {
    }

    public static void dispatch(JobInfo job) {
        JOBS.add(job);
        LOG.info("dispatch {}", job);
    }
}
