/*
 * Stand-in for the host platform's TaskInfo: the state of one dispatched task (status SCHEDULED,
 * RUNNING, COMPLETED, FAILED or ABORTED), its progress, description and the data it reported.
 */
package kd.bos.schedule.api;

public class TaskInfo {
    private String id;
    private String status;
    private int progress;
    private String desc;
    private String data;
    private String failureReason;
    private JobInfo job;

    public TaskInfo() {
    }

    public TaskInfo(String id, JobInfo job) {
        this.id = id;
        this.job = job;
        this.status = "SCHEDULED";
    }

    /** The job this task runs (the host's own, not serialized). */
    public JobInfo job() {
        return job;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getFailureReason() {
        return failureReason;
    }

    public void setFailureReason(String failureReason) {
        this.failureReason = failureReason;
    }

    public boolean isTaskEnd() {
        return "COMPLETED".equals(status) || "FAILED".equals(status) || "ABORTED".equals(status);
    }
}
