/*
 * Stand-in for the host platform's BackgroundTaskSubscriber: watches a task moved to the
 * background until it ends and tells its end.
 */
package kd.bos.schedule.form;

import host.Host;
import kd.bos.context.RequestContext;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

public class BackgroundTaskSubscriber implements Runnable {
    private final String taskId;

    public BackgroundTaskSubscriber(RequestContext context, JobFormInfo jobFormInfo, String taskId) {
        this.taskId = taskId;
    }

    @Override
    public void run() {
        TaskInfo task = ScheduleServiceHelper.queryTask(taskId);
        Host.get().print("background task " + taskId + " ended " + task.getStatus() + " data=" + task.getData());
    }
}
