// Part of the stand-in for the host platform (not the real host).
package kd.bos.schedule.form;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.schedule.api.JobInfo;

/** What the background-job progress form is opened with. */
public class JobFormInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private String caption;
    private boolean canBackground;
    private boolean canStop;
    private String parentPageId;
    private String rootPageId;
    private String clickClassName;
    private CloseCallBack closeCallBack;
    private Map<String, Object> params = new HashMap<>();

    public JobFormInfo(JobInfo jobInfo) {
        this.caption = jobInfo.getName();
    }

    public String getCaption() { return caption; }
    public void setCanBackground(boolean canBackground) { this.canBackground = canBackground; }
    public void setCanStop(boolean canStop) { this.canStop = canStop; }
    public String getParentPageId() { return parentPageId; }
    public void setParentPageId(String parentPageId) { this.parentPageId = parentPageId; }
    public void setRootPageId(String rootPageId) { this.rootPageId = rootPageId; }
    public String getClickClassName() { return clickClassName; }
    public void setClickClassName(String clickClassName) { this.clickClassName = clickClassName; }
    public CloseCallBack getCloseCallBack() { return closeCallBack; }
    public void setCloseCallBack(CloseCallBack closeCallBack) { this.closeCallBack = closeCallBack; }
    public Map<String, Object> getParams() { return params; }
}
