/*
 * Drives the mobile education-experience form. New records take their person from the home page,
 * and the chosen graduate school controls whether the schoolrecord field is shown, editable or
 * filled with "-". Admission and graduation dates are checked for order, and an existing record's
 * highest-degree flag is locked once it is set. The school picker lists only current versions. The
 * ocrattach panel is kept out of the multi-view handling and out of the inherited remove handling.
 * After a successful savehspm or saveandaddcert, attachments whose uids are cached under
 * needremoveuid are deleted.
 */
package kd.hr.hspm.formplugin.web.reform.file.mobile.form;

import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hspm.formplugin.web.infoclassify.pereduexpinfo.PereduexpcertDynHelper;
import kd.sdk.hr.hspm.common.utils.PageCacheUtils;

/**
 * <p>教育经历移动端单据编辑界面</p>
 */
public class EduExpMobNewEditPlugin extends ManFileFormMobileCommonPlugin implements BeforeF7SelectListener {
    private static final Log LOGGER = LogFactory.getLog(EduExpMobNewEditPlugin.class);

    @Override
    public void afterCreateNewData(EventObject e) {
        // A new record starts with the person taken from the home page.
        setPersonId();
    }

    /**
     * 从首页带入人员
     */
    private void setPersonId() {
        // The home page's data entity must carry a person for the new record to be linked to it.
        DynamicObject personDyn = PageCacheUtils.getHomePage(this.getView()).getModel().getDataEntity().getDynamicObject("person");
        this.getModel().setValue("person", personDyn);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    @Override
    protected List<String> getMulViewIgnoreFieldList() {
        List<String> mulViewIgnoreFieldList = super.getMulViewIgnoreFieldList();
        // ocrattach is added so that multi-view handling skips the attachment panel.
        mulViewIgnoreFieldList.add("ocrattach");

        return mulViewIgnoreFieldList;
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // Passing false keeps an existing school record on load; only a user change of school
        // clears it.
        this.ifSchoolChanged(false);
        this.setIsHighestDegreeEnable();
        // Clears the dirty flag because ifSchoolChanged may have written "-" into schoolrecord
        // during binding.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void remove(UploadEvent evt) {
        String callbackKey = evt.getCallbackKey();
        // Removals from ocrattach are not passed to the inherited handler.
        if (!HRStringUtils.equals(callbackKey, "ocrattach")) {

            super.remove(evt);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String name = args.getProperty().getName();
        // Only the first change in the set is examined.
        ChangeData changeData = args.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        if (newValue != null) {
            switch (name) {
                case "graduateschool":
                    this.ifSchoolChanged(true);
                    break;
                case "admissiondate":
                case "gradutiondate":
                    this.checkDate();
                    break;
                // A value of 1 only shows a tip that this entry will become the highest degree;
                // nothing is blocked.
                case "ishighestdegree":
                    String isHighestDegree = String.valueOf(newValue);
                    if (HRStringUtils.equals(isHighestDegree, "1")) {
                        String showMessage = ResManager.loadKDString("该学历将成为最高学历。", "EducationExpEditPlugin_8", "hr-hspm-formplugin", new Object[0]);
                        this.getView().showTipNotification(showMessage);
                    }
            }
        } else if (HRStringUtils.equals(name, "graduateschool")) {
            this.getView().setVisible(false, new String[]{"schoolrecord"});
        }

        // The inherited handler runs after this local handling, for every field.
        super.propertyChanged(args);
    }

    /**
     * schoolrecord is disabled first, and the later branches run only if the entity type has that
     * field and a school is chosen. The one fixed school id makes the field visible and editable,
     * and optionally clears it. Any other school sets it to "-" and keeps it disabled. With no
     * school, the field stays disabled and its value is untouched.
     */
    private void ifSchoolChanged(boolean clearSchoolRecord) {
        this.getView().setEnable(false, new String[]{"schoolrecord"});
        DynamicObject data = this.getModel().getDataEntity();
        DynamicObject graduateSchool = data.getDynamicObject("graduateschool");
        boolean isContainsRecord = this.getModel().getDataEntityType().getAllFields().containsKey("schoolrecord");
        if (isContainsRecord && graduateSchool != null) {
            if (1386848073895945216L == graduateSchool.getLong("id")) {
                this.getView().setVisible(true, new String[]{"schoolrecord"});
                this.getView().setEnable(true, new String[]{"schoolrecord"});
                if (clearSchoolRecord) {
                    this.getModel().setValue("schoolrecord", "");
                }
            } else {
                this.getModel().setValue("schoolrecord", "-");
                this.getView().setEnable(false, new String[]{"schoolrecord"});
            }
        }
    }

    private void setIsHighestDegreeEnable() {
        // Only existing records lock the flag; on a new record it stays editable.
        if (!OperationStatus.ADDNEW.equals(this.getView().getFormShowParameter().getStatus())) {
            if ("1".equals(this.getModel().getDataEntity().getString("ishighestdegree"))) {
                this.getView().setEnable(Boolean.FALSE, new String[]{"ishighestdegree"});
            }
        }
    }

    /**
     * Returns false only when both fields exist, both dates are set and admission falls after
     * graduation; the same day on both passes. A missing field or null date returns true.
     */
    private boolean checkDate() {
        if (!this.isFieldExist("admissiondate")) {
            return true;
        } else {
            DynamicObject data = this.getModel().getDataEntity();
            Date admissionDate = data.getDate("admissiondate");
            if (admissionDate != null) {
                if (!this.isFieldExist("gradutiondate")) {
                    return true;
                }

                Date graduateDate = data.getDate("gradutiondate");
                if (graduateDate != null && admissionDate.compareTo(graduateDate) > 0) {
                    String showMessage = ResManager.loadKDString("入学日期应早于毕业日期。", "EducationExpEditPlugin_7", "hr-hspm-formplugin", new Object[0]);
                    this.getView().showErrorNotification(showMessage);
                    return false;
                }
            }

            return true;
        }
    }

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        BasedataEdit graduateSchoolBd = (BasedataEdit) this.getView().getControl("graduateschool");
        // Registering here routes the graduate-school picker through beforeF7Select.
        graduateSchoolBd.addBeforeF7SelectListener(this);
        AttachmentPanel attachmentpanel = (AttachmentPanel) this.getControl("ocrattach");
        // The attachment panel may be absent from a layout, so its upload listener is only added
        // when the control exists.
        if (attachmentpanel != null) {
            attachmentpanel.addUploadListener(this);
        }
    }

    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        if ("graduateschool".equals(fieldKey)) {
            List<QFilter> customQFilters = beforeF7SelectEvent.getCustomQFilters();
            // Limits the picker to current-version schools.
            customQFilters.add(new QFilter("iscurrentversion", "=", "1"));
        }
    }

