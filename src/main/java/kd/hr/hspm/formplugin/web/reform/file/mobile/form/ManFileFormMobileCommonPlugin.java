/*
 * Drives a mobile form that shows and edits one info group of a personnel file opened from a home
 * page. Before binding, it copies identity parameters from the home page and reads the group's tab
 * configuration. It uses that configuration to hide fields outside the group, colour fields listed
 * in a cached change list, and decide button and label visibility from the "cus_status" parameter,
 * pending approvals and permission checks. Button clicks registered in registerListener lead to
 * confirm dialogs that come back through confirmCallBack, which invokes named operations or closes
 * the view. getParams and getPageParams turn the PC-side group configuration cached on the parent
 * page into mobile form ids and pick the attachment field key.
 */
package kd.hr.hspm.formplugin.web.reform.file.mobile.form;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.ContextMenuClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.MobileBillView;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hspm.business.util.FileViewUtil;
import kd.sdk.hr.hspm.business.helper.ApprovalHelper;
import kd.sdk.hr.hspm.common.constants.DynConfigConstants;
import kd.sdk.hr.hspm.common.constants.ScheduleDrawConstants;
import kd.sdk.hr.hspm.common.dto.DrawFormFieldDto;
import kd.sdk.hr.hspm.common.reform.ManFileFormMobHelper;
import kd.sdk.hr.hspm.common.utils.CommonUtil;
import kd.sdk.hr.hspm.common.utils.PageCacheUtils;
import kd.sdk.hr.hspm.common.utils.ParamAnalysisUtil;

/**
 * Subclasses change behaviour by overriding isNeedSubClassControl, getMulViewIgnoreFieldList,
 * getDataId and isNeedDeleteButton; the static control keys below are shared by every instance
 * because they are static and not final.
 */
