/*
 * Styles of the fields of the file pages: the mark of a field whose changes need approval and the
 * mark of a field the approver did not pass; the marks of the certificate types an education record
 * has attachments for; the info-group configuration of the mobile forms (the home's "cnfjson", a
 * form's "params": groups, each with its fields), the home display and the pages the forms and
 * lists open.
 */
package kd.sdk.hr.hspm.common.reform;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.hr.hspm.common.utils.ApprovalEntityUtils;
import kd.sdk.hr.hspm.common.utils.CommonUtil;
import kd.sdk.hr.hspm.common.utils.PageCacheUtils;
import kd.bos.form.ShowType;
import kd.bos.list.IListView;
import kd.sdk.hr.hspm.common.utils.ParamAnalysisUtil;

public class ManFileFormMobHelper {

    public static List<Map<String, Object>> getGroups(Map<String, Object> tabList) {
        return ParamAnalysisUtil.getGroups(tabList);
    }

    public static List<Map<String, Object>> getFields(Map<String, Object> group) {
        return ParamAnalysisUtil.getFields(group);
    }

    /** The name of the info group whose mobile page is the bill form, in the configuration's main entries. */
    public static String getGroupNameByMulView(List<Map<String, Object>> mainEntry, String billFormId) {
        for (Map<String, Object> entry : mainEntry) {
            if (billFormId.equalsIgnoreCase(getMobileFormId(entry))) {
                return (String) entry.get("groupname");
            }
        }
        return null;
    }

    /** Opens the list's bill form on a new record (status cus_addnew) over the list, with the list's custom params. */
    public static void showAddNewPage(IFormView listView) {
        MobileFormShowParameter parameter = new MobileFormShowParameter();
        parameter.setFormId(((IListView) listView).getBillFormId());
        parameter.getCustomParams().putAll(listView.getFormShowParameter().getCustomParams());
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.setCustomParam("cus_status", "cus_addnew");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        listView.showForm(parameter);
    }

    /** Font colour of a field whose changes need approval. */
    private static final String AUDIT_COLOUR = "#276FF5";

    /** Font colour of a field the approver did not pass. */
    private static final String REJECT_COLOUR = "#FB2323";

    public static void setCustomStyle(IFormView view, String key, boolean isMobile) {
        view.updateControlMetadata(key, Collections.singletonMap("fc", AUDIT_COLOUR));
    }

    public static void setCustomStyleReject(IFormView view, String key, boolean isMobile) {
        view.updateControlMetadata(key, Collections.singletonMap("fc", REJECT_COLOUR));
    }

    /**
     * Page-cache key of the certificate-type marks: a JSON map from "advconap_<type id>" to "1"
     * (the type has an attachment) or "0" (it was removed). The map lies in the page cache of the
     * view LEVEL steps up: "1" the view itself, "2" its parent, "3" the grandparent.
     */
    private static final String ADVCONAP = "advconap_";

    public static void initAdvconapCert(IFormView view) {
        view.getPageCache().put(ADVCONAP, "{}");
    }

    public static void putAdvconapCert(IFormView view, String typeId, String level) {
        IFormView target = levelView(view, level);
        Map<String, Object> marks = marks(target);
        marks.put(ADVCONAP + typeId, "1");
        target.getPageCache().put(ADVCONAP, SerializationUtils.toJsonString(marks));
        target.setVisible(Boolean.TRUE, ADVCONAP + typeId);
    }

    public static void removeAdvconapCert(IFormView view, String typeId, String level) {
        IFormView target = levelView(view, level);
        Map<String, Object> marks = marks(target);
        marks.put(ADVCONAP + typeId, "0");
        target.getPageCache().put(ADVCONAP, SerializationUtils.toJsonString(marks));
        target.setVisible(Boolean.FALSE, ADVCONAP + typeId);
    }

    /** The ids of the certificate types marked "1". */
    public static Set<String> hasAttachmentEducerttypeIdSet(IFormView view, String level) {
        return marks(levelView(view, level)).entrySet().stream().filter(mark -> "1".equals(mark.getValue()))
            .map(mark -> mark.getKey().substring(ADVCONAP.length())).collect(Collectors.toSet());
    }

