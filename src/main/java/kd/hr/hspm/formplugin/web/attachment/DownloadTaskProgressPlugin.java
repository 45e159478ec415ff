/*
 * Drives a progress dialog for a scheduled background job. Each periodic tick of the progress bar
 * calls onProgress. The first tick dispatches the job, and later ticks poll the schedule service
 * for progress, description and counters. The task id and the started and finished flags live in
 * the page cache, while canClose only lets this instance's own closeForm get past beforeClosed.
 * Stop and move-to-background each pause the bar, ask for confirmation and resume through
 * confirmCallBack. When the task completes, the result is packed by packageReturnResult and
 * returned to the parent view before the dialog closes.
 */
package kd.hr.hspm.formplugin.web.attachment;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.BackgroundTaskSubscriber;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.TaskClientProxy;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 附件批量下载任务进度
 */
public class DownloadTaskProgressPlugin extends AbstractFormPlugin implements ProgresssListener {
    public static final String CUSTPARAM_CLIENTJOBINFO = "sch_clientjobinfo";
    public static final String CUSTPARAM_TASKID = "sch_taskid";
    private static final String CACHEKEY_ISSTART = "isstart";
    private static final String CACHEKEY_ISFINISHED = "isfinished";
    private static final String KEY_PROGRESSBAR = "progressbarap";
    private static final String KEY_LBLPROGRESS = "lblprogress";
    private static final String KEY_STOP = "btnstop";
    private static final String KEY_MIN = "btnmin";
    private static final String CONFIRMACTIONID_STOP = "continue_stop";
    private static final String CONFIRMACTIONID_BACKGROUND = "continue_background";
    /**
     * Set only by closeForm; beforeClosed lets the close through once this is true.
     */
    private boolean canClose = false;
    /**
     * Lazily filled from the "sch_clientjobinfo" custom parameter by getJobFormInfo.
     */
    private JobFormInfo jobFormInfo;

    private JobInfo getJobInfo() {
        if (jobFormInfo == null) {
            jobFormInfo = getJobFormInfo();
        }
        return jobFormInfo == null ? null : jobFormInfo.getJobInfo();
    }

    /**
     * Deserializes the job description once and caches it in the field. A blank parameter returns
     * null without caching, so every later call reads the parameter again.
     */
    private JobFormInfo getJobFormInfo() {
        if (jobFormInfo == null) {
            String str = (String)this.getView().getFormShowParameter().getCustomParam("sch_clientjobinfo");
            if (StringUtils.isBlank(str)) {
                return null;
            } else {
                jobFormInfo = (JobFormInfo)SerializationUtils.fromJsonString(str, JobFormInfo.class);
                return jobFormInfo;
            }
        } else {
            return jobFormInfo;
        }
    }

    private String getTaskId() {
        // A task id passed in by the opener wins. Otherwise the id comes from the page cache,
        // where dispatchTask stored the id of a job this dialog started itself.
        return this.getView().getFormShowParameter().getCustomParams().containsKey("sch_taskid") ? (String)this.getView().getFormShowParameter().getCustomParam("sch_taskid") : (String)this.getPageCache().get("sch_taskid");
    }

    private void setTaskId(String taskId) {
        this.getPageCache().put("sch_taskid", taskId);
    }

    private boolean isStart() {
        String start = (String)this.getPageCache().get("isstart");
        // A missing cache entry counts as false, so a fresh page is neither started nor finished.
        return StringUtils.isBlank(start) ? false : Boolean.parseBoolean(start);
    }

    private void setStart(boolean start) {
        this.getPageCache().put("isstart", String.valueOf(start));
    }

    private boolean isFinished() {
        String finished = (String)this.getPageCache().get("isfinished");
        return StringUtils.isBlank(finished) ? false : Boolean.parseBoolean(finished);
    }

    private void setFinished(boolean finished) {
        this.getPageCache().put("isfinished", String.valueOf(finished));
    }