public class ManFileFormMobileCommonPlugin extends AbstractMobFormPlugin implements AfterF7SelectListener,
    DynConfigConstants, ScheduleDrawConstants, UploadListener {
    private static final Log logger = LogFactory.getLog(ManFileFormMobileCommonPlugin.class);
    /**
     * 现场控件关联的所有页签信息
     */
    protected Map<String, Object> tabList = null;
    /**
     * 数据差异
     */
    protected Map<String, Object> diffMap = new HashMap<>();
    /**
     * 忽略字段
     */
    protected static Set<String> ignoreSet = new HashSet<>();
    /**
     * Unlike the keys below, this one is an instance field, so each plugin instance holds its own
     * copy.
     */
    protected String IS_CHANGE = "isChange";
    /**
     * Keys of buttons and panels on the mobile form, used for click registration, confirm callback
     * ids and visibility changes.
     */
    protected static String BTN_SAVE = "btn_save";
    protected static String BTN_EDIT = "btn_edit";
    protected static String BTN_ABANDON = "btn_abandon";
    protected static String BTN_CANCEL = "btn_cancel";
    protected static String BTN_DELETE = "btn_delete";
    protected static String BTN_SAVEADD = "btn_saveadd";
    protected static String TIP_LABEL = "tiplabel";
    protected static String ATTACHMENT_PROP = "AttachmentProp";
    protected static String ATTACHMENT_KEY = "AttachmentKey";
    protected static String PAGE_ID = "pageid";
    protected static String CONTAINERFLEX_0 = "containerflex_0";
    protected static String OPENLABEL = "openlabel";
    protected static String CLOSELABEL = "closelabel";
    protected static String OPENPANEL = "openpanel";
    protected static String CLOSEVECTOR = "closevector";
    protected static String OPENVECTOR = "openvector";
    protected static String CLOSEPANEL = "closepanel";
    protected static String TIPS_LABEL_AP_VIEW = "tipslabelapview";
    protected static String TIPS_LABEL_AP = "tipslabelap";
    protected static String NOT_PASS_PANEL = "notpasspanel";
    /**
     * Built once when the class loads and shared by all instances, bound to the
     * "hspm_infoapproval" entity.
     */
    private static final HRBaseServiceHelper INFOAPPROVAL_HELPER = new HRBaseServiceHelper("hspm_infoapproval");

    /**
     * 注册监听
     */
    @Override
    public void registerListener(EventObject e) {
        // The base registration runs first, and the click keys are then added on top of it.
        super.registerListener(e);
        // 所有按钮都设置监听事件
        this.addClickListeners(new String[] {BTN_EDIT, BTN_DELETE, BTN_SAVEADD, BTN_SAVE, BTN_ABANDON, BTN_CANCEL, "notpassinfo"});
        this.addClickListeners(new String[] {BTN_EDIT, BTN_DELETE, BTN_SAVEADD, BTN_SAVE, BTN_ABANDON, BTN_CANCEL, "notpassinfo"});
        // The open/close labels, vectors and panels are registered so that clicks on them reach
        // the click handler along with the buttons.
        this.addClickListeners(new String[] {OPENLABEL, CLOSELABEL, OPENVECTOR, CLOSEVECTOR});
        this.addClickListeners(new String[] {CLOSEPANEL, OPENPANEL});
        this.addClickListeners(new String[] {"container"});
    }

    @Override
    public void contextMenuClick(ContextMenuClickEvent evt) {
        super.contextMenuClick(evt);
        logger.info("contextMenuClick method");
        // The key is compared ignoring case, so "NotPassInfo" also opens the not-passed info
        // confirm.
        if (evt.getItemKey().equalsIgnoreCase("notpassinfo")) {
            showNoPassInfoConfirm(true);
        }
    }

    /**
     * Returns true by default; a subclass returns false to declare that it does not want the
     * delete button.
     */
    protected boolean isNeedDeleteButton() {
        return Boolean.TRUE;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Each branch matches the callback id of the dialog that was closed. Every branch except
        // "confirm" needs a Yes result, while "confirm" reacts to Cancel; any other pair does
        // nothing.
        super.confirmCallBack(messageBoxClosedEvent);
        //取消
        if (BTN_ABANDON.equals(messageBoxClosedEvent.getCallBackId())
            && MessageBoxResult.Yes.toString().equals(messageBoxClosedEvent.getResultValue())) {
            this.getView().invokeOperation("abandonhspm");
        } else if (BTN_CANCEL.equals(messageBoxClosedEvent.getCallBackId())
            && MessageBoxResult.Yes.toString().equals(messageBoxClosedEvent.getResultValue())) {
            // The model is marked unchanged before closing, so the close is not treated as leaving
            // unsaved edits.
            this.getModel().setDataChanged(false);
            // 撤销操作直接关闭页面
            this.getView().close();
        } else if ("confirm".equals(messageBoxClosedEvent.getCallBackId())
            && MessageBoxResult.Cancel.toString().equals(messageBoxClosedEvent.getResultValue())) {
            excuteCloseView(this.getView());
        } else if (BTN_DELETE.equals(messageBoxClosedEvent.getCallBackId())
            && MessageBoxResult.Yes.toString().equals(messageBoxClosedEvent.getResultValue())) {
            this.getView().invokeOperation("deletehspm");
        }
    }

    /**
     * Takes the "pnumber" of the first field of the first group in the view's tab list and returns
     * "" when there is no tab list. If the group list or its field list is empty, get(0) throws
     * IndexOutOfBoundsException.
     */
    protected String getCurEntity() {
        Map<String, Object> tabList = ManFileFormMobHelper.getTabListFromView(getView());
        if (!CollectionUtils.isEmpty(tabList)) {
            List<Map<String, Object>> groups = ParamAnalysisUtil.getGroups(tabList);
            ParamAnalysisUtil.getFields(groups.get(0));
            String curEntity = String.valueOf(((Map)ParamAnalysisUtil.getFields(groups.get(0)).get(0)).get("pnumber"));
            // The education certificate entity is reported as the education experience entity, so
            // both are handled as one entity by the approval checks that use this value.
            if ("hrpi_pereduexpcert".equals(curEntity)) {
                curEntity = "hrpi_pereduexp";
            }
            return curEntity;
        }
        return "";
    }

    /**
     * Starts by mapping "attachmentpanelap_std" to itself; if an attachment field is found, its
     * key replaces the value and is also cached under ATTACHMENT_KEY.
     */
    protected Map<String, String> getPageParams() {
        HashMap<String, String> hashMap = new HashMap<>(16);
        hashMap.put("attachmentpanelap_std", "attachmentpanelap_std");
        // Reads the "params" JSON that getParams stores on the show parameter, so the field list
        // reflects the configuration entry matched there.
        List<DrawFormFieldDto> drawFormFields =
            getAllFieldList((String)this.getView().getFormShowParameter().getCustomParam("params"));
        // For the two education form ids, only attachment fields whose original page is
        // "hrpi_pereduexp" count. This keeps an attachment field from another source page in the
        // same layout from being chosen.
        if ("hspm_pereduexp_mdg".equals(this.getView().getEntityId()) || "hspm_pereduexp_pdg".equals(this.getView().getEntityId())) {
            Optional<DrawFormFieldDto> first = drawFormFields.stream().filter(dto -> ATTACHMENT_PROP.equals(dto.getClassSimpleName())
                    && "hrpi_pereduexp".equals(dto.getOrigPageId())).findFirst();
            setNewAttachmentKey(hashMap, first);
        } else {
            Optional<DrawFormFieldDto> first = drawFormFields.stream()
                .filter(dto -> ATTACHMENT_PROP.equals(dto.getClassSimpleName())).findFirst();
            setNewAttachmentKey(hashMap, first);
        }
        return hashMap;
    }

    /**
     * Returns the configuration entry for this mobile form, or an empty map when the parent cache
     * holds no configuration or no entry matches.
     */
    protected Map<String, Object> getParams() {
        IFormView curView = this.getView();
        IFormView parentView = curView.getParentView();
        curView.getFormShowParameter().getFormId();
        String cnfStr = (String)parentView.getPageCache().get("cnfjson");
        // The configuration is copied into this page's cache before the empty check, so an empty
        // value is copied as well.
        this.getView().getPageCache().put("cnfjson", cnfStr);
        if (HRStringUtils.isEmpty(cnfStr)) {
            return Maps.newHashMapWithExpectedSize(16);
        }
        Map<String, Object> infoGroupConfig = SerializationUtils.fromJsonString(cnfStr, Map.class);
        // 将pc端的页面编码转为对应的现场编码
        List<Map<String, Object>> list = (List<Map<String, Object>>)infoGroupConfig.get("mainentry");
        for (Map<String, Object> map : list) {
            String str = (String)map.get("pagenumber");
            // Strips the suffix after the last underscore and appends "_fmob": "hspm_pereduexp_x"
            // becomes "hspm_pereduexp_fmob". Basic info and language skills map to their own
            // mobile ids. A page number without an underscore makes substring(0, -1) throw.
            int lineIndex = str.lastIndexOf("_");
            String pnumber = str.substring(0, lineIndex);
            if ("hspm_basicinfo".equals(pnumber)) {
                map.put("pagenumber", "hspm_pernontsprop_fmob");
            } else if ("hspm_languageskills".equals(pnumber)) {
                map.put("pagenumber", "hspm_languageskill_fmob");
            } else {
                String resultStr = pnumber + "_fmob";
                map.put("pagenumber", resultStr);
            }
        }
        // Matches the rewritten page number against this form's id, ignoring case; a null form id
        // matches nothing.
        Optional<Map<String, Object>> configOp = list.stream().filter(
            val -> null != curView.getFormShowParameter().getFormId() && curView.getFormShowParameter().getFormId().equalsIgnoreCase((String)val.get("pagenumber")))
            .findFirst();
        if (configOp.isPresent()) {
            Map<String, Object> params = configOp.get();
            // 获取表单配置页签信息
            curView.getFormShowParameter().setCustomParam("params", SerializationUtils.toJsonString(params));
            return params;
        } else {
            return Maps.newHashMapWithExpectedSize(16);
        }
    }

    /**
     * When no attachment field was found, both the map and the page cache are left as they were,
     * so the default key and any key cached earlier stay in place.
     */
    private void setNewAttachmentKey(HashMap<String, String> hashMap, Optional<DrawFormFieldDto> first) {
        if (first.isPresent()) {
            String attachmentKey = first.get().getField();
            this.getPageCache().put(ATTACHMENT_KEY, attachmentKey);
            hashMap.put("attachmentpanelap_std", attachmentKey);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The steps below run in a fixed order. Custom parameters, including "pkid", are filled
        // first, and "cus_status" gets its default before button visibility reads it.
        ManFileFormMobHelper.setMulViewParam(getView());
        // 设置公共参数
        updateViewCustomParam();
        // This is the parent form id. When the form is opened from "hspm_ermanfilemob", audit
        // labels and field colours are skipped, but field visibility still follows the tab
        // configuration.
        String formId = this.getView().getParentView().getFormShowParameter().getFormId();
        // 控制现场控件显示隐藏
        Map<String, Object> tabMap = ManFileFormMobHelper.getTabListFromView(getView());
        if (!CollectionUtils.isEmpty(tabMap)) {
            // 添加信息变更标识
            if (!formId.equals("hspm_ermanfilemob")) {
                ManFileFormMobHelper.addAuditLabelAndEditAndMustInputForField(getView(), tabMap);
                // 设置字段颜色
                setFieldForeColor(tabMap);
            }
            setFieldVisible(tabMap);
        }

        setNotPassLabel();
        IFormView view2 = PageCacheUtils.getHomePage(this.getView());
        if (view2 != null) {
            ApprovalHelper.removeOldVersonData(view2);
        }
        diffDialogOrForm();
        // 父页面为列表且未指定状态时，默认为编辑状态
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String status = (String)formShowParameter.getCustomParam("cus_status");
        if (Objects.isNull(status) && "hspm_ermanfilemoblist".equals(this.getView().getParentView().getFormShowParameter().getFormId())) {
            formShowParameter.setCustomParam("cus_status", "cus_edit");
        }
        initButtonsVisbility();

        dataFieldInputLimit();

        // "pkid" was just set by updateViewCustomParam from the data entity's id.
        String pkId = (String)formShowParameter.getCustomParam("pkid");
        // Two approval checks hide buttons here: the delete-side check hides both save and delete,
        // while the add-side check hides only delete.
        if (HRStringUtils.isNotEmpty(pkId) && ApprovalHelper.isHideDelBtnForDel(this.getView(), pkId)) {
            this.getView().setVisible(Boolean.FALSE, new String[] {BTN_SAVE});
            this.getView().setVisible(Boolean.FALSE, new String[] {BTN_DELETE});
        }

        if (HRStringUtils.isNotEmpty(pkId) && ApprovalHelper.isHideDelBtnForAdd(getView(), pkId)) {
            this.getView().setVisible(Boolean.FALSE, new String[] {BTN_DELETE});
        }

    }

    /**
     * Shows "notpasslabel" according to CommonUtil.hasAbandonButton for this record. That call
     * gets the origin entity name, the record id and the person's first current entry; with no
     * current entry for the person, the label is hidden.
     */
    protected void setNotPassLabel() {
        String entityTypeId = ((MobileBillView)getView()).getEntityId();
        // The person comes from the "ermanfile" value on the home page model, not from this form's
        // own data.
        DynamicObject ermanfile = (DynamicObject)PageCacheUtils.getHomePage(getView()).getModel().getValue("ermanfile");
        long personId = ermanfile.getLong("person.id");
        DynamicObject[] currentEntry = CommonUtil.getCurrentEntry(Long.valueOf(personId));
        if (currentEntry != null && currentEntry.length > 0) {
            long id = getModel().getDataEntity().getLong("id");
            boolean hasException = CommonUtil.hasAbandonButton(CommonUtil.getOriginNameByPageName(entityTypeId), id, getView(), currentEntry[0]);
            getView().setVisible(hasException, new String[] {"notpasslabel"});
        } else {
            getView().setVisible(false, new String[] {"notpasslabel"});
        }
    }

    // 设置字段颜色
    private void setFieldForeColor(Map<String, Object> tabMap) {
        DynamicObject[] currentEntry = CommonUtil.getCurrentEntry(this.getView());
        if (null != currentEntry && currentEntry.length > 0) {
            String billStatus = currentEntry[0].getString("billstatus");
            List<HashMap<String, Object>> collection = new ArrayList<>();
            String entrycache =
                PageCacheUtils.getHomePageCache(this.getView()).get(tabMap.get("groupname") + "-" + "entrycache");
            if (HRStringUtils.isEmpty(entrycache)) {
                return;
            }
            collection = (List<HashMap<String, Object>>)SerializationUtils.fromJsonString(entrycache, List.class);
            DynamicObject dataEntity = this.getModel().getDataEntity();
            // getDataId supplies the ids a cached row's "dataid" must be in; by default that is
            // this record's boid.
            List<Long> boIdList = getDataId(dataEntity);

            DataEntityPropertyCollection properties = dataEntity.getDynamicObjectType().getProperties();
            for (IDataEntityProperty property : properties) {
                String fieldName = property.getName();
                Optional<HashMap<String, Object>> cacheData =
                    collection.stream().filter(field -> boIdList.contains(field.get("dataid"))
                        && field.get("fieldname").equals(fieldName)).findFirst();

                // A property with no cached row, or with a cached row lacking a "status" flag,
                // keeps its metadata unchanged.
                if (!cacheData.isPresent()) {
                    continue;
                }
                HashMap<String, Object> entry = cacheData.get();
                Boolean fieldStatus = (Boolean)entry.get("status");
                if (null == fieldStatus) {
                    continue;
                }
                Map<String, Object> map = new HashMap<>();
                // For status "G" the colour depends on the cached flag, while "B" and "D" set a
                // fixed colour plus "l" = "edit". Any other status sends an empty map. A null bill
                // status would throw NullPointerException at the switch on a String.
                switch (billStatus) {
                    case "G":
                        if (fieldStatus) {
                            map.put("fc", "#FB2323");
                        } else {
                            map.put("fc", "#1BA854");
                        }
                        break;
                    case "B":
                        map.put("fc", "#FF991C");
                        map.put("l", "edit");
                        break;
                    case "D":
                        map.put("fc", "#276FF5");
                        map.put("l", "edit");
                        break;
                    default:
                        break;
                }
                this.getView().updateControlMetadata(fieldName, map);
            }

        }
    }

    /**
     * Returns a one-element list holding "boid"; subclasses can return more ids so that more
     * cached rows match in setFieldForeColor.
     */
    protected List<Long> getDataId(DynamicObject dataEntity) {
        long boid = dataEntity.getLong("boid");
        List<Long> boIdList = Lists.newArrayListWithExpectedSize(16);
        boIdList.add(boid);
        return boIdList;
    }

    /**
     * 为了适配移动端，传递自定义参数
     *
     */
    private void updateViewCustomParam() {
        // Copies the person, file and employment identifiers from the home page's show parameters,
        // so this form and the helpers that read its parameters see the same context.
        IFormView homePage = PageCacheUtils.getHomePage(this.getView());
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        FormShowParameter homeFormShowParameter = homePage.getFormShowParameter();

        Object manFileId = homeFormShowParameter.getCustomParam("ermanfile");
        Object personId = homeFormShowParameter.getCustomParam("person");
        Object employeeId = homeFormShowParameter.getCustomParam("employee");
        Object depEmpId = homeFormShowParameter.getCustomParam("depemp");
        Object cmpEmpId = homeFormShowParameter.getCustomParam("cmpemp");
        Object fileViewId = homeFormShowParameter.getCustomParam("fileview");
        long id = this.getView().getModel().getDataEntity().getLong("id");

        formShowParameter.setCustomParam("ermanfile", manFileId);
        formShowParameter.setCustomParam("person", personId);
        formShowParameter.setCustomParam("employee", employeeId);
        formShowParameter.setCustomParam("depemp", depEmpId);
        formShowParameter.setCustomParam("cmpemp", cmpEmpId);
        formShowParameter.setCustomParam("cmpemp", cmpEmpId);
        formShowParameter.setCustomParam("fileview", fileViewId);
        formShowParameter.setCustomParam("person", personId);

        // The id is stored as text, so later readers compare it as a String.
        formShowParameter.setCustomParam("pkid", String.valueOf(id));
    }

    /**
     * 控制现场显示
     */
    private void setFieldVisible(Map<String, Object> tabMap) {
        // When a subclass takes over, nothing is hidden or renamed here.
        if (!isNeedSubClassControl()) {
            // 获取显示字段
            List<String> numberList = ManFileFormMobHelper.getAllFieldKeyByTabList(tabMap);
            DataEntityPropertyCollection properties = this.getModel().getDataEntity().getDataEntityType().getProperties();
            for (IDataEntityProperty property : properties) {
                String name = property.getName();
                // Every model property not listed in the tab configuration is hidden. Listed ones
                // are shown with the caption data from their tab field map.
                if (!numberList.contains(name)) {
                    this.getView().setVisible(Boolean.FALSE, new String[] {name});
                } else {
                    Map<String, Object> map = ManFileFormMobHelper.getFieldFromTabList(tabMap, name);
                    FileViewUtil.updateFieldName(this.getView(), map, name);
                }
            }
            List<String> attachmentKeyList = ManFileFormMobHelper.getAttachmentKeyList(getView());
            for (String attachmentKey : attachmentKeyList) {
                // Attachment keys go through the same rule, except that keys returned by
                // getMulViewIgnoreFieldList are never hidden here.
                if (!numberList.contains(attachmentKey)) {
                    if (!getMulViewIgnoreFieldList().contains(attachmentKey)) {
                        this.getView().setVisible(Boolean.FALSE, new String[] {attachmentKey});
                    }
                } else {
                    Map<String, Object> map = ManFileFormMobHelper.getFieldFromTabList(tabMap, attachmentKey);
                    FileViewUtil.updateFieldName(this.getView(), map, attachmentKey);
                }
            }

        }

    }

    /**
     * 不随页签配置隐藏的附件字段，子类可重写
     */
    protected List<String> getMulViewIgnoreFieldList() {
        // Returns an empty list, so by default every unlisted attachment field is hidden.
        return Lists.newArrayListWithExpectedSize(16);
    }

    protected boolean isNeedSubClassControl() {
        return false;
    }

    /**
     * 控制按钮的隐藏
     */
    private void initButtonsVisbility() {
        // Later steps can hide more buttons or force view mode on top of earlier ones. The local
        // status keeps the value read here even after the parameter is rewritten to "cus_view".
        IFormView view = this.getView();
        FormShowParameter formShowParameter = view.getFormShowParameter();
        String status = (String)formShowParameter.getCustomParam("cus_status");
        Map<String, Object> tabList = ParamAnalysisUtil.getParams(formShowParameter);
        boolean isHomeShow = ManFileFormMobHelper.isHomeShow(view);
        // On the home display, only the open label is shown and the tips, toolbar and not-passed
        // panel are hidden; permission checks are skipped.
        if (isHomeShow) {
            showOpenLabel();
            this.getView().setVisible(Boolean.FALSE, new String[] {"tipslabelapview"});
            this.getView().setVisible(Boolean.FALSE, new String[] {"tipslabelap"});
            this.getView().setVisible(Boolean.FALSE, new String[] {"mtoolbarap"});
            this.getView().setVisible(Boolean.FALSE, new String[] {"notpasspanel"});
            return;
        }

        // A record with an approval in progress is forced into view mode. The warning is shown
        // only when the form was not opened for viewing and it is not an employee table.
        if (CommonUtil.existAuditingEntry(view)) {
            if (!"cus_view".equals(status) && !isEmployeeTable()) {
                this.getView().showConfirm(
                    ResManager.loadKDString("已存在流程中的审批单据，不允许修改。", "AbstractMobileFormDrawEdit_1", "sdk-hr",
                        new Object[0]),
                    MessageBoxOptions.None);
            }
            this.getView().getFormShowParameter().setCustomParam("cus_status", "cus_view");
            this.getView().setStatus(OperationStatus.VIEW);
            this.getView().setVisible(Boolean.FALSE, new String[] {BTN_SAVE});
            this.getView().setVisible(Boolean.FALSE, new String[] {CLOSEPANEL});
            this.getView().setVisible(Boolean.FALSE, new String[] {OPENPANEL});
            this.getView().setVisible(Boolean.FALSE, new String[] {"mtoolbarap"});
        }

        // Because the original status is used, this branch still runs after the pending-approval
        // step has switched the form to view.
        if ("cus_addnew".equals(status) || "cus_edit".equals(status)) {
            String formId = getView().getFormShowParameter().getFormId();
            // The education form keeps its open label; other forms hide both panels.
            if ("hspm_pereduexp_fmob".equals(formId)) {
                showOpenLabel();
            } else {
                this.getView().setVisible(Boolean.FALSE, new String[] {OPENPANEL});
                this.getView().setVisible(Boolean.FALSE, new String[] {CLOSEPANEL});
            }
            String pkId = (String)getView().getFormShowParameter().getCustomParam("pkid");
            // With audited fields in the tab configuration, exactly one of the two tip labels is
            // shown, chosen by whether not-passed info remains after a delete; without audited
            // fields, both are hidden.
            if (ManFileFormMobHelper.existAuditField(tabList)) {
                if (ApprovalHelper.isHasNotPassInfoAfterDelete(getView(), getCurEntity(), pkId)) {
                    this.getView().setVisible(Boolean.TRUE, new String[] {"tipslabelapview"});
                    this.getView().setVisible(Boolean.FALSE, new String[] {"tipslabelap"});
                } else {
                    this.getView().setVisible(Boolean.FALSE, new String[] {"tipslabelapview"});
                    this.getView().setVisible(Boolean.TRUE, new String[] {"tipslabelap"});
                }
            } else {
                this.getView().setVisible(Boolean.FALSE, new String[] {"tipslabelapview"});
                this.getView().setVisible(Boolean.FALSE, new String[] {"tipslabelap"});
            }
        }
        // 新增无需控制保存按钮
        // 无编辑权限时,保存按钮也移除
        if (!"cus_addnew".equals(status)
            && !CommonUtil.hasPerm(this.getView().getEntityId(), "4715a0df000000ac", "hssc", view)) {
            this.getView().setVisible(Boolean.FALSE, new String[] {BTN_SAVE});
            this.getView().setVisible(Boolean.FALSE, new String[] {BTN_CANCEL});
            if (isSingleTable()) {
                this.getView().setVisible(Boolean.FALSE, new String[] {"mtoolbarap"});
            }
            this.getView().getFormShowParameter().setCustomParam("cus_status", "cus_view");
            this.getView().setStatus(OperationStatus.VIEW);
        }

        // The delete permission is checked on the parent's entity, not on this form's.
        String entityId = this.getView().getParentView().getEntityId();
        // 父页面中无删除权限时,按钮也移除
        if (!CommonUtil.hasPerm(entityId, "4715e1f1000000ac", "hssc", view)
            && PermCommonUtil.isEnableNoPermBtnHide()) {
            this.getView().setVisible(Boolean.FALSE, new String[] {BTN_DELETE});
        }
        // 无编辑及删除权限时,保存按钮也移除
        if (!"cus_addnew".equals(status)
            && !CommonUtil.hasPerm(this.getView().getEntityId(), "4715a0df000000ac", "hssc", view)
            && !CommonUtil.hasPerm(entityId, "4715e1f1000000ac", "hssc", view)) {
            this.getView().setVisible(Boolean.FALSE, new String[] {BTN_SAVE});
            this.getView().setVisible(Boolean.FALSE, new String[] {BTN_CANCEL});
            if (PermCommonUtil.isEnableNoPermBtnHide()) {
                this.getView().setVisible(Boolean.FALSE, new String[] {"mtoolbarap"});
            }
            this.getView().getFormShowParameter().setCustomParam("cus_status", "cus_view");
            this.getView().setStatus(OperationStatus.VIEW);
        }

        // Employee tables always end in view mode without toolbar or not-passed panel, whatever
        // the earlier steps decided.
        if (this.isEmployeeTable()) {
            this.getView().setStatus(OperationStatus.VIEW);
            this.getView().setVisible(Boolean.FALSE, new String[] {"mtoolbarap", NOT_PASS_PANEL});
        }
    }
}
