/*
 * Runs a modal progress dialog for a scheduled job. The job comes from a JSON custom parameter
 * holding a JobFormInfo, or a task id is passed in directly. The progress bar's periodic
 * onProgress calls drive everything: the first call dispatches the job, and later calls poll
 * ScheduleServiceHelper to update the bar, description and counter labels. When the task ends, the
 * dialog returns the task result to the parent page and closes, though a failed task leaves it
 * open with an error. The task id and the started and finished flags are kept in the page cache,
 * so they survive between events. Closing is intercepted and turned into the stop or
 * move-to-background confirmations.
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
 * @Description 上传任务进度条控件
 */
public class UploadTaskProgressPlugin  extends AbstractFormPlugin implements ProgresssListener {


    /**
     * 调度任务信息客户端对象自定义参数key,这个参数在前端传过来
     */
    public static final String CUSTPARAM_CLIENTJOBINFO = "sch_clientjobinfo";

    /**
     * 调度任务id自定义参数key
     */
    public static final String CUSTPARAM_TASKID = "sch_taskid";


    /**
     * 是否已启动任务缓存key
     */
    private static final String CACHEKEY_ISSTART = "isstart";

    /**
     * 是否已完成任务缓存key
     */
    private static final String CACHEKEY_ISFINISHED = "isfinished";


    /**
     * 进度条控件标识
     */
    private static final String KEY_PROGRESSBAR = "progressbarap";

    /**
     * 进度条描述标签控件标识
     */
    private static final String KEY_LBLPROGRESS = "lblprogress";

    /**
     * 停止按钮标识
     */
    private static final String KEY_STOP = "btnstop";

    /**
     * 转入后台执行按钮标识
     */
    private static final String KEY_MIN = "btnmin";

    /**
     * 停止按钮确认回调标识
     */
    private static final String CONFIRMACTIONID_STOP = "continue_stop";

    /**
     * 转入后台执行按钮确认回调标识
     */
    private static final String CONFIRMACTIONID_BACKGROUND = "continue_background";

    //是否可以关闭进度条窗体
    private boolean canClose = false;

    //调度任务客户端信息
    private JobFormInfo jobFormInfo;

    @SuppressWarnings("unused")
    private JobInfo getJobInfo() {
        if (jobFormInfo == null) {
            jobFormInfo = getJobFormInfo();
        }
        return jobFormInfo == null ? null : jobFormInfo.getJobInfo();
    }

    /**
     * 从页面参数获取任务客户端信息对象
     *
     * @return 任务客户端信息对象
     */
    private JobFormInfo getJobFormInfo() {
        // The parsed object is kept in the field, so the JSON is read once; a blank parameter
        // returns null without caching, so every later call re-reads the parameter.
        if (jobFormInfo == null) {
            String str = (String) getView().getFormShowParameter().getCustomParam(CUSTPARAM_CLIENTJOBINFO);
            if (StringUtils.isBlank(str)) {
                return null;
            }
            jobFormInfo = SerializationUtils.fromJsonString(str, JobFormInfo.class);
        }
        return jobFormInfo;
    }

    /**
     * 从页面参数或缓存取任务id
     *
     * @return 任务id
     */
    private String getTaskId() {
        // A task id passed as a custom parameter always wins over the cached one. This lets the
        // dialog be reopened for a task that is already running, while a fresh dialog relies on
        // the id that dispatchTask stored.
        return getView().getFormShowParameter().getCustomParams().containsKey(CUSTPARAM_TASKID) ?
                (String) getView().getFormShowParameter().getCustomParam(CUSTPARAM_TASKID)
                : getPageCache().get(CUSTPARAM_TASKID);
    }

    /**
     * 缓存任务id
     *
     * @param taskId 任务id
     */
    private void setTaskId(String taskId) {
        getPageCache().put(CUSTPARAM_TASKID, taskId);
    }

    /**
     * 判断任务是否开启
     *
     * @return true已开启
     */
    private boolean isStart() {
        String start = getPageCache().get(CACHEKEY_ISSTART);
        // A missing or blank cache entry means false, and any text other than "true"
        // (case-insensitive) also parses as false.
        return StringUtils.isBlank(start) ? false : Boolean.parseBoolean(start);
    }

