/*
 * Stand-in for the host platform's AbstractTask: the base of a background task class. The
 * scheduler creates it, runs execute with the job's parameters, and keeps what it reports.
 */
package kd.bos.schedule.executor;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.schedule.api.TaskInfo;

public abstract class AbstractTask {
    private TaskInfo taskInfo;

    public void setTaskInfo(TaskInfo taskInfo) {
        this.taskInfo = taskInfo;
    }

    public abstract void execute(RequestContext requestContext, Map<String, Object> params);

    /** Reports progress, a description and data (kept as JSON) to whoever polls the task. */
    public void feedbackProgress(int progress, String desc, Map<String, Object> data) {
        taskInfo.setProgress(progress);
        taskInfo.setDesc(desc);
        taskInfo.setData(data == null ? null : JSON.toJSONString(data));
    }

    /** Whether the task was stopped. */
    public boolean isStop() {
        return "ABORTED".equals(taskInfo.getStatus());
    }
}
