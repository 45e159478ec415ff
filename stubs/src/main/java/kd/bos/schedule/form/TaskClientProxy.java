/*
 * Stand-in for the host platform's TaskClientProxy: the client's link to running tasks (which
 * progress page shows one, which are watched in the background). Here it prints each change and
 * keeps the watched tasks on the host.
 */
package kd.bos.schedule.form;

import host.Host;
import kd.bos.form.IFormView;
import kd.bos.schedule.api.TaskInfo;

public class TaskClientProxy {
    public static void setProgressPageId(String taskId, String pageId) {
        Host.get().print("task " + taskId + " progress page '" + pageId + "'");
    }

    public static void suspend(JobFormInfo jobFormInfo, String taskId) {
        Host.get().print("task " + taskId + " suspended");
    }

    public static boolean isExistTask(String taskId) {
        return Host.get().watchedTasks().contains(taskId);
    }

    public static void addTask(IFormView view, JobFormInfo jobFormInfo, TaskInfo taskInfo) {
        Host.get().watchedTasks().add(taskInfo.getId());
        Host.get().print("task " + taskInfo.getId() + " watched in the background for page " + view.getPageId());
    }
}