    /**
     * 缓存任务是否开启
     *
     * @param start 是否开启
     */
    private void setStart(boolean start) {
        getPageCache().put(CACHEKEY_ISSTART, String.valueOf(start));
    }

    /**
     * Set to true by complete on the first poll that sees the task ended; beforeClosed then stops
     * intercepting the close.
     */
    private boolean isFinished() {
        String finished = getPageCache().get(CACHEKEY_ISFINISHED);
        return StringUtils.isBlank(finished) ? false : Boolean.parseBoolean(finished);
    }

    /**
     * 缓存任务是否完成
     *
     * @param finished 是否完成
     */
    private void setFinished(boolean finished) {
        getPageCache().put(CACHEKEY_ISFINISHED, String.valueOf(finished));
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Hooking the bar here is what makes its ticks call onProgress, which is the only place
        // the job is dispatched or polled.
        ProgressBar bar = getView().getControl(KEY_PROGRESSBAR);
        bar.addProgressListener(this);
        this.addClickListeners(KEY_STOP, KEY_MIN);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //重新打开始终需要重新启动进度条和无需再发起新的任务
        startBar();
        // Both buttons start hidden; setButtonVisible reveals them only once a task id and job
        // info exist.
        getView().setVisible(Boolean.FALSE, KEY_STOP,KEY_MIN);
        getView().setVisible(Boolean.FALSE, "showexp");
        String taskId = getTaskId();
        // No task id yet means a fresh dialog: the first onProgress tick will dispatch the job.
        if (StringUtils.isBlank(taskId)) {
            setProgressDesc(ResManager.loadKDString("准备启动任务", "UploadTaskProgressPlugin_0", "hr-hspm-formplugin", new Object[0]));
        } else {
            // Reopen path: restores the bar, description and labels from the scheduler's current
            // state instead of starting a new task.
            TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
            int progress = taskInfo.getProgress();
            //任务未结束时进度最多显示99
            if (progress >= 100) {
                progress = 99;
            }
            ProgressBar bar = getView().getControl(KEY_PROGRESSBAR);
            bar.setPercent(progress);
            setProgressDesc(taskInfo.getDesc());
            setLabVal(taskInfo);
            JobFormInfo jobFormInfo = getJobFormInfo();
            if (jobFormInfo != null) {
                setButtonVisible(jobFormInfo);
            }
        }
    }

    @Override
    public void click(EventObject e) {
        Control source = (Control) e.getSource();
        if (StringUtils.equals(source.getKey(), KEY_STOP)) {
            stop();
        } else if (StringUtils.equals(source.getKey(), KEY_MIN)) {
            tranBackground();
        }
    }

