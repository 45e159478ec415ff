/*
 * Runs as a background schedule task. It parses the uploadInfo parameter as a JSON list of matched
 * files. It attaches each file to its target record's attachment field one at a time, reports
 * progress after each file, and stops early when asked to.
 */
package kd.hr.hspm.business.task;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.hr.hspm.common.constants.attachment.bo.UploadAttachBo;

/**
 * @Description 批量上传附件任务：把每个已匹配的文件挂到目标记录的附件字段上（参数 uploadInfo 为 UploadAttachBo 列表的 JSON）
 */
public class AttachmentUploadTask extends AbstractTask {
    private static final String HR_HSPM_BUSINESS = "hr-hspm-business";

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        List<UploadAttachBo> uploadInfo = JSONObject.parseArray((String) params.get("uploadInfo"), UploadAttachBo.class);
        // A missing list counts as zero items. The loop then never runs, so no progress is sent
        // and the percentage below never divides by zero.
        int total = uploadInfo == null ? 0 : uploadInfo.size();
        Map<String, Object> data = new HashMap<>(4);
        // isStop is checked before each item, so a stop request keeps the files already uploaded
        // and skips the rest.
        for (int i = 0; i < total && !isStop(); i++) {
            UploadAttachBo bo = uploadInfo.get(i);
            // Each item uploads exactly one file.
            AttachmentServiceHelper.upload(bo.getEntityNumber(), bo.getDataId(), bo.getAttachmentName(),
                    Collections.singletonList(bo.getAttachData()));
            data.put("valDealNum", i + 1);
            data.put("startDealNum", i + 1);
            String desc = ResManager.loadKDString("正在上传附件：{0}/{1}", "AttachmentUploadTask_0", HR_HSPM_BUSINESS, i + 1, total);
            // The percentage uses integer division: item 1 of 3 gives 33 and item 3 of 3 gives
            // 100.
            feedbackProgress((i + 1) * 100 / total, desc, data);
        }
    }
}
