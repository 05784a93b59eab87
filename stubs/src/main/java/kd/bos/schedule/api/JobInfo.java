// Part of the stand-in for the host platform (not the real host).
package kd.bos.schedule.api;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class JobInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private String id;
    private String name;
    private String appId;
    private JobType jobType = JobType.REALTIME;
    private long runByUserId;
    private String taskClassname;
    private Map<String, Object> params = new HashMap<>();

    public void setId(String id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public void setAppId(String appId) { this.appId = appId; }
    public void setJobType(JobType jobType) { this.jobType = jobType; }
    public long getRunByUserId() { return runByUserId; }
    public void setRunByUserId(long runByUserId) { this.runByUserId = runByUserId; }
    public String getTaskClassname() { return taskClassname; }
    public void setTaskClassname(String taskClassname) { this.taskClassname = taskClassname; }
    public Map<String, Object> getParams() { return params; }
    public void setParams(Map<String, Object> params) { this.params = params; }
}
