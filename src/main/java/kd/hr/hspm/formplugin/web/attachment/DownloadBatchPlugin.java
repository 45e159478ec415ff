/*
 * Edit-form plugin for the batch attachment download tab. The "download" operation checks the
 * picked naming rule with checkNameRule, which shows a tip when no rule is picked or on the first
 * entry that breaks a rule and cancels, and then dispatches the download task for the "ids" it
 * was opened with. closedCallBack handles the child form closed under action id "download". It pulls a download URL out of the
 * returned task JSON, starts the browser download, and then asks the parent view to run
 * "batchexport" again, flagged as a callback.
 */
package kd.hr.hspm.formplugin.web.attachment;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hspm.business.attach.enums.AttachNameRuleEntryTypeEnum;
import kd.hr.hspm.business.task.AttachmentDownloadTask;
import kd.hr.hspm.business.util.DispatchUtil;

/**
 * 批量下载附件页签
 */
public class DownloadBatchPlugin extends HRDataBaseEdit {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate)args.getSource();
        String operationKey = op.getOperateKey();
        if (HRStringUtils.equals(operationKey, "download")) {
            DynamicObject nameRule = getModel().getDataEntity().getDynamicObject("namerule");
            if (!checkNameRule(nameRule)) {
                args.setCancel(true);
                return;
            }
            Map<String, Object> params = new HashMap<>(4);
            params.put("ids", getView().getFormShowParameter().getCustomParam("ids"));
            params.put("namerule", nameRule.getPkValue());
            String title = ResManager.loadKDString("批量下载附件", "DownloadBatchPlugin_3", "hr-hspm-formplugin");
            DispatchUtil.dispatch(this, params, AttachmentDownloadTask.class.getName(), title, false, "download");
        }
    }

    /**
     * description: 校验命名规则 true 规则可用，false 不可用
     * @param nameRule 命名规则
     * @return boolean
     */
    private boolean checkNameRule(DynamicObject nameRule) {
        if (nameRule == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择命名规则。", "DownloadBatchPlugin_4", "hr-hspm-formplugin"));
            return false;
        }
        DynamicObjectCollection cols = nameRule.getDynamicObjectCollection("entryentity");
        for(DynamicObject entry : cols){
            String type = entry.getString("attributetype");
            String attribute = entry.getString("valueatribute");
            boolean nameField = "name".equals(attribute);
            boolean numberField = "number".equals(attribute);
            if(AttachNameRuleEntryTypeEnum.TYPE_PERSON_FIELD.getTypeStr().equals(type)){
                if(!nameField && !numberField){
                    String mes = ResManager.loadKDString("命名规则人员字段只能选择姓名或工号，请更换命名规则。", "DownloadBatchPlugin_1", "hr-hspm-formplugin");
                    this.getView().showTipNotification(mes);
                    return false;
                }
            }
            if(AttachNameRuleEntryTypeEnum.TYPE_ITEM_FIELD.getTypeStr().equals(type)){
                if(!nameField){
                    String mes = ResManager.loadKDString("命名规则标准附件类型字段只能选择名称，请更换命名规则。", "DownloadBatchPlugin_2", "hr-hspm-formplugin");
                    this.getView().showTipNotification(mes);
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        if (HRStringUtils.equals(actionId, "download")) {
            // The map is expected to match DownloadTaskProgressPlugin.packageReturnResult:
            // "taskinfo" holds the serialized TaskInfo, whose "data" field is itself a JSON string
            // carrying "url". A null map, meaning nothing was returned, skips the download.
            Map<String, String> returnData = (Map<String, String>)event.getReturnData();
            if (returnData != null) {
                String infoStr = returnData.get("taskinfo");
                JSONObject info = JSONObject.parseObject(infoStr);
                String dataStr = (String) info.get("data");
                JSONObject data = JSONObject.parseObject(dataStr);
                String url = (String) data.get("url");
                getView().download(url);

                OperateOption operateOption = OperateOption.create();
                // The "isCallBack" variable lets the parent's batchexport operation tell this
                // re-invocation apart from a user-started one.
                operateOption.setVariableValue("isCallBack", "true");
                getView().getParentView().invokeOperation("batchexport", operateOption);

            }
        }
    }
}
