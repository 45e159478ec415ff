package kd.hr.hspm.business.util;

import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.form.JobFormInfo;

/**
 * @Description 后台任务调度：打开附件上传或下载的进度界面，由进度界面启动任务，关闭时以 actionId 回调发起插件
 */
public class DispatchUtil {
    private static final String UPLOAD_PROGRESS_FORM = "hspm_uploadtaskprogress";
    private static final String DOWNLOAD_PROGRESS_FORM = "hspm_downloadtaskprogress";

    /**
     * @param params    the task's parameters
     * @param className the task class
     * @param upload    true: the upload progress form, false: the download one
     * @param actionId  the close callback's action id on the plugin
     */
    public static void dispatch(AbstractFormPlugin plugin, Map<String, Object> params, String className, String title,
                                boolean upload, String actionId) {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId("hspm");
        jobInfo.setName(title);
        jobInfo.setTaskClassname(className);
        jobInfo.setParams(params);
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setCaption(title);
        jobFormInfo.setCanStop(true);
        jobFormInfo.setCanBackground(true);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(upload ? UPLOAD_PROGRESS_FORM : DOWNLOAD_PROGRESS_FORM);
        parameter.setCaption(title);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("sch_clientjobinfo", SerializationUtils.toJsonString(jobFormInfo));
        parameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
        plugin.getView().showForm(parameter);
    }
}
