/*
 * Drives an education-record edit form. Clicking a label opens a modal attachment form for
 * certificate types. After the "saveandaddcert" operation on entity "hspm_pereduexpinfo_reform",
 * it copies attachments held in the page cache onto the matching certificate records. The page
 * cache links these steps: "finish_cert_type" holds a JSON set of certificate-type ids, and
 * "attach_key" plus a type id holds that type's attachment list. afterBindData records the
 * certificate types already stored for the loaded record through ManFileFormMobHelper, and
 * beforeBindData initialises that cache for entity "hspm_pereduexp_pref".
 */
package kd.hr.hspm.formplugin.web.reform.file.web.manage;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hspm.business.domian.repository.infoclassify.PereduexpinfoRepository;
import kd.hr.hspm.business.domian.service.infoclassify.IPereduexpinfoService;
import kd.sdk.hr.hspm.business.service.AttacheHandlerService;
import kd.sdk.hr.hspm.common.reform.ManFileFormMobHelper;

public class FileReformEduUploadPlugin extends HRDataBaseEdit {

    /**
     * Key of the label whose click opens the certificate-type attachment popup; registerListener
     * attaches the listener and click matches on it.
     */
    private static final String LABEL_HREFADDCERT = "reformhrefaddcert";
    private final IPereduexpinfoService pereduexpinfoService = IPereduexpinfoService.getInstance();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The cast assumes the control under this key is a Label; without addClickListener, click
        // would never see its events.
        Label hrefaddcertLabel = (Label) this.getView().getControl(LABEL_HREFADDCERT);
        hrefaddcertLabel.addClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (HRStringUtils.equals(LABEL_HREFADDCERT, key)) {
            // The id set comes from ManFileFormMobHelper for this view with the value "1", the
            // same value afterBindData stores for certificate types already saved, and is handed
            // to the popup.
            Set<String> educerttypeIdSet = ManFileFormMobHelper.hasAttachmentEducerttypeIdSet(this.getView(), "1");
            FormShowParameter showParameter = openEducerttypeAttachForm(educerttypeIdSet);
            this.getView().showForm(showParameter);
        }
    }

    private FormShowParameter openEducerttypeAttachForm(Set<String> educerttypeIdSet) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hspm_reformeduattach");
        // The set is sent as a JSON string, so the popup must parse custom param
        // "hasReformAttachEducerttype" back into ids.
        showParameter.setCustomParam("hasReformAttachEducerttype", SerializationUtils.toJsonString(educerttypeIdSet));
        // The callback id "choosereformEducerttypeCloseCallBack" is what this plugin receives when
        // the popup closes.
        showParameter.setCloseCallBack(new CloseCallBack(this, "choosereformEducerttypeCloseCallBack"));
        showParameter.setHasRight(true);
        OpenStyle style = getOpenStyle();
        showParameter.setOpenStyle(style);
        return showParameter;
    }

    /**
     * 设置弹窗样式
     */
    private OpenStyle getOpenStyle() {
        OpenStyle style = new OpenStyle();
        StyleCss cssValue = new StyleCss();
        // Fixed 880 by 600 pixel modal, built fresh for each popup.
        cssValue.setWidth("880px");
        cssValue.setHeight("600px");
        style.setInlineStyleCss(cssValue);
        style.setShowType(ShowType.Modal);
        return style;
    }

    /**
     * 保存并新增后，操作附件
     *
     * @param afterDoOperationEventArgs 参数
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {

        super.afterDoOperation(afterDoOperationEventArgs);

        String operateKey = afterDoOperationEventArgs.getOperateKey();

        String entityId = this.getView().getEntityId();

        // Both the operation key and the entity id must match; any other save or form leaves the
        // cached attachments untouched.
        if ("saveandaddcert".equals(operateKey) && "hspm_pereduexpinfo_reform".equals(entityId)
                && afterDoOperationEventArgs.getOperationResult() != null
                && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            //可以自动识别的类型已保存的附件，保存到任职资格附件中
            doOperationOcrAttachement();
        }
    }

    private void doOperationOcrAttachement() {

        // An empty or missing entry means no type has attachments to copy, and the method returns
        // without resetting the cache.
        String existTypeIdStr = (String) getPageCache().get("finish_cert_type");

        if (HRStringUtils.isEmpty(existTypeIdStr)) {
            return;
        }

        DynamicObject dataEntity = this.getModel().getDataEntity();

        Long pkId = (Long) dataEntity.getPkValue();
        //存在对应的任职资格附件
        Set<String> existTypeIds = SerializationUtils.fromJsonString(existTypeIdStr, Set.class);

        // Each type is handled on its own and skipped when it has no certificate row or no cached
        // attachments. After the loop, "finish_cert_type" is reset to an empty JSON set so a later
        // save does not copy the same files again, while the "attach_key" entries stay in the
        // cache.
        for (String typeId : existTypeIds) {
            // Long.parseLong throws NumberFormatException if a cached id is not numeric, which
            // aborts the whole loop.
            DynamicObject certDy = pereduexpinfoService.getPereduexpcertIdByPereduexpIdAndCerttypeId(pkId, Long.parseLong(typeId));
            if (certDy == null) {
                continue;
            }
            long certId = certDy.getLong("id");
            // Per-type cache key, for example type "123" is read from "attach_key123".
            String gradEduAttachInfo = (String) getPageCache().get("attach_key" + typeId);
            if (HRStringUtils.isEmpty(gradEduAttachInfo)) {
                continue;
            }
            List<Map<String, Object>> attachments = SerializationUtils.fromJsonString(gradEduAttachInfo, List.class);
            if (CollectionUtils.isEmpty(attachments)) {
                continue;
            }
            // Attachments are keyed by panel "attachmentpanelap_std" and written to entity
            // "hrpi_pereduexpcert" under the certificate's id.
            Map<String, Object> attachmentInfo = new HashMap<>(16);
            attachmentInfo.put("attachmentpanelap_std", attachments);
            //保存上传的附件到任职资格中
            AttacheHandlerService.getInstance().invokeAttachment("hrpi_pereduexpcert", certId, "", attachmentInfo);
        }

        //清空缓存
        getPageCache().put("finish_cert_type", SerializationUtils.toJsonString(new HashSet<>()));
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        //初始化任职资格对应的附件类型缓存
        if ("hspm_pereduexp_pref".equals(this.getView().getEntityId())) {
            ManFileFormMobHelper.initAdvconapCert(this.getView());
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The "ocrattach" control is disabled only in VIEW status and enabled in every other
        // status.
        if (this.getView().getFormShowParameter().getStatus().equals(OperationStatus.VIEW)) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"ocrattach"});
        } else {
            this.getView().setEnable(Boolean.TRUE, new String[]{"ocrattach"});
        }

        // The cast assumes this plugin runs on a BillView.
        BillView view = (BillView) this.getView();
        OperationStatus operationStatus = view.getStatus();

        // 新增状态，无缓存
        if (operationStatus == OperationStatus.ADDNEW) {
            // A new record has no stored certificates, so there is nothing to mark.
            return;
        }

        // 查出任职资格及附件类型
        DynamicObject dataEntity = this.getModel().getDataEntity();
        Long pkId = (Long) dataEntity.getPkValue();
        // Loads this record's certificates with only the listed fields; an empty result leaves the
        // cache as it is.
        DynamicObject[] dbDyArr = PereduexpinfoRepository.getInstance().queryPereduexpcertByPereduexpIdList(Collections.singletonList(pkId), "id,person,boid,sourcevid,certtype");
        if (HRArrayUtils.isEmpty(dbDyArr)) {
            return;
        }

        // 缓存中初始化任职资格附件类型 ID
        for (DynamicObject dy : dbDyArr) {
            String cerTypeId = dy.getString("certtype.id");
            // Each stored certificate type is marked with "1", so click later reports it as
            // already having attachments.
            ManFileFormMobHelper.putAdvconapCert(this.getView(), cerTypeId, "1");
        }
    }

}
