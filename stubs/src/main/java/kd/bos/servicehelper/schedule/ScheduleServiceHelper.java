/*
 * Stand-in for the host platform's ScheduleServiceHelper: the scheduler. A dispatched job waits
 * as SCHEDULED; the worker runs its task class in-process when the task is first polled (it is
 * picked up between the dispatch and the next look), so a stop before then aborts it. A task that
 * throws is FAILED with its stack trace as the reason.
 */
package kd.bos.servicehelper.schedule;

import java.io.PrintWriter;
import java.io.StringWriter;

import host.Host;
import kd.bos.context.RequestContext;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;

public class ScheduleServiceHelper {
    public static String dispatch(JobInfo jobInfo) {
        String taskId = "task" + Host.get().store().newId();
        Host.get().tasks().put(taskId, new TaskInfo(taskId, jobInfo));
        Host.get().print("task " + taskId + " dispatched " + jobInfo.getTaskClassname());
        return taskId;
    }

    public static TaskInfo queryTask(String taskId) {
        TaskInfo task = Host.get().tasks().get(taskId);
        if ("SCHEDULED".equals(task.getStatus())) {
            run(task);
        }
        return task;
    }

    public static void stopTask(String taskId) {
        TaskInfo task = Host.get().tasks().get(taskId);
        if (!task.isTaskEnd()) {
            task.setStatus("ABORTED");
        }
        Host.get().print("task " + taskId + " stop: " + task.getStatus());
    }

    private static void run(TaskInfo task) {
        task.setStatus("RUNNING");
        try {
            AbstractTask executor = (AbstractTask) Class.forName(task.job().getTaskClassname()).getDeclaredConstructor().newInstance();
            executor.setTaskInfo(task);
            executor.execute(RequestContext.get(), task.job().getParams());
            if (!task.isTaskEnd()) {
                task.setStatus("COMPLETED");
                task.setProgress(100);
            }
        } catch (Exception e) {
            StringWriter trace = new StringWriter();
            e.printStackTrace(new PrintWriter(trace));
            task.setStatus("FAILED");
            task.setFailureReason(trace.toString());
        }
        Host.get().print("task " + task.getId() + " " + task.getStatus() + " progress=" + task.getProgress() + " data=" + task.getData());
    }
}
