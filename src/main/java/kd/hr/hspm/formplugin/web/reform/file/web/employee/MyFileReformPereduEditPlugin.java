/*
 * Adds certificate handling to the employee education-record edit form, driven by the page cache.
 * saveRelatedInfo reads the set of certificate type ids stored under finish_cert_type. For each
 * type it saves one hspm_pereduexpcert_pref record, built by buildCertTypeInfo with options from
 * createOperateOption, and caches the new key under edudataidreltype plus the type id.
 * saveAttachmentsByOperate reads those keys together with the cached attachment lists, then
 * empties finish_cert_type. After a successful saveandaddcert the parent view is refreshed, and
 * the ocrattach panel is enabled in every status except view.
 */
package kd.hr.hspm.formplugin.web.reform.file.web.employee;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.embedform.BeforeShowEmbedFormEvent;
import kd.bos.form.control.embedform.EmbedFormListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.hr.hspm.common.utils.PageCacheUtils;
import kd.sdk.hr.hspm.formplugin.reform.EmployeeDataEdit;

/**
 * 教育履历编辑
 */
public class MyFileReformPereduEditPlugin extends EmployeeDataEdit implements EmbedFormListener {

    private static final Log LOGGER = LogFactory.getLog(MyFileReformPereduEditPlugin.class);

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {

        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // Only a successful result is handled; a null or failed result goes straight to the base
        // class call at the end, which runs for every operation. operateKey must not be null,
        // since a switch on a null String throws.
        if (Objects.nonNull(operationResult) && operationResult.isSuccess()) {
            String operateKey = afterDoOperationEventArgs.getOperateKey();

            switch (operateKey) {
                case "saveandaddcert":
                    /*
                     * 后台保存学历附件：需要根据学历信息保存主键到缓存中。并且多学历主信息的情况下，需要保存多个附件，需要根据主键保存。
                     */
                    this.afterSaveData(afterDoOperationEventArgs);
                    /*
                     * 刷新父页面
                     */
                    this.getModel().setDataChanged(false);
                    // Clearing the changed flag marks the current data as saved. The parent then
                    // gets a client callback keyed by this form's id, and sendFormAction pushes
                    // the parent's queued actions to the client.
                    this.getView().getParentView().addClientCallBack(this.getView().getFormShowParameter().getFormId());
                    this.getView().sendFormAction(this.getView().getParentView());
                    /*
                     * 如果是新增分录平台不会更新鼠标焦点：为了便于附件上传成功后分录填写附件组 ，需要设置焦点到分录
                     */
                    if (HRStringUtils.equals(this.getView().getEntityId(), "hspm_pereduexp_pref")) {
                        // Only the hspm_pereduexp_pref entity gets this step. A form opened as
                        // ADDNEW is switched to EDIT and refreshed so it reloads in edit mode; any
                        // other status shows a success message instead.
                        if (this.getView().getFormShowParameter().getStatus() == OperationStatus.ADDNEW) {
                            // 状态改为编辑状态
                            this.getView().setStatus(OperationStatus.EDIT);
                            this.getView().invokeOperation("refresh");
                        } else {
                            // 否则提示保存成功
                            this.getView().showSuccessNotification(
                                    ResManager.loadKDString("保存成功。", "PereduexpinfoEditPlugin_6", "hr-hspm-formplugin", new Object[0]));
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        super.afterDoOperation(afterDoOperationEventArgs);
    }

    /**
     * 保存主信息触发
     *
     * @param pageNumber                   页面编码
     * @param dynamicObject                dynamicObject
     * @param afterDoOperationEventArgs    afterDoOperationEventArgs
     */
    protected void saveAttachmentsByOperate(String pageNumber, DynamicObject dynamicObject, AfterDoOperationEventArgs afterDoOperationEventArgs) {
        /*
         * 主信息保存触发的附件保存：说明是手动新增的学历，则需要将缓存中的与当前学历相关的附件保存信息，保存到当前附件页面
         * 技术点：缓存中多个证书类型的多个附件保存到同一个附件界面上，根据保存操作的主键标识来保存附件到对应的分录中，此操作作为补偿措施
         */
        String certTypeStr = this.getPageCache().get("finish_cert_type");
        // Both early returns leave finish_cert_type as it was; only a completed loop empties it.
        if (HRStringUtils.isEmpty(certTypeStr)) {
            return;
        }
        @SuppressWarnings("unchecked")
		Set<String> cerTypeSet = (Set) SerializationUtils.fromJsonString(certTypeStr, Set.class);
        if (CollectionUtils.isEmpty(cerTypeSet)) {
            LOGGER.warn("saveAttachmentsByOperate_empty_attach");
            return;
        }
        // Each type needs three cache entries: the attachment list under attach_key plus the type
        // id, the id map under edudataidreltype plus the type id, and that map's entry for this
        // type. A missing or empty entry skips only this type, and all but the last case are
        // logged.
        for (String typeId : cerTypeSet) {
            String gradEduAttachInfo = this.getPageCache().get("attach_key" + typeId);
            if (HRStringUtils.isEmpty(gradEduAttachInfo)) {
                LOGGER.warn("saveAttachmentsByOperate_empty_{}", typeId);
                continue;
            }
            @SuppressWarnings("unchecked")
			List<Map<String, Object>> attachments = (List<Map<String, Object>>) SerializationUtils.fromJsonString(gradEduAttachInfo, List.class);
            if (CollectionUtils.isEmpty(attachments)) {
                LOGGER.warn("saveAttachmentsByOperate_Attachment_empty_{}", typeId);
                continue;
            }
            // The shown writer of this key is saveRelatedInfo, so a type's attachments are saved
            // only after its certificate record was saved there.
            String typeAndDataId = this.getPageCache().get("edudataidreltype" + typeId);
            if (HRStringUtils.isEmpty(typeAndDataId)) {
                LOGGER.warn("saveAttachmentsByOperate_empty_{}", typeId);
                continue;
            }
            @SuppressWarnings("unchecked")
			Map<String, String> typeAndDataIdMap = (Map<String, String>) SerializationUtils.fromJsonString(typeAndDataId, Map.class);
            if (HRMapUtils.isEmpty(typeAndDataIdMap)) {
                LOGGER.warn("saveAttachmentsByOperate_certType_empty_{}", typeId);
                continue;
            }
            String pkIdStr = typeAndDataIdMap.get(typeId);
            if (HRStringUtils.isEmpty(pkIdStr)) {
                continue;
            }
            // pkIdStr must be numeric; otherwise Long.parseLong throws, which stops the remaining
            // types and leaves the marker uncleared.
            doSaveAttachments(pageNumber, dynamicObject, "attachmentpanelap_std", Long.parseLong(pkIdStr), "attachmentpanelap_std",
                    attachments);
        }
        // 处理完后清理处理标识
        this.getPageCache().put("finish_cert_type", SerializationUtils.toJsonString(new HashSet<>()));
    }

    /**
     * 学历信息拆分保存
     *
     * @param afterDoOperationEventArgs afterDoOperationEventArgs
     */
    protected void saveRelatedInfo(AfterDoOperationEventArgs afterDoOperationEventArgs) {

        // 根据他记录的证书类型，逐个进行保存操作
        String certTypeStr = this.getPageCache().get("finish_cert_type");
        // Unlike saveAttachmentsByOperate, there is no separate check for an empty set; the loop
        // simply runs zero times.
        if (HRStringUtils.isEmpty(certTypeStr)) {
            return;
        }
        // The triggering operation must be a Donothing or this cast throws. On every pass its
        // option, not certOpt, receives the savefromeduocr flag.
        OperateOption mainOperateOption = ((Donothing) afterDoOperationEventArgs.getSource()).getOption();
        // eduAttachMap accumulates across types and the whole map is written each time. For types
        // A then B, edudataidreltypeA holds {A: pkA} and edudataidreltypeB holds {A: pkA, B: pkB}.
        // Readers look up only their own type, so the extra entries are ignored.
        Map<String, String> eduAttachMap = new HashMap<>(16);
        @SuppressWarnings("unchecked")
		Set<String> cerTypeSet = (Set) SerializationUtils.fromJsonString(certTypeStr, Set.class);
        for (String cerTypeId : cerTypeSet) {
            // 变量传递，来源于学历OCR录入
            mainOperateOption.setVariableValue("savefromeduocr", "savefromeduocr");
            // 补充参数
            String gradEduInfo = this.getPageCache().get("certtype_key" + cerTypeId);
            // A non-numeric type id throws here, outside the try block, and stops the remaining
            // types. A missing certtype_key entry still yields a record with only the base fields.
            DynamicObject dynamicObject = buildCertTypeInfo(gradEduInfo, Long.parseLong(cerTypeId));
            // 新增操作
            OperateOption certOpt = createOperateOption();
            // Each certificate record is saved separately with its own option. An exception is
            // logged and the loop moves on, and a failed or empty result leaves no id cached for
            // that type.
            try {
                OperationResult operationResult = OperationServiceHelper.executeOperate("savehspm", "hspm_pereduexpcert_pref",
                        new DynamicObject[]{dynamicObject}, certOpt);
                if (operationResult != null && operationResult.isSuccess()) {
                    List<Object> successPkIds = operationResult.getSuccessPkIds();
                    if (!CollectionUtils.isEmpty(successPkIds)) {
                        String certTypePkId = String.valueOf(successPkIds.get(0));
                        // 保存当次操作聚合的附件id
                        eduAttachMap.put(cerTypeId, certTypePkId);
                        this.getPageCache().put("edudataidreltype" + cerTypeId, SerializationUtils.toJsonString(eduAttachMap));
                    }
                } else {
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("证书信息保存失败。", "MyFileReformPereduEditPlugin_0", "hr-hspm-formplugin", new Object[0]));
                }
            } catch (Exception ex) {
                LOGGER.error("invokeError", ex);
                this.getView().showErrorNotification(
                        ResManager.loadKDString("证书信息保存失败。", "MyFileReformPereduEditPlugin_0", "hr-hspm-formplugin", new Object[0]));
            }
        }
    }

    private OperateOption createOperateOption() {
        // The fileview and ermanfile references come from the home page's data entity, not this
        // form's. ermanfile must be present or the id lookups below throw.
        DynamicObject fileView = PageCacheUtils.getHomePage(getView()).getModel().getDataEntity()
                .getDynamicObject("fileview");
        OperateOption operateOption = OperateOption.create();
        // 新增操作为什么需要传递这些参数：因为教育履历附件点击后会弹框出新增界面，此时并没有入职档案页面的实时数据的实体。所以通过参数传参的方式将必要数据传递过去保存
        DynamicObject ermanfile = PageCacheUtils.getHomePage(this.getView()).getModel().getDataEntity()
                .getDynamicObject("ermanfile");
        String person = ermanfile.getString("person.id");
        String employee = ermanfile.getString("employee.id");
        String cmpemp = ermanfile.getString("cmpemp.id");
        String depemp = ermanfile.getString("depemp.id");

        operateOption.setVariableValue("person", person);
        operateOption.setVariableValue("employee", employee);
        operateOption.setVariableValue("cmpemp", cmpemp);
        operateOption.setVariableValue("depemp", depemp);
        // 兼容没有入职档案的情况
        operateOption.setVariableValue("person", String.valueOf(person));
        operateOption.setVariableValue("employee", String.valueOf(employee));
        operateOption.setVariableValue("cmpemp", String.valueOf(cmpemp));
        operateOption.setVariableValue("depemp", String.valueOf(depemp));
        // 归档视图ID传递过去
        if (fileView != null) {
            // cnfid carries the archive view's primary key as text, or 0 when the home page has no
            // fileview.
            operateOption.setVariableValue("cnfid", String.valueOf(fileView.getPkValue()));
        } else {
            // 兼容非入职场景，作为判断是否保存到入职档案
            operateOption.setVariableValue("cnfid", "0");
        }
        return operateOption;
    }

    /**
     * 构建证书类型数据
     *
     * @param gradEduInfo 学历信息
     * @param typeId      类型id
     * @return 教育履历证书类型对象
     */
    private DynamicObject buildCertTypeInfo(String gradEduInfo, Long typeId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hspm_pereduexpcert_pref");
        // A separate empty object supplies the entity's property collection, which filters the
        // cached fields below.
        DataEntityPropertyCollection properties = serviceHelper.generateEmptyDynamicObject().getDataEntityType().getProperties();
        DynamicObject dynamicObject = serviceHelper.generateEmptyDynamicObject();
        // The form's person field must be set or getLong on null throws. The current education
        // record's primary key must be a Long; it links the certificate to that record.
        DynamicObject personDy = (DynamicObject) this.getModel().getValue("person");
        long personId = personDy.getLong("id");
        dynamicObject.set("person", personId);

        Long eduId = (Long) this.getModel().getDataEntity().getPkValue();
        dynamicObject.set("pereduexp", eduId);
        // 初始状态标识
        dynamicObject.set("initstatus", "2");
        // 证书类型
        dynamicObject.set("certtype", typeId);
        // 构造证书类型数据
        if (HRStringUtils.isEmpty(gradEduInfo)) {
            return dynamicObject;
        }
        @SuppressWarnings("unchecked")
		Map<String, Object> eduInfo = (Map<String, Object>) SerializationUtils.fromJsonString(gradEduInfo, Map.class);
        if (!HRMapUtils.isEmpty(eduInfo)) {
            // Cached fields are copied unchanged, and only when the certificate entity has a
            // property of that name; an unknown key such as foo is dropped silently.
            for (Map.Entry<String, Object> entries : eduInfo.entrySet()) {
                String key = entries.getKey();
                Object value = entries.getValue();
                if (properties.containsKey(key)) {
                    dynamicObject.set(key, value);
                }
            }
        }
        return dynamicObject;
    }

    public void upload(UploadEvent evt) {
        String callbackKey = evt.getCallbackKey();
        if (!HRStringUtils.equals(callbackKey, "ocrattach")) {
            return;
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // This plugin becomes the upload listener only when the form contains an ocrattach
        // control.
        AttachmentPanel attachmentpanel =
                this.getControl("ocrattach");
        if (attachmentpanel != null) {
            attachmentpanel.addUploadListener(this);
        }
    }

    @Override
    public void remove(UploadEvent evt) {
        String callbackKey = evt.getCallbackKey();
        // Removals from ocrattach stop here, so the base class's remove handling does not run for
        // them; every other callback key is passed on.
        if (HRStringUtils.equals(callbackKey, "ocrattach")) {
            return;
        }
        super.remove(evt);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // ocr附件新增
        if (this.getView().getFormShowParameter().getStatus().equals(OperationStatus.VIEW)) {
            this.getView().setEnable(Boolean.FALSE, "ocrattach");
        } else {
            this.getView().setEnable(Boolean.TRUE, "ocrattach");
        }
    }

    public void beforeShowEmbedForm(BeforeShowEmbedFormEvent event) {
        // 动态表单插件中已经设定条件据此进行处理
        if (HRStringUtils.equals((String) this.getView().getFormShowParameter().getCustomParam("clicklink"), "1")) {
            if (event.getShowParameter() != null) {
                // 嵌入页面设为查看状态
                event.getShowParameter().setCustomParam("parent_status", OperationStatus.VIEW);
            }
        }
    }
}