    @Override
    public void upload(UploadEvent evt) {
        String callbackKey = evt.getCallbackKey();
        if (!HRStringUtils.equals(callbackKey, "ocrattach")) {
            return;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if (Objects.nonNull(operationResult) && operationResult.isSuccess()) {
            if ("saveandaddcert".equals(operateKey)) {
                // Marks the page cache so that a save-and-add-certificate is recorded as done
                // before the cached attachments are cleaned up.
                this.getPageCache().put("saveandaddcert", "ok");
                this.deleteOcrAttachmentField();
            } else if ("savehspm".equals(operateKey)) {
                this.deleteOcrAttachmentField();
            }
        }

    }

    /**
     * Reads a JSON set of attachment uids from the page cache and deletes those attachments in one
     * filter. A missing or empty value does nothing. Any error is logged and not rethrown, so a
     * cleanup failure does not escape afterDoOperation.
     */
    private void deleteOcrAttachmentField() {
        try {
            String attachId = this.getPageCache().get("needremoveuid");
            if (!HRStringUtils.isNotEmpty(attachId)) {
                return;
            }

            Set<String> attachSet = (Set) SerializationUtils.fromJsonString(attachId, Set.class);
            if (!CollectionUtils.isEmpty(attachSet)) {
                PereduexpcertDynHelper.BD_ATTACHMENT_HELPER.deleteByFilter(new QFilter[]{new QFilter("uid", "in", attachSet)});
            }

        } catch (Exception ex) {
            LOGGER.error("deleteOcrAttachmentField#Error", ex);
        }
    }
}
