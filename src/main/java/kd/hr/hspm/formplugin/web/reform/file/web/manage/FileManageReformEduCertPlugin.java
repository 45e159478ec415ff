/*
 * Edit form for one certificate row under an education record, opened from the certificate list.
 * On a new record it copies the education record id and person id from two views up. It limits
 * certtype choices to types not already used by other current certificates of that record or
 * listed in the parent's hasReformAttachEducerttype cache. Clicking save or savehspm sets an ok
 * flag; if the form closes with that flag and a chosen type, the type id is left in the parent
 * list's cache as addcertid for its close callback. Each upload is passed, with the chosen type,
 * to EduOCRHelper.
 */
package kd.hr.hspm.formplugin.web.reform.file.web.manage;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hspm.formplugin.web.schedule.utils.EduOCRHelper;

/**
 * 学历分录档案引入证书插件
 */
public class FileManageReformEduCertPlugin extends HRDataBaseEdit implements UploadListener, BeforeF7SelectListener {

    /**
     * Helper for hrpi_pereduexpcert, queried in beforeF7Select to collect the certificate types
     * already attached to the same education record.
     */
    private final HRBaseServiceHelper HRPI_PEREDUEXPCERT_SERVICE_HELPER = new HRBaseServiceHelper("hrpi_pereduexpcert");

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        if (formShowParameter.getStatus() == OperationStatus.ADDNEW) {
            IFormView parentView = getView().getParentView();
            // The education record sits two levels up the view chain; its id and its person's id
            // become this certificate's defaults.
            DynamicObject dataEntity = parentView.getParentView().getModel().getDataEntity();
            getModel().setValue("pereduexp", dataEntity.getLong("id"));
            getModel().setValue("person", dataEntity.getLong("person" + "." + "id"));
            // Resetting the changed flag stops these defaults alone from marking the new form as
            // modified.
            getModel().setDataChanged(false);

        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The attachment panel is enabled on every bind, whatever the form's status.
        getView().setEnable(Boolean.TRUE, "attachmentpanelap_std");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // After a successful save the dirty flag is cleared before closing, so the close is not
        // held by a change check; pending actions are then sent to the parent view.
        if (operationResult != null && operationResult.isSuccess()) {
            if (HRStringUtils.equals("save", operateKey)) {
                getModel().setDataChanged(false);
                getView().invokeOperation("close");
                getView().sendFormAction(getView().getParentView());
            }
        } else if (HRStringUtils.equals("save", operateKey) || HRStringUtils.equals("savehspm", operateKey)) {
            getView().getPageCache().remove("ok");
        }
    }

    @Override
    public void upload(UploadEvent evt) {
        Object[] urls = evt.getUrls();
        //取最后上传的文件地址
        String url = (String) ((Map) urls[urls.length - 1]).get("url");
        DynamicObject certtype = (DynamicObject) getModel().getDataEntity().getDynamicObject("certtype");
        // Without a selected certificate type no OCR call is made.
        if (certtype != null) {
            long certtypeLong = certtype.getLong("id");
            EduOCRHelper.setOCRValue(getView(), String.valueOf(certtypeLong), url);
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String operationKey = evt.getOperationKey();
        if ("save".equals(operationKey) || "savehspm".equals(operationKey)) {
            // The ok flag marks a save click and is cleared again if that save fails; beforeClosed
            // uses it to decide whether to report the type to the parent list.
            getView().getPageCache().put("ok", "1");
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        String clickOk = getView().getPageCache().get("ok");
        DynamicObject certtype = (DynamicObject) getModel().getDataEntity().getDynamicObject("certtype");
        // Both the flag and a selected type are needed; closing without a save click leaves the
        // parent's addcertid unset.
        if (HRStringUtils.isNotEmpty(clickOk) && certtype != null) {
            long certTypeId = certtype.getLong("id");
            getView().getParentView().getPageCache().put("addcertid", String.valueOf(certTypeId));
        }

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        AttachmentPanel control = (AttachmentPanel) this.getControl("attachmentpanelap_std");
        if (control != null) {
            control.addUploadListener(this);
        }
        // Listening on the tbmain1 toolbar is what lets beforeItemClick see the save clicks.
        addItemClickListeners(new String[]{"tbmain1"});
        BasedataEdit certType = (BasedataEdit)getControl("certtype");
        if (certType == null) {
            return;
        }
        certType.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        switch (fieldKey) {
            case "certtype":
                // pereduexp is set in beforeBindData for new records, so the lookup always has an
                // education record to filter by in that case.
                long pereduexpId = getModel().getDataEntity().getDynamicObject("pereduexp").getLong("id");
                QFilter pereduexpcertFilter = new QFilter("pereduexp", "=", pereduexpId);
                pereduexpcertFilter.and(new QFilter("iscurrentversion", "=", "1"));
                // Current-version rows are always required; outside the hspm_pereduexpcert_pref
                // entity the query also requires datastatus 1.
                if (!HRStringUtils.equals("hspm_pereduexpcert_pref", getView().getEntityId())) {
                    pereduexpcertFilter.and(new QFilter("datastatus", "=", "1"));
                }
                DynamicObject[] query = HRPI_PEREDUEXPCERT_SERVICE_HELPER.query("certtype", pereduexpcertFilter.toArray());
                if (query == null) {
                    return;
                }
                // Collects the type ids already in use, then removes this record's own type so an
                // existing certificate can keep its current type.
                Set<Long> longSet = Arrays.stream(query).map(dy -> dy.getLong("certtype.id")).collect(Collectors.toSet());
                DynamicObject dynamicObject = (DynamicObject) getModel().getDataEntity().getDynamicObject("certtype");
                if (dynamicObject != null) {
                    long idSelf = dynamicObject.getLong("id");
                    longSet.remove(idSelf);
                }
                String hasAttachEducerttype = getView().getParentView().getPageCache().get("hasReformAttachEducerttype");
                Set<String> existTypeSet;
                if (HRStringUtils.isEmpty(hasAttachEducerttype)) {
                    existTypeSet = new HashSet<>();
                } else {
                    existTypeSet = (Set<String>) SerializationUtils.fromJsonString(hasAttachEducerttype, Set.class);
                }
                // Cached ids are strings and are parsed to long before merging: query {501,503}
                // with own type 501 leaves {503}, and cached {"502"} gives {502,503}.
                for (String existTypeId : existTypeSet) {
                    longSet.add(Long.parseLong(existTypeId));
                }
                // The F7 picker then lists only types whose id is outside the collected set.
                QFilter qFilter = new QFilter("id", "not in", longSet);
                beforeF7SelectEvent.addCustomQFilter(qFilter);
                break;
            default:
                break;
        }
    }
}