    private static IFormView levelView(IFormView view, String level) {
        IFormView target = view;
        for (int i = 1; i < Integer.parseInt(level); i++) {
            target = target.getParentView();
        }
        return target;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> marks(IFormView view) {
        String marks = view.getPageCache().get(ADVCONAP);
        return marks == null ? new HashMap<>(16) : SerializationUtils.fromJsonString(marks, Map.class);
    }

    /** The mobile home of the file. */
    private static final String HOME_FORM = "hspm_ermanfilemob";

    /** The form's info-group configuration ("params"); empty without one. */
    public static Map<String, Object> getTabListFromView(IFormView view) {
        return ApprovalEntityUtils.getTabList(view);
    }

    /**
     * Without "params" of its own, the form takes the entry of the home's configuration (cnfjson
     * mainentry) that belongs to its form id.
     */
    @SuppressWarnings("unchecked")
    public static void setMulViewParam(IFormView view) {
        if (HRStringUtils.isNotEmpty(view.getFormShowParameter().getCustomParam("params"))) {
            return;
        }
        String cnfjson = PageCacheUtils.getHomePageCache(view).get("cnfjson");
        if (HRStringUtils.isEmpty(cnfjson)) {
            return;
        }
        String formId = view.getFormShowParameter().getFormId();
        for (Map<String, Object> entry : (List<Map<String, Object>>) SerializationUtils.fromJsonString(cnfjson, Map.class).get("mainentry")) {
            if (formId.equalsIgnoreCase(getMobileFormId(entry))) {
                view.getFormShowParameter().setCustomParam("params", SerializationUtils.toJsonString(entry));
                return;
            }
        }
    }

    /** The mobile form of a configuration entry: its groupnumber, else its page number made mobile, else its mappingFormid. */
    private static String getMobileFormId(Map<String, Object> entry) {
        String groupNumber = (String) entry.get("groupnumber");
        if (HRStringUtils.isNotEmpty(groupNumber)) {
            return groupNumber;
        }
        String page = (String) entry.get("pagenumber");
        if (page == null) {
            return (String) entry.get("mappingFormid");
        }
        String number = page.substring(0, page.lastIndexOf('_'));
        if ("hspm_basicinfo".equals(number)) {
            return "hspm_pernontsprop_fmob";
        }
        return "hspm_languageskills".equals(number) ? "hspm_languageskill_fmob" : number + "_fmob";
    }

    /** Per configured field: the approval mark (isaudit), read-only (isedit false) and must-input (isrequired). */
    public static void addAuditLabelAndEditAndMustInputForField(IFormView view, Map<String, Object> tabList) {
        for (Map<String, Object> field : getAllFields(tabList)) {
            String key = (String) field.get("number");
            if (Boolean.TRUE.equals(field.get("isaudit"))) {
                setCustomStyle(view, key, true);
            }
            if (Boolean.FALSE.equals(field.get("isedit"))) {
                view.setEnable(Boolean.FALSE, key);
            }
            Control control = view.getControl(key);
            if (Boolean.TRUE.equals(field.get("isrequired")) && control instanceof FieldEdit) {
                ((FieldEdit) control).setMustInput(true);
            }
        }
    }

    public static void addAuditLabelAndEditAndMustInputForPercre(IFormView view, Map<String, Object> tabList) {
        addAuditLabelAndEditAndMustInputForField(view, tabList);
    }

    private static List<Map<String, Object>> getAllFields(Map<String, Object> tabList) {
        List<Map<String, Object>> fields = new ArrayList<>();
        if (tabList != null) {
            ParamAnalysisUtil.getGroups(tabList).forEach(group -> fields.addAll(ParamAnalysisUtil.getFields(group)));
        }
        return fields;
    }

    /** The keys of all configured fields. */
    public static List<String> getAllFieldKeyByTabList(Map<String, Object> tabList) {
        List<String> keys = new ArrayList<>();
        getAllFields(tabList).forEach(field -> keys.add((String) field.get("number")));
        return keys;
    }

    /** The keys of the configured fields whose changes need approval. */
    public static List<String> getAllAuditFieldKeyList(Map<String, Object> tabList) {
        List<String> keys = new ArrayList<>();
        getAllFields(tabList).stream().filter(field -> Boolean.TRUE.equals(field.get("isaudit"))).forEach(field -> keys.add((String) field.get("number")));
        return keys;
    }

    public static boolean existAuditField(Map<String, Object> tabList) {
        return !getAllAuditFieldKeyList(tabList).isEmpty();
    }

    /** The keys of the configured fields of the sub page's entity (hspm_pereduexpcert_fmob: hrpi_pereduexpcert). */
    public static List<String> getSubPageFieldKeyByTabList(Map<String, Object> tabList, String formId) {
        String entity = CommonUtil.getOriginNameByPageName(formId);
        List<String> keys = new ArrayList<>();
        getAllFields(tabList).stream().filter(field -> entity.equals(field.get("pnumber"))).forEach(field -> keys.add((String) field.get("number")));
        return keys;
    }

    /** The configuration of the field, or of the field a dotted card column (graduateschool_name) shows; empty when it is not configured. */
    public static Map<String, Object> getFieldFromTabList(Map<String, Object> tabList, String key) {
        List<Map<String, Object>> fields = getAllFields(tabList);
        return fields.stream().filter(field -> key.equals(field.get("number"))).findFirst().orElseGet(() -> fields.stream()
                .filter(field -> key.startsWith(field.get("number") + "_")).findFirst().orElse(new HashMap<>(16)));
    }

    /** The attachment fields of the form's entity. */
    public static List<String> getAttachmentKeyList(IFormView view) {
        List<String> keys = new ArrayList<>();
        for (IDataEntityProperty property : view.getModel().getDataEntityType().getProperties()) {
            if (property instanceof AttachmentProp) {
                keys.add(property.getName());
            }
        }
        return keys;
    }

    /** The form is shown inside the home page, not opened on its own. */
    public static boolean isHomeShow(IFormView view) {
        return view.getParentView() != null && HOME_FORM.equals(view.getParentView().getFormShowParameter().getFormId());
    }

    /** The tab page of the home that shows the form: the targetkey of its configuration entry; empty when none. */
    @SuppressWarnings("unchecked")
    public static String getTabPageKeyByBillFormId(IFormView homeView, String formId) {
        String cnfjson = homeView.getPageCache().get("cnfjson");
        if (HRStringUtils.isEmpty(cnfjson)) {
            return "";
        }
        for (Map<String, Object> entry : (List<Map<String, Object>>) SerializationUtils.fromJsonString(cnfjson, Map.class).get("mainentry")) {
            if (formId.equalsIgnoreCase(getMobileFormId(entry))) {
                return String.valueOf(entry.get("targetkey"));
            }
        }
        return "";
    }

    /** Opens the record of the read view as an edit page of the same form. */
    public static void showEditPage(IFormView view) {
        MobileFormShowParameter parameter = new MobileFormShowParameter();
        parameter.setFormId(view.getFormShowParameter().getFormId());
        parameter.getCustomParams().putAll(view.getFormShowParameter().getCustomParams());
        parameter.setCustomParam("cus_status", "cus_edit");
        parameter.setPkId(view.getModel().getDataEntity().getPkValue());
        parameter.setStatus(OperationStatus.EDIT);
        view.showForm(parameter);
    }
}