    public void registerListener(EventObject e) {
        super.registerListener(e);
        ProgressBar bar = (ProgressBar)this.getView().getControl("progressbarap");
        // Registering as the bar's progress listener is what makes the bar's ticks call
        // onProgress.
        bar.addProgressListener(this);
        this.addClickListeners(new String[]{"btnstop", "btnmin"});
    }

    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.startBar();
        this.getView().setVisible(Boolean.FALSE, new String[]{"btnstop", "btnmin"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"showexp"});
        String taskId = this.getTaskId();
        int progress;
        // With no task id yet, the job has not been dispatched; the first onProgress tick will
        // dispatch it.
        if (StringUtils.isBlank(taskId)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"rightflex"});
            this.setProgressDesc(ResManager.loadKDString("初始化加载资源", "DownloadTaskProgressPlugin_0", "hr-hspm-formplugin"));
        } else {
            TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
            progress = taskInfo.getProgress();
            // The value is capped at 99 so the bar never shows full until complete() sets 100 just
            // before closing. For example, a reported 100 is shown as 99.
            if (progress >= 100) {
                progress = 99;
            }

            ProgressBar bar = (ProgressBar)this.getView().getControl("progressbarap");
            bar.setPercent(progress);
            this.setProgressDesc(taskInfo.getDesc());
            setLabVal(taskInfo);
            JobFormInfo jobFormInfo = getJobFormInfo();
            if (jobFormInfo != null) {
                this.setButtonVisible(jobFormInfo);
            }
        }

    }

    public void click(EventObject e) {
        Control source = (Control)e.getSource();
        if (StringUtils.equals(source.getKey(), "btnstop")) {
            this.stop();
        } else if (StringUtils.equals(source.getKey(), "btnmin")) {
            this.tranBackground();
        }

    }

    public void onProgress(ProgressEvent e) {
        String taskId = this.getTaskId();
        boolean start = this.isStart();
        this.setStart(true);
        // The old start flag is read before it is set to true, so only the very first tick with no
        // task id dispatches. Later ticks either poll or, if dispatch produced no id, do nothing.
        if (!start && StringUtils.isBlank(taskId)) {
            this.dispatchTask();
        } else if (!StringUtils.isBlank(taskId)) {
            TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
            if (taskInfo.isTaskEnd()) {
                this.complete(taskInfo, e);
            } else {
                int progress = taskInfo.getProgress();
                if (progress >= 100) {
                    progress = 99;
                }

                String desc = taskInfo.getDesc();
                e.setProgress(progress);
                setLabVal(taskInfo);
                // A blank description keeps the previous text, and the right-hand area is shown
                // only once there is something to describe.
                if (StringUtils.isNotBlank(desc)) {
                    this.setProgressDesc(desc);
                    this.getView().setVisible(Boolean.TRUE, new String[]{"rightflex"});
                }
            }
        }

    }

    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Closing is always refused before the first tick.
        if (!this.isStart()) {
            e.setCancel(true);
        } else if (!this.canClose && !this.isFinished()) {
            JobFormInfo jobFormInfo = this.getJobFormInfo();
            if (jobFormInfo != null) {
                String taskId = this.getTaskId();
                if (!StringUtils.isBlank(taskId)) {
                    if (jobFormInfo.isCanStop()) {
                        this.stop();
                        e.setCancel(true);
                    } else if (jobFormInfo.isCanBackground()) {
                        this.tranBackground();
                        e.setCancel(true);
                    } else {
                        e.setCancel(true);
                    }
                }
            }
        }
    }

    public void confirmCallBack(MessageBoxClosedEvent evt) {
        // Any answer other than Yes restarts the bar that stop() or tranBackground() paused while
        // the dialog was open. Polling then simply resumes.
        if (evt.getResult() != MessageBoxResult.Yes) {
            this.startBar();
        } else if (StringUtils.equals(evt.getCallBackId(), "continue_background")) {
            this.doTranBackground();
        } else {
            this.doStop();
        }

    }

    private void startBar() {
        ProgressBar bar = (ProgressBar)this.getView().getControl("progressbarap");
        bar.start();
    }

    private void stopBar() {
        ProgressBar bar = (ProgressBar)this.getView().getControl("progressbarap");
        bar.stop();
    }

    private void closeForm() {
        this.canClose = true;
        // Clears the progress page registered for the task before closing.
        TaskClientProxy.setProgressPageId(this.getTaskId(), "");
        this.getView().close();
    }

    private void dispatchTask() {
        JobFormInfo jobFormInfo = this.getJobFormInfo();
        if (jobFormInfo != null) {
            // A job without an app id takes the service app id of this form.
            if (StringUtils.isBlank(jobFormInfo.getJobInfo().getAppId())) {
                jobFormInfo.getJobInfo().setAppId(this.getView().getFormShowParameter().getServiceAppId());
            }

            String taskId = ScheduleServiceHelper.dispatch(jobFormInfo.getJobInfo());
            this.setTaskId(taskId);
            this.setButtonVisible(jobFormInfo);
        }
    }

    /**
     * Completion takes two ticks on success or abort. The first tick, with isFinished still false,
     * shows the final message at 99%. The next tick finds the flag set, returns the result, fills
     * the bar and closes the form. FAILED is handled on the first tick regardless, and the bar
     * stops, so no second tick follows.
     */
    private void complete(TaskInfo taskInfo, ProgressEvent e) {
        // 这个标记是为了防止多次通知而弹出两个提示框。
        boolean isFinished = this.isFinished();
        this.setFinished(true);
        String msg;
        // On failure the raw failure reason is shown only when isShowStackTrace allows it.
        // Otherwise a generic message points to the log.
        if (StringUtils.equalsIgnoreCase("FAILED", taskInfo.getStatus())) {
            if (isShowStackTrace()) {
                this.getView().showErrMessage(taskInfo.getFailureReason(), "");
            } else {
                msg = ResManager.loadKDString("任务执行出错，详情请查阅日志", "DownloadTaskProgressPlugin_1", "hr-hspm-formplugin");
                this.getView().showErrorNotification(msg);
            }

            this.stopBar();
        } else if (!isFinished) {
            if (StringUtils.equalsIgnoreCase("ABORTED", taskInfo.getStatus())) {
                msg = ResManager.loadKDString("任务已终止", "DownloadTaskProgressPlugin_2", "hr-hspm-formplugin");
            } else {
                msg = ResManager.loadKDString("任务执行完毕", "DownloadTaskProgressPlugin_3", "hr-hspm-formplugin");
            }

            this.getView().setVisible(Boolean.FALSE, new String[]{"rightflex"});//隐藏右侧区域
            this.setProgressDesc(msg);//进度条文本提示修改
            e.setProgress(99);
            setLabVal(taskInfo);
        } else {
            this.returnResult((TaskInfo)null);
            // Only a COMPLETED task hands its TaskInfo back to the parent. An ABORTED task closes
            // without returning any data.
            if (StringUtils.equalsIgnoreCase("COMPLETED", taskInfo.getStatus())) {
                this.returnResult(taskInfo);
            }

            this.stopBar();
            e.setProgress(100);
            setLabVal(taskInfo);
            this.closeForm();
        }

    }

    /**
     * Blank task data, or data that parses to an empty map, leaves both labels unchanged. Unlike
     * the bar, the percent label shows the raw progress without the 99 cap.
     */
    private void setLabVal(TaskInfo taskInfo) {
        String data = taskInfo.getData();
        if (HRStringUtils.isEmpty(data)) {
            return;
        }
        Map<String, Object> map = (Map<String, Object>) SerializationUtils.fromJsonString(data, Map.class);
        if (HRObjectUtils.isEmpty(map)) {
            return;
        }
        Label totalnumlap3 = this.getControl("startDealNum");
        totalnumlap3.setText(transferObj2Str(map.get("startDealNum")));
        Label percentLap = this.getControl("percent");
        percentLap.setText(String.valueOf(taskInfo.getProgress()));
    }

    /**
     * Only Integer values are printed. Null or any other type, such as a Long or a String, shows
     * "0".
     */
    private String transferObj2Str(Object obj) {
        if (Objects.isNull(obj)) {
            return "0";
        }
        if (obj instanceof Integer) {
            return Integer.toString((Integer) obj);
        }
        return "0";
    }

    private void stop() {
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("continue_stop", this);
        // The Cancel button is relabelled to mean continue and Yes to mean stop, so
        // confirmCallBack's Yes branch is the stop path.
        Map<Integer, String> btnNameMaps = new HashMap();
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("继续执行", "DownloadTaskProgressPlugin_4", "hr-hspm-formplugin"));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("终止执行", "DownloadTaskProgressPlugin_5", "hr-hspm-formplugin"));
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        String msg = ResManager.loadKDString("任务还没有执行完毕，您是否确认要终止执行？", "DownloadTaskProgressPlugin_6", "hr-hspm-formplugin");
        this.getView().showConfirm(msg, "", options, ConfirmTypes.Default, confirmCallBacks, btnNameMaps);
        // The bar is paused so no tick polls or closes the form while the confirmation is open.
        this.stopBar();
    }

    private void doStop() {
        // The bar is restarted so a later tick sees the stopped task as ended and runs complete().
        this.startBar();
        String taskId = this.getTaskId();
        if (!StringUtils.isBlank(taskId)) {
            ScheduleServiceHelper.stopTask(taskId);
            TaskClientProxy.suspend(this.getJobFormInfo(), taskId);
        }

    }

    private void tranBackground() {
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("continue_background", this);
        Map<Integer, String> btnNameMaps = new HashMap();
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "DownloadTaskProgressPlugin_7", "hr-hspm-formplugin"));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("后台执行", "DownloadTaskProgressPlugin_8", "hr-hspm-formplugin"));
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        String msg = ResManager.loadKDString("任务还没有执行完毕，您是否确认要转入后台执行？", "DownloadTaskProgressPlugin_9", "hr-hspm-formplugin");
        this.getView().showConfirm(msg, "", options, ConfirmTypes.Default, confirmCallBacks, btnNameMaps);
        this.stopBar();
    }

    private void doTranBackground() {
        // The form is closed first; closeForm sets canClose, so beforeClosed lets the close
        // through instead of prompting again.
        this.closeForm();
        String taskId = this.getTaskId();
        if (!StringUtils.isBlank(taskId)) {
            TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
            // The task is registered with the client proxy and monitored only if the proxy is not
            // already tracking it. This keeps a second monitor from being started. The one-off
            // monitor thread runs with the current request context.
            if (!TaskClientProxy.isExistTask(taskId)) {
                TaskClientProxy.addTask(this.getView(), this.getJobFormInfo(), taskInfo);
                BackgroundTaskSubscriber subscriber = new BackgroundTaskSubscriber(RequestContext.get(), this.getJobFormInfo(), taskId);
                ThreadPools.executeOnce("BOSSchedule-task-background-monitor", subscriber);
            }

        }
    }

    private void setProgressDesc(String desc) {
        Label lblDesc = (Label)this.getControl("lblprogress");
        lblDesc.setText(desc);
    }

    private void setButtonVisible(JobFormInfo jobFormInfo) {
        if (jobFormInfo.isCanStop()) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"btnstop"});
        }

        if (jobFormInfo.isCanBackground()) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"btnmin"});
        }

    }

    private void returnResult(TaskInfo taskInfo) {
        Map<String, String> result = packageReturnResult(taskInfo);
        if (result != null) {
            this.getView().returnDataToParent(result);
        }

    }

    /**
     * Packs the task into the map the parent receives. "taskinfo" holds the task serialized to
     * JSON and "taskend" holds "true" or "false". A null task yields null, and returnResult then
     * sends nothing.
     */
    public static Map<String, String> packageReturnResult(TaskInfo taskInfo) {
        if (taskInfo == null) {
            return null;
        } else {
            Map<String, String> result = new HashMap();
            if (taskInfo != null) {
                String taskInfoStr = SerializationUtils.toJsonString(taskInfo);
                result.put("taskinfo", taskInfoStr);
                result.put("taskend", String.valueOf(taskInfo.isTaskEnd()));
            }

            return result;
        }
    }

    /**
     * A system property set to exactly "true" wins. Otherwise the cached public parameter
     * "showstacktrace" decides, and the answer is false when neither is set.
     */
    private static boolean isShowStackTrace() {
        String showStackTrace = System.getProperty("exception_showstacktrace");
        if (showStackTrace != null && "true".equals(showStackTrace)) {
            return true;
        } else {
            Map<String, Object> cache = SystemParamServiceHelper.loadPublicParametersFromCache();
            if (cache != null && cache.size() > 0) {
                Object isShowStackTrace = cache.get("showstacktrace");
                if (isShowStackTrace != null) {
                    return (Boolean)isShowStackTrace;
                }
            }

            return false;
        }
    }
}
