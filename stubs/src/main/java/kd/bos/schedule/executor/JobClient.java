/* Stand-in for the host platform: the scheduler client; dispatched jobs are only logged, not run. */
package kd.bos.schedule.executor;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;

public final class JobClient {
    private static final Log LOG = LogFactory.getLog(JobClient.class);

    private JobClient() {
    }

    public static void dispatch(JobInfo job) {
        LOG.info("dispatch {}", job);
    }
}
