/* Stand-in for the host platform: a job handed to the scheduler. */
package kd.bos.schedule.api;

import java.util.Map;

public class JobInfo {
    private String name;
    private String taskDefineId;
    private JobType jobType;
    private Map<String, Object> params;
    private String appId;
    private String taskClassname;
    private long runByUserId;

    public void setName(String name) {
        this.name = name;
    }

    public void setTaskDefineId(String taskDefineId) {
        this.taskDefineId = taskDefineId;
    }

    public void setJobType(JobType jobType) {
        this.jobType = jobType;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getTaskClassname() {
        return taskClassname;
    }

    public void setTaskClassname(String taskClassname) {
        this.taskClassname = taskClassname;
    }

    public void setRunByUserId(long runByUserId) {
        this.runByUserId = runByUserId;
    }

    @Override
    public String toString() {
        return "JobInfo{name=" + name + ", taskDefineId=" + taskDefineId + ", jobType=" + jobType
                + ", appId=" + appId + ", taskClassname=" + taskClassname + ", runByUserId=" + runByUserId
                + ", params=" + params + "}";
    }
}