    @Override
    public void onProgress(ProgressEvent e) {
        String taskId = getTaskId();
        // The old flag is read before it is set, so only the first tick with no task id
        // dispatches. Later ticks see start as true even if dispatch produced no id (no job info),
        // and then do nothing.
        boolean start = isStart();
        //避免重复提交启动任务
        setStart(true);
        if (!start && StringUtils.isBlank(taskId)) {
            dispatchTask();
        } else if (!StringUtils.isBlank(taskId)) {
            TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
            // Ending is handled over two ticks in complete: the first shows the final message and
            // the second returns the result and closes.
            if (taskInfo.isTaskEnd()) {
                complete(taskInfo, e);
            } else {
                int progress = taskInfo.getProgress();
                //任务未结束时进度最多显示99
                if (progress >= 100) {
                    progress = 99;
                }
                String desc = taskInfo.getDesc();
                e.setProgress(progress);
                setLabVal(taskInfo);
                // A blank description keeps the previous text on the label rather than clearing
                // it.
                if (StringUtils.isNotBlank(desc)) {
                    setProgressDesc(desc);
                }

            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Until the first tick has run, closing is always refused, so a dispatch cannot be
        // orphaned.
        if (!isStart()) {
            //任务还没启动时不允许关闭界面
            e.setCancel(true);
        } else if (!canClose && !isFinished()) {
            //任务没完成，点击关闭按钮，没经过停止
            JobFormInfo jobFormInfo = getJobFormInfo();
            // With no job info or no task id the close goes through. Otherwise every branch
            // cancels it. The form closes only later, through closeForm (which sets canClose) or
            // once the finished flag is set.
            if (jobFormInfo != null) {
                String taskId = getTaskId();
                if (!StringUtils.isBlank(taskId)) {
                    if (jobFormInfo.isCanStop()) {
                        stop();
                        e.setCancel(true);
                    } else if (jobFormInfo.isCanBackground()) {
                        tranBackground();
                        e.setCancel(true);
                    } else {
                        e.setCancel(true);
                    }
                }
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        // Any result other than Yes, including Cancel, restarts the bar that stop or
        // tranBackground paused, and polling resumes.
        if (evt.getResult() != MessageBoxResult.Yes) {
            startBar();
        } else {
            // Only the background callback id is checked; every other confirmed callback is
            // treated as a stop.
            if (StringUtils.equals(evt.getCallBackId(), CONFIRMACTIONID_BACKGROUND)) {
                doTranBackground();
            } else {
                doStop();
            }
        }
    }

    /**
     * 进度条动画开始
     */
    private void startBar() {
        ProgressBar bar = getView().getControl(KEY_PROGRESSBAR);
        bar.start();
    }

    /**
     * 停止进度条动画
     */
    private void stopBar() {
        ProgressBar bar = getView().getControl(KEY_PROGRESSBAR);
        bar.stop();
    }

    /**
     * 关闭窗体
     */
    private void closeForm() {
        //允许关闭窗体，不再拦截关闭
        canClose = true;
        //清除进度条id通知关联
        TaskClientProxy.setProgressPageId(getTaskId(), "");
        // canClose was set before this call, so beforeClosed lets the close through even while the
        // task is unfinished, as in the background path.
        getView().close();
    }

    /**
     * 调度任务
     */
    private void dispatchTask() {
        JobFormInfo jobFormInfo = getJobFormInfo();
        // With no job info, nothing is dispatched, and because the started flag is already true it
        // is never retried.
        if (jobFormInfo != null) {
            // A job without an app id takes the service app id of the form that opened this
            // dialog.
            if (StringUtils.isBlank(jobFormInfo.getJobInfo().getAppId())) {
                jobFormInfo.getJobInfo().setAppId(getView().getFormShowParameter().getServiceAppId());
            }
            // The returned id goes into the page cache, so the following ticks take the polling
            // branch of onProgress.
            String taskId = ScheduleServiceHelper.dispatch(jobFormInfo.getJobInfo());
            setTaskId(taskId);
            setButtonVisible(jobFormInfo);
        }
    }

    /**
     * 任务完成情况处理
     *
     * @param taskInfo 调度任务信息
     * @param e 进度事件
     */
    private void complete(TaskInfo taskInfo, ProgressEvent e) {
        // The previous flag is read before being set, which splits a normal end into two ticks:
        // first message, then result and close.
        boolean isFinished = isFinished();
        setFinished(true);
        String msg;
        // Failure is checked before the flag, so a failed task never reaches the close step. The
        // bar is stopped and the form stays open, but since finished is now true, beforeClosed
        // lets the user close it.
        if (StringUtils.equalsIgnoreCase("FAILED", taskInfo.getStatus())) {
            if (isShowStackTrace()) {
                //有异常堆栈取异常堆栈,防止国际化问题
                getView().showErrMessage(taskInfo.getFailureReason(), "");
            } else {
                msg = ResManager.loadKDString("任务执行出错，详情请查阅日志", "UploadTaskProgressPlugin_1", "hr-hspm-formplugin", new Object[0]);
                getView().showErrorNotification(msg);
            }
            stopBar();
        } else if (!isFinished) {
            if (StringUtils.equalsIgnoreCase("ABORTED", taskInfo.getStatus())) {
                //已终止，进度条可能还到不了100
                msg = ResManager.loadKDString("任务已终止", "UploadTaskProgressPlugin_2", "hr-hspm-formplugin", new Object[0]);
            } else {
                msg = ResManager.loadKDString("任务执行完毕", "UploadTaskProgressPlugin_3", "hr-hspm-formplugin", new Object[0]);
            }
            setProgressDesc(msg);
            e.setProgress(99);
            setLabVal(taskInfo);
        } else {
            returnResult((TaskInfo) null);
            // Only a COMPLETED task passes its result to the parent; an ABORTED task closes
            // without returning data.
            if (StringUtils.equalsIgnoreCase("COMPLETED", taskInfo.getStatus())) {
                //完成任务后将结果上传给调用页面
                returnResult(taskInfo);
            }
            stopBar();
            e.setProgress(100);
            setLabVal(taskInfo);
            closeForm();
        }

    }
    /**
     * 设置标签显示
     *
     * @param taskInfo 调度任务信息
     */
    private void setLabVal(TaskInfo taskInfo) {
        // The task data is expected to be a JSON object with valDealNum and startDealNum counters;
        // blank data or an empty map leaves the labels unchanged.
        String data = taskInfo.getData();
        if (HRStringUtils.isEmpty(data)){
            return;
        }
        Map<String, Object> map = SerializationUtils.fromJsonString(data, Map.class);
        if (HRObjectUtils.isEmpty(map)) {
            return;
        }
        Label totalnumlap2 = this.getControl("valdealnum");
        totalnumlap2.setText(transferObj2Str(map.get("valDealNum")));
        Label totalnumlap3 = this.getControl("startDealNum");
        totalnumlap3.setText(transferObj2Str(map.get("startDealNum")));
        Label percentLap = this.getControl("percent");
        // This label shows the raw progress, not capped at 99, so it can read 100 while the bar
        // still shows 99.
        percentLap.setText(String.valueOf(taskInfo.getProgress()));
    }
    /**
     * Object 转String
     * @param obj obj
     * @return String
     */
    private String transferObj2Str(Object obj) {
        // Only Integer values are printed; null or any other type yields "0". For example, 12
        // gives "12", while the string "12" gives "0".
        if (Objects.isNull(obj)){
            return "0";
        }
        if (obj instanceof Integer){
            return Integer.toString((Integer) obj);
        }
        return "0";
    }
/**
     * 停止按钮处理逻辑
     */
    private void stop() {
        //弹确认
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CONFIRMACTIONID_STOP, this);
        // Keys are MessageBoxResult values that relabel the OK/Cancel buttons: Cancel means keep
        // running, and Yes means terminate.
        Map<Integer, String> btnNameMaps = new HashMap<>(3);
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("继续执行", "UploadTaskProgressPlugin_4", "hr-hspm-formplugin", new Object[0]));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("终止执行", "UploadTaskProgressPlugin_5", "hr-hspm-formplugin", new Object[0]));
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        String msg = ResManager.loadKDString("任务还没有执行完毕，您是否确认要终止执行？", "UploadTaskProgressPlugin_6", "hr-hspm-formplugin", new Object[0]);
        getView().showConfirm(
                msg,
                "",
                options,
                ConfirmTypes.Default,
                confirmCallBacks, btnNameMaps);
        // The bar is paused while the confirmation is open, so no polling or completion happens
        // until confirmCallBack restarts it or proceeds.
        stopBar();
    }

    /**
     * 停止影响后端任务
     */
    private void doStop() {
        // The bar restarts so ticks resume. Once the scheduler reports the task ended as ABORTED,
        // complete closes the form after two ticks.
        startBar();
        String taskId = getTaskId();
        if (!StringUtils.isBlank(taskId)) {
            ScheduleServiceHelper.stopTask(taskId);
            TaskClientProxy.suspend(getJobFormInfo(), taskId);
        }
    }

    /**
     * 转入后台处理逻辑
     */
    private void tranBackground() {
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CONFIRMACTIONID_BACKGROUND, this);
        Map<Integer, String> btnNameMaps = new HashMap<>(3);
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "UploadTaskProgressPlugin_7", "hr-hspm-formplugin", new Object[0]));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("后台执行", "UploadTaskProgressPlugin_8", "hr-hspm-formplugin", new Object[0]));
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        String msg = ResManager.loadKDString("任务还没有执行完毕，您是否确认要转入后台执行？", "UploadTaskProgressPlugin_9", "hr-hspm-formplugin", new Object[0]);
        getView().showConfirm(
                msg,
                "",
                options,
                ConfirmTypes.Default,
                confirmCallBacks, btnNameMaps);
        stopBar();
    }

    /**
     * 影响后端后台运行
     */
    private void doTranBackground() {
        //关闭进度窗体，任务未被监控时交由后台线程监控
        closeForm();
        // closeForm runs first, which clears the progress page link for this task. The task is
        // then registered with TaskClientProxy and monitored on a one-off background thread,
        // unless TaskClientProxy already tracks it, which avoids a second monitor.
        String taskId = getTaskId();
        if (!StringUtils.isBlank(taskId)) {
            TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
            if (!TaskClientProxy.isExistTask(taskId)) {
                TaskClientProxy.addTask(getView(), getJobFormInfo(), taskInfo);
                BackgroundTaskSubscriber subscriber = new BackgroundTaskSubscriber(RequestContext.get(), getJobFormInfo(), taskId);
                ThreadPools.executeOnce("BOSSchedule-task-background-monitor", subscriber);
            }
        }
    }

    /**
     * 设置进度条描述
     *
     * @param desc 描述
     */
    private void setProgressDesc(String desc) {
        Label lblDesc = getControl(KEY_LBLPROGRESS);
        lblDesc.setText(desc);
    }

    /**
     * 按钮可见性由调用页面传进来的任务客户端信息决定
     *
     * @param jobFormInfo 任务客户端信息
     */
    private void setButtonVisible(JobFormInfo jobFormInfo) {
        // This only ever reveals buttons; it never hides them, and it relies on afterBindData
        // having hidden both first.
        if (jobFormInfo.isCanStop()) {
            getView().setVisible(Boolean.TRUE, KEY_STOP);
        }
        if (jobFormInfo.isCanBackground()) {
            getView().setVisible(Boolean.TRUE, KEY_MIN);
        }
    }

    /**
     * 结果通过returnDataToParent返回之前,需打包
     *
     * @param taskInfo 任务信息
     */
    private void returnResult(TaskInfo taskInfo) {
        // A null package, as for a null task, means nothing is sent to the parent.
        Map<String, String> result = packageReturnResult(taskInfo);
        // 将任务结果信息返回给父页面
        if (result != null) {
            getView().returnDataToParent(result);
        }
    }

    /**
     * 打包任务结果信息
     *
     * @param taskInfo 任务信息
     * @return Map<String, String> 打包好的数据
     */
    public static Map<String, String> packageReturnResult(TaskInfo taskInfo) {
        // Null input returns null, which returnResult treats as nothing to return.
        if (taskInfo == null) {
            return null;
        }

        Map<String, String> result = new HashMap(16);
        if (taskInfo != null) {
            // The parent receives the whole TaskInfo as JSON under "taskinfo" and its end state as
            // the string "true" or "false" under "taskend".
            String taskInfoStr = SerializationUtils.toJsonString(taskInfo);
            result.put("taskinfo", taskInfoStr);
            result.put("taskend", String.valueOf(taskInfo.isTaskEnd()));
        }
        return result;
    }

    /**
     * 是否返回详细错误堆栈系统参数和配置优先
     *
     * @return 是否显示异常堆栈
     */
    private static boolean isShowStackTrace() {
        // A JVM system property of exactly "true" takes precedence. Any other value falls through
        // to the cached public parameter "showstacktrace", and the default is false when neither
        // gives an answer.
        String showStackTrace = System.getProperty("exception_showstacktrace");
        if (showStackTrace != null && "true".equals(showStackTrace)) {
            return true;
        } else {
            Map<String, Object> cache = SystemParamServiceHelper.loadPublicParametersFromCache();
            if (cache != null && cache.size() > 0) {
                Object isShowStackTrace = cache.get("showstacktrace");
                if (isShowStackTrace != null) {
                    // The parameter value is cast directly, so it must be stored as a Boolean.
                    return (Boolean) isShowStackTrace;
                }
            }
        }
        return false;
    }

}
