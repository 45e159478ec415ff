/*
 * Mobile form plugin for a person's contact details in the hrpi_percontact entity. Before binding,
 * it loads stored values for the person passed in the show parameter. It then picks view or edit
 * status from the cus_status custom parameter. The edit button switches to edit and refreshes. The
 * save button first runs a phone uniqueness check, a personal-email format and uniqueness check,
 * and a business-email format check, in that order, and stops at the first failure; only then does
 * it run the cross-entity save. The same checks also run as each field changes, and the two
 * private helpers show their own notifications.
 */
package kd.hr.hspm.formplugin.web.mobile.absbase;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hspm.business.util.UniquenessCheckUtil;
import kd.sdk.hr.hspm.business.service.AttacheHandlerService;
import kd.sdk.hr.hspm.common.utils.PropertyHelper;

public class ContactDrawMobilePlugin extends kd.hr.hspm.formplugin.web.reform.file.mobile.form.ManFileFormMobileCommonPlugin {
    private static Log logger = LogFactory.getLog(ContactDrawMobilePlugin.class);

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs args) {
        // Attachment parameters for hrpi_percontact are put on the show parameter before the
        // superclass builds the custom control metadata, so they are present when the controls are
        // drawn.
        FormShowParameter formShowParameter = (FormShowParameter) args.getSource();
        // 附件
        AttacheHandlerService.getInstance().buildUniqueParam(formShowParameter, "hrpi_percontact");
        super.loadCustomControlMetas(args);
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);

        // 来源form的值
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        // 关联实体处理
        setValueFromDb(formShowParameter, "hrpi_percontact", "person");

        // Any cus_status other than cus_edit, including a missing one, opens the form read-only.
        String status = (String) getView().getFormShowParameter().getCustomParam("cus_status");
        if ("cus_edit".equals(status)) {
            this.getView().setStatus(OperationStatus.EDIT);
        } else {
            this.getView().setStatus(OperationStatus.VIEW);
        }
        // Loading values from the database marks the model as changed, so the flag is cleared here
        // to keep the loaded data from counting as user edits.
        getModel().setDataChanged(false);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control source = (Control) evt.getSource();

        // Storing cus_edit before the refresh means that if beforeBindData runs again for the
        // refresh, it reads cus_edit and keeps the edit status instead of falling back to view.
        if ("btn_edit".equals(source.getKey())) {// 按钮为编辑
            // 设置状态为编辑
            getView().setStatus(OperationStatus.EDIT);
            // 设置编辑态参数
            getView().getFormShowParameter().setCustomParam("cus_status", "cus_edit");
            // 刷新视图（编辑状态下）
            getView().invokeOperation("refresh");
            getView().updateView();

        } else if ("btn_save".equals(source.getKey())) {// 按钮为保存
            // 获取数据实体
            DynamicObject dy = getModel().getDataEntity();

            // 手机唯一性校验
            if (PropertyHelper.existProperty(dy, "hrpi_percontact-phone")
                    && !this.checkUniqueness(dy.getString("hrpi_percontact-phone"), 1)) {
                // A field is checked only when the entity has that property, and a blank phone
                // passes because checkUniqueness returns true for empty values.
                return;
            }

            // 校验个人邮箱格式和唯一性
            if (PropertyHelper.existProperty(dy, "hrpi_percontact-peremail")) {
                // 格式校验
                if (checkMailError(dy.getString("hrpi_percontact-peremail"), "0")) {
                    // checkMailError returns true on an error, which is the opposite sense of
                    // checkUniqueness, so the two results are tested differently.
                    return;
                }
                // 唯一性校验
                if (!checkUniqueness(dy.getString("hrpi_percontact-peremail"), 3)) {
                    return;
                }
            }
            // 校验公司邮箱格式
            if (PropertyHelper.existProperty(dy, "hrpi_percontact-busemail")) {
                if (checkMailError(dy.getString("hrpi_percontact-busemail"), "1")) {
                    return;
                }
            }

            // 跨实体保存或更新
            acrossEntitySaveOrUpdate();

        }
    }

    @Override
    protected Map<String, Object> diffDialogOrForm() {
        Map<String, Object> diffMap = super.diffDialogOrForm();
        diffMap.put("isdia", Boolean.FALSE);
        diffMap.put("across_entity", "across_entity");
        return diffMap;
    }

    @Override
    protected void drawFormTitleFlex(int index, List<Map<String, Object>> groups, FlexPanelAp flexPanelAp,
                                     boolean isNeedTitle) {
        // The caller's isNeedTitle is ignored and true is always passed, so the base class always
        // draws a title.
        super.drawFormTitleFlex(index, groups, flexPanelAp, true);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String name = args.getProperty().getName();
        if ("hrpi_percontact-phone".equals(name)) {
            // Only the first entry of the change set is inspected.
            Object value = args.getChangeSet()[0].getNewValue();
            if (value != null && HRStringUtils.isNotEmpty(value.toString()))// 值不为空，执行校验，反之，不校验
                checkUniqueness(value.toString(), 1);
        }
        // 校验邮箱格式和唯一
        else if ("hrpi_percontact-peremail".equals(name)) {
            Object value = args.getChangeSet()[0].getNewValue();
            if (value != null && HRStringUtils.isNotEmpty(value.toString())) {
                checkMailError(value, "0");
                checkUniqueness(value.toString(), 3);
            }
        }
        // 校验邮箱格式
        else if ("hrpi_percontact-busemail".equals(name)) {
            Object emailObj = args.getChangeSet()[0].getNewValue();
            // There is no emptiness guard for the business email here, because checkMailError
            // itself ignores null and empty values.
            checkMailError(emailObj, "1");
        }
    }

    /**
     * 邮箱格式校验
     */
    private boolean checkMailError(Object emailObj, String type) {
        // Returns true only when the value is non-null, non-empty and not a valid email. Type "1"
        // selects the company-email message and type "0" the personal-email message; any other
        // type leaves the message null. For example, "abc" with type "0" shows the personal-email
        // tip and returns true, while null or "" returns false without a notice.
        String error = null;
        // 邮箱格式校验
        if (emailObj != null && HRStringUtils.isNotEmpty(emailObj.toString()) && !StringUtils.isEmail(emailObj.toString())) {
            if ("1".equals(type)) {
                error = ResManager.loadKDString("“公司电子邮箱”格式不正确，请修改。", "ContactDrawMobilePlugin_1",
                        "hr-hspm-formplugin",
                        new Object[0]);
            } else if ("0".equals(type)) {
                error = ResManager.loadKDString("“个人电子邮箱”格式不正确，请修改。", "ContactDrawMobilePlugin_0",
                        "hr-hspm-formplugin",
                        new Object[0]);
            }
            this.getView().showTipNotification(error);

            return true;
        }

        return false;
    }

    /**
     * 验证手机、个人邮箱唯一性
     */
    private boolean checkUniqueness(String value, int type) {
        // Empty values count as unique. The person id comes from the person custom parameter. Type
        // 1 checks the phone and type 3 the personal email; any other type leaves the result null,
        // so the method returns true. A failed check shows the tuple's second item as an error and
        // returns false.
        if (HRStringUtils.isNotEmpty(value)) {
            Long personid = HRJSONUtils.getLongValOfCustomParam(this.getView().getFormShowParameter()
                    .getCustomParam("person"));
            Tuple<Boolean, String> checkResult = null;
            if (1 == type)
                checkResult = UniquenessCheckUtil.checkPhone(personid, value, false);
            else if (3 == type) {
                checkResult = UniquenessCheckUtil.checkPerEmail(personid, value, false);
            }
            if (checkResult != null && !checkResult.item1) {
                getView().showErrorNotification(checkResult.item2);
                return false;
            } else {
                return true;
            }
        }
        return true;
    }

}
