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
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IMobileView;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.orm.query.QFilter;
import kd.sdk.hr.hspm.common.enums.FieldTypeEnum;
import kd.sdk.hr.hspm.common.utils.BusinessUtils;
import java.io.IOException;
import java.util.Iterator;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.MessageTypes;
import kd.bos.form.container.Tab;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.util.JSONUtils;
import kd.hr.hbp.common.util.HRBaseUtils;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.sdk.hr.hspm.business.helper.InfoGroupHelper;
import kd.sdk.hr.hspm.common.utils.PersonModelUtil;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.sdk.hr.hspm.business.service.AttacheHandlerService;
import kd.sdk.hr.hspm.common.utils.ComboItemUtil;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.hr.hbp.common.control.HRFlexPanelAp;
import kd.hr.hbp.common.control.HRLabelAp;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.hr.hbp.business.servicehelper.HRPerserlenHelper;
import java.text.ParseException;
import java.util.TimeZone;
import kd.bos.form.control.Label;
import kd.bos.service.KDDateUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.sdk.hr.hspm.business.helper.ValueConvertHelper;
import kd.sdk.hr.hspm.common.utils.HspmDateUtils;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;
import kd.hr.hbp.business.domain.service.impl.newhismodel.NoLineTimeHisVersionChangeService;
import kd.hr.hbp.common.constants.newhismodel.EnumHisOperateType;
import java.text.MessageFormat;
import java.util.Collections;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.AttachmentPanel;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.UploadEvent;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.sdk.hr.hspm.common.enums.BaseRefEnum;
import kd.sdk.hr.hspm.common.enums.PersonModelClassificationEnum;
import kd.sdk.hr.hspm.common.utils.PropertyHelper;
import kd.bos.dataentity.Tuple;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;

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
            String str = (String)map.getOrDefault("pagenumber", map.get("mappingFormid"));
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

    /*
     * Part 2 of this class.
     * Runs a mobile personnel-file form page. It lists the fields that were not passed, with their
     * reasons, and it expands or collapses the page's field list. The not-pass state is kept in two
     * places: the current entry's "entryentity" rows, and a JSON list in the home page cache under
     * "<groupname>-entrycache". refreshCache copies row status and reason into that cached list and
     * syncs it to the database; isExistNotPassBill reads only the cached list; showNoPassInfoConfirm
     * reads only the rows. The page's tab description arrives as the "params" custom parameter and is
     * parsed into tabList. afterBindData shows the first prompt, and click sends each control key to
     * its handler.
     * The constant interfaces are implemented only to bring their names into scope, and subclasses
     * also reach the protected button and panel keys declared below.
     * tabList: Parsed tab description holding at least "targetkey" (matched against a row's firstgroupnum) and "groupname" (prefix of the cache key). refreshCache fills it only while it is null; showNoPassInfoConfirm overwrites it on every call.
     * IS_CHANGE: Prefix of a home page cache key that is completed with the entity id and pkid; when that key holds any value, afterBindData skips its prompt.
     * BTN_ABANDON: These keys are static and not final, so all instances share them and the values are compared against the clicked control key in click.
     */
	/**
	 * Hook for subclasses; it always returns false here.
	 */
	protected boolean isEmployeeTable() {
        return false;
    }

    /**
     * Copies "status" and "reason" from this group's entry rows into matching entries of the
     * cached list, writes the list back to the cache and then calls the database sync. It returns
     * early, writing nothing, when there is no cache, no current entry or no rows.
     */
    private void refreshCache() {
        // tabList is parsed only while it is still null, so later calls reuse whatever value it
        // holds at that time, including a value set by showNoPassInfoConfirm.
        if(tabList == null){
            FormShowParameter formShowParameter = getView().getFormShowParameter();
            String tabInfo = (String) formShowParameter.getCustomParam("params");
            tabList = (Map<String, Object>)SerializationUtils.fromJsonString(tabInfo, Map.class);
        }
        String groupNumber = (String) tabList.get("targetkey");
        String groupName = (String) tabList.get("groupname");
        IPageCache pageCache = PageCacheUtils.getHomePageCache(getView());
        String entryCache = pageCache.get(groupName + "-" + "entrycache");

        List<HashMap<String, Object>> collection = new ArrayList<>();

        if (HRStringUtils.isEmpty(entryCache)) {
            return;
        } else {
            collection = (List<HashMap<String, Object>>) SerializationUtils.fromJsonString(entryCache, List.class);
        }
        DynamicObject[] currentEntry = CommonUtil.getCurrentEntry(getView());
        if (null == currentEntry || currentEntry.length == 0) {
            return;
        }
        DynamicObjectCollection entryEntity = currentEntry[0].getDynamicObjectCollection("entryentity");
        if (entryEntity == null || entryEntity.size() == 0) {
            return;
        }
        for (DynamicObject object : entryEntity) {
            // Rows of other groups are skipped, so one page only updates the entries of its own
            // targetkey.
            if (!object.get("firstgroupnum").equals(groupNumber)) {
                continue;
            }
            // A cached entry without "isNewModify" matches on dataid and fieldname alone. An entry
            // flagged with it must also carry the same new value. Both sides are compared as
            // strings, and a missing cached value counts as "". For example, row newvalue 12 and
            // cached "12" match; the flag is then removed, so later merges use the plain rule.
            for (HashMap<String, Object> cache : collection) {
                Object isNewModify = cache.get("isNewModify");
                if (isNewModify == null) {
                    if (object.get("dataid").equals(cache.get("dataid")) && object.get("fieldname").equals(cache.get("fieldname"))) {
                        cache.put("status", object.get("status"));
                        // A null localized reason is stored as "", so the merged entry always
                        // carries a string reason.
                        cache.put("reason", Optional.ofNullable(object.getLocaleString("reason").getLocaleValue()).orElse(""));
					}
                }
                if (isNewModify != null) {
                    if (object.get("dataid").equals(cache.get("dataid")) && object.get("fieldname").equals(cache.get("fieldname"))) {
                        if (String.valueOf(object.get("newvalue")).equals(cache.get("newvalue") == null ? "" : String.valueOf(cache.get("newvalue")))) {
                            cache.put("status", object.get("status"));
                            cache.put("reason", Optional.ofNullable(object.getLocaleString("reason").getLocaleValue()).orElse(""));
                            cache.remove("isNewModify");
                        }
                    }
                }
            }
        }

        // 提交合并后数据到数据库
        pageCache.put(groupName + "-" + "entrycache", SerializationUtils.toJsonString(collection));
        // Runs only after every early-return check has passed and the merged list has been put
        // into the cache.
        ApprovalHelper.updateSyncCacheToDataBase(this.getView());
    }

	@Override
	public void afterBindData(EventObject e) {
        // pkid falls back to "", so on a page without a record id the change-flag key is just
        // IS_CHANGE plus the entity id.
        super.afterBindData(e);
        String pkId = (String) getView().getFormShowParameter().getCustomParam("pkid");
		if (HRStringUtils.isEmpty(pkId)) {
            pkId = "";
        }
		String flag = PageCacheUtils.getHomePageCache(getView()).get(IS_CHANGE + getView().getEntityId() + pkId);
        if (flag == null) {
            // The not-pass prompt and the delete-button check are skipped on the home view. The
            // prompt is tied to BTN_ABANDON and the current entity.
            if (!ManFileFormMobHelper.isHomeShow(getView())) {
                ApprovalHelper.showNotPassInfoComfirm(getView(), BTN_ABANDON, getCurEntity(), pkId);
                if (ApprovalHelper.isHasNotPassInfoAfterDelete(this.getView(),getCurEntity(),pkId)) {
                    this.getView().setVisible(Boolean.FALSE, new String[]{"btn_delete"});
                }
            }
            // Marks the freshly bound model unchanged, so a later cancel click closes the page at
            // once unless the user has really edited something.
            this.getModel().setDataChanged(false);
        }
    }

	/**
	 * Builds one "name:reason" line per listed row and shows the lines in a confirm. It returns
	 * true only when that list was shown. With isClick set, the user always sees either the list
	 * or the "nothing to fix" message, whatever the bill status. Automatic calls act only when the
	 * bill status is "G". PC file pages return false at once and show nothing.
	 */
	private boolean showNoPassInfoConfirm(boolean isClick) {
		if (BusinessUtils.isPCFilePage(getView().getEntityId())) {
			return false;
		}
        HashMap<Integer, String> btnNameMaps = new HashMap(16);
        // Only the Cancel button's caption is changed, to "close"; every confirm in this method
        // uses this map.
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("关闭", "AbstractMobileFormDrawEdit_4", "sdk-hr"));
        DynamicObject[] currentEntry = CommonUtil.getCurrentEntry(this.getView());
        if (null == currentEntry || currentEntry.length == 0) {
            showEmptyInfo(isClick, btnNameMaps);
            return false;
        }
        StringBuilder info = new StringBuilder();
        DynamicObject dynamicObject = currentEntry[0];
        String billStatus = dynamicObject.getString("billstatus");
        if (!"G".equals(billStatus) && !isClick) {
            return false;
        }
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String tabInfo = (String) formShowParameter.getCustomParam("params");
        // tabList is reparsed here on every call, replacing any value that refreshCache cached.
        tabList = (Map<String, Object>)SerializationUtils.fromJsonString(tabInfo, Map.class);
        // Both education-experience entities take their tab description from "expParams" instead
        // of "params".
        if(getView().getEntityId().equals("hspm_pereduexp_mdg") || getView().getEntityId().equals("hspm_pereduexp_pdg")){
            getModel().getDataEntity();
            String tabInfoNew = (String) getView().getFormShowParameter().getCustomParam("expParams");
            tabList = (Map<String, Object>)SerializationUtils.fromJsonString(tabInfoNew, Map.class);
        }

        DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
        // A missing pkid becomes 0, which selects the list-page branch; a pkid string that is not
        // numeric throws NumberFormatException.
        Long pkid = Long.parseLong((String) getView().getFormShowParameter().getCustomParam("pkid") == null ? "0" : (String) getView().getFormShowParameter().getCustomParam("pkid"));

        // On a record page, only rows whose dataid equals pkid are considered. dataid is compared
        // with a Long through equals, so the row must hold a Long to match. Only attachment rows
        // are written here, all under the generic attachment label; subclasses add other lines
        // through appendEntryNotPassInfo.
        if (pkid != 0) {
            for (DynamicObject next : entryentity) {
                // Only rows whose "status" is true are listed; their empty reasons are replaced by
                // the "no not-pass reason filled in" text.
                if (next.getBoolean("status")) {
                    if ((next.get("firstgroupnum").equals(tabList.get("targetkey")))) {
                        if ((next.get("dataid").equals(pkid))) {
                            String displayName = next.getString("displayname");
                            // 有记录时，此处只列出不通过的附件
                            if ((next.getString("fieldtype").equals(FieldTypeEnum.ATTACHMENT.getType()))) {
                                displayName = ResManager.loadKDString("附件", "AbstractMobileFormDrawEdit_14", "sdk-hr");
                                info.append(displayName).append(":")
                                        .append(HRStringUtils.isNotEmpty(next.getString("reason"))
                                                ? next.getString("reason")
                                                : ResManager.loadKDString("未填写不通过理由。", "AbstractMobileFormDrawEdit_3", "sdk-hr"))
                                        .append("\r\n");
                            }
                        }
                    }
                }
            }
            //子类特殊处理
            appendEntryNotPassInfo(info,entryentity,tabList,pkid);
        } else {
            // On the list page, "_mdg" entities never list rows and only show the empty message
            // when clicked. Other entities list every status-true row of the group by display
            // name.
            if(getView().getEntityId().endsWith("_mdg")){
                showEmptyInfo(isClick, btnNameMaps);
                return false;
            }
            for (DynamicObject next : entryentity) {
                if (next.getBoolean("status")) {
                    if ((next.get("firstgroupnum").equals(tabList.get("targetkey")))) {
                        info.append(next.getString("displayname")).append(":")
                                .append(HRStringUtils.isNotEmpty(next.getString("reason"))
                                        ? next.getString("reason")
                                        : ResManager.loadKDString("未填写不通过理由。", "AbstractMobileFormDrawEdit_3", "sdk-hr"))
                                .append("\r\n");
                    }
                }
            }
        }

        // Example: pkid 0 and two status-true rows of the group named A and B, with reasons "x"
        // and empty. info becomes "A:x\r\nB:" followed by the default reason text and "\r\n", and
        // the confirm is shown with true returned.
        if (HRStringUtils.isNotEmpty(info.toString())) {
            getView().showConfirm(ResManager.loadKDString("修改提示", "AbstractMobileFormDrawEdit_6", "sdk-hr"), info.toString(),
                    MessageBoxOptions.OK, ConfirmTypes.Default, null, btnNameMaps);
            return true;
        }
        showEmptyInfo(isClick, btnNameMaps);
        return false;
    }

    /**
     * Hook called only on record pages, after the attachment lines; it receives the same rows, tab
     * map and pkid. The default adds nothing.
     */
    protected void appendEntryNotPassInfo(StringBuilder info,DynamicObjectCollection entryentity,Map<String, Object> tabList,Long pkid){
    }

    /**
     * Shows the "no information needing changes" message only for explicit clicks, so automatic
     * checks stay silent.
     */
    private void showEmptyInfo(boolean isClick, HashMap<Integer, String> btnNameMaps) {
        if (isClick) {
            String emptyInfo = ResManager.loadKDString("暂无不通过需要修改的信息。", "AbstractMobileFormDrawEdit_7", "sdk-hr");
            getView().showConfirm(ResManager.loadKDString("修改提示", "AbstractMobileFormDrawEdit_6", "sdk-hr"), emptyInfo,
                    MessageBoxOptions.OK, ConfirmTypes.Default, null, btnNameMaps);
        }
    }

    protected boolean isExistNotPassBill(Map<String, Object> tabList) {
        return isExistNotPassBill(tabList,false);
    }

    /**
     * Works from the cached list for the group named in tabList, not from entry rows. It returns
     * true only when the bill status is "G" and the cache holds an entry with status exactly
     * Boolean.TRUE that belongs to the target. With onlyAttach set, only attachment entries count.
     */
    protected boolean isExistNotPassBill(Map<String, Object> tabList,boolean onlyAttach) {
        DynamicObject[] currentEntry = CommonUtil.getCurrentEntry(this.getView());
        if (null == currentEntry || currentEntry.length <= 0) {
            return false;
        }
        DynamicObject dynamicObject = currentEntry[0];
        String billStatus = dynamicObject.getString("billstatus");
        if (!"G".equals(billStatus)) {
            return false;
        }
        // Uses the same "<groupname>-entrycache" key that refreshCache writes.
        String entrycache = PageCacheUtils.getHomePageCache(this.getView()).get(tabList.get("groupname") + "-" + "entrycache");
        if (HRStringUtils.isEmpty(entrycache)) {
            return false;
        }
        List<HashMap<String, Object>> collection = new ArrayList<>();
        collection = (List<HashMap<String, Object>>) SerializationUtils.fromJsonString(entrycache, List.class);
        if (collection == null) {
            return false;
        }
        Long pkid = Long.parseLong((String) getView().getFormShowParameter().getCustomParam("pkid") == null ? "0" : (String) getView().getFormShowParameter().getCustomParam("pkid"));
        if (pkid != 0) {
            // Cached dataid values come from JSON and must equal the Long pkid. With onlyAttach,
            // the count is redone over attachment entries only, and each counted entry must have a
            // non-null "fieldtype".
            long count = collection.stream().filter(next -> next.get("dataid").equals(pkid) && Boolean.TRUE.equals(next.get("status"))).count();
            if(onlyAttach) {
                count = collection.stream()
                        .filter(next -> next.get("fieldtype").toString().equals(FieldTypeEnum.ATTACHMENT.getType()) && next.get("dataid").equals(pkid) && Boolean.TRUE.equals(next.get("status"))).count();
            }
            if (count > 0) {
                return true;
            }
            // Only "hspm_pereduexp_mdg" goes on to check the certificates attached to the
            // education record; every other entity answers false here.
            if (!getView().getEntityId().equals("hspm_pereduexp_mdg")) {
                return false;
            }
            /**
             * MDG 页面增加：判断教育经历下是否有不通过的证书。
             */
            HRBaseServiceHelper certHelper = new HRBaseServiceHelper("hrpi_pereduexpcert");
            // Loads the current-version certificate records of this education experience whose
            // datastatus is "1" or "-3".
            QFilter  VersionFilter = new QFilter("iscurrentversion", "=", "1");
            QFilter statusFilter = new QFilter("datastatus", "in", new String []{"1","-3"});
            DynamicObject[] certDys = certHelper.loadDynamicObjectArray("hrpi_pereduexpcert",
                    new QFilter[] {new QFilter("pereduexp", "=", pkid),VersionFilter,statusFilter});
            logger.info("certDys=={}=={}", certDys, certDys.length);
            for (DynamicObject certDy : certDys) {
                // Each certificate's primary key is looked up as a cached dataid by the same
                // rules; the first certificate with a matching not-passed entry returns true.
                count = collection.stream().filter(next -> next.get("dataid").equals(certDy.getPkValue()) && Boolean.TRUE.equals(next.get("status"))).count();
                if(onlyAttach) {
                    count = collection.stream().filter(next -> next.get("fieldtype").toString().equals(FieldTypeEnum.ATTACHMENT.getType()) && next.get("dataid").equals(certDy.getPkValue()) && Boolean.TRUE.equals(next.get("status"))).count();
                }
                if (count > 0) {
                    return true;
                }
            }
        } else {
            // On the list page "_mdg" entities always answer false.
            if(getView().getEntityId().endsWith("_mdg")){
                return false;
            }
            // On the list page any cached entry with status true counts, whatever its dataid; a
            // null status counts as false.
            long count = collection.stream().filter(next -> next.get("status") == null ? false : (Boolean) next.get("status")).count();
            if(onlyAttach){
                count = collection.stream().filter(next -> next.get("fieldtype").toString().equals(FieldTypeEnum.ATTACHMENT.getType()) && Boolean.TRUE.equals(next.get("status"))).count();
            }
            if (count > 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * 点击前事件实现方法
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control source = (Control) evt.getSource();
        source.getKey();
        // Every before-click, whatever its source, runs diffDialogOrForm.
        this.diffDialogOrForm();
    }

    /**
     * With type "1", each key in the view cache's "fieldlist" names a cached value of the form
     * "<flag>_<date>". When the flag is "0" the date is written back to the field, so "0_d" sets d
     * and "1_d" leaves the field alone. A value without "_" throws. With type "0" every listed
     * field is cleared; any other type writes nothing.
     */
    protected void setOrClearMaxDate(String type) {
        IPageCache oldDbData = getView().getPageCache();
        String dateStr = oldDbData.get("fieldlist");
        if (HRStringUtils.isEmpty(dateStr)) {
            return;
        }
        List<String> fieldList = (List<String>) SerializationUtils.fromJsonString(dateStr, List.class);
        if (fieldList == null || fieldList.size() == 0) {
            return;
        }
        getModel().beginInit();
        for (String newlist : fieldList) {
            String dateComposeStr = null;
            if ("1".equals(type)) {
                dateComposeStr = oldDbData.get(newlist);
                if (HRStringUtils.isEmpty(dateComposeStr)) {
                    continue;
                } else {
                    String[] dateComposeSplit = dateComposeStr.split("_");
                    String canStrEdit = dateComposeSplit[0];
                    String oldMaxDate = dateComposeSplit[1];
                    if ("0".equals(canStrEdit)) {
                        getModel().setValue(newlist, oldMaxDate);
                    }
                }
            } else if ("0".equals(type)) {
                getModel().setValue(newlist, null);
            }
        }
        getModel().endInit();
    }

    /**
     * For each FieldEdit in "container", builds the payload item.mfp = "1" and sends it through
     * updateControlMetadata to the "enname" control.
     */
    private void updateMobFieldPattern() {
        List<Control> containerControlList = ((Container) this.getView().getControl("container")).getItems();
        int fieldVisibleIndex = 0;
        for (int i = 0; i < containerControlList.size(); i++) {
            Control containerControl = (Control) containerControlList.get(i);
            if ((containerControl instanceof FieldEdit)) {
                HashMap<String, Object> fieldMap = new HashMap();
                HashMap<String, Object> itemMap = new HashMap();
                itemMap.put("mfp", "1");
                fieldMap.put("item", itemMap);
                this.getView().updateControlMetadata("enname", fieldMap);
            }
        }
    }

    /**
     * 隐藏展开面板和收起面板
     */
    private void hideOpenAndCloseLabel() {
        this.getView().setVisible(Boolean.FALSE, new String[]{OPENPANEL});
        this.getView().setVisible(Boolean.FALSE, new String[]{CLOSEPANEL});
    }

    /**
     * 只显示前4个字段，多于4个字段时显示展开面板，并隐藏收起面板
     */
    private void showOpenLabel() {
        // Collapsed view. Only FieldEdits that are page fields advance the counter, so the first
        // four page fields in container order stay visible, while later ones and any non-page
        // FieldEdit are hidden. For example, six page fields leave four visible; the counter ends
        // at 6, above 4, so the open panel shows. With exactly four fields no panel is shown.
        String tabInfo = (String) getView().getFormShowParameter().getCustomParam("params");
        List<String> allFieldKeyList = getPageAllFieldKeyList(tabInfo);
        List<Control> containerControlList = ((Container) this.getView().getControl("container")).getItems();
        int fieldVisibleIndex = 0;
        for (int i = 0; i < containerControlList.size(); i++) {
            Control containerControl = (Control) containerControlList.get(i);
            String fieldKey = containerControl.getKey();
            boolean isFieldEdit = containerControl instanceof FieldEdit;
            if (isFieldEdit) {
                if (fieldVisibleIndex < 4 && allFieldKeyList.contains(fieldKey)) {
                    this.getView().setVisible(Boolean.TRUE, new String[]{fieldKey});
                } else {
                    this.getView().setVisible(Boolean.FALSE, new String[]{fieldKey});
                }
                if (allFieldKeyList.contains(fieldKey)) {
                    fieldVisibleIndex++;
                }
            }
        }
        // 只有大于4个字段的页面才会显示展示折叠按钮
        if (fieldVisibleIndex > 4) {
            this.getView().setVisible(Boolean.TRUE, new String[]{OPENPANEL});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{OPENPANEL});
        }
        this.getView().setVisible(Boolean.FALSE, new String[]{CLOSEPANEL});

    }

    /**
     * 显示全部字段，多于4个字段时显示收起面板，并隐藏展开面板
     */
    private void showCloseLabel() {
        // Expanded view: every page field is shown and every other FieldEdit is hidden. The close
        // panel appears only when more than four page fields were counted, and the open panel is
        // always hidden.
        String tabInfo = (String) getView().getFormShowParameter().getCustomParam("params");
        List<String> allFieldKeyList = getPageAllFieldKeyList(tabInfo);
        List<Control> containerControlList = ((Container) this.getView().getControl("container")).getItems();
        int fieldVisibleIndex = 0;
        for (int i = 0; i < containerControlList.size(); i++) {
            Control containerControl = (Control) containerControlList.get(i);
            String fieldKey = containerControl.getKey();
            if (containerControl instanceof FieldEdit) {
                if (allFieldKeyList.contains(fieldKey)) {
                    this.getView().setVisible(Boolean.TRUE, new String[]{fieldKey});
                    fieldVisibleIndex++;
                } else {
                    this.getView().setVisible(Boolean.FALSE, new String[]{fieldKey});
                }
            }
        }
        // 多于4个字段时才显示收起按钮
        if (fieldVisibleIndex > 4) {
            this.getView().setVisible(Boolean.TRUE, new String[]{CLOSEPANEL});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{CLOSEPANEL});
        }
        this.getView().setVisible(Boolean.FALSE, new String[]{OPENPANEL});
    }

    /**
     * Without tab info, or when it parses to an empty map, every property name of the data entity
     * counts as a page field. Otherwise the helper derives the keys from the tab map.
     */
    private List<String> getPageAllFieldKeyList(String tabInfo) {
        List<String> allFieldKeyList = Lists.newArrayListWithExpectedSize(16);
        if (HRStringUtils.isNotEmpty(tabInfo)) {
            Map<String, Object> tabMap = (Map<String, Object>) SerializationUtils.fromJsonString(tabInfo, Map.class);
            if (CollectionUtils.isEmpty(tabMap)) {
                allFieldKeyList =
                    getModel().getDataEntity().getDataEntityType().getProperties().stream().map(prop -> prop.getName())
                        .collect(Collectors.toList());
            } else {
                allFieldKeyList = ManFileFormMobHelper.getAllFieldKeyByTabList(tabMap);
            }
        } else {
            allFieldKeyList =
                getModel().getDataEntity().getDataEntityType().getProperties().stream().map(prop -> prop.getName())
                    .collect(Collectors.toList());
        }
        return allFieldKeyList;
    }

    /**
     * 点击事件实现方法
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        // getParams and updateViewCustomParam run on every click before the key is examined, so
        // each handler sees refreshed parameters.
        this.getParams();
        updateViewCustomParam();
        String key = source.getKey();
        if (key.equals(BTN_ABANDON)) {
            String changeDesc = this.getModel().getChangeDesc();
            // Shows the model's change description with OK and Cancel. The answer comes back
            // through this plugin with the callback id BTN_ABANDON.
            this.getView().showConfirm(this.getAbandonTips(), changeDesc,
                MessageBoxOptions.OKCancel, ConfirmTypes.Save, new ConfirmCallBackListener(BTN_ABANDON, this));
        } else if (key.equals("notpassinfo")) {
            // Passes isClick true, so the user gets the empty message when nothing is listed.
            this.showNoPassInfoConfirm(true);
        } else if (key.equals(OPENLABEL) || key.equals(OPENVECTOR) || key.equals(OPENPANEL)) {
            // Any of the three open keys expands the field list, and any of the three close keys
            // collapses it again.
            this.showCloseLabel();
        } else  if (key.equals(CLOSELABEL) || key.equals(CLOSEVECTOR) || key.equals(CLOSEPANEL)) {
            this.showOpenLabel();
        } else if (BTN_DELETE.equals(key)) {
            // 删除按钮在此不做处理
        } else if (BTN_CANCEL.equals(key)) {
            // Cancel only acts on mobile views. It closes at once when the model is unchanged,
            // which afterBindData's reset ensures until the user edits. Otherwise it asks for
            // confirmation with the callback id BTN_CANCEL.
            if (this.getView() instanceof IMobileView) {
                if (!getModel().getDataChanged()) {// 如果字段未发生任何变化（包括分录与单据头字段），则直接退出
                    getView().close();
                } else {
                    // 有改变，则提示退出后修改将不被保存
                    String tips = ResManager.loadKDString("现在退出，内容将不会保存。", "AbstractMobileFormDrawEdit_11", "sdk-hr");
                    getView().showConfirm("", tips, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                            new ConfirmCallBackListener(BTN_CANCEL, this));
                }
            }
        } else if (key.equals("container")) {
            // Tapping the field container itself opens the edit page through the helper.
            ManFileFormMobHelper.showEditPage(this.getView());
        }
    }

    /*
     * Part 3 of this class.
     * Supports the mobile edit pages of an employee file and relies on the home page's page cache,
     * reached through PageCacheUtils, for all shared state. Before a save or delete, it copies the
     * person, employee, department and company employment ids and the file view id from that cache
     * into the operation's variables. After a successful save, abandon or delete, it activates the
     * home page tab that owns this form, pushes the change to the client and closes the page. The
     * cache key "<groupname>-entrycache" holds a JSON list of pending change entries. The abandon
     * helpers read, trim or drop that list, and getAbandonTips reads it to build a confirmation text.
     * Other methods check edit or add permissions and look up the boid of the record being edited.
     * Plugin for mobile employee-file forms; the constant interfaces it implements supply shared keys,
     * and the upload and F7 listener interfaces are implemented but not overridden here.
     * tabList: Map parsed from the "params" custom parameter, or "expParams" for the two education forms; isSingleTable, getAbandonTips and abandon each overwrite it, so it reflects whichever of them ran last.
     * BTN_EDIT: Operation key compared in checkPerm; an edit click always selects the edit permission item, whatever the page status.
     * PAGE_ID: 页面唯一标识 */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only the three persistence operations get the context variables; any other operation
        // passes through with just the superclass handling.
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        if ("savehspm".equals(operateKey) || "deletehspm".equals(operateKey)
            || "saveandaddcert".equals(operateKey)) {
            String person;
            String employee;
            String depEmp;
            String cmpEmp;
            String fileViewId;
            // Each value is read from the home page cache as a string and passed on unchanged, so
            // a key missing from the cache reaches the operation as null.
            person = PageCacheUtils.getHomePageCache(super.getView()).get("person");
            employee = PageCacheUtils.getHomePageCache(super.getView()).get("employee");
            depEmp = PageCacheUtils.getHomePageCache(super.getView()).get("depemp");
            cmpEmp = PageCacheUtils.getHomePageCache(super.getView()).get("cmpemp");
            fileViewId = PageCacheUtils.getHomePageCache(super.getView()).get("fileview");
            OperateOption option = formOperate.getOption();
            option.setVariableValue("person", person);
            option.setVariableValue("employee", employee);
            option.setVariableValue("cmpemp", cmpEmp);
            option.setVariableValue("depemp", depEmp);
            // The operation always receives a cnfid: the cached file view id, or the string "0"
            // when none is cached.
            if (HRStringUtils.isNotEmpty(fileViewId)) {
                option.setVariableValue("cnfid", fileViewId);
            } else {
                option.setVariableValue("cnfid", "0");
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // The follow-up runs only when the result is non-null and successful; a failed operation
        // leaves the page open with its edits intact.
        if ("savehspm".equals(operateKey) && Objects.nonNull(operationResult)
            && operationResult.isSuccess()) {
            // Only a save shows a notification; abandon and delete go straight to the shared
            // follow-up.
            getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "", "", new Object[0]));
            ApprovalHelper.updateSyncDataBaseToCache(getView());
            treatAfterDoOperation();
        } else if ("abandonhspm".equals(operateKey) && Objects.nonNull(operationResult)
            && operationResult.isSuccess()) {
            treatAfterDoOperation();
        } else if ("deletehspm".equals(operateKey) && Objects.nonNull(operationResult)
            && operationResult.isSuccess()) {
            treatAfterDoOperation();
        }
    }

    /**
     * 操作成功后激活首页中单据所属的页签，同步首页并关闭当前页面
     */
    private void treatAfterDoOperation() {
        // 重置模型的数据变更标记
        getModel().setDataChanged(false);
        // The form id of this page is the lookup key for finding which tab group on the home page
        // the bill belongs to.
        String billFormId = getView().getFormShowParameter().getFormId();
        IFormView homeView = PageCacheUtils.getHomePage(getView());
        // 获取单据归属分组页签
        String tabPageKey = ManFileFormMobHelper.getTabPageKeyByBillFormId(homeView, billFormId);
        // 激活页签
        activeTabPageByKey(homeView, tabPageKey);
        // The order matters: the tab is activated on the home view first, then that view's pending
        // actions are sent to the client, and only then is this page closed; closing first would
        // lose the tab switch.
        getView().sendFormAction(homeView);
        getView().close();
    }

    /**
     * 激活页签(移动端)
     */
    private void activeTabPageByKey(IFormView homeView, String tabPageKey) {
        // An empty key means no owning tab was found, and the home page keeps its current tab.
        if (HRStringUtils.isNotEmpty(tabPageKey)) {
            // Expects the home page to contain a Tab control with key "tabap"; the cast fails if
            // that key names another control type.
            Tab baseTab = homeView.getControl("tabap");
            baseTab.activeTab(tabPageKey);
        }
    }

    /**
     * 判断父页面是否为 hss_businessoffice
     */
    public static boolean isOldHss(FormShowParameter formShowParameter) {
        // Comparing from the literal side makes a null parent form id give false instead of
        // throwing.
        boolean isOldHss = "hss_businessoffice".equals(formShowParameter.getParentFormId());
        return isOldHss;
    }

    /**
     * Copies the file's related ids as longs via reference paths such as "person.id", plus the
     * name and the file's own id; erFileDy must be non-null and loaded with these properties.
     */
    public static void setCustomParams(FormShowParameter showParameter, DynamicObject erFileDy) {
        showParameter.setCustomParam("person", erFileDy.getLong("person.id"));
        showParameter.setCustomParam("employee", erFileDy.getLong("employee.id"));
        showParameter.setCustomParam("depemp", erFileDy.getLong("depemp.id"));
        showParameter.setCustomParam("cmpemp", erFileDy.getLong("cmpemp.id"));
        showParameter.setCustomParam("empentrel", erFileDy.getLong("empentrel.id"));
        showParameter.setCustomParam("empposrel", erFileDy.getLong("empposrel.id"));
        showParameter.setCustomParam("name", erFileDy.getString("name"));
        showParameter.setCustomParam("erfileid", erFileDy.getLong("id"));
    }

    /**
     * Builds the confirmation text for abandoning a pending change by finding this page's entries
     * in the group's entry cache.
     */
    private String getAbandonTips() {
        String tabInfo = (String)getView().getFormShowParameter().getCustomParam("params");
        tabList = SerializationUtils.fromJsonString(tabInfo, Map.class);
        // 移动问题：教育经历，获取tabInfo从expParams 中
        if (getView().getEntityId().equals("hspm_pereduexp_mdg") || getView().getEntityId().equals("hspm_pereduexp_pdg")) {
            String tabInfoNew = (String)getView().getFormShowParameter().getCustomParam("expParams");
            tabList = SerializationUtils.fromJsonString(tabInfoNew, Map.class);
        }
        String groupName = (String)tabList.get("groupname");
        // The cache key joins the group name and "entrycache"; for group name "edu" it is
        // "edu-entrycache".
        String entrycache = PageCacheUtils.getHomePageCache(getView()).get(groupName + "-" + "entrycache");
        // A missing cache means the pending changes are no longer known, so the method throws
        // instead of building an empty message.
        if (HRStringUtils.isEmpty(entrycache)) {
            throw new KDBizException(ResManager.loadKDString("操作失败，数据已经过期,请重新刷新页面。", "AbstractElyCardEdit_0",
                "hr-hspm-formplugin", new Object[0]));
        }
        String entityName = "";
        Long dataId = 0L;
        boolean isSingleTable = isSingleTable();
        // In multi-row groups an entry must match both the record id from "pkid" and the entity
        // named by the first field of the first group; single-row groups match every entry.
        if (!isSingleTable) {
            List<Map<String, Object>> groups = ParamAnalysisUtil.getGroups(tabList);
            if (!CollectionUtils.isEmpty(groups)
                && !CollectionUtils.isEmpty(ParamAnalysisUtil.getFields(groups.get(0)))) {
                entityName = (String)ParamAnalysisUtil.getFields(groups.get(0)).get(0).get("pnumber");
            }
            String pkStr = (String)getView().getFormShowParameter().getCustomParam("pkid");
            // A missing "pkid" becomes 0, which matches no cached dataid unless an entry stores 0.
            dataId = Long.parseLong(pkStr == null ? "0" : pkStr);
        }
        List<Map<String, Object>> groupFields = SerializationUtils.fromJsonString(entrycache, List.class);
        boolean isNew = false;
        StringBuilder updateFields = new StringBuilder();
        for (Map<String, Object> map : groupFields) {
            boolean matchEduCert = false;
            // 教育经历需要特殊处理证书与教育经历的dataid处理
            if ("hrpi_pereduexpcert".equals(map.get("entityName"))) {
                Object dataIdDB = BusinessUtils.getEduexpByEduCertId((Long)map.get("dataid"));
                matchEduCert = dataId != null && dataId.equals(dataIdDB);
            }
            // 匹配分组（单条）和匹配分组id日志id（多条）
            if (isSingleTable || matchEduCert || (dataId != null && dataId.equals(map.get("dataid"))
                && entityName != null && entityName.equals(map.get("entityName")))) {
                // Any matching entry marked new wins at once, and the delete wording is returned,
                // because abandoning a new row removes it entirely.
                if (Boolean.TRUE.equals(map.get("isnew"))) {
                    isNew = true;
                    break;
                }

                // 可能存在多个更新字段
                if (updateFields.length() > 0) {
                    updateFields.append("、");
                }
                updateFields.append(String.format("\"%s\"", map.get("displayname")));
            }
        }

        if (isNew) {
            return ResManager.loadKDString("选择“放弃”后，该行数据将被删除，确定要放弃新增当前数据吗？", "AbstractElyCardEdit_3", "sdk-hr",
                new Object[0]);
        } else {
            return String.format(
                ResManager.loadKDString("选择“放弃”后，%s将恢复为提交审核前的生效数据，确定要放弃？", "AbstractElyCardEdit_4",
                    "sdk-hr", new Object[0]),
                updateFields.toString());
        }
    }

    /**
     * Returns true when allowed; on denial it shows the no-permission notification and returns
     * false, so callers only need to stop.
     */
    protected boolean checkPerm(String opKey) {
        boolean isSingleTable = isSingleTable();
        if (notNeedCheckPerm(isSingleTable)) {
            return true;
        }
        // 卡片操作权限 单条编辑权限 多条新增权限
        String permItemId = null;
        OperationStatus status = getView().getFormShowParameter().getStatus();
        // Edit clicks, edit status and single-row groups all need the edit permission item;
        // add-new status needs the add permission item; any other status sets no item and passes.
        if (BTN_EDIT.equals(opKey) || OperationStatus.EDIT == status || isSingleTable) {
            permItemId = "4715a0df000000ac";
        } else if (OperationStatus.ADDNEW == status) {
            permItemId = "47156aff000000ac";
        }

        // The check runs against this page's entity in the "hssc" app, using the view for context.
        if (permItemId != null && !CommonUtil.hasPerm(getView().getEntityId(), permItemId, "hssc", getView())) {
            getView().showErrorNotification(HRBaseUtils.getNoPermMsg());
            return false;
        }
        return true;
    }

    /**
     * The result depends only on whether the home page was opened from "hss_businessoffice"; a
     * missing home page gives false, so the check goes ahead.
     */
    protected boolean notNeedCheckPerm(boolean isSingleTable) {
        IFormView home = PageCacheUtils.getHomePage(getView());
        // 首页的父页面为 hss_businessoffice 时不需要进行权限判断
        return home != null && "hss_businessoffice".equals(home.getFormShowParameter().getParentFormId());
    }

    /**
     * Re-parses the tab info on every call and stores it in tabList, then asks InfoGroupHelper
     * whether the mapped form is a single-row template.
     */
    public boolean isSingleTable() {
        String tabInfo = (String)getView().getFormShowParameter().getCustomParam("params");
        tabList = SerializationUtils.fromJsonString(tabInfo, Map.class);
        // 移动问题：教育经历，获取tabInfo从expParams 中
        if (getView().getEntityId().equals("hspm_pereduexp_mdg") || getView().getEntityId().equals("hspm_pereduexp_pdg")) {
            String tabInfoNew = (String)getView().getFormShowParameter().getCustomParam("expParams");
            if (HRStringUtils.isNotEmpty(tabInfoNew)) {
                tabList = SerializationUtils.fromJsonString(tabInfoNew, Map.class);
            }
        }
        String mappingFormId = ParamAnalysisUtil.getMappingFormId(tabList);
        boolean isSingleTable = InfoGroupHelper.isSingleRowTpl(mappingFormId);
        return isSingleTable;
    }

    /**
     * Abandons the current pending bill and refreshes the relevant views; it does nothing when
     * there is no current entry.
     */
    private void abandon() {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String tabInfo = (String)formShowParameter.getCustomParam("params");
        tabList = SerializationUtils.fromJsonString(tabInfo, Map.class);
        DynamicObject[] currentEntry = CommonUtil.getCurrentEntry(getView());
        if (currentEntry == null || currentEntry.length == 0) {
            return;
        }
        // Only bills whose first entry has status "G" are handled; any other status returns
        // silently.
        if (currentEntry[0].getString("billstatus").equals("G")) {
            dataDealAfterAbandon(tabList);
            // PC file pages get a transient notification, while mobile pages get an image-and-text
            // message.
            if (BusinessUtils.isPCFilePage(getView().getEntityId())) {
                getView()
                    .showSuccessNotification(ResManager.loadKDString("放弃成功", "AbstractMobileFormDrawEdit_9",
                        "sdk-hr", new Object[0]));
            } else {
                getView().showMessage(
                    ResManager.loadKDString("放弃成功", "AbstractMobileFormDrawEdit_9", "sdk-hr", new Object[0]), "",
                    MessageTypes.ImageWithText_m);
            }

            // On mobile, a single-row group is shown by a view embedded in the home page; its page
            // id is cached under mappingFormid + targetkey + "pageid", and that view is refreshed
            // and pushed before this page closes.
            if (getView() instanceof IMobileView) {
                if (isSingleTable()) {
                    String pageId =
                        PageCacheUtils.getHomePageCache(getView()).get((String)tabList.get("mappingFormid")
                            + (String)tabList.get("targetkey") + PAGE_ID);
                    IFormView viewInHome = getView().getView(pageId);
                    viewInHome.updateView();
                    getView().sendFormAction(viewInHome);
                    getView().close();
                } else {
                    // For multi-row groups the page is switched to view state, "cus_status" is
                    // marked, and the parent view is refreshed and pushed before this page closes.
                    getView().setStatus(OperationStatus.VIEW);
                    getView().getFormShowParameter().setCustomParam("cus_status", "cus_view");
                    getView().getParentView().updateView();
                    getView().sendFormAction(getView().getParentView());
                    getView().close();
                }
            } else {
                // Non-mobile pages stay open and are simply redrawn in view state.
                getView().setStatus(OperationStatus.VIEW);
                getView().getFormShowParameter().setCustomParam("cus_status", "cus_view");
                getView().updateView();
            }
        }

    }

    /**
     * 放弃后清理分组缓存，并在没有审批字段时废弃当前单据
     */
    private void dataDealAfterAbandon(Map<String, Object> tabList) {
        // A missing "pkid" parses as 0, which tells removeCacheAfterAbandon to drop the whole
        // group cache.
        String customParam = (String)getView().getFormShowParameter().getCustomParam("pkid");
        Long pkid = Long.parseLong(customParam == null ? "0" : customParam);
        DynamicObject[] currentEntry = CommonUtil.getCurrentEntry(getView());
        // The cache is read before removeCacheAfterAbandon runs, so the staleness check below sees
        // the value as it was before this abandon changed it.
        String entrycache =
            PageCacheUtils.getHomePageCache(getView()).get(tabList.get("groupname") + "-" + "entrycache");

        removeCacheAfterAbandon(pkid, tabList);

        // Missing cache, no current entry or a status other than "G" means the page is stale; the
        // error is shown after the cache has already been trimmed.
        if (HRStringUtils.isEmpty(entrycache) || (currentEntry == null || currentEntry.length == 0)
            || !"G".equals(currentEntry[0].getString("billstatus"))) {
            getView().showErrorNotification(ResManager.loadKDString("操作失败，数据已经过期，请重新刷新页面。",
                "AbstractElyCardEdit_0", "sdk-hr", new Object[0]));
            return;
        }
        // 没有审批字段时才废弃单据
        if (ApprovalHelper.getAuditFieldMap(PageCacheUtils.getHomePage(getView())).size() == 0) {
            // 废弃单据
            boolean fail = false;
            try {
                // Runs the "discard" operation locally on the first current entry with default
                // options; a null or unsuccessful result is logged and sets the failure flag.
                OperationResult operationResult = new OperationServiceImpl().localInvokeOperation("discard",
                    new DynamicObject[] {currentEntry[0]}, OperateOption.create());
                if (operationResult == null || !operationResult.isSuccess()) {
                    logger.error("discard operationResult:", operationResult);
                    fail = true;
                }
            } catch (Exception ex) {
                logger.error("discard ex:", ex);
                fail = true;
            }
            if (fail) {
                getView().showErrorNotification(ResManager.loadKDString("放弃单据操作失败，请刷新页面重试。",
                    "AbstractElyCardEdit_2", "sdk-hr", new Object[0]));
                return;
            }
            // The cached "submitVerson" entry is removed only after a successful discard path.
            PageCacheUtils.getHomePageCache(getView()).remove("submitVerson");
        }
    }

    /**
     * Removes this record's entries from the group entry cache and then persists the cache through
     * ApprovalHelper; an IOException is logged and not rethrown.
     */
    private void removeCacheAfterAbandon(Long pkid, Map<String, Object> tabList) {
        try {
            if (pkid != 0) {
                // 获取证书id
                List<Long> certIdList = BusinessUtils.getCertIds(getView(), pkid);
                String entrycache =
                    PageCacheUtils.getHomePageCache(getView()).get(tabList.get("groupname") + "-" + "entrycache");
                List<HashMap<String, Object>> collection = new ArrayList<>();
                if (HRStringUtils.isNotEmpty(entrycache)) {
                    collection = (List<HashMap<String, Object>>)JSONUtils.cast(entrycache, List.class);
                    Iterator<HashMap<String, Object>> cacheIterator = collection.iterator();
                    while (cacheIterator.hasNext()) {
                        HashMap<String, Object> hashMap = cacheIterator.next();

                        // An entry is dropped when its groupnumber equals targetkey and its dataid
                        // is pkid or one of the certificate ids; with pkid 100, certificates [200]
                        // and entries 100, 200 and 300 in that group, only 300 remains.
                        if (hashMap.get("groupnumber").equals(tabList.get("targetkey"))
                            && (hashMap.get("dataid").equals(pkid) || certIdList.contains(hashMap.get("dataid")))) {
                            cacheIterator.remove();
                        }
                    }

                    // An emptied list removes the key entirely instead of storing an empty JSON
                    // array, so later readers see a missing cache.
                    if (collection.size() == 0) {
                        // 审核缓存
                        PageCacheUtils.getHomePageCache(getView())
                            .remove(tabList.get("groupname") + "-" + "entrycache");
                    } else {
                        PageCacheUtils.getHomePageCache(getView()).put(tabList.get("groupname") + "-" + "entrycache",
                            JSONUtils.toString(collection));
                    }
                }
            } else {
                // With pkid 0 there is no record to filter by, so the group's whole entry cache is
                // removed.
                PageCacheUtils.getHomePageCache(getView()).remove(tabList.get("groupname") + "-" + "entrycache");
            }
            // 将缓存持久化到数据库
            ApprovalHelper.updateSyncCacheToDataBase(getView());
        } catch (IOException e) {
            logger.error("removeCacheAfterAbandon", e);
        }
    }

    /**
     * 获取当前页面数据的boid
     */
    protected Long getDataId(final String origPageId, List<DrawFormFieldDto> drawList) {
        // Returns the boid of the current version of the record shown, or 0 when none is found.
        Long boid = 0L;
        String pkId = (String)getView().getFormShowParameter().getCustomParam("pkid");
        QFilter qFilter = new QFilter("iscurrentversion", "=", "1");
        // The classification's main key names both the custom parameter and the reference field
        // that identify the owner, such as a person or employee.
        String personType = PersonModelUtil.getClassification(origPageId).getMainKey();

        HRBaseServiceHelper helper = new HRBaseServiceHelper(origPageId);
        final DynamicObject dynamicObject;
        // With a "pkid", the current version with that id is queried; certificate pages without
        // one skip straight to the certificate lookup.
        if (!HRStringUtils.isEmpty(pkId)) {
            QFilter idFilter = new QFilter("id", "=", Long.parseLong(pkId));
            dynamicObject = helper.queryOne("id,boid", new QFilter[] {qFilter, idFilter});
        } else if ("hrpi_pereduexpcert".equals(origPageId)) {
            dynamicObject = null;
        } else {
            Long id = HRJSONUtils.getLongValOfCustomParam(getView().getFormShowParameter().getCustomParam(personType));
            if (id != null && id == 0) {
            }
            // Without a "pkid", the record is the current version with data status "1" that
            // belongs to the owner id from the custom parameter.
            QFilter statusFilter = new QFilter("datastatus", "=", "1");
            dynamicObject = helper.queryOne("id,boid",
                new QFilter[] {qFilter, statusFilter, new QFilter(personType + ".id", "=", id)});
        }

        // A found record returns its boid; otherwise getEduCertId either finds a certificate boid
        // or returns 0.
        if (dynamicObject != null) {
            boid = (Long)dynamicObject.get("boid");
            return boid;
        }
        // 教育经历证书对应的boid
        return getEduCertId(origPageId, drawList, pkId);
    }

    /**
     * 获取教育经历证书对应记录的boid，不存在时返回0
     */
    private Long getEduCertId(final String origPageId, List<DrawFormFieldDto> drawList, String pkId) {
        // Any other entity returns 0, as does an empty or null drawList.
        if ("hrpi_pereduexpcert".equals(origPageId)) {
            HRBaseServiceHelper certHelper = new HRBaseServiceHelper("hrpi_pereduexpcert");
            QFilter VersionFilter = new QFilter("iscurrentversion", "=", "1");
            QFilter statusFilter =
                new QFilter("datastatus", "in", new String[] {"1", "-3"});

            if (drawList != null && drawList.size() > 0) {
                // The certificate type id is the second "-" separated part of the first field key;
                // "cert-123" gives 123, and a key without "-" throws.
                Long id = Long.parseLong(drawList.get(0).getField().split("-")[1]);
                QFilter certtypeFilter = new QFilter("certtype.id", "=", id);
                // Matches the current version of that certificate type under the education record
                // from pkid, or under 0 when pkid is empty, with data status "1" or "-3".
                DynamicObject certDy = certHelper.loadDynamicObject(new QFilter[] {certtypeFilter,
                    new QFilter("pereduexp", "=", Long.parseLong(HRStringUtils.isNotEmpty(pkId) ? pkId : "0")),
                    VersionFilter, statusFilter});
                if (certDy != null) {
                    return certDy.getLong("boid");
                }
            }
        }
        return 0L;
    }

    /*
     * Part 4 of this class.
     * Builds the field descriptors for a mobile form and, after a save, stores the form's uploaded
     * attachments on the saved record. formatFlexFields turns a group's raw field maps into
     * DrawFormFieldDto objects and gets combo options from getComboItemMap, fed either by tabList or
     * by the "params" custom parameter. successAfterSave settles the record's primary key and hands
     * off to saveAttachments. saveAttachments reads the upload list from the page cache and overlays
     * edited names. It then either writes the attachments straight to the record or, when an audited
     * attachment field applies, stores them under freshly generated ids and tracks them in the home
     * page "entrycache". saveAttachments dereferences tabList, so it must be non-null before any save
     * path runs.
     * Mobile form plugin that subclasses extend; it reads layout from tabList and shares state with
     * them only through that field, the page cache and the home page cache.
     * tabList: Tab layout map with a "groups" list (each group holding a "fields" list of maps) and a "groupname" that keys the home page entry cache; null until set.
     * ATTACHMENT_PROP: Compared with DrawFormFieldDto.getClassSimpleName() in saveAttachments to pick out attachment fields.
     */
    /**
     * Reads the group's "fields" list and keeps every field when getFlexFields() is empty;
     * otherwise it keeps only fields whose "number" appears in any of the flex lists. For example,
     * flex lists holding only "a" and "c" keep fields a and c and drop b. The stream keeps the
     * input order.
     */
    public List<DrawFormFieldDto> formatFlexFields(Map<String, Object> group) {
        List<Map<String, Object>> fields = (List<Map<String, Object>>) group.get("fields");

        List<String> allFieldNameList = new ArrayList();
        Map<String, List<DrawFormFieldDto>> flexFieldsMap = this.getFlexFields();
        boolean empty = CollectionUtils.isEmpty(flexFieldsMap);
        if (!empty) {
            flexFieldsMap.forEach((key, flexFieldList) -> {
                flexFieldList.stream().map(DrawFormFieldDto::getField).forEach(allFieldNameList::add);
            });
        }
        // The empty flag is captured once, so an empty flex map turns the filter into a
        // pass-through.
        return fields.stream().filter((field) -> {
            return empty || allFieldNameList.contains(field.get("number"));
        }).map((field) -> {
            Object fieldName = field.get("number");
            String entityName = (String) field.get("pnumber");
            String trueField = String.valueOf(fieldName);
            if (entityName.equals("hrpi_pereduexpcert")) {
            }
            // Missing "maxcount", "scale" and "precision" default to 0; present values go through
            // toString and Integer.parseInt, so "2" gives 2 and a non-numeric value throws
            // NumberFormatException. Combo options are looked up by the full field number in a map
            // that getComboItemMap rebuilds for every field. They are null for non-combo fields.
            DrawFormFieldDto drawFormFieldDto = (new DrawFormFieldDto()).setField((String) fieldName).setMaxCount(field.get("maxcount") != null ? Integer.parseInt(field.get("maxcount").toString()) : 0).setMaxSize(field.get("max")).setMinSize(field.get("min")).setScale(field.get("scale") != null ? Integer.parseInt(field.get("scale").toString()) : 0).setPrecision(field.get("precision") != null ? Integer.parseInt(field.get("precision").toString()) : 0).setName(field.get("displayname")).setClassSimpleName(FieldTypeEnum.geCodeByFieldType(field.get("type")).getCodeSimpleName()).setLock((Boolean) field.get("isedit")).setMustInput((Boolean) field.get("isrequired")).setFireUptEvt(true).setOrigPageId(entityName).setComboItemList((List) this.getComboItemMap(this.getTabListForComboItem()).get(trueField)).setBaseEntityId(field.get("refkey")).setTableName(field.get("tablename")).setHasEmptyText(true).setIsAudit((Boolean) field.get("isaudit"));
            // Extension point applied last, so an override sees a fully populated descriptor.
            this.setFieldFullLine(field, drawFormFieldDto);
            return drawFormFieldDto;
        }).collect(Collectors.toList());
    }

    /**
     * Two education-experience entities carry their layout in the JSON "params" custom parameter
     * instead of tabList. For them the JSON is parsed on every call; every other entity gets
     * tabList as is, which may be null.
     */
    private Map<String, Object> getTabListForComboItem() {
        if (!this.getView().getEntityId().equals("hspm_pereduexp_mdg") && !this.getView().getEntityId().equals("hspm_pereduexp_pdg")) {
            return this.tabList;
        } else {
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            String tabInfo = (String) formShowParameter.getCustomParam("params");
            return (Map) SerializationUtils.fromJsonString(tabInfo, Map.class);
        }
    }

    /**
     * Empty by default; subclasses override it to adjust the descriptor's layout from the raw
     * field map.
     */
    protected void setFieldFullLine(Map<String, Object> field, DrawFormFieldDto drawFormFieldDto) {
    }

    /**
     * Collects combo options for every combo field in every group, keyed by the field's full
     * "number". ComboItemUtil receives the parent entity "pnumber" and a derived property name. A
     * null or empty tabList, or no groups, gives an empty map, and groups without fields are
     * skipped.
     */
    protected Map<String, List<ComboItem>> getComboItemMap(Map<String, Object> tabList) {
        Map<String, List<ComboItem>> map = new HashMap(16);
        if (tabList != null && !CollectionUtils.isEmpty((List) tabList.get("groups"))) {
            List<Map<String, Object>> groups = (List) tabList.get("groups");
            for (Map<String, Object> group : groups) {
                List<Map<String, Object>> fields = (List) group.get("fields");
                if (CollectionUtils.isEmpty(fields)) {
                    continue;
                }

                for (Map<String, Object> field : fields) {
                    if (FieldTypeEnum.COMBO.getType().equals(field.get("type"))) {
                        String number = (String) field.get("number");
                        String pnumber = (String) field.get("pnumber");
                        String getNumber = "";
                        // For a "businessstatus" number only the part before the first dash is
                        // kept, though the dash rules below decide the final name whenever a dash
                        // is present.
                        if (number.contains("businessstatus")) {
                            getNumber = number.split("-")[0];
                        } else {
                            getNumber = number;
                        }

                        // Cross-entity fields use the text after the first dash, others the text
                        // before it. For example, "xx-yy" gives "yy" when "across_entity" is set
                        // and "xx" when it is not; a number without a dash is used whole.
                        if (field.get("across_entity") != null && number.contains("-")) {
                            getNumber = number.substring(number.indexOf("-") + 1);
                        } else if (number.contains("-")) {
                            getNumber = number.substring(0, number.indexOf("-"));
                        }

                        // Fields lacking a number or parent entity are left out, so the lookup in
                        // formatFlexFields gives null for them.
                        if (HRStringUtils.isNotEmpty(number) && HRStringUtils.isNotEmpty(pnumber)) {
                            map.put(number, ComboItemUtil.getComboItem(pnumber, getNumber));
                        }
                    }
                }
            }
        }
        return map;
    }

    /**
     * Reads the attachment panel key from the page parameters; it is null when the parameter is
     * absent.
     */
    protected String getAttachmentKey() {
        Map<String, String> pageParams = this.getPageParams();
        return (String) pageParams.get("attachmentpanelap_std");
    }

    /**
     * Runs only when resultMap's "success" is true. When resultMap has no "data", a non-zero
     * "pkid" custom parameter replaces pkValue. The certificate form uses "hrpi_pereduexpcertpkid"
     * instead. Any exception in this path is logged and shown to the user as an error
     * notification, not rethrown.
     */
    protected void successAfterSave(Object pkValue, Map<String, Object> resultMap, String attachKey, String formId) {
        if ((Boolean) resultMap.get("success")) {
            try {
                if (resultMap.get("data") == null) {
                    Object customParam = this.getView().getFormShowParameter().getCustomParam("pkid");
                    // For example, a "pkid" of "123" becomes 123L; a missing parameter gives 0,
                    // which leaves pkValue unchanged.
                    Long pkid = customParam == null ? 0L : Long.valueOf(customParam.toString());
                    if (formId.equals("hrpi_pereduexpcert")) {
                        Object certId = this.getView().getFormShowParameter().getCustomParam("hrpi_pereduexpcertpkid");
                        pkid = certId == null ? 0L : Long.valueOf(certId.toString());
                    }

                    if (pkid != null && pkid != 0L) {
                        pkValue = pkid;
                    }
                }

                // The key is compared as text, so both a null pkValue and a value that prints as
                // "0" fall to the branch that takes the id from the save result.
                if (pkValue != null && !String.valueOf(pkValue).equals("0")) {
                    this.saveAttachments(formId, Long.parseLong(pkValue.toString()), attachKey);
                } else {
                    // "data" is a list of maps whose "ids" entry is a list of longs; the first id
                    // of the last map is used. For example, [{ids:[5]}, {ids:[9,10]}] gives 9.
                    List<HashMap<String, List<Long>>> data = (List) resultMap.get("data");
                    Long updateId = data.get(data.size() - 1).get("ids").get(0);
                    this.saveAttachments(formId, updateId, attachKey);
                    // Only this new-record branch refreshes related rows, after the attachments
                    // are stored.
                    this.refreshRelationData(formId, updateId);
                }
            } catch (Exception exp) {
                this.getView().showErrorNotification(ResManager.loadKDString("附件保存异常，请联系管理员。", "AbstractFormDrawEdit_11", "sdk-hr", new Object[0]));
                logger.error("percre attachment save error:", exp);
            }
        }

    }

    /**
     * Acts only for the education-experience and certificate forms, only in ADDNEW status, and
     * only when the form has the flag field ("ishighestdegree" or "ismajor"). It loads the saved
     * record by updateId and gets the person's related rows from BusinessUtils. It then passes
     * them to updateAttachData.
     */
    private void refreshRelationData(String formId, Long updateId) {
        if (formId.equals("hrpi_pereduexp") || formId.equals("hrpi_percre")) {
            OperationStatus status = this.getView().getFormShowParameter().getStatus();
            if (status.equals(OperationStatus.ADDNEW)) {
                if (!formId.equals("hrpi_pereduexp") || this.isFieldExist("ishighestdegree")) {
                    if (!formId.equals("hrpi_percre") || this.isFieldExist("ismajor")) {
                        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(formId);
                        DynamicObject newDynamicObject = serviceHelper.generateEmptyDynamicObject();
                        DynamicObject oldDynamicObject = serviceHelper.loadSingle(updateId);
                        HRDynamicObjectUtils.copy(oldDynamicObject, newDynamicObject);
                        DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection();
                        // The highest-degree flag is read from the model as the text "0" or "1";
                        // any other value matches neither branch and nothing is refreshed.
                        if (formId.equals("hrpi_pereduexp") && this.getModel().getValue("ishighestdegree").equals("0")) {
                            BusinessUtils.addHighestDegree(serviceHelper, oldDynamicObject.getLong("person.id"), dynamicObjectCollection, oldDynamicObject);
                            this.updateAttachData("hrpi_pereduexp", this.getView(), dynamicObjectCollection, false);
                        } else if (formId.equals("hrpi_pereduexp") && this.getModel().getValue("ishighestdegree").equals("1")) {
                            BusinessUtils.openHighestDegree(serviceHelper, oldDynamicObject.getLong("person.id"), dynamicObjectCollection);
                            // If the only row returned is the record just saved (its boid equals
                            // updateId), it is dropped so updateAttachData does not receive that
                            // record.
                            if (dynamicObjectCollection.size() == 1 && ((DynamicObject) dynamicObjectCollection.get(0)).getLong("boid") == updateId) {
                                dynamicObjectCollection.remove(0);
                            }

                            this.updateAttachData("hrpi_pereduexp", this.getView(), dynamicObjectCollection, false);
                        } else if (formId.equals("hrpi_percre") && !this.getModel().getDataEntity().getBoolean("ismajor")) {
                            BusinessUtils.addMajorDegree(serviceHelper, oldDynamicObject.getLong("person.id"), dynamicObjectCollection, oldDynamicObject);
                            this.updateAttachData("hrpi_percre", this.getView(), dynamicObjectCollection, false);
                        } else if (formId.equals("hrpi_percre") && this.getModel().getDataEntity().getBoolean("ismajor")) {
                            BusinessUtils.openMajor(serviceHelper, oldDynamicObject.getLong("person.id"), dynamicObjectCollection);
                            // Rows sharing the saved record's boid are removed before the check
                            // that follows.
                            Iterator<DynamicObject> iterator = dynamicObjectCollection.iterator();

                            while (iterator.hasNext()) {
                                DynamicObject dynamicObject = iterator.next();
                                if (dynamicObject.getLong("boid") == oldDynamicObject.getLong("boid")) {
                                    iterator.remove();
                                }
                            }

                            if (dynamicObjectCollection.size() == 1 && ((DynamicObject) dynamicObjectCollection.get(0)).getLong("boid") == updateId) {
                                dynamicObjectCollection.remove(0);
                            }

                            this.updateAttachData("hrpi_percre", this.getView(), dynamicObjectCollection, false);
                        }

                    }
                }
            }
        }
    }

    /**
     * pageId names the entity, pkId the record and attachKey the page cache entry holding the
     * uploaded list as JSON. For the certificate form the persisted attachment key comes from the
     * cached "certAttachmentKey", while attachKey is still used for the page cache lookups.
     */
    private void saveAttachments(String pageId, Long pkId, String attachKey) {
        String originalAttachmentKey = attachKey;
        if ("hrpi_pereduexpcert".equals(pageId)) {
            originalAttachmentKey = (String) this.getPageCache().get("certAttachmentKey");
        }

        String attachJsonString = (String) this.getPageCache().get(attachKey);
        // Nothing happens when the key or its cached upload list is empty.
        if (!HRStringUtils.isEmpty(attachJsonString) && !HRStringUtils.isEmpty(attachKey)) {
            List<Map<String, Object>> attachments = (List) SerializationUtils.fromJsonString(attachJsonString, List.class);
            // The temp cache entry "TampAttCache" plus page id maps attachment keys to lists of
            // edited attachments. Each uploaded attachment with a matching "uid" takes that
            // entry's name and description. For example, uid u1 named "a.pdf" becomes "cv.pdf" if
            // the temp entry for u1 says so.
            String cacheJsonString = (String) this.getPageCache().get("TampAttCache" + this.getView().getPageId());
            if (StringUtils.isNotBlank(cacheJsonString) && !StringUtils.isEmpty(cacheJsonString)) {
                Map<String, Object> attachmentInfo = (Map) SerializationUtils.fromJsonString(cacheJsonString, Map.class);
                List<Map<String, Object>> tempAtts = (List) attachmentInfo.get(attachKey);
                if (tempAtts != null) {
                    Iterator attachmentIterator = attachments.iterator();

                    while (attachmentIterator.hasNext()) {
                        Map<String, Object> attachment = (Map) attachmentIterator.next();
                        Iterator tempAttIterator = tempAtts.iterator();

                        while (tempAttIterator.hasNext()) {
                            Map<String, Object> tempAtt = (Map) tempAttIterator.next();
                            if (attachment.get("uid").equals(tempAtt.get("uid"))) {
                                attachment.put("name", tempAtt.get("name"));
                                attachment.put("description", tempAtt.get("description"));
                            }
                        }
                    }
                }
            }

            // Attachments already stored for this record under the persisted key; they are
            // compared with the upload list below.
            List<Map<String, Object>> oldAttachments = AttachmentServiceHelper.getAttachments(pageId, pkId, originalAttachmentKey, false);
            Iterator oldAttachmentIterator = oldAttachments.iterator();

            while (oldAttachmentIterator.hasNext()) {
                Map<String, Object> attachmentMap = (Map) oldAttachmentIterator.next();
                attachmentMap.put("visible", "1111");
            }

            FileService attachmentFileService = FileServiceFactory.getAttachmentFileService();
            TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
            // URLs are reset only when both the stored and the uploaded lists are non-empty.
            if (!CollectionUtils.isEmpty(oldAttachments) && !CollectionUtils.isEmpty(attachments)) {
                Iterator newAttachmentIterator = attachments.iterator();

                while (newAttachmentIterator.hasNext()) {
                    Map<String, Object> attachment = (Map) newAttachmentIterator.next();
                    BusinessUtils.reSetAttachmentUrl(attachmentFileService, tempFileCache, attachment);
                }
            }

            // attachmentInfo holds the same list object as attachments, so the in-place URL
            // replacements below also change what invokeAttachment writes.
            Map<String, Object> attachmentInfo = new HashMap(16);
            attachmentInfo.put(originalAttachmentKey, attachments);
            AttacheHandlerService attachmentHandler = AttacheHandlerService.getInstance();
            // Uids the user removed, cached as a JSON set; an empty entry leaves the set empty.
            String removeUidString = (String) this.getPageCache().get("removeUid");
            Set<String> removeUidSet = new HashSet();
            if (!HRStringUtils.isEmpty(removeUidString)) {
                removeUidSet = (Set) SerializationUtils.fromJsonString(removeUidString, Set.class);
            }

            // Pending entries of the audited path are kept in the home page cache under groupname
            // plus "-entrycache", so they outlive this mobile page.
            String entrycache = (String) PageCacheUtils.getHomePageCache(this.getView()).get(this.tabList.get("groupname") + "-" + "entrycache");
            List<HashMap<String, Object>> collection = new ArrayList();
            if (HRStringUtils.isNotEmpty(entrycache)) {
                collection = (List) SerializationUtils.fromJsonString(entrycache, List.class);
            }

            HRBaseServiceHelper helper = new HRBaseServiceHelper(pageId);
            // Field descriptors come from "params". The two education-experience entities use
            // "expParams" instead, and anyMatch records whether any certificate field from the
            // cached "attachParams" is audited.
            List<DrawFormFieldDto> drawFormFields = this.getAllFieldList((String) this.getView().getFormShowParameter().getCustomParam("params"));
            boolean anyMatch = false;
            if (this.getView().getEntityId().equals("hspm_pereduexp_mdg") || this.getView().getEntityId().equals("hspm_pereduexp_pdg")) {
                drawFormFields = this.getAllFieldList((String) this.getView().getFormShowParameter().getCustomParam("expParams"));
                String attachParams = this.getView().getPageCache().get("attachParams");
                List<DrawFormFieldDto> certFieldList = this.getAllFieldList(attachParams);
                anyMatch = certFieldList.stream().anyMatch((field) -> {
                    return field.isIsAudit();
                });
            }

            // Counts audited attachment fields that belong to this entity; any hit routes the save
            // through the pending path.
            long count = drawFormFields.stream().filter((dto) -> {
                return dto.getClassSimpleName().equals(ATTACHMENT_PROP)
                    && dto.isIsAudit()
                    && dto.getOrigPageId().equals(pageId);
            }).count();
            // Direct path, taken when no audited attachment field applies to this entity. The
            // certificate form is excluded whenever any certificate field is audited. Removed uids
            // are deleted and the full list is written to pkId itself.
            if (count <= 0L && (!anyMatch || !"hrpi_pereduexpcert".equals(pageId))) {
                removeUidSet.forEach((uid) -> {
                    attachmentHandler.invokeRemoveAttachment(pageId, pkId, uid);
                });
                Iterator entryIterator = attachmentInfo.entrySet().iterator();

                while (entryIterator.hasNext()) {
                    Map.Entry<String, Object> entry = (Map.Entry) entryIterator.next();
                    List<Map<String, Object>> attachmentList = (List) entry.getValue();

                    for (int i = 0; i < attachmentList.size(); ++i) {
                        // URLs containing "tempfile" are used as they are; any other URL is
                        // replaced by the first entry from BusinessUtils.getTempUrl.
                        if (!attachmentList.get(i).get("url").toString().contains("tempfile")) {
                            Map<String, Object> attachObj = attachmentList.get(i);
                            List<Map<String, Object>> tempAt = BusinessUtils.getTempUrl(helper.getEntityName(), attachObj);
                            attachmentList.set(i, tempAt.get(0));
                        }
                    }
                }

                attachmentHandler.invokeAttachment(pageId, pkId, "", attachmentInfo);
            } else if (!CollectionUtils.isEmpty(oldAttachments) || !CollectionUtils.isEmpty(attachments)) {
                String finalOriginalAttachmentKey = originalAttachmentKey;
                // Keeps cache entries for this record and field not marked deleted; "dataid" is
                // cast to Long, so entries must store it as a Long.
                List<HashMap<String, Object>> cacheList = (List<HashMap<String, Object>>) collection.stream()
                    .filter(
                        (map) -> pkId.longValue() == ((Long) map.get("dataid")).longValue()
                            && finalOriginalAttachmentKey.equals(map.get("fieldname"))
                            && !Boolean.TRUE.equals(map.get("isdel")))
                    .collect(Collectors.toList());
                // A pending copy is tried first. When there is none, or its uids differ from the
                // upload list, the upload is compared with the stored attachments instead.
                if (cacheList.size() <= 0 || !this.toModifyNameAndDesc(pageId, pkId, originalAttachmentKey, attachments, attachmentFileService, tempFileCache, attachmentInfo, cacheList)) {
                    long tempOldId;
                    // Same count, with all uploaded uids already stored, means only names or
                    // descriptions can differ, so these are updated on pkId and the method returns
                    // without new ids.
                    if (oldAttachments.size() == attachments.size()) {
                        List<Object> oldUidList = (List) oldAttachments.stream().map((old) -> {
                            return old.get("uid");
                        }).collect(Collectors.toList());
                        List<Object> uidList = (List) attachments.stream().map((old) -> {
                            return old.get("uid");
                        }).collect(Collectors.toList());
                        if (oldUidList.containsAll(uidList)) {
                            this.modifyNameAndDesc(pageId, attachments, attachmentFileService, tempFileCache, attachmentInfo, attachmentHandler, oldAttachments, pkId);
                            return;
                        }
                    }

                    // Otherwise the upload is stored under a fresh id. The stored attachments, if
                    // any, are copied under a second fresh id, and tempOldId stays 0 when there
                    // are none. addMapToCollect then records pkId, the key and both ids in the
                    // entry cache list.
                    long tempNewId = ORM.create().genLongId(pageId);
                    tempOldId = 0L;

                    for (int i = 0; i < attachments.size(); ++i) {
                        if (!((Map) attachments.get(i)).get("url").toString().contains("tempfile")) {
                            Map<String, Object> attachObj = (Map) attachments.get(i);
                            List<Map<String, Object>> tempAt = BusinessUtils.getTempUrl(helper.getEntityName(), attachObj);
                            attachments.set(i, tempAt.get(0));
                        }
                    }

                    // attachmentInfo carries the list converted just above because both share one
                    // list object.
                    attachmentHandler.invokeAttachment(pageId, tempNewId, "", attachmentInfo);
                    if (!CollectionUtils.isEmpty(oldAttachments)) {
                        tempOldId = ORM.create().genLongId(pageId);
                        List<Map<String, Object>> mapList = new ArrayList();
                        Iterator oldAttachmentUrlIterator = oldAttachments.iterator();

                        while (oldAttachmentUrlIterator.hasNext()) {
                            Map<String, Object> oldAttachment = (Map) oldAttachmentUrlIterator.next();
                            List<Map<String, Object>> newUrlList = BusinessUtils.getTempUrl(helper.getEntityName(), oldAttachment);
                            mapList.addAll(newUrlList);
                        }

                        Map<String, Object> attachmentInfoOld = new HashMap(16);
                        attachmentInfoOld.put(originalAttachmentKey, mapList);
                        attachmentHandler.invokeAttachment(pageId, tempOldId, "", attachmentInfoOld);
                    }

                    this.addMapToCollect(pkId, originalAttachmentKey, tempNewId, tempOldId, collection, helper.getEntityName());
                }
            } else {
                // With nothing stored or uploaded, stale pending data for this record and key
                // goes; the cache key itself is removed once no entries remain.
                this.removeDataIfNeedUpdate(collection, pkId, originalAttachmentKey);
                if (collection.size() > 0) {
                    PageCacheUtils.getHomePageCache(this.getView())
                        .put(this.tabList.get("groupname") + "-" + "entrycache", SerializationUtils.toJsonString(collection));
                } else {
                    PageCacheUtils.getHomePageCache(this.getView())
                        .remove(this.tabList.get("groupname") + "-" + "entrycache");
                }
            }

        }
    }

    /**
     * Returns true when the uploaded uids and those of the pending copy form the same set; the
     * pending copy's name and description changes are then applied and no new ids are needed. With
     * no pending entry both lists start empty. An empty upload then still returns true, and
     * modifyNameAndDesc writes nothing because tempPkId stays 0.
     */
    private boolean toModifyNameAndDesc(String pageId, Long pkId, String originalAttachmentKey, List<Map<String, Object>> attachments, FileService attachmentFileService, TempFileCache tempFileCache, Map<String, Object> attachmentInfo, List<HashMap<String, Object>> cacheList) {
        AttacheHandlerService attachmentHandler = AttacheHandlerService.getInstance();
        long tempPkId = 0L;
        List<Object> oldUidList = new ArrayList();
        List<Map<String, Object>> cacheAttachments = new ArrayList();
        List<HashMap<String, Object>> dataList = new ArrayList();
        this.getDataId(pkId, cacheList, dataList);
        if (!CollectionUtils.isEmpty(dataList)) {
            // "newvalue" goes through String.valueOf, so it may be stored as a Long or a numeric
            // string.
            tempPkId = Long.parseLong(String.valueOf(dataList.get(0).get("newvalue")));
            cacheAttachments = AttachmentServiceHelper.getAttachments(pageId, tempPkId, originalAttachmentKey, false);
            if (!CollectionUtils.isEmpty(cacheAttachments)) {
                oldUidList = (List) cacheAttachments.stream().map((old) -> {
                    return old.get("uid");
                }).collect(Collectors.toList());
            }
        }

        List<Object> uidList = (List) attachments.stream().map((old) -> {
            return old.get("uid");
        }).collect(Collectors.toList());
        if (oldUidList.containsAll(uidList) && uidList.containsAll(oldUidList)) {
            this.modifyNameAndDesc(pageId, attachments, attachmentFileService, tempFileCache, attachmentInfo, attachmentHandler, cacheAttachments, tempPkId);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Appends to dataList at most one entry, the first whose "dataid" is a Long equal to pkId;
     * entries with other dataid types are skipped.
     */
    private void getDataId(Long pkId, List<HashMap<String, Object>> cacheList, List<HashMap<String, Object>> dataList) {
        Iterator cacheIterator = cacheList.iterator();

        while (cacheIterator.hasNext()) {
            HashMap<String, Object> temp = (HashMap) cacheIterator.next();
            Object dataIdObj = temp.get("dataid");
            if (dataIdObj instanceof Long) {
                Long dataId = (Long) dataIdObj;
                if (dataId.equals(pkId)) {
                    dataList.add(temp);
                    break;
                }
            }
        }

    }

    /**
     * Indexes both lists by "uid"; Collectors.toMap throws IllegalStateException if a list repeats
     * a uid. For each uploaded attachment whose name or description differs from the stored copy,
     * per nameAndDescEquals, its URL is reset and "lastModified" gets the current user id. The
     * whole attachmentInfo is then written to tempPkId, which is skipped when tempPkId is 0.
     */
    private void modifyNameAndDesc(String pageId, List<Map<String, Object>> attachments, FileService attachmentFileService, TempFileCache tempFileCache, Map<String, Object> attachmentInfo, AttacheHandlerService attachmentHandler, List<Map<String, Object>> cacheAttachments, long tempPkId) {
        long currUserId = RequestContext.get().getCurrUserId();
        Map<Object, Map<String, Object>> newAttMap = (Map) attachments.stream().collect(Collectors.toMap((old) -> {
            return old.get("uid");
        }, (old) -> {
            return old;
        }));
        Map<Object, Map<String, Object>> cacheAttMap = (Map) cacheAttachments.stream().collect(Collectors.toMap((old) -> {
            return old.get("uid");
        }, (old) -> {
            return old;
        }));
        Iterator entryIterator = newAttMap.entrySet().iterator();

        while (entryIterator.hasNext()) {
            Map.Entry<Object, Map<String, Object>> entryMap = (Map.Entry) entryIterator.next();
            if (!this.nameAndDescEquals(cacheAttMap, entryMap)) {
                Map<String, Object> attMapInfo = (Map) entryMap.getValue();
                BusinessUtils.reSetAttachmentUrl(attachmentFileService, tempFileCache, attMapInfo);
                attMapInfo.put("lastModified", currUserId);
                if (tempPkId != 0L) {
                    attachmentHandler.invokeAttachment(pageId, tempPkId, "", attachmentInfo);
                }
            }
        }

    }

    /*
     * Part 5 of this class.
     * Loads stored person-file values from HR entities into a mobile form model and fills the page
     * cache with snapshots of the old values and the queried fields. In edit mode it then replaces
     * those values with pending changes kept in a home-page "entrycache" list. Subclasses supply the
     * field lists through getEntityFields, getFlexFields and customDraw. afterF7Select writes picked
     * basedata ids back into the header or entry rows. addMapToCollect appends attachment changes to
     * the same cached change list and syncs it to the database. tabList must hold a group descriptor
     * before any code reads groupname from it.
     * tabList: Group descriptor whose "groupname" and "targetkey" label change records and cache keys. It is null until assigned, so addMapToCollect and setFormValueForEditPage need it set before they run.
     * ATTACHMENT_PROP: Written as the "fieldtype" of attachment change records so they can be told apart from ordinary field changes.
     */
    //比较附件新旧名称和描述是否一致
    private boolean nameAndDescEquals(Map<Object, Map<String, Object>> cacheAttMap,
            Map.Entry<Object, Map<String, Object>> entryMap) {
        // A name or description counts as changed only when the new value is a String that differs
        // from the cached one; a missing or non-String new value counts as unchanged. The key must
        // be present in cacheAttMap, because oldMap is dereferenced without a check. Example: new
        // name "a.pdf" against cached "b.pdf" gives false.
        Object key = entryMap.getKey();
        Map<String, Object> newMap = entryMap.getValue();
        Map<String, Object> oldMap = cacheAttMap.get(key);
        Object newObjName = newMap.get("name");
        Object oldObjName = oldMap.get("name");
        boolean nameEquals = true;
        boolean descEquals = true;
        if (newObjName instanceof String && !newObjName.equals(oldObjName)) {
            nameEquals = false;
        }
        Object objDesc = newMap.get("description");
        Object oldObjDesc = oldMap.get("description");
        if (objDesc instanceof String && !objDesc.equals(oldObjDesc)) {
            descEquals = false;
        }
        return nameEquals && descEquals;
    }

    //添加map到集合    
    private void addMapToCollect(Long pkId, String attachKey, Object newValue, Object oldValue, List<HashMap<String, Object>> collection, String entityName) {
        // Builds one attachment change record with "isnew" set to true and a null reason and
        // status. It adds the record to the shared change list, writes the list back to the
        // home-page cache and pushes the cache to the database.
        HashMap<String, Object> map = new HashMap<>();
        map.put("entityName", entityName);
        map.put("dataid", pkId);
        map.put("isnew", Boolean.TRUE);
        map.put("groupname", this.tabList.get("groupname"));
        map.put("groupnumber", this.tabList.get("targetkey"));
        map.put("fieldtype", ATTACHMENT_PROP);
        map.put("displayname", "");
        map.put("fieldname", attachKey);
        map.put("newvalue", newValue);
        map.put("oldvalue", oldValue);
        map.put("reason", null);
        map.put("status", null);
        map.put("isNewModify", "1");
        // Called with the same dataid and field name that setFormValueForEditPage later uses to
        // match records.
        removeDataIfNeedUpdate(collection, pkId, attachKey);
        //将新记录添加到集合中
        collection.add(map);
        //更新页面缓存
        if (collection.size() > 0) {
            // Example keys for groupname "edu" and pkId 12: the list goes under "edu-entrycache",
            // and the flag goes under "hasAttachChange-<entityName>-12".
            PageCacheUtils.getHomePageCache(this.getView())
                    .put(this.tabList.get("groupname") + "-" + "entrycache", SerializationUtils.toJsonString(collection));
            PageCacheUtils.getHomePageCache(this.getView())
                    .put("hasAttachChange" + "-" + entityName + "-"
                            + pkId, Boolean.toString(true));
        } else {
            PageCacheUtils.getHomePageCache(this.getView())
                    .remove(this.tabList.get("groupname") + "-" + "entrycache");
        }
        //同步缓存到数据库
        ApprovalHelper.updateSyncCacheToDataBase(this.getView());

    }


    protected String getFlexContainerId() {
        return "container";
    }


    /**
     * 供子类重写重新绘制页面
     *
     * @param flexPanelAp 根面板
     * @param e           事件
     */
    protected void customDraw(FlexPanelAp flexPanelAp, EventObject e) {
    }

    /**
     * 按布局（自定义参数 params，即 tabList）在根面板中绘制分组标题和字段
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        String params = (String) ((FormShowParameter) e.getSource()).getCustomParam("params");
        if (HRStringUtils.isEmpty(params)) {
            return;
        }
        tabList = SerializationUtils.fromJsonString(params, Map.class);
        List<Map<String, Object>> groups = ParamAnalysisUtil.getGroups(tabList);
        FlexPanelAp flexPanelAp = new HRFlexPanelAp.Builder(getFlexContainerId()).build();
        for (int index = 0; index < groups.size(); index++) {
            drawFormTitleFlex(index, groups, flexPanelAp, groups.size() > 1);
            for (Map<String, Object> field : ParamAnalysisUtil.getFields(groups.get(index))) {
                flexPanelAp.getItems().add(new HRLabelAp.Builder((String) field.get("number")).setName((String) field.get("displayname")).build());
            }
        }
        customDraw(flexPanelAp, e);
        e.getItems().add(flexPanelAp.createControl());
    }

    /**
     * 绘制分组标题（需要时）
     */
    protected void drawFormTitleFlex(int index, List<Map<String, Object>> groups, FlexPanelAp flexPanelAp, boolean isNeedTitle) {
        if (isNeedTitle) {
            flexPanelAp.getItems().add(new HRLabelAp.Builder("title_" + index).setName((String) groups.get(index).get("gname")).build());
        }
    }

    /****
     * 供子类重写将要绘制的动态字段， 以及归属实体
     *
     * @return {key: 'entityName', value: List<DrawFormFieldDto>}
     */
    protected Map<String, List<DrawFormFieldDto>> getFlexFields() {
        // Empty by default, so a subclass that does not override it draws no flex fields, and
        // assembleValue applies no entry-entity restriction.
        return new HashMap<>(16);
    }

    /****
     * 供子类重写绘制实体字段
     *
     * @return {key: 'entityName', value: List<DrawFormFieldDto>}
     */
    protected Map<String, List<DrawFormFieldDto>> getEntityFields() {
        // afterF7Select calls this several times per event, so an override should return the same
        // content on every call.
        return new HashMap<>(16);
    }

    /***
     * 获取当前所有字段集合
     *
     * @return List<DrawFormFieldDto>
     */
    public List<DrawFormFieldDto> getAllFieldList(String params) {
        // Blank params return an empty list without consulting the entity fields. Otherwise entity
        // fields come first, then each group's flex fields. The params JSON must contain a
        // "groups" list. The local tabList shadows the field and leaves it unchanged.
        List<DrawFormFieldDto> list = new ArrayList<>();
        if (HRStringUtils.isEmpty(params)) {
            return list;
        }
        getEntityFields().values().forEach(list::addAll);

        Map<String, Object> tabList = (Map<String, Object>) SerializationUtils.fromJsonString(params, Map.class);
        List<Map<String, Object>> groups = (List<Map<String, Object>>) tabList.get("groups");

        groups.forEach(group -> list.addAll(formatFlexFields(group)));
        return list;
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
        // Multi-select basedata edits are skipped entirely; only single-value picks are written
        // back here.
        if (afterF7SelectEvent.getSource() instanceof MulBasedataEdit) {
            return;
        }
        ListSelectedRowCollection listSelectedRowCollection =
                afterF7SelectEvent.getListSelectedRowCollection();
        Object[] selectedIds = listSelectedRowCollection.getPrimaryKeyValues();
        // When nothing was picked from the list, the typed input values are used instead. For
        // example, no selection and input [5] gives [5].
        Object[] primaryKeyValues =
                (selectedIds.length == 0) ? afterF7SelectEvent.getInputValues().toArray() : selectedIds;
        Control source = (Control) afterF7SelectEvent.getSource();
        String fieldKey = source.getKey();
        // Header-level "<fieldKey>_id" property; it is null when the header has no such id column.
        DynamicProperty idProperty = getModel().getDataEntityType().getProperty(fieldKey + "_" + "id");
        // Gathers every field name that subclasses declare as an entity field, to decide whether
        // the pick belongs to an entry row.
        if (getEntityFields().size() > 0) {
            List<String> stringList = new ArrayList<>();
            for (String key : getEntityFields().keySet()) {
                List<DrawFormFieldDto> list = getEntityFields().get(key);
                List<String> collect = list.stream().map(DrawFormFieldDto::getField).collect(Collectors.toList());
                stringList.addAll(collect);
            }
            //存在于实体列表
            if (stringList.contains(fieldKey)) {
                // 若存在，则说明是实体标准字段
                DynamicProperty idproperty2 = ((EntityType) getModel().getDataEntityType().getAllEntities().get("entryentity")).getProperty(fieldKey + "_" + "id");
                if (idproperty2 != null) {
                    if (primaryKeyValues.length == 0) {
                        return;
                    }
                    idproperty2.setValue(this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity").get(afterF7SelectEvent.getCurrentRowIndex()), (Object) primaryKeyValues[0]);
                    Object keyValue = primaryKeyValues[0];
                    HRBaseServiceHelper hrbaseServiceHelper = new HRBaseServiceHelper("hbss_sex");
                    //查询出性别
                    DynamicObject dynamicObject = hrbaseServiceHelper.loadSingle(keyValue);
                    //直接set控件
                    this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity").get(afterF7SelectEvent.getCurrentRowIndex()).set(fieldKey, dynamicObject);
                    this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity").get(afterF7SelectEvent.getCurrentRowIndex()).set(fieldKey + "_" + "id", keyValue);

                }
                // Returns whether or not the row id property exists, so entity fields never reach
                // the header handling below.
                return;
            }
        }

        // Header fields: only the first key is used when an id property exists (see
        // setControlData).
        if (primaryKeyValues.length != 0) {
            setControlData(primaryKeyValues, fieldKey, idProperty);
        }
        List<Object> inputValues = afterF7SelectEvent.getInputValues();
        // The control for fieldKey must be a BasedataEdit, or this cast throws.
        boolean mustInput = ((BasedataProp) ((BasedataEdit) this.getView().getControl(fieldKey)).getProperty()).isMustInput();
        // Clears the field only when it is optional and neither a selection nor typed input
        // exists. Both the value and the id are reset, and the control is refreshed.
        if (!mustInput && selectedIds.length == 0 && inputValues.size() == 0) {
            this.getModel().setValue(fieldKey, null);
            setControlData(new Object[]{null}, fieldKey, idProperty);
            this.getView().updateView(fieldKey);
        }
    }

    /**
     * With an id property, only primaryKeyValues[0] is stored, directly on the header entity.
     * Without one, the whole array goes through setValue.
     */
    private void setControlData(Object[] primaryKeyValues, String fieldKey, DynamicProperty idProperty) {
        if (idProperty != null) {
            idProperty.setValueFast(this.getModel().getDataEntity(), primaryKeyValues[0]);
        } else {
            this.getModel().setValue(fieldKey, primaryKeyValues);
        }
    }


    /**
     * With typeConstant, fields are grouped by source entity and each group is queried separately.
     * Without it, one entityId record is loaded by pkid. Both modes share the current-version,
     * initstatus "2" filter and end in assembleValue, which fills the model and the old-value
     * cache.
     */
    protected void setValueFromDb(FormShowParameter formShowParameter, String entityId, String typeConstant) {

        String pkId = (String) formShowParameter.getCustomParam("pkid");
        List<DrawFormFieldDto> allFieldList = getAllFieldList((String) formShowParameter.getCustomParam("params"));

        QFilter qFilter = new QFilter("iscurrentversion", "=", "1");
        qFilter.and("initstatus", "=", "2");
        if (HRStringUtils.isNotEmpty(typeConstant)) {

            //拼装查询字段，以及重组查询实体
            Map<String, List<DrawFormFieldDto>> groupParamMap = allFieldList.stream().collect(Collectors.groupingBy(DrawFormFieldDto::getOrigPageId));
            for (Map.Entry<String, List<DrawFormFieldDto>> entryMap : groupParamMap.entrySet()
            ) {
                //重组查询字段
                List<String> fieldList = new ArrayList(10);

                String singleKey = entryMap.getKey();
                List<DrawFormFieldDto> tempDto = entryMap.getValue();
                for (DrawFormFieldDto drawFormFieldDto : tempDto) {
                    String field = drawFormFieldDto.getField();
                    // Keys have the form "<entity>-<property>", for example
                    // "hrpi_perserlen-comsercount" becomes "comsercount". Keys without a dash are
                    // left out of the query list.
                    if (field.contains("-")) {
                        fieldList.add(field.substring(field.indexOf("-") + 1));
                    }
                }
                String queryFields = CommonUtil.listToString(fieldList, ',');
                HRBaseServiceHelper helper = new HRBaseServiceHelper(singleKey);
                DynamicObject dynamicObject = getPersonEntityData(formShowParameter, singleKey, typeConstant, queryFields, helper, qFilter);
                //若有数据则编辑回显
                if (dynamicObject != null) {
                    // Must run before assembleValue so the recalculated service count is what gets
                    // shown and cached.
                    perserLenHandle(dynamicObject, formShowParameter, singleKey, typeConstant, helper, qFilter);
                    assembleValue(typeConstant, tempDto, dynamicObject, singleKey, fieldList);
                } else {
                    //无数据时以空对象的值缓存旧数据
                    IPageCache oldDbData = this.getView().getPageCache();
                    Map<String, Object> oldObj = new HashMap<>(16);
                    DynamicObject emptyDynamicObject = helper.generateEmptyDynamicObject();
                    tempDto.forEach(dto -> {
                        String orignalField = dto.getField();
                        if (orignalField.contains("-")) {
                            orignalField = orignalField.substring(orignalField.indexOf("-") + 1);
                        }
                        oldObj.put(dto.getField(), emptyDynamicObject.get(orignalField));
                        if (CommonUtil.isBaseDataType(FieldTypeEnum.getTypeClassObject(FieldTypeEnum.BASE_DATA.getCode()), dto.getClassSimpleName())) {
                            oldObj.put(dto.getField(), emptyDynamicObject.get(orignalField + "_id"));
                        }
                    });
                    // Same "<entity>oldDbData" and "<entity>queryFields" keys that assembleValue
                    // writes, so later readers see one shape either way.
                    oldDbData.put(singleKey + "oldDbData", SerializationUtils.toJsonString(oldObj));
                    oldDbData.put(singleKey + "queryFields", SerializationUtils.toJsonString(fieldList));
                    logger.info("mobileSetValueFromDbParamIsEmpty");
                }
            }
        } else {
            List<String> fieldList = allFieldList.stream().map(DrawFormFieldDto::getField).collect(Collectors.toList());
            String queryFields = CommonUtil.listToString(fieldList, ',');
            HRBaseServiceHelper helper = new HRBaseServiceHelper(entityId);
            // pkId must be a numeric string; null or non-numeric input throws here.
            QFilter idFilter = new QFilter("id", "=", Long.parseLong(pkId));
            DynamicObject dynamicObject = helper.queryOne(queryFields, new QFilter[]{qFilter, idFilter});
            // Missing record: an error notification is shown, and neither the model nor the page
            // cache is touched.
            if (dynamicObject == null) {
                getView().showErrorNotification(ResManager.loadKDString("数据已不存在，请刷新页面。", "AbstractFormDrawEdit_0", "sdk-hr", new Object[0]));
                return;
            }
            assembleValue(typeConstant, allFieldList, dynamicObject, entityId, fieldList);
        }
    }

    private void perserLenHandle(DynamicObject dy, FormShowParameter formShowParameter, String singleKey, String typeConstant, HRBaseServiceHelper
            helper, QFilter qFilter) {
        // Only for "hrpi_perserlen" records that loaded "comsercount". The join date, adjust time
        // and person id are queried again, and the count is replaced with the value
        // HRPerserlenHelper computes from them.
        if ("hrpi_perserlen".equals(singleKey) && dy.containsProperty("comsercount")) {
            String queryFields = String.join(",", "firstjoincomdate", "adjustcomtime", "comsercount", "joincomdate", "person.id");
            DynamicObject tmpDy = getPersonEntityData(formShowParameter, singleKey, typeConstant, queryFields, helper, qFilter);
            if (tmpDy != null) {
                Date joincomdate = tmpDy.getDate("joincomdate");
                BigDecimal adjustTime = tmpDy.getBigDecimal("adjustcomtime");
                BigDecimal comsercount = HRPerserlenHelper.calcComsercount(joincomdate, adjustTime, tmpDy.getLong("person.id"));
                dy.set("comsercount", comsercount);
            }
        }
    }

    /**
     * Copies each loaded value into the model and records it in an old-value snapshot that is
     * cached once at the end. Attachment fields and fields absent from the loaded object are
     * skipped.
     */
    private void assembleValue(String typeConstant, List<DrawFormFieldDto> allFieldList, DynamicObject
            dynamicObject, String entityId, List<String> fieldList) {

        IPageCache oldDbData = this.getView().getPageCache();
        Map<String, Object> oldObj = new HashMap<>(16);

        for (DrawFormFieldDto dto : allFieldList) {
            DataEntityPropertyCollection properties = dynamicObject.getDataEntityType().getProperties();
            List<String> dbList;
            if (HRStringUtils.isNotEmpty(typeConstant)) {
                // In typed mode, property names get the entity prefix so they match DTO keys such
                // as "hrpi_percre-number".
                dbList = properties.stream().map(u -> entityId + "-" + u.getName()).collect(Collectors.toList());
            } else {
                dbList = properties.stream().map(IMetadata::getName).collect(Collectors.toList());
            }
            String classSimpleName = dto.getClassSimpleName();

            if (dbList.contains(dto.getField()) && !"AttachmentProp".equals(classSimpleName)) {
                // When flex fields define "entryentity", only those fields are written.
                // "childrennumber" is the exception: it is cached as an old value but never set on
                // the model.
                if (this.getFlexFields().get("entryentity") != null) {
                    if (dto.getField().equals("childrennumber")) {
                        oldObj.put(dto.getField(), dynamicObject.get(dto.getField()));
                        continue;
                    }
                    List<String> list = this.getFlexFields().get("entryentity").stream().map(DrawFormFieldDto::getField).collect(Collectors.toList());
                    if (!list.contains(dto.getField())) {
                        continue;
                    }
                }
                String field = dto.getField();

                Object obj;
                if (HRStringUtils.isNotEmpty(typeConstant) && field.contains("-")) {
                    obj = dynamicObject.get(field.substring(field.indexOf("-") + 1));
                } else {
                    obj = dynamicObject.get(field);
                }
                // Multilingual values are flattened to the current-locale string; a blank value
                // becomes "".
                if (obj instanceof OrmLocaleValue) {
                    String localeValue = ((OrmLocaleValue) obj).getLocaleValue();
                    obj = HRStringUtils.isEmpty(localeValue) ? "" : localeValue;
                }
                String status = (String) this.getView().getFormShowParameter().getCustomParam("cus_status");
                // View mode on a non-PC page: after label conversion, only the hrpi_percre
                // credential type and picture fields continue. Every other field is neither set
                // nor cached.
                if ("cus_view".equals(status) && !BusinessUtils.isPCFilePage(this.getView().getEntityId())) {
                    obj = setLableValueForViewPage(typeConstant, dto, classSimpleName, field, obj, dynamicObject);
                    if (!viewStatusSpecDataDeal(dto, field, obj)) {
                        continue;
                    }
                }
                // In edit mode this may replace the stored value with a pending change, so the
                // model and snapshot show the latest edit.
                obj = setFormValueForEditPage(typeConstant, dto, classSimpleName, dynamicObject, field, obj);
                oldObj.put(field, obj);
                this.getModel().setValue(field, obj);
                // When CommonUtil.getMaxDate reports true for the date, the model field is
                // cleared, but the snapshot keeps the date.
                if ("DateProp".equals(classSimpleName) && (CommonUtil.getMaxDate((java.util.Date) obj))) {
                    this.getModel().setValue(field, (Object) null);
                }
                if (!classSimpleName.equals("BasedataProp") && !classSimpleName.equals("OrgProp")) {
                    continue;
                }
                // A null basedata value is cached as 0L so the snapshot always holds a numeric id
                // for these fields.
                if (obj == null) {
                    oldObj.put(field, Long.parseLong("0"));
                }
                setBaseDataId(dynamicObject, dto, typeConstant);
            }
        }
        oldDbData.put(entityId + "oldDbData", SerializationUtils.toJsonString(oldObj));
        oldDbData.put(entityId + "queryFields", SerializationUtils.toJsonString(fieldList));
    }

    /**
     * Returns true only for the hrpi_percre credential type or picture fields, after setting them
     * on the model. The caller then sets them again after setFormValueForEditPage.
     */
    private boolean viewStatusSpecDataDeal(DrawFormFieldDto dto, String field, Object obj) {
        //证件是基础页面特殊处理
        if (dto.getOrigPageId().equals("hrpi_percre") && dto.getField().equals("credentialstype")) {
            this.getModel().setValue(field, obj);
            return true;
        }
        if (dto.getOrigPageId().equals("hrpi_percre") && dto.getClassSimpleName().equals("PictureProp")) {
            this.getModel().setValue(field, obj);
            return true;
        }
        return false;
    }

    /**
     * Returns obj unchanged unless the status is "cus_edit" or the page is a PC file page.
     * Otherwise the last matching cached change for this record and field replaces it.
     */
    protected Object setFormValueForEditPage(String typeConstant, DrawFormFieldDto dto, String classSimpleName, DynamicObject dynamicObject, String field, Object obj) {
        String status = (String) this.getView().getFormShowParameter().getCustomParam("cus_status");
        if ((!"cus_edit".equals(status)) && (!BusinessUtils.isPCFilePage(this.getView().getEntityId()))) {
            return obj;
        }
        //编辑状态下从缓存中取值，取到的值为最新的值
        if (dto.getOrigPageId().equals("hrpi_pereduexpcert")) {
            field = field.substring(0, field.indexOf("-"));
        }
        String trueFiledName;
        if (HRStringUtils.isNotEmpty(typeConstant) && field.contains("-")) {
            trueFiledName = field.substring(field.indexOf("-") + 1);
        } else {
            trueFiledName = field;
        }
        // The record's "id" must be a Long for the equals match against "dataid" below.
        Long boid = (Long) dynamicObject.get("id");
        // For these two education-experience pages, tabList is reloaded from the "expParams"
        // custom parameter before its groupname is read.
        if (this.getView().getEntityId().equals("hspm_pereduexp_mdg") || this.getView().getEntityId().equals("hspm_pereduexp_pdg")) {
            String tabInfoNew = (String) this.getView().getFormShowParameter().getCustomParam("expParams");
            this.tabList = (Map<String, Object>) SerializationUtils.fromJsonString(tabInfoNew, Map.class);
        }
        String entrycache = PageCacheUtils.getHomePageCache(this.getView())
                .get(this.tabList.get("groupname") + "-" + "entrycache");
        List<HashMap<String, Object>> collection = new ArrayList<>();
        if (HRStringUtils.isNotEmpty(entrycache)) {
            try {
                collection = (List<HashMap<String, Object>>) JSONUtils.cast(entrycache,
                        List.class);
                // Matches records with the same dataid and field name that are not flagged
                // "isdel". Later matches overwrite obj, so the last one wins, and a null newvalue
                // returns null at once.
                List<Map> collect = collection.stream()
                        .filter(e -> e.get("dataid").equals(boid) && e.get("fieldname").equals(trueFiledName)
                                && !Boolean.TRUE.equals(e.get("isdel")))
                        .collect(Collectors.toList());
                for (Map map : collect) {
                    Object newvalue = map.get("newvalue");
                    if (newvalue == null) {
                        return null;
                    }
                    obj = newvalue;
                    // Dates are cached as epoch milliseconds. For example, "86400000" becomes a
                    // Date one day after the epoch, while "" or "null" yields null.
                    if (classSimpleName.equals("DateProp")) {
                        if (!HRStringUtils.isNotEmpty(String.valueOf(newvalue))
                                || "null".equals(String.valueOf(newvalue))) {
                            return null;
                        }
                        //这里是日期 所以new一下
                        obj = new Date(Long.parseLong(String.valueOf(newvalue)));
                    }
                    // Multi-basedata ids are cached semicolon-joined. For example, "3;7" returns
                    // Object[]{3L, 7L} immediately without checking later matches.
                    if (classSimpleName.equals("MulBasedataProp") && HRStringUtils.isNotEmpty(String.valueOf(newvalue))) {
                        String[] split = obj.toString().split(";");
                        List<Long> idSet = Arrays.stream(split).map(arg -> Long.parseLong(arg))
                                .collect(Collectors.toList());
                        Object[] objects = idSet.stream().toArray();
                        return objects;
                    }

                    logger.info("repalceNewValue:{0}:{1}", trueFiledName, obj);
                }

            } catch (IOException exception) {
                logger.error("setNewValueError", exception);
            }
        }
        return obj;
    }

    /*
     * Part 6 of this class.
     * Provides the shared logic behind mobile personnel-file forms: showing stored values as label
     * text in view mode, and building the records that are saved after an edit. Pending changes are
     * read from a home-page cache entry keyed by the group name held in tabList; that value overrides
     * the stored value both in labels and in base-data id properties. For saving, createCurrentDy
     * loads the current database row and toCopyUpdateDy copies it into a fresh object, leaving out
     * editable and audited fields. updateAttachData then either reports success without saving, when
     * nothing changed, or hands the built collections to invokeSaveOrUpdate.
     * Works as an F7 selection and upload listener as well as a mobile form plugin, so subclasses can
     * take part in those events through this one base.
     * tabList: Map of the current tab; its "groupname" entry names the home-page cache entry "<groupname>-entrycache" that holds pending changes. For the two education-experience collection entity ids it is rebuilt from the "expParams" custom parameter, and for other forms the map already held here is used.
     * ATTACHMENT_PROP: Class simple name of attachment fields; such fields are left out of the audited field lists built in toCopyUpdateDy.
     */
    /**
     * 处理查看标签值
     */
    private Object setLableValueForViewPage(String typeConstant, DrawFormFieldDto dto, String classSimpleName, String field, Object obj, DynamicObject dynamicObject) {
        // Labels are rewritten only when the form was opened with cus_status "cus_view"; any other
        // status returns the value unchanged.
        String status = (String) getView().getFormShowParameter().getCustomParam("cus_status");
        if (!"cus_view".equals(status)) {
            return obj;
        }
        // The graduate school of the education-experience page is also written into the model, so
        // that field holds the value as well as the label.
        if (dto.getOrigPageId().equals("hrpi_pereduexp") && dto.getField().equals("graduateschool")) {
            this.getModel().setValue("graduateschool", obj);
        }
            // The label text is the String.valueOf of getRealData's result, so a null result
            // becomes the text "null".
            String labelValue = String.valueOf(getRealData(obj, field));
            // A pending audited change from the page cache, when present, replaces the stored text
            // before it is shown.
            labelValue = setLabelNewValueIfExist(dto, typeConstant, field, dynamicObject, labelValue);
            // For pictures the value handed back to the caller becomes the label text, which may
            // now be the pending value.
            if (classSimpleName.equals("PictureProp")) {
                obj = labelValue;
            }
            Control control = this.getControl(field);
            if (control instanceof Label) {
                Label label = (Label) control;
                // Empty text is shown as "-" so the label never appears blank; the type branches
                // below may replace it.
                label.setText(HRStringUtils.isEmpty(labelValue) ? "-" : labelValue);
                /* 处理下拉框 */
                if ("ComboProp".equals(classSimpleName)) {
                    // A combo shows the caption of the item whose value equals the stored text;
                    // with no match the raw value set above stays.
                    List<ComboItem> comboItemList = dto.getComboItemList();
                    for (ComboItem comboItem : comboItemList) {
                        if (HRStringUtils.equals(comboItem.getValue(), labelValue)) {
                            label.setText(String.valueOf(getRealData(comboItem.getCaption(), field)));
                        }
                    }
                } else if ("BooleanProp".equals(classSimpleName)) {
                    /* 处理布尔 */
                    String value = HRStringUtils.isEmpty(labelValue) ? "-" : (!Boolean.toString(false).equals(labelValue) && !"0".equals(labelValue)) ? ResManager.loadKDString("是", "AbstractCardDrawEdit_13", "hr-hspm-formplugin", new Object[0]) : ResManager.loadKDString("否", "AbstractCardDrawEdit_12", "hr-hspm-formplugin", new Object[0]);
                    // Empty text shows "-"; the text "false" or "0" shows the 否 resource string,
                    // and any other text, such as "true" or "1", shows 是.
                    label.setText(value);
                } else if ("DateProp".equals(classSimpleName)) {
                    try {
                        // When the parsed date makes CommonUtil.getMaxDate return true, "-" is
                        // shown instead of the date; text that fails to parse is logged and stays
                        // as shown.
                        if (!HRStringUtils.equals("-", labelValue) && CommonUtil.getMaxDate(HspmDateUtils.parseDate(labelValue))) {
                            label.setText("-");
                        }
                    } catch (ParseException parseException) {
                        logger.error("parseDateError", parseException);
                    }
                } else if ("AdminDivisionProp".equals(classSimpleName)) {
                    // Administrative division values are converted to display text by
                    // ValueConvertHelper.
                    label.setText(ValueConvertHelper.handleAdminDivisionField(labelValue));
                }
            }
        // Returns the original value, except for pictures, where the label text replaced it above.
        return obj;
    }

    /**
     * Returns the pending new value for an audited field when the page cache holds one, formatted
     * for display; otherwise returns labelValue unchanged.
     */
    protected String setLabelNewValueIfExist(DrawFormFieldDto dto, String typeConstant, String field, DynamicObject dynamicObject, String labelValue) {
        if (dto.isIsAudit()) {
            if (dto.getOrigPageId().equals("hrpi_pereduexpcert")) {
                // Certificate fields carry a suffix after "-", which is cut off: "certname-2"
                // becomes "certname", so the next check finds no "-" and the plain name is used.
                field = field.substring(0, field.indexOf("-"));
            }
            final String trueFiledName;
            // A field prefixed with its entity, such as "hrpi_pereduexp-graduateschool", is
            // matched by the part after the first "-", here "graduateschool".
            if (HRStringUtils.isNotEmpty(typeConstant) && field.contains("-")) {
                trueFiledName = field.substring(field.indexOf("-") + 1);
            } else {
                trueFiledName = field;
            }
            // Cache entries are matched to this record by its "id" value.
            Long boid = (Long) dynamicObject.get("id");
            if (this.getView().getEntityId().equals("hspm_pereduexp_mdg") || this.getView().getEntityId().equals("hspm_pereduexp_pdg")) {
                /*集合类型表单*/
                String tabInfoNew = (String) this.getView().getFormShowParameter().getCustomParam("expParams");
                tabList = SerializationUtils.fromJsonString(tabInfoNew, Map.class);
            }
            // The cache key is built from tabList's group name, for example group "edu" gives
            // "edu-entrycache".
            String entrycache = PageCacheUtils.getHomePageCache(getView()).get(tabList.get("groupname") + "-" + "entrycache");
            List<HashMap<String,Object>> collection = new ArrayList<>();
            if (HRStringUtils.isNotEmpty(entrycache)) {
                try {
                    collection = (List<HashMap<String,Object>>) JSONUtils.cast(entrycache, List.class);
                    // Keeps entries for this record and field that are not flagged isdel; several
                    // matches are walked in order, so for plain fields the last one wins unless a
                    // branch below returns earlier.
                    List<Map> collect = collection.stream().filter(e -> e.get("dataid").equals(boid) && e.get("fieldname").equals(trueFiledName) && !Boolean.TRUE.equals(e.get("isdel"))).collect(Collectors.toList());
                    for (Map map : collect) {
                        labelValue = String.valueOf(map.get("newvalue"));
                        // String.valueOf turns a missing newvalue into "null", so both empty and
                        // "null" display as "-".
                        if (HRStringUtils.isEmpty(labelValue) || "null".equals(labelValue)) {
                            return "-";
                        }
                        logger.info("repalceNewValue:{0}:{1}", trueFiledName, labelValue);
                        // Multi-select base data converts the stored value through
                        // ValueConvertHelper and returns at once.
                        if(dto.getClassSimpleName().equals("MulBasedataProp")) {
                            return ValueConvertHelper.handleMulBaseData(labelValue, dto.getBaseEntityId());
                        }else if(CommonUtil.isBaseDataType(FieldTypeEnum.getTypeClassObject(FieldTypeEnum.BASE_DATA.getCode()), dto.getClassSimpleName())){
                            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(dto.getBaseEntityId());
                            // For base data the new value is an id; its "name" is looked up in the
                            // field's base entity, and "-" is used when no row is found.
                            QFilter qFilter = new QFilter("id", "=", Long.parseLong(labelValue));
                            // For the graduate school field the new id is also written into the
                            // model, keeping the model in step with the label.
                            if (dto.getOrigPageId().equals("hrpi_pereduexp") && dto.getField().equals("graduateschool")) {
                                this.getModel().setValue("graduateschool", Long.parseLong(labelValue));
                            }
                            DynamicObject name = serviceHelper.queryOne("name", new QFilter[]{qFilter});
                            if (name != null) {
                                labelValue = name.getString("name");
                            } else {
                                labelValue = "-";
                            }
                        }
                        if(dto.getClassSimpleName().equals("DateProp")) {
                            TimeZone sysTimeZone = KDDateUtils.getSysTimeZone();
                            logger.info("sysTimeZone:{}", sysTimeZone.getID());
                            logger.info("jdkTimeZone:{}", TimeZone.getDefault().getID());
                            if (HRStringUtils.isNotEmpty(labelValue) && !labelValue.equals("null")) {
                                // Date changes are stored as milliseconds since the epoch and are
                                // returned as yyyy-MM-dd in the system time zone, not the JVM
                                // default logged above.
                                String format = HRDateTimeUtils.format(new Date(Long.parseLong(labelValue)), "yyyy-MM-dd", sysTimeZone);
                                return format;
                            }
                        }
                    }
                } catch (IOException e) {
                    // A cache value that cannot be cast is logged, and the text held at that point
                    // is returned.
                    logger.error("setNewValueError", e);
                }
            }
        }
        return labelValue;
    }

    /**
     * Sets the "<field>_id" property of the form's data entity from the source record, then
     * replaces it with the first pending cached value for that field, when there is one.
     */
    protected void setBaseDataId(DynamicObject dynamicObject, DrawFormFieldDto dto, String typeConstant) {
        List<HashMap<String,Object>> collection = getCacheCollection();
        String classSimpleName = dto.getClassSimpleName();
        // Only fields whose type class is assignable to the base-data type class are handled;
        // other field types leave the model untouched.
        Class baseDataClass = FieldTypeEnum.getTypeClassObject(FieldTypeEnum.BASE_DATA.getCode());
        String field = dto.getField();
        String origField = dto.getField();
        if (baseDataClass != null && isBaseDataType(baseDataClass, classSimpleName)) {
            // The id property is named after the full, possibly prefixed, field name, while the
            // source record is read with the unprefixed name found below.
            DynamicProperty idProperty = this.getModel().getDataEntityType().getProperty(dto.getField() + "_id");
            if (HRStringUtils.isNotEmpty(typeConstant) && field.contains("-")) {
                field = field.substring(field.indexOf("-") + 1);
            }
            final String finalField = field;
            // Cache entries are matched by record id and unprefixed field name, and entries
            // flagged isdel are skipped.
            List<Map> collect = collection.stream().filter(e -> e.get("dataid").equals(dynamicObject.get("id")) && e.get("fieldname").equals(finalField) && !Boolean.TRUE.equals(e.get("isdel"))).collect(Collectors.toList());
            // With a loaded reference object its id is used; otherwise the raw "<field>_id" value
            // is used, and only that branch also sets the field value in the model.
            if (dynamicObject.getDynamicObject(field) != null) {
                idProperty.setValue(this.getModel().getDataEntity(), dynamicObject.getDynamicObject(field).getLong("id"));
                if (collect != null && collect.size() > 0) {
                    idProperty.setValue(this.getModel().getDataEntity(), collect.get(0).get("newvalue"));
                }
            } else if (dynamicObject.get(field + "_id") != null) {
                idProperty.setValue(this.getModel().getDataEntity(), dynamicObject.get(field + "_id"));
                if (collect != null && collect.size() > 0) {
                    idProperty.setValue(this.getModel().getDataEntity(), collect.get(0).get("newvalue"));
                }
                // With a type constant the model field keeps its prefixed name, such as
                // "hrpi_pereduexp-graduateschool"; without one the plain name is used.
                if (HRStringUtils.isNotEmpty(typeConstant)) {
                    this.getModel().setValue(origField, dynamicObject.get(field + "_id"));
                    if (collect != null && collect.size() > 0) {
                        this.getModel().setValue(origField, collect.get(0).get("newvalue"));
                    }
                } else {
                    this.getModel().setValue(field, dynamicObject.get(field + "_id"));
                    if (collect != null && collect.size() > 0) {
                        this.getModel().setValue(field, collect.get(0).get("newvalue"));
                    }
                }
            }
        }
    }

    /**
     * Reads and parses the pending-change list from the same home-page cache entry that
     * setLabelNewValueIfExist uses; an empty or missing entry yields an empty list.
     */
    private List<HashMap<String,Object>> getCacheCollection() {
        /**
         * 如果是集合类型表单，则取：集合类型名称+entrycache 查询
         */
        if (this.getView().getEntityId().equals("hspm_pereduexp_mdg") || this.getView().getEntityId().equals("hspm_pereduexp_pdg")) {
            /*集合类型表单*/
            String tabInfoNew = (String) this.getView().getFormShowParameter().getCustomParam("expParams");
            tabList = SerializationUtils.fromJsonString(tabInfoNew, Map.class);
        }
        String entrycache = PageCacheUtils.getHomePageCache(getView()).get(tabList.get("groupname") + "-" + "entrycache");
        List<HashMap<String,Object>> collection = new ArrayList<>();
        if (HRStringUtils.isNotEmpty(entrycache)) {
            collection = (List<HashMap<String,Object>>) SerializationUtils.fromJsonString(entrycache, List.class);
        }
        return collection;
    }

    /**
     * Queries one active record (datastatus "1") for the person or file named in the form's custom
     * parameters, returning null when the required parameter is missing or zero.
     */
    private DynamicObject getPersonEntityData(FormShowParameter formShowParameter, String entityId, String typeConstant, String queryFields, HRBaseServiceHelper helper, QFilter qFilter) {
        DynamicObject dynamicObject;
        QFilter statusFilter = new QFilter("datastatus", "=", "1");
        // For "erfileid" the record is matched on its own id rather than on a reference field.
        if ("erfileid".equals(typeConstant)) {
            Long id = HRJSONUtils.getLongValOfCustomParam(formShowParameter.getCustomParam("erfileid"));
            if (id == null || id == 0) {
                return null;
            }
            dynamicObject = helper.queryOne(queryFields, new QFilter[]{qFilter, statusFilter, new QFilter("id", "=", id)});
        } else if ("hrpi_fertilityinfo".equals(entityId)) {
            Long id = HRJSONUtils.getLongValOfCustomParam(formShowParameter.getCustomParam(typeConstant));
            String batchno = (String) formShowParameter.getCustomParam("batchno");
            if (batchno == null || batchno.equals("0")) {
                return null;
            }
            QFilter batchnoFilter = new QFilter("batchno", "=", batchno);
            dynamicObject = helper.queryOne(queryFields, new QFilter[]{batchnoFilter, qFilter, statusFilter, new QFilter(typeConstant + ".id", "=", id)});
        } else {
            Long id = HRJSONUtils.getLongValOfCustomParam(formShowParameter.getCustomParam(typeConstant));
            if (id == null || id == 0) {
                return null;
            }
            dynamicObject = helper.queryOne(queryFields, new QFilter[]{qFilter, statusFilter, new QFilter(typeConstant + ".id", "=", id)});
        }
        return dynamicObject;
    }

    /**
     * 判断那些字段是基础信息
     *
     * @param baseDataClass
     * @param classSimpleName 字段类型
     * @return
     */
    private boolean isBaseDataType(Class baseDataClass, String classSimpleName) {
        // A class name with no FieldTypeEnum entry is not base data.
        FieldTypeEnum fieldTypeEnum = FieldTypeEnum.getFieldTypeBySimpleCode(classSimpleName);
        if (fieldTypeEnum != null && baseDataClass.isAssignableFrom((Class<?>) FieldTypeEnum.getTypeClassObject(fieldTypeEnum.getCode()))) {
            return true;
        }
        return false;
    }

    //*****************************附件修改页相关方法************************************
    protected Map<String, Object> updateAttachData(String entityName, IFormView view, boolean closeView, final String type) {
        // 构建附件基础数据
        DynamicObjectCollection objectCollection = buildUpdateSingleAttachData(entityName, view, type, null);
        // Builds the single-entity collection for this view and delegates to the collection
        // overload.
        return updateAttachData(entityName, view, objectCollection, closeView);
    }

    protected Map<String, Object> updateAttachData(String entityName, IFormView view, DynamicObjectCollection dynamicObjects, boolean closeView) {
        // The page cache key "isAttachChanged" marks that attachments were changed; an empty value
        // means they were not.
        String isAttachChanged = this.getPageCache().get("isAttachChanged");
        //判断数据模型和附件是否有变化
        boolean isEmpty = HRStringUtils.isEmpty(isAttachChanged);

        //无变化 直接返回
        if (!this.getModel().getDataChanged() && (isEmpty || entityName.equals("hrpi_pereduexp"))) {
            // Nothing is saved when the model is unchanged and no attachment change is marked; for
            // "hrpi_pereduexp" only model changes count, so an attachment change alone does not
            // trigger a save.
            logger.info(String.format("getNoChange====%s", entityName));
            HashMap<String, Object> retMap = new HashMap(16);
            retMap.put("success", Boolean.TRUE);
            // Without closeView the success map is returned and the view stays open; with it, the
            // map is passed to closeView with the parent view.
            if (!closeView) {
                return retMap;
            }
            this.closeView(view, retMap, view.getParentView());
            return retMap;
        }
        Map<String, DynamicObjectCollection> attachMap = new HashMap<>();
        // An empty or null collection adds no entity to the map, so invokeSaveOrUpdate receives an
        // empty map in that case.
        if (dynamicObjects != null && dynamicObjects.size() > 0) {
            attachMap.put(entityName, dynamicObjects);
        }
        return invokeSaveOrUpdate(view, attachMap, closeView, entityName, "0");
    }

    /**
     * Adds this entity's built collection to the caller's map, replacing any collection already
     * stored under the same entity name, and returns that same map.
     */
    protected Map<String, DynamicObjectCollection> buildUpdateBatchAttachData(Map<String, DynamicObjectCollection> objectCollection, String entityName, final String type, final String acrossEntity) {
        DynamicObjectCollection dynamicObjects = buildUpdateSingleAttachData(entityName, this.getView(), type, acrossEntity);
        objectCollection.put(entityName, dynamicObjects);
        return objectCollection;
    }

    protected DynamicObjectCollection buildUpdateSingleAttachData(String entityName, IFormView view, final String type, final String acrossEntity) {
        DynamicObjectCollection objectCollection = new DynamicObjectCollection();
        // A null copy, from a missing id or record, is not added, so the collection may be empty.
        DynamicObject viewCurrDy = createCurrentDy(entityName, view, type, acrossEntity);
        if (viewCurrDy != null) {
            objectCollection.add(viewCurrDy);
        }
        // The hook runs even when the copy is null, so overrides must allow a null viewCurrDy.
        switchUpdateData(objectCollection, viewCurrDy);
        return objectCollection;
    }

    /**
     * Empty by default; subclasses can override it to add or change records in the collection
     * before it is saved.
     */
    protected void switchUpdateData(DynamicObjectCollection objectCollection, DynamicObject viewCurrDy) {

    }

    /**
     * Empty by default; subclasses can override it.
     */
    protected void switchAddData(DynamicObjectCollection objectCollection, DynamicObject viewCurrDy) {

    }

    /**
     * 修改增加前期数据
     *
     * @param entityName
     * @param view
     * @return
     */
    protected DynamicObject createCurrentDy(String entityName, IFormView view, final String type, final String acrossEntity) {
        // Loads the record the form edits and turns it into the copy to be saved, or returns null
        // when no record id is available.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
        FormShowParameter formShowParameter = view.getFormShowParameter();
        // Without a type, the record is loaded by the "pkid" custom parameter, which must parse as
        // a long; certificates take the id from the page cache instead.
        if (HRStringUtils.isEmpty(type)) {
            String pkId = (String) formShowParameter.getCustomParam("pkid");
            if (entityName.equals("hrpi_pereduexpcert")) {
                pkId = view.getPageCache().get("hrpi_pereduexpcertpkid");
            }
            DynamicObject dbDy = serviceHelper.loadSingle(Long.parseLong(pkId));
            return this.toCopyUpdateDy(null, serviceHelper, dbDy, type, acrossEntity, entityName, null);
        }
        // With a type, the id of the owning person comes from the custom parameter of that name,
        // and null or zero returns null.
        Long personid = HRJSONUtils.getLongValOfCustomParam(formShowParameter.getCustomParam(type));
        if (personid == null || personid == 0) {
            return null;
        }
        QFilter qFilter = new QFilter("iscurrentversion", "=", "1");
        QFilter statusFilter = new QFilter("datastatus", "=", "1");
        // Only the current version with datastatus "1" is loaded.
        DynamicObject dbDy = serviceHelper.loadDynamicObject(new QFilter[]{qFilter, statusFilter, new QFilter(type + ".id", "=", personid)});
        return this.toCopyUpdateDy(null, serviceHelper, dbDy, type, acrossEntity, entityName, null);
    }

    /**
     * Returns a new empty object of the entity, filled by transferIdentToReal from the page and
     * database objects, skipping every field in the ignore set built here; returns null when dbDy
     * is null.
     */
    protected DynamicObject toCopyUpdateDy(String index, HRBaseServiceHelper serviceHelper, DynamicObject dbDy, final String type, final String acrossEntity, String entityName, DynamicObject pageDynamic) {
        if (dbDy == null) {
            return null;
        }
        DynamicObject senDy = serviceHelper.generateEmptyDynamicObject();

        // The field layout comes from the "params" custom parameter, or from "expParams" for the
        // two education-experience collection forms.
        List<DrawFormFieldDto> drawFormFields = getAllFieldList((String) this.getView().getFormShowParameter().getCustomParam("params"));
        DynamicObject pageDy = null;
        // The supplied page object is used when given; otherwise the form's own data entity is the
        // source of page values.
        if (pageDynamic != null) {
            pageDy = pageDynamic;
        } else {
            pageDy = this.getModel().getDataEntity();
            
        }
        if (this.getView().getEntityId().equals("hspm_pereduexp_mdg") || this.getView().getEntityId().equals("hspm_pereduexp_pdg")) {
            /*集合类型表单*/
            drawFormFields = getAllFieldList((String) this.getView().getFormShowParameter().getCustomParam("expParams"));
            if (serviceHelper.getEntityName().equals("hrpi_pereduexpcert")) {
                drawFormFields = drawFormFields.stream().filter(dto -> dto.getField().endsWith(index)).collect(Collectors.toList());
                for (DrawFormFieldDto dto : drawFormFields) {
                    String dtoField = dto.getField();
                    if (!dtoField.contains("attachmentpanelap_std")) {
                    }
                }
            }
        }
        // Audited fields are those not hidden, marked for audit, owned by this entity and not
        // attachments; the names and the DTOs are kept in two lists built with the same filter.
        List<String> auditFieldList = drawFormFields.stream().filter(field -> !isFieldHidden(field) && field.isIsAudit() && field.getOrigPageId().equals(serviceHelper.getEntityName()) && !field.getClassSimpleName().equals(ATTACHMENT_PROP)).map(field -> field.getField()).collect(Collectors.toList());
        List<DrawFormFieldDto> auditDtoList = drawFormFields.stream().filter(field -> !isFieldHidden(field) && field.isIsAudit() && field.getOrigPageId().equals(serviceHelper.getEntityName()) && !field.getClassSimpleName().equals(ATTACHMENT_PROP)).collect(Collectors.toList());
        // Fields locked as "edit" are always added to the ignore set.
        List<DrawFormFieldDto> allFields = drawFormFields.stream().filter(field -> "edit".equals(field.getLock())).collect(Collectors.toList());
        Set<String> ignoreDySet = new HashSet<>();
        // The audited fields, page object and database object are passed to putChangeToPageCache
        // before the ignore set is built.
        putChangeToPageCache(auditDtoList, entityName, auditFieldList, pageDy, dbDy, acrossEntity, drawFormFields);
        // Without acrossEntity the full field names are ignored; with it only this entity's
        // prefixed fields are used, cut to the part after "-".
        if (HRStringUtils.isEmpty(acrossEntity)) {
            //1.字段转换：获取排除这些字段的集合
            ignoreDySet = allFields.stream().map(DrawFormFieldDto::getField).collect(Collectors.toSet());
            commonIgnoreSet(serviceHelper, ignoreDySet);

            // Unless the stored record has datastatus "-3", audited fields are ignored too.
            if (!"-3".equals(dbDy.getString("datastatus"))) {
                if (entityName.equals("hrpi_pereduexpcert")) {
                    for (String field : auditFieldList) {
                        // Certificate fields are also ignored by their part before "-", so
                        // "certname-2" adds "certname".
                        ignoreDySet.add(field.substring(0, field.indexOf("-")));
                    }
                }
                ignoreDySet.addAll(auditFieldList);
                for (DrawFormFieldDto dto : auditDtoList) {
                    // Reference-type fields also have their "_id" column ignored; the class name
                    // is checked by searching the comma-separated text for it.
                    if ("AddressProp,MulBasedataProp,BasedataProp,MainOrgProp".contains(dto.getClassSimpleName())) {
                        ignoreDySet.add(dto.getField() + "_id");
                    }
                }
            }
        } else {
            // Editable fields are grouped by owning page so only this entity's fields are
            // considered; with no group the ignore set stays empty and commonIgnoreSet is not
            // called.
            Map<String, List<DrawFormFieldDto>> groupParamMap = allFields.stream().collect(Collectors.groupingBy(DrawFormFieldDto::getOrigPageId));
            List<DrawFormFieldDto> drawFormFieldDtos = groupParamMap.get(entityName);
            if (drawFormFieldDtos != null) {
                // Only prefixed names count; "hrpi_perregion-region" becomes "region", and names
                // without "-" are dropped.
                ignoreDySet = drawFormFieldDtos.stream().filter(df -> df.getField().contains("-")).map(df -> df.getField().substring(df.getField().indexOf("-") + 1)).collect(Collectors.toSet());
                commonIgnoreSet(serviceHelper, ignoreDySet);
            }
            if (!"-3".equals(dbDy.getString("datastatus"))) {
                // Audited names are also cut to the part after "-", and names without "-" are left
                // out.
                ignoreDySet.addAll(auditFieldList.stream().filter(field -> field.contains("-")).map(field -> field.substring(field.indexOf("-") + 1)).collect(Collectors.toSet()));
                for (DrawFormFieldDto dto : auditDtoList) {
                    if ("AddressProp,MulBasedataProp,BasedataProp,MainOrgProp".contains(dto.getClassSimpleName())) {
                        ignoreDySet.add(dto.getField().substring(dto.getField().indexOf("-") + 1) + "_id");
                    }
                }
            }
        }
        // Copies the page and database values into senDy, leaving out the ignored fields.
        transferIdentToReal(index, pageDy, dbDy, ignoreDySet, serviceHelper, senDy, type, acrossEntity, "0");
        return senDy;
    }

    /*
     * Part 7 of this class.
     * Turns the data entered on a mobile person-record form into records to save, or into pending
     * change entries for fields marked for audit. A call enters at buildAddBatchAttachData, which
     * passes to buildAddSingleAttachData. That method builds an empty entity object and fills in the
     * person ids. Single-row templates are saved at once through invokeSaveOrUpdate. Otherwise page
     * values are copied over through transferIdentToReal, and putChangeToPageCache decides between
     * dealAddData and dealUpdateData. Those two write change maps into a JSON list in the home page
     * cache and read the tabList field that putChangeToPageCache sets, so that method must run first.
     * The hooks isFieldHidden and shouldNotIgnoreField return neutral values here and can be
     * overridden by subclasses.
     * tabList: Parsed on each putChangeToPageCache call from the custom param "params", or from "expParams" for the two education-experience views. Its "groupname" and "targetkey" entries build the cache key and the group number of each change record. It is null until that method runs.
     * ATTACHMENT_PROP: Compared with DrawFormFieldDto.getClassSimpleName(); fields of this class are skipped when change records are built.
     */
  /**
   * 将审核字段的变更写入页面缓存
   *
   * @param pageDy 编辑页面的视图实体
   * @param dbDy 待保存的数据实体
   * @return 是否按新增处理
   */
  private boolean putChangeToPageCache(List<DrawFormFieldDto> drawFormFields,
                                    String entityName,
                                    List<String> auditFieldList,
                                    DynamicObject pageDy,
                                    DynamicObject dbDy,
                                    String acrossEntity, List<DrawFormFieldDto> allDrawFormFields) {
    // tabList is rebuilt here on every call, so the helper methods that read it always see the
    // current form's group.
    FormShowParameter formShowParameter = getView().getFormShowParameter();
    String tabInfo = (String) formShowParameter.getCustomParam("params");
    tabList = (Map<String, Object>) SerializationUtils.fromJsonString(tabInfo, Map.class);
    if (getView().getEntityId().equals("hspm_pereduexp_mdg")
        || getView().getEntityId().equals(
        "hspm_pereduexp_pdg")) {
      String tabInfoNew = (String) formShowParameter.getCustomParam("expParams");
      tabList = (Map<String, Object>) SerializationUtils.fromJsonString(tabInfoNew, Map.class);
    }
    boolean isAddNew = false;
    try {
      // For hrpi_pereduexp the decision uses every visible audit field of the whole form, not only
      // the ones whose origPageId matches this entity.
      boolean needAudit = !CollectionUtils.isEmpty(auditFieldList);
      List<DrawFormFieldDto> allAuditFields = allDrawFormFields.stream()
          .filter(field -> !isFieldHidden(field) && field.isIsAudit())
          .collect(Collectors.toList());
      if (entityName.equals("hrpi_pereduexp")) {
        needAudit = !CollectionUtils.isEmpty(allAuditFields);
      }
      if (needAudit) {
        IPageCache pageCache = getView().getPageCache();
        IPageCache iPageCache = PageCacheUtils.getHomePageCache(getView());
        // The home page cache holds, under "<groupname>-entrycache", a JSON list of change maps
        // that the forms of the page share. When the key is absent the list starts out empty and
        // mutable.
        String entrycache = iPageCache.get(tabList.get("groupname") + "-" + "entrycache");
        List<HashMap<String, Object>> collection = new ArrayList<>();
        if (HRStringUtils.isNotEmpty(entrycache)) {
          collection = (List<HashMap<String, Object>>) JSONUtils.cast(entrycache, List.class);
        }
        Long boid = (Long) dbDy.get("boid");
        String datastatus = dbDy.getString("datastatus");
        // A missing or zero boid, or datastatus "-3", sends the record down the add path; any
        // other record is handled as an edit of existing data.
        if (boid == null || boid == 0 || "-3".equals(
            datastatus)) {
          Iterator<DrawFormFieldDto> iterator = drawFormFields.iterator();
          if (entityName.equals("hrpi_pereduexp")) {
            iterator = allAuditFields.iterator();
          }
          while (iterator.hasNext()) {
            DrawFormFieldDto next = iterator.next();
            if (next.getClassSimpleName().equals(ATTACHMENT_PROP)) {
              continue;
            }
          }
          List<DrawFormFieldDto> auditList = drawFormFields;
          if (entityName.equals("hrpi_pereduexp")) {
            auditList = allAuditFields;
          }
          // An empty audit list skips both the add handling and the cache write-back of
          // dealAddData, and isAddNew stays false.
          if(auditList.size()>0){
            // allMatch is true only when every audit field is an attachment whose page-cache entry
            // is empty or an empty JSON list. Example: two attachment fields with no uploads give
            // true, and the method returns false so the caller saves directly. One text field
            // among them makes it false, and the data becomes pending change records.
            boolean allMatch = auditList.stream().allMatch(dto -> {
              boolean equals = dto.getClassSimpleName().equals(ATTACHMENT_PROP);
              String attachment = getPageCache().get(dto.getField());
              boolean empty = HRStringUtils.isEmpty(attachment);
              List<Map<String, Object>> attachments = new ArrayList<>();
              if (equals && !empty) {
                attachments = (List<Map<String, Object>>) SerializationUtils.fromJsonString(
                        attachment,
                        List.class);
              }
              return equals && (empty || attachments.size() == 0);
            });
            if (allMatch) return isAddNew;
            isAddNew = true;
            dealAddData(auditList, entityName, pageDy, dbDy, acrossEntity, collection, boid, datastatus);
          }
        } else {
          dealUpdateData(drawFormFields,entityName,pageDy,dbDy,acrossEntity,pageCache,collection,boid);
        }
        // With isFieldHidden returning false in this class, this list is empty and the filter
        // below keeps every entry.
        List<String> collect = allDrawFormFields.stream().filter(dto -> dto.isIsAudit() && isFieldHidden(dto))
            .map(DrawFormFieldDto::getField).collect(Collectors.toList());

        Object dataId = getView().getFormShowParameter().getCustomParam("pkid");
        // An entry is dropped only when its field is a hidden audit field and it belongs to the
        // current "pkid". After dealAddData, that param may already hold the newly generated boid.
        List<HashMap<String, Object>> newCollect = collection.stream().filter(map ->
            !collect.contains(map.get("fieldname")) || !dataId.equals(map.get("dataid")))
            .collect(Collectors.toList());
        // An empty list removes the cache key rather than storing an empty JSON array.
        if (newCollect.size() > 0) {
          iPageCache.put(tabList.get("groupname") + "-" +
                  "entrycache",
              JSONUtils.toString(newCollect));
        } else {
          iPageCache.remove(tabList.get("groupname") + "-" +
              "entrycache");
        }
        // Runs only after the cache has been updated, so that the sync reads the final list.
        ApprovalHelper.updateSyncCacheToDataBase(getView());
      }
    } catch (IOException exception) {
      logger.error("entrycache-case-error", exception);
    } catch (Exception exception) {
      logger.error("entrycache-case-error", exception);
    }
    return isAddNew;
  }


  /**
   *  处理编辑数据
   * @throws Exception
   */
  private void dealUpdateData(List<DrawFormFieldDto> drawFormFields, String entityName, DynamicObject pageDy, DynamicObject dbDy, String acrossEntity, IPageCache pageCache, List<HashMap<String, Object>> collection, Long boid) throws Exception {
    // Old data for the entity is looked up in this form's own page cache. When it is absent,
    // sameWord is forced to false and the field-change flag becomes "true".
    String content = pageCache.get(entityName + "oldDbData");
    Boolean sameWord = Boolean.TRUE;
    for (DrawFormFieldDto dto : drawFormFields) {
      if (dto.getClassSimpleName().equals(ATTACHMENT_PROP)) {
        continue;
      }
      if(isFieldHidden(dto))continue;
      String auditField = dto.getField();
      // For cross-entity forms, field keys have the form "<entity>-<prop>", and only the part
      // after the first "-" names the database property.
      String propertyName = HRStringUtils.isEmpty(acrossEntity) ? auditField :
              auditField.substring(auditField.indexOf("-") + 1);
      Object object = null;
      // Both branches read the page value under the full audit field key. If neither key exists,
      // the new value stays null.
      if (pageDy.getDataEntityType().getProperties().containsKey(propertyName)) {
        object = pageDy.get(auditField);
      }else if (pageDy.getDataEntityType().getProperties().containsKey(auditField)) {
        object = pageDy.get(auditField);
      }
      // For hrpi_pereduexpcert the property name also carries a suffix after "-", which is cut
      // off, so "abc-x" becomes "abc".
      if (entityName.equals("hrpi_pereduexpcert")) {
        propertyName = propertyName.substring(0, propertyName.indexOf("-"));
      }
      Object dbObject = dbDy.get(propertyName);
      // Base-data fields are compared by the ids in their "_id" properties instead of by whole
      // objects.
      if (CommonUtil.isBaseDataType(FieldTypeEnum.getTypeClassObject(
          FieldTypeEnum.BASE_DATA.getCode()), dto.getClassSimpleName())) {
        object = pageDy.get(auditField + "_id");
        dbObject = dbDy.get(propertyName + "_id");
      }
      //多语言类型
      if(dbObject instanceof OrmLocaleValue){
        dbObject = ((OrmLocaleValue)dbObject).getLocaleValue();
        if(dbObject == null){
          dbObject="";
        }
      }
      // sameWord is an AND over all fields, so one differing field makes the whole record count as
      // changed. Dates are compared using the pattern "yyyy-MM-dd".
      sameWord = sameWord && CommonUtil.customObjectEquals(object,dbObject,"yyyy-MM-dd");
      if(content==null){
        sameWord= false;
      }
      // The record is written for every visible non-attachment audit field, whether it changed or
      // not. The old value comes from the database and the new value from the page, both passed
      // through typeChange.
      HashMap<String, Object> map = new HashMap<>();
      map.put("entityName", entityName);
      map.put("dataid", dbDy.get("boid"));
      map.put("isnew", Boolean.FALSE);
      map.put("isdel", Boolean.FALSE);
      map.put("groupname", tabList.get("groupname"));
      map.put("groupnumber", tabList.get("targetkey"));
      map.put("fieldtype", dto.getClassSimpleName());
      map.put("displayname", dto.getName());
      map.put("fieldname", propertyName);
      map.put("newvalue", typeChange(object));
      map.put("oldvalue", typeChange(dbDy.get(propertyName)));
      map.put("reason", null);
      map.put("status", null);
      map.put("isNewModify", "1");
      // Dropping the earlier entry first keeps at most one record per data id, field and group.
      removeDataIfNeedUpdate(collection, boid, propertyName);
      collection.add(map);
    }
    // The flag key is "hasFieldChange-<entityName>-<boid>", and its value is "true" when any field
    // differs.
    PageCacheUtils.getHomePageCache(getView()).put("hasFieldChange-"+entityName+"-"+dbDy.get("boid"),String.valueOf(!sameWord));

  }



  /**
   * 处理新增数据
   */
  private void dealAddData(List<DrawFormFieldDto> drawFormFields, String entityName, DynamicObject pageDy, DynamicObject dbDy, String acrossEntity, List<HashMap<String, Object>> collection, Long boid, String datastatus) {
    // The record is marked with datastatus "-3", and with initstatus "2" when the entity has that
    // property, before any version is saved.
    dbDy.set("datastatus", "-3");
    if (dbDy.getDataEntityType().getProperties().containsKey("initstatus")) {
      dbDy.set("initstatus", "2");
    }
    HisVersionParamBo hisVersionParamBo = new HisVersionParamBo();
    hisVersionParamBo.setEffImmediately(false);
    hisVersionParamBo.setEntityNumber(entityName);
    hisVersionParamBo.setHisDyns(new DynamicObject[]{dbDy});
    hisVersionParamBo.setOperateType(EnumHisOperateType.NO_TIME_SAVE_VERSION.getType());
    long dataid = 0;
    // A history version is saved, not effective at once, only when the record did not already have
    // status "-3". Its new boid is then written back into the show parameter so that later steps
    // use it. A record already marked "-3" keeps its own boid.
    if (!"-3".equals(datastatus)) {
      DynamicObject[] lineData = NoLineTimeHisVersionChangeService.getInstance().handleNoLineData(hisVersionParamBo);
      dataid = (long) lineData[0].get("boid");
      if (entityName.equals("hrpi_pereduexpcert")) {
        getView().getFormShowParameter().setCustomParam("hrpi_pereduexpcertpkid", dataid);
      } else {
        getView().getFormShowParameter().setCustomParam("pkid", dataid);
      }
    } else {
      dataid = dbDy.getLong("boid");
    }

    for (DrawFormFieldDto dto : drawFormFields) {
      if (dto.getClassSimpleName().equals(ATTACHMENT_PROP)) {
        continue;
      }
      if (dto.getClassSimpleName().equals(ATTACHMENT_PROP)) {
        continue;
      }
      if(isFieldHidden(dto))continue;
      String auditField = dto.getField();
      HashMap<String, Object> map = new HashMap<>();
      map.put("entityName", entityName);
      map.put("dataid", dataid);
      map.put("isnew", Boolean.TRUE);
      map.put("isdel", Boolean.FALSE);
      map.put("groupname", tabList.get("groupname"));
      map.put("groupnumber", tabList.get("targetkey"));
      map.put("fieldtype", dto.getClassSimpleName());
      map.put("displayname", dto.getName());
      String propertyName = HRStringUtils.isEmpty(acrossEntity) ? auditField :
          auditField.substring(auditField.indexOf("-") + 1);
      // Unlike dealUpdateData, the suffix is cut only when a "-" is present.
      if (entityName.equals("hrpi_pereduexpcert") && propertyName.contains("-")) {
        propertyName = propertyName.substring(0, propertyName.indexOf("-"));
      }
      map.put("fieldname", propertyName);
      // The new value is read by the database property name first and then by the full field key.
      // If neither exists, the map has no "newvalue" key at all.
      if (pageDy.getDataEntityType().getProperties().containsKey(propertyName)) {
        map.put("newvalue", typeChange(pageDy.get(propertyName)));
      }else if (pageDy.getDataEntityType().getProperties().containsKey(auditField)) {
        map.put("newvalue", typeChange(pageDy.get(auditField)));
      }
      // Old values are null because the record is new.
      map.put("oldvalue", null);
      map.put("reason", null);
      map.put("status", null);
      map.put("isNewModify", "1");
      // Matching uses the boid that was passed in, not the dataid generated above.
      removeDataIfNeedUpdate(collection, boid, propertyName);
      collection.add(map);
      // For added data the change flag is always "true", once for each field written.
      PageCacheUtils.getHomePageCache(getView()).put("hasFieldChange-"+entityName+"-"+dbDy.get("boid"),String.valueOf(true));

    }
  }

  /**
   * Hook that lets subclasses exclude fields from audit handling. In this class it treats no field
   * as hidden.
   */
  protected boolean isFieldHidden(DrawFormFieldDto dto) {
    return false;
  }

  /**
   * Normalises values so they serialise to JSON. A DynamicObject becomes its "id" long, and a
   * multilingual value becomes its current-locale string. A multi-base-data collection becomes its
   * "fbasedataid_id" values joined by ";", so ids 10 and 20 give "10;20". Any other value is
   * returned unchanged.
   */
  private Object typeChange(Object obj) {
    if (obj instanceof DynamicObject) {
      return ((DynamicObject)obj).getLong("id");
    }
    if(obj instanceof OrmLocaleValue){
      return ((OrmLocaleValue)obj).getLocaleValue();
    }
    if(obj instanceof MulBasedataDynamicObjectCollection){
      List<String> collect = ((MulBasedataDynamicObjectCollection) obj).stream().map(dy -> dy.get(
          "fbasedataid_id").toString()).collect(Collectors.toList());
      String join = String.join(";", collect);
      return join;
    }
    return obj;
  }

  //移除同一数据、同一字段、同一分组下已有的变更记录
  private void removeDataIfNeedUpdate(List<HashMap<String, Object>> collection, Long boid, String fieldName) {
    Iterator<HashMap<String, Object>> iterator = collection.iterator();
    while (iterator.hasNext()) {
      HashMap<String, Object> next = iterator.next();
      // All three parts must match, and the group is compared through tabList's "targetkey".
      // Removal goes through the iterator so the list can be changed while it is being walked.
      if (boid.equals(next.get("dataid")) && fieldName.equals(next.get("fieldname"))
          && tabList.get("targetkey").equals(next.get("groupnumber"))) {
        iterator.remove();
      }
    }
  }

  /**
   * Extends the caller's set of properties to skip when copying. For hrpi_empentrel,
   * "servicelength" is taken out of the set so that it is copied. "org" and "org_id" are always
   * added. diffDialogOrForm runs before the "cacheingore" JSON set is read from the page cache and
   * merged in.
   */
  private void commonIgnoreSet(HRBaseServiceHelper serviceHelper,
      Set<String> ignoreDySet) {
    if (serviceHelper.getEntityName().equals("hrpi_empentrel")) {
      ignoreDySet.remove("servicelength");
    }
    ignoreDySet.add("org");
    ignoreDySet.add("org_id");
    this.diffDialogOrForm();
    String cacheStr = this.getView().getPageCache().get("cacheingore");
    if (cacheStr != null && HRStringUtils.isNotEmpty(cacheStr)) {
      Set<String> commonSet = SerializationUtils.fromJsonString(cacheStr, Set.class);
      if (commonSet != null) {
        ignoreDySet.addAll(commonSet);
      }
    }
  }

  /**
   * 添加时，附件，专业证书子单据单独处理
   *
   * @return Map<String, DynamicObjectCollection>
   */
  protected Map<String, DynamicObjectCollection> buildAddBatchAttachData(Map<String, DynamicObjectCollection> sendMap, String entityName,
                                                                         String acrossEntity) {
    // The model's current data entity serves as the page data, with a null row index. The entity's
    // key is always put into sendMap, with an empty collection when the data went into change
    // records instead. The same map that was passed in is returned.
    DynamicObject dynamicObject = getModel().getDataEntity();
    DynamicObjectCollection objectCollection = new DynamicObjectCollection();
    buildAddSingleAttachData(null, entityName, getView(), dynamicObject, objectCollection, acrossEntity);
    sendMap.put(entityName, objectCollection);
    return sendMap;
  }

  /**
   * 新增时构建待保存的数据
   *
   * @return Map<String, DynamicObjectCollection>
   */
  private Map<String, DynamicObjectCollection> buildAddSingleAttachData(String index, String entityName,
                                                                        IFormView view,
                                                                        DynamicObject pageDy,
                                                                        DynamicObjectCollection dynamicObjects,
                                                                        String acrossEntity) {
    FormShowParameter formShowParameter = view.getFormShowParameter();
    // The person ids from the show parameter are set on a freshly generated empty object, which
    // then receives the page values.
    Map<String, Object> perIdMap = buildPersonModelId(formShowParameter);
    HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
    DynamicObject dbDy = serviceHelper.generateEmptyDynamicObject();
    PersonModelUtil.setPersonModelValue(dbDy, perIdMap);
    Map<String, DynamicObjectCollection> attachMap = new HashMap<>(16);
    //单行模板直接保存，不需要找值对比更新
    if (InfoGroupHelper.isSingleRowTpl(entityName)) {
      if (dbDy.getDataEntityType().getProperties().containsKey("initstatus")) {
        dbDy.set("initstatus", "2");
      }
      dynamicObjects.add(dbDy);
      attachMap.put(entityName, dynamicObjects);
      // 直接调用提交
      invokeSaveOrUpdate(getView(), attachMap, false, acrossEntity,"2");
      return attachMap;
    } else {
      List<DrawFormFieldDto> allFields =
          getAllFieldList(
              (String) getView().getFormShowParameter().getCustomParam("params"));
      if (getView().getEntityId().equals("hspm_pereduexp_mdg")
          || getView().getEntityId().equals(
          "hspm_pereduexp_pdg")) {
        allFields =
            getAllFieldList(
                (String) getView().getFormShowParameter().getCustomParam("expParams"));
        if (serviceHelper.getEntityName().equals("hrpi_pereduexpcert")) {
          allFields = allFields.stream().filter(dto -> dto.getField().endsWith(index)).collect(
              Collectors.toList());
        }
      }
      // Fields locked as "edit" are left out of the copy to dbDy unless shouldNotIgnoreField lists
      // them.
      Set<String> notIgnoreField = shouldNotIgnoreField();
      List<DrawFormFieldDto> updateFields =
          allFields.stream()
              .filter(field -> !notIgnoreField.contains(field.getField()) && "edit".equals(
                  field.getLock()))
              .collect(Collectors.toList());
      Set<String> ignoreSet =
          updateFields.stream().map(DrawFormFieldDto::getField).collect(Collectors.toSet());
      // 属性相同的才抽取，其它忽略
      transferIdentToReal(index, pageDy, dbDy, ignoreSet, serviceHelper, null, null,
          acrossEntity,"1");
      // Audit fields are limited to visible ones whose origPageId is this entity. The list of
      // names and the list of DTOs use the same filter.
      List<String> auditFieldList =
          allFields.stream().filter(
              field -> !isFieldHidden(field) && field.isIsAudit() && entityName.equals(field.getOrigPageId()))
              .map(DrawFormFieldDto::getField)
              .collect(Collectors.toList());
      List<DrawFormFieldDto> auditDtoList =
          allFields.stream().filter(
              field -> !isFieldHidden(field) && field.isIsAudit() && entityName.equals(field.getOrigPageId()))
              .collect(Collectors.toList());
      // dbDy is queued for saving only when putChangeToPageCache returns false. Otherwise the data
      // lives on as pending change records and the returned map stays empty.
      if (!putChangeToPageCache(auditDtoList, entityName, auditFieldList, pageDy, dbDy,
          acrossEntity, allFields)) {
        dynamicObjects.add(dbDy);
        attachMap.put(entityName, dynamicObjects);
      }
    }
    return attachMap;
  }


  // 不可忽略的字段
  protected Set<String> shouldNotIgnoreField() {
    return new HashSet<>();
  }


  /**
   *
   * @param index 类型+单据体行的索引
   * @param opType  操作类型：1-add，2-update
   */
  private void transferIdentToReal(String index, DynamicObject pageDy, DynamicObject dbDy, Set<String> ignoreSet, HRBaseServiceHelper serviceHelper, DynamicObject sendDy, String type, String acrossEntity, String opType) {
    // For cross-entity pages, a database-shaped object is first rebuilt from the prefixed page
    // keys. Adding "boid" to the ignore set keeps the target's boid from being overwritten by
    // setCopyUpdateDy.
    if (HRStringUtils.isNotEmpty(acrossEntity)) {
      DynamicObject newPageDy = buildDbDyFromPageDy(pageDy, ignoreSet, serviceHelper);
      ignoreSet.add("boid");
      setCopyUpdateDy(index, dbDy, type, sendDy, ignoreSet, newPageDy);
    } else if (HRStringUtils.isEmpty(acrossEntity)) {
      // For an add on the same entity, every property outside ignoreSet is copied directly, and
      // initstatus is set to "2" when present.
      if ("1".equals(opType)) {
        HRDynamicObjectUtils.copy(pageDy, dbDy, ignoreSet);
        if (dbDy.getDataEntityType().getProperties().containsKey("initstatus")) {
          dbDy.set("initstatus", "2");
        }
      } else {
        setCopyUpdateDy(index, dbDy, type, sendDy, ignoreSet, pageDy);
      }
    }
  }


  /**
   * 当是跨实体拷贝时，根据屏幕上的dy数据重新构造数据库的dy
   */
  private DynamicObject buildDbDyFromPageDy(DynamicObject pageDy, Set<String> ignoreSet,
                                            HRBaseServiceHelper serviceHelper) {
    // For each property of the target entity, the page value is read under
    // "<entityName>-<property>". Properties with no such key are added to the caller's ignoreSet,
    // so that the later copy skips them rather than blanking them.
    DynamicObject newPageDy = serviceHelper.generateEmptyDynamicObject();
    String entityName = newPageDy.getDataEntityType().getName();
    DataEntityPropertyCollection newProp = newPageDy.getDataEntityType().getProperties();
    DataEntityPropertyCollection properties = pageDy.getDataEntityType().getProperties();
    for (IDataEntityProperty property : newProp) {
      String pageName = property.getName();
      String uniqueKey = entityName + '-' + pageName;
      if (!properties.containsKey(uniqueKey)) {
        ignoreSet.add(pageName);
        continue;
      }
      Object pageValue = pageDy.get(uniqueKey);
      newPageDy.set(pageName, pageValue);
    }
    return newPageDy;
  }

    /*
     * Part 8 of this class.
     * Saves a mobile personnel-file form and then closes or refreshes it. addAttachData builds
     * per-entity collections of records from the page and passes them to invokeSaveOrUpdate. For type
     * "0", invokeSaveOrUpdate first drops records whose fields still match the old values cached in
     * the page cache, then calls the attachment handler service to save, sync and record the change,
     * and hands the result to closeView. closeView lists the audited fields in a confirmation when
     * attachment or picture fields are audited, and otherwise refreshes the home or parent view and
     * closes. setAttachment fills an attachment panel, preferring a pending value cached on the home
     * page, and caches the list for edit mode.
     * Mobile form plugin that is also registered as an F7-select and upload listener and inherits the
     * constants of DynConfigConstants and ScheduleDrawConstants.
     * tabList: Tab configuration read through the keys "mappingFormid", "targetkey" and "groupname". It starts null and, in this class, is only assigned in excuteCloseView for the two education-experience pages, from their "expParams" JSON.
     * ATTACHMENT_PROP: Class simple name that marks attachment fields in DrawFormFieldDto lists; used both to count audited attachments and to relabel them.
     * PAGE_ID: Suffix appended to mappingFormid plus targetkey to form the home page cache key under which a home view's page id is stored.
     */
    /**
     * Merges page values into the persisted object dbDy, restores person ids, and then copies dbDy
     * into the transaction object senDy. The ignoreSet parameter hides the static field and is
     * changed in place, so the caller's set grows.
     */
    private void setCopyUpdateDy(String index, DynamicObject dbDy, String type, DynamicObject senDy,
                                 Set<String> ignoreSet, DynamicObject pageDy) {
        // 基础资料字段同时忽略其_id属性
        HashSet<String> set = new HashSet<>();
        // For each ignored field that dbDy declares as a basedata property, also ignore its "_id"
        // column. For example, ignoring "x" adds "x_id", so the copy cannot overwrite the
        // reference through its id.
        for (String fieldKey : ignoreSet) {
            IDataEntityProperty iDataEntityProperty
                    = dbDy.getDataEntityType().getProperties().get(fieldKey);
            if (iDataEntityProperty instanceof BasedataProp) {
                set.add(fieldKey + "_id");
            }
        }
        ignoreSet.addAll(set);
        // 持久DY，页面DY，忽略的属性
        HRDynamicObjectUtils.copy(pageDy, dbDy, ignoreSet);
        // 还原人员实体相关字段
        Map<String, Object> perIdMap = buildPersonModelId(getView().getFormShowParameter());
        PersonModelUtil.setPersonModelValue(dbDy, perIdMap);
        // 教育经历证书，持久DY的字段值需要从页面取值
        if (dbDy.getDataEntityType().getName().equals("hrpi_pereduexpcert")) {
            // 从页面上获取
            List<Map<String, Object>> fields =
                    (List<Map<String, Object>>) SerializationUtils.fromJsonString(getView().getPageCache().get("fields"), List.class);
            // Each cached field number is "dbField-n"; the page model holds one copy per entry
            // under "dbField-index". For example, number "abc-2" with index "5" reads model field
            // "abc-5" and writes dbDy field "abc".
            List<Object> fieldsStr = fields.stream().map(field -> field.get("number")).collect(Collectors.toList());
            for (Object certField : fieldsStr) {
                String certFieldStr = String.valueOf(certField);
                String dbField = certFieldStr.split("-")[0];
                String modelField = dbField + "-" + index;
                Object value = getModel().getDataEntity().get(modelField);
                if (ignoreSet.contains(dbField)) {
                    continue;
                }
                // Basedata values are stored by primary key, not as objects.
                if (value instanceof DynamicObject) {
                    dbDy.set(dbField, ((DynamicObject) value).getPkValue());
                } else {
                    dbDy.set(dbField, value);
                }
            }
        }
        // 非erfileid类型时，使用页面传入参数设置人员实体字段
        if (HRStringUtils.isNotEmpty(type) && !"erfileid".equals(type)) {
            Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
            PersonModelUtil.setPersonModelValue(dbDy, customParams);
        }
        // 持久DY复制到事务中的DY
        HRDynamicObjectUtils.copy(dbDy, senDy);
        if ("hrpi_pernontsprop".equals(senDy.getDataEntityType().getName())) {
            // 根据生日重新计算年龄
            Date birthday = senDy.getDate("birthday");
            // Age is the whole-year difference from birthday to now; a missing birthday gives
            // zero.
            BigDecimal age = birthday == null ? BigDecimal.ZERO :
                    BigDecimal.valueOf(HRDateTimeUtils.dateDiff("yyyy", birthday, new Date()));
            senDy.set("age", age);
        }
        // 持久DY为特殊逻辑处理不需要转历史的数据
        if ("-3".equals(dbDy.getString("datastatus"))) {
            HisVersionParamBo hisVersionParamBo = new HisVersionParamBo();
            hisVersionParamBo.setEffImmediately(false);
            hisVersionParamBo.setEntityNumber(dbDy.getDataEntityType().getName());
            hisVersionParamBo.setHisDyns(new DynamicObject[]{dbDy});
            hisVersionParamBo.setOperateType(EnumHisOperateType.NO_TIME_SAVE_VERSION.getType());
            dbDy.set("id", dbDy.get("boid"));
            dbDy.set("boid", 0);
            try {
                NoLineTimeHisVersionChangeService.getInstance().handleNoLineData(hisVersionParamBo);
            } catch (Exception exception) {
                logger.error("update_temp_data_error", exception);
            }
        }
    }


    /**
     * 保存前处理新增数据
     */
    protected Map<String, Object> addAttachData(String index, String entityName, IFormView view, DynamicObject pageDy,
                                                DynamicObjectCollection dynamicObjects, boolean closeView) {
        // Type "1" makes invokeSaveOrUpdate skip the changed-field filter, so every record built
        // here is sent to the save.
        Map<String, DynamicObjectCollection> attachMap =
                buildAddSingleAttachData(index, entityName, view, pageDy, dynamicObjects, null);
        switchAddData(dynamicObjects, pageDy);
        // 调用保存
        return invokeSaveOrUpdate(view, attachMap, closeView, entityName, "1");
    }

    /**
     * Same as the overload above, starting from a fresh empty collection.
     */
    protected Map<String, Object> addAttachData(String index, String entityName, IFormView view, DynamicObject pageDy, boolean closeView) {
        return addAttachData(index, entityName, view, pageDy, new DynamicObjectCollection(), closeView);
    }


    /**
     * 关闭页面
     */
    protected void closeView(IFormView view, Map<String, Object> resultMap, IFormView parentView) {
        if ((Boolean) resultMap.get("success")) {
            // 组装单据展示需要的字段
            List<DrawFormFieldDto> allFields;
            // The field list comes from the "params" custom param. The two education pages use
            // "expParams" instead, and append the cached attachParams only when no certificate
            // attachment field is already present, so it is not listed twice.
            allFields = getAllFieldList((String) getView().getFormShowParameter().getCustomParam("params"));
            if (getView().getEntityId().equals("hspm_pereduexp_mdg") || getView().getEntityId().equals(
                    "hspm_pereduexp_pdg")) {
                allFields =
                        getAllFieldList((String) getView().getFormShowParameter().getCustomParam("expParams"));
                String attachParams = this.getPageCache().get("attachParams");
                if (HRStringUtils.isNotEmpty(attachParams) && allFields.stream().filter(dto -> dto.getOrigPageId().equals(
                        "hrpi_pereduexpcert") && dto.getClassSimpleName().equals(ATTACHMENT_PROP)).count() == 0) {
                    allFields.addAll(getAllFieldList(attachParams));
                }
            }
            // 按重命名映射修改字段名称
            Map<String, String> renameFields = this.getRenameFields();
            // Renames are applied before names are used in the confirmation text.
            allFields.forEach(dto -> {
                String newName = renameFields.get(dto.getField());
                if (newName != null) {
                    dto.setName(newName);
                }
            });

            List<String> auditDtoList = new ArrayList<>();
            if (!getView().getEntityId().equals("hspm_pereduexp_mdg") && !getView().getEntityId().equals(
                    "hspm_pereduexp_pdg")) {
                // Other pages keep audited, visible fields; attachment fields are shown by the
                // localized word for attachment instead of their own name.
                auditDtoList = allFields.stream().filter(field -> {
                    // 只保留需要审核的字段
                    if (!field.isIsAudit()){
                        return Boolean.FALSE;
                    }
                    // 不可见的字段不走审核
                    else if (isFieldHidden(field)){
                        return Boolean.FALSE;
                    }else {
                        return Boolean.TRUE;
                    }
                }).map(arg -> ATTACHMENT_PROP.equals(arg.getClassSimpleName()) ? ResManager.loadKDString("附件",
                        "AbstractMobileFormDrawEdit_14", "sdk-hr") : arg.getName()).collect(Collectors.toList());
            } else {
                // "showidslist" holds the ids of the entries on display. A field key with "-" is
                // kept only when the part after its first "-" is one of them; for example, "abc-3"
                // is kept only if "3" is listed.
                String listStr = this.getPageCache().get("showidslist");
                List<String> showIdsList;
                if (listStr != null) {
                    showIdsList = (List<String>) SerializationUtils.fromJsonString(listStr, List.class);
                } else {
                    showIdsList = new ArrayList<>();
                }
                auditDtoList = allFields.stream().filter(field -> {
                    // 不含分录序号的字段直接保留
                    if (!field.getField().contains("-")) {
                        return Boolean.TRUE;
                    }
                    for (String id : showIdsList) {
                        boolean isShowField = field.getField().split("-")[1].equals(id);
                        if (isShowField) {
                            return Boolean.TRUE;
                        }
                    }
                    return false;
                }).filter(field -> {
                    // 只保留需要审核的字段
                    if (!field.isIsAudit()) {
                        return Boolean.FALSE;
                    }
                    // 不可见的字段不走审核
                    else if(isFieldHidden(field)){
                        return Boolean.FALSE;
                    }else {
                        return Boolean.TRUE;
                    }
                }).map(
                        arg -> arg.getOrigPageId().equals("hrpi_pereduexpcert") &&
                                ATTACHMENT_PROP.equals(arg.getClassSimpleName())
                                ? new StringBuilder(arg.getName()).append(ResManager.loadKDString("附件", "PercreDrawPlugin_8",
                                "hr-hspm-formplugin")).toString()
                                : arg.getName()).collect(Collectors.toList());
            }
            // Counted over every audited field, visible or not. The prompt needs at least one
            // audited attachment or picture field and a non-empty audit list; otherwise the view
            // closes directly.
            long count = allFields.stream().filter(field -> field.isIsAudit()).filter(
                    field -> field.getClassSimpleName().equals(ATTACHMENT_PROP) || field.getClassSimpleName().equals(
                            "PictureProp")).count();
            if (count > 0 && auditDtoList != null && auditDtoList.size() > 0) {
                // 取消按钮显示为“关闭”
                Map<Integer, String> btnNameMaps = new HashMap<>(16);
                btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("关闭",
                        "AbstractMobileFormDrawEdit_4", "sdk-hr"));
                // PC file pages say changes need "submit for audit"; mobile pages say to return to
                // the home page to submit.
                if (BusinessUtils.isPCFilePage(getView().getEntityId())) {
                    view.showConfirm(ResManager.loadKDString("保存成功，如下信息若发生修改，则需操作“提交审核”。", "AbstractMobileFormDrawEdit_10",
                            "sdk-hr"), String.join(",", auditDtoList),
                            MessageBoxOptions.OK, ConfirmTypes.Default,
                            new ConfirmCallBackListener("confirm", this), btnNameMaps);
                } else {
                    view.showConfirm(ResManager.loadKDString("保存成功，如果以下信息发生修改，则需返回首页提交审核：",
                            "AbstractMobileFormDrawEdit_5", "sdk-hr"), String.join(",", auditDtoList),
                            MessageBoxOptions.OK, ConfirmTypes.Default,
                            new ConfirmCallBackListener("confirm", this), btnNameMaps);
                }
            } else {
                excuteCloseView(view);
            }
        } else {
            // On failure the message is shown on the parent view, and the form stays open.
            parentView.showErrorNotification((String) resultMap.get("message"));
        }
    }

    /**
     * Hook mapping a field key to a replacement display name; the default empty map renames
     * nothing.
     */
    protected Map<String, String> getRenameFields() {
        return new HashMap<>(16);
    }

    /**
     * Marks the form as view-only through cus_status, then refreshes the right view. On mobile,
     * the home view is found by the page id cached under mappingFormid+targetkey+"pageid",
     * refreshed, sent pending actions and the form closes. Single-table PC forms only refresh
     * themselves and stay open; other PC forms refresh their parent and close.
     */
    private void excuteCloseView(IFormView view) {
        view.getFormShowParameter().setCustomParam("cus_status", "cus_view");
        if (getView().getEntityId().equals("hspm_pereduexp_mdg") || getView().getEntityId().equals(
                "hspm_pereduexp_pdg")) {
            String tabInfoNew = (String) view.getFormShowParameter().getCustomParam("expParams");
            // The education pages reload tabList here, so the home-page lookup below uses their
            // own mapping.
            if (HRStringUtils.isNotEmpty(tabInfoNew)) {
                tabList = (Map<String, Object>) SerializationUtils.fromJsonString(tabInfoNew, Map.class);
            }
        }
        if (isSingleTable()) {
            if (view instanceof IMobileView) {
                // Only the single-table mobile path shows a success toast before closing.
                view.showMessage(
                        ResManager.loadKDString("保存成功", "BaseInfoDrawMobilePlugin_0", "hr-hspm-formplugin"),
                        "", MessageTypes.ImageWithText_m);
                String pageId = PageCacheUtils.getHomePageCache(getView()).get((String) tabList.get("mappingFormid") + (String) tabList.get("targetkey") + PAGE_ID);
                IFormView viewInHome = getView().getView(pageId);
                viewInHome.updateView();
                view.sendFormAction(viewInHome);
                view.close();
            } else {
                view.updateView();
            }
        } else {
            if (view instanceof IMobileView) {
                String pageId = PageCacheUtils.getHomePageCache(getView()).get((String) tabList.get("mappingFormid") + (String) tabList.get("targetkey") + PAGE_ID);
                IFormView viewInHome = getView().getView(pageId);
                viewInHome.updateView();
                view.sendFormAction(viewInHome);
                view.close();
            } else {
                view.getParentView().updateView();
                view.sendFormAction(view.getParentView());
                view.close();
            }
        }
    }

    /**
     * 构造实体id
     *
     */
    protected Map<String, Object> buildPersonModelId(FormShowParameter formShowParameter) {
        // Reads the four ids as longs from the same-named custom params; setCopyUpdateDy restores
        // these onto the persisted object.
        Map<String, Object> values = new HashMap<>();
        values.put("person", HRJSONUtils.getLongValOfCustomParam(formShowParameter.getCustomParam("person")));
        values.put("employee", HRJSONUtils.getLongValOfCustomParam(formShowParameter.getCustomParam("employee")));
        values.put("cmpemp", HRJSONUtils.getLongValOfCustomParam(formShowParameter.getCustomParam("cmpemp")));
        values.put("depemp", HRJSONUtils.getLongValOfCustomParam(formShowParameter.getCustomParam("depemp")));
        return values;
    }

    protected void setAttachment(String formId, String attachKey) {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        // The record id is taken from the "pkid" custom param, which must hold a String.
        String pkId = (String) formShowParameter.getCustomParam("pkid");
        List<Map<String, Object>> attachments =
                AttachmentServiceHelper.getAttachments(formId, pkId, attachKey, getView() instanceof IMobileView);
        // The home page caches pending edits per group as a JSON list. An entry for this record,
        // field and entity that is not deleted and has a non-empty "newvalue" replaces the
        // attachments loaded for pkId with those of newvalue.
        String entrycache = PageCacheUtils.getHomePageCache(getView()).get(tabList.get("groupname") + "-" + "entrycache");
        List<HashMap<String, Object>> collection = new ArrayList<>();
        if (HRStringUtils.isNotEmpty(entrycache)) {
            collection = (List<HashMap<String, Object>>) SerializationUtils.fromJsonString(entrycache, List.class);
        }
        Optional<HashMap<String, Object>> first =
                collection.stream().filter(map -> map.get("dataid").toString().equals(pkId)
                        && map.get("fieldname").equals(attachKey)
                        && map.get("entityName").equals(formId)
                        && !Boolean.TRUE.equals(map.get("isdel"))).findFirst();
        if (first.isPresent()) {
            Object newValue = first.get().get("newvalue");
            if (newValue != null && HRStringUtils.isNotEmpty(String.valueOf(newValue))) {
                attachments =
                        AttachmentServiceHelper.getAttachments(formId, newValue, attachKey, getView() instanceof IMobileView);
            }
        }
        for (Map<String, Object> attachmentMap : attachments) {
            attachmentMap.put("visible", "1111");
        }
        AttachmentPanel attachmentEdit = this.getView().getControl(attachKey);
        // Without a panel of that key, nothing is pushed or cached.
        if (attachmentEdit == null) {
            return;
        }
        // The list is pushed straight to the client's "v" property and also cached under
        // attachKey.
        IClientViewProxy proxy = (IClientViewProxy) attachmentEdit.getView().getService(IClientViewProxy.class);
        proxy.setFieldProperty(attachmentEdit.getKey(), "v", attachments);
        this.getView().getPageCache().put(attachKey, SerializationUtils.toJsonString(attachments));
        // 缓存附件到编辑态的缓存
        String cacheJsonString = getPageCache().get("TampAttCache" + this.getView().getPageId());
        Map<String, Object> attachmentInfo =
                StringUtils.isNotEmpty(cacheJsonString) ? (Map<String, Object>) SerializationUtils.fromJsonString(cacheJsonString, Map.class) : new HashMap<>();
        attachmentInfo.put(attachKey, attachments);
        cacheJsonString = SerializationUtils.toJsonString(attachmentInfo);
        this.getPageCache().put("TampAttCache" + this.getView().getPageId(), cacheJsonString);
    }

    /**
     * Type "0" saves only changed records. An empty map, or a single "-3" record of entityName,
     * counts as success without calling the service. With closeView true, the result goes to
     * closeView; otherwise it is only returned.
     */
    protected Map<String, Object> invokeSaveOrUpdate(IFormView view, Map<String, DynamicObjectCollection> attachMap, boolean closeView,
                                                     String entityName, String type) {
        // 只保留字段值发生变化的数据
        if ("0".equals(type)) {
            attachMap = handlerFieldValueChange(attachMap, null);
        }
        // 调用保存
        Map<String, Object> resultMap = null;
        if (attachMap == null || attachMap.size() == 0) {
            HashMap<String, Object> retMap = new HashMap<>();
            retMap.put("success", Boolean.TRUE);
            if (!closeView) {
                return retMap;
            } else {
                closeView(view, retMap, view.getParentView());
            }
            return retMap;
        }
        // 持久DY为特殊逻辑处理不需要转历史的数据
        if (!entityName.equals("across_entity") && attachMap != null && attachMap.size() == 1 &&
                attachMap.get(entityName).size() == 1 &&
                "-3".equals(attachMap.get(entityName).get(0).getString("datastatus"))) {
            HashMap<String, Object> retMap = new HashMap<>();
            retMap.put("success", Boolean.TRUE);
            if (!closeView) {
                return retMap;
            } else {
                closeView(view, retMap, view.getParentView());
            }
            return retMap;
        }
        // The sync check runs before the save, against the person id from the custom params.
        Long personId = HRJSONUtils.getLongValOfCustomParam(view.getFormShowParameter().getCustomParam("person"));
        boolean syncFlag = AttacheHandlerService.getInstance().validateSyncFieldsUpdateChange(attachMap, personId, true);
        try {
            // Updated bo ids are collected before the save and later passed with the form id to
            // the change record.
            Set<Long> updateBoIds = BusinessUtils.getUpdateBoIdGenPkId(attachMap, true);
            logger.info(MessageFormat.format("entityName[{0}] invokeSaveOrUpdate", entityName));
            resultMap = AttacheHandlerService.getInstance().invokeSaveOrUpdate(attachMap);
            logger.info(
                    MessageFormat.format("entityName[{0}] invokeSaveOrUpdate result:[{1}]", entityName, resultMap));
            if (syncFlag) {
                AttacheHandlerService.getInstance().sendChangeInfoSyncToSysUser(Collections.singletonList(personId));
            }
            // The real form id is looked up under "pagenumber" for across_entity and
            // "dialogpagenumber" otherwise.
            String tmpFormId = "dialogpagenumber";
            if ("across_entity".equals(entityName)) {
                tmpFormId = "pagenumber";
            }
            String formId = AttacheHandlerService.getInstance().getRealFormId(view, tmpFormId, false);
            AttacheHandlerService.getInstance().sendHpfsChgSaveOrUpdateRecord(attachMap, updateBoIds, formId);
        } catch (Exception exc) {
            logger.error("AttachInvokeSaveException==", exc);
            view.showErrorNotification(
                    ResManager.loadKDString("保存失败：调用中台服务异常，请联系管理员。", "AbstractFormDrawEdit_3", "sdk-hr"));
            return resultMap;
        }
        // 返回结果
        if (!closeView) {
            return resultMap;
        } else {
            closeView(view, resultMap, view.getParentView());
        }
        return resultMap;
    }

    /**
     * For each entity, compares current page values with the old values cached under
     * "<entity>oldDbData" for the fields listed under "<entity>queryFields". An entity missing
     * either cache entry is kept whole. A record is kept at its first differing field, and
     * entities left with no records are dropped.
     */
    private Map<String, DynamicObjectCollection> handlerFieldValueChange(Map<String, DynamicObjectCollection> attachMap, String acrossEntity) {
        Map<String, DynamicObjectCollection> retMap = new HashMap<>(16);
        for (Map.Entry<String, DynamicObjectCollection> entry : attachMap.entrySet()) {
            String tempName = entry.getKey();
            DynamicObjectCollection dynamics = attachMap.get(tempName);
            DynamicObjectCollection dynamicObjects = new DynamicObjectCollection();
            IPageCache pageCache = getView().getPageCache();
            String content = pageCache.get(tempName + "oldDbData");
            String fields = pageCache.get(tempName + "queryFields");
            if (HRStringUtils.isEmpty(content) || HRStringUtils.isEmpty(fields)) {
                retMap.put(tempName, dynamics);
                continue;
            }
            Map<String, Object> pageDbData = (Map<String, Object>) SerializationUtils.fromJsonString(content, Map.class);
            List<String> queryFields = (List<String>) SerializationUtils.fromJsonString(fields, List.class);
            // Values are read from the page's data entity, not from each record, so every record
            // of an entity is compared against the same page values.
            DynamicObject dataEntity = getModel().getDataEntity();
            for (DynamicObject dynamicObject : dynamics) {
                DataEntityPropertyCollection properties = dynamicObject.getDataEntityType().getProperties();
                for (String field : queryFields) {
                    IDataEntityProperty property = properties.get(field);
                    if (property == null) {
                        continue;
                    }
                    String baseName = property.getName();
                    String name = property.getName();
                    boolean readOnly = property.getReadOnly();
                    boolean contKey;
                    // With acrossEntity set, old values and page fields are keyed "entity-field";
                    // the callers here pass null, so plain names are used.
                    if (HRStringUtils.isNotEmpty(acrossEntity)) {
                        contKey = pageDbData.containsKey(tempName + "-" + name);
                        baseName = tempName + "-" + baseName;
                        name = tempName + "-" + name;
                    } else {
                        contKey = pageDbData.containsKey(name);
                    }
                    // 无旧值或只读的字段不参与比较
                    if (!contKey || readOnly) {
                        continue;
                    }
                    // Basedata properties are compared through their "_id" value on the page.
                    if (DynamicObject.class.equals(property.getPropertyType())) {
                        baseName = baseName + "_id";
                    }
                    boolean sameWord = false;
                    // A comparison that throws leaves sameWord false, so the record is treated as
                    // changed and kept.
                    try {
                        sameWord = CommonUtil.customObjectEquals(dataEntity.get(baseName), pageDbData.get(name), "yyyy-MM-dd");
                    } catch (Exception exc) {
                        logger.error("handlerFieldValueChange", tempName);
                        logger.error("handlerFieldValueChangeException", exc);
                    }
                    if (!sameWord) {
                        dynamicObjects.add(dynamicObject);
                        break;
                    }
                }
                logger.info(MessageFormat.format("recordDataChanged==={0}==={1}", tempName, getModel().getDataChanged()));
            }
            if (dynamicObjects.size() > 0) {
                retMap.put(tempName, dynamicObjects);
            }
        }
        return retMap;
    }

    /*
     * Part 9 of this class.
     * Backs a mobile person-file form. Attachment uploads and removals are kept per group in the page
     * cache: one JSON list per callback key, plus the set of removed uids and an isAttachChanged flag.
     * acrossEntitySaveOrUpdate groups the tab's fields by source entity and loads each current record.
     * It collects update data and copies name or photo changes onto the person and file records, then
     * saves everything in one call. Start and end date checks share a cached tip timestamp so the same
     * warning is not shown twice within a second, and getRealData turns field values into display
     * strings.
     * diffMap: Shared by every call on this plugin instance; diffDialogOrForm sets isdia here and returns this same map, so entries stay until something removes them.
     */
    /**
     * 删除附件
     */
    protected void defaultRemoveAttachment(UploadEvent evt) {
        // Only the first element of the event's urls is treated as the removed attachment; an
        // empty array fails at the index access.
        Object[] attachs = evt.getUrls();
        Map<String, Object> attachment = (Map<String, Object>) attachs[0];
        Object removeUid = attachment.get("uid");
        //记录删除的附件
        String removeUidString = this.getPageCache().get("removeUid");
        // The capacity hint is replaced by the cached set when one exists, so removed uids build
        // up across removals on the same page.
        Set<String> removeUidSet = new HashSet<>(attachs.length);
        if (!HRStringUtils.isEmpty(removeUidString)) {
            removeUidSet = (Set<String>) SerializationUtils.fromJsonString(removeUidString, Set.class);
        }
        removeUidSet.add(removeUid.toString());
        //用callbackKey 来标示当前是哪个分组内的附件
        String callbackKey = evt.getCallbackKey();
        String attachJsonString = this.getPageCache().get(callbackKey);
        // The removed uid set is written back before the group list is filtered, so it is recorded
        // even if the group list cannot be read.
        this.getPageCache().put("removeUid", SerializationUtils.toJsonString(removeUidSet));
        // Relies on an earlier upload or load having cached this group's list under the callback
        // key.
        List<Map<String, Object>> attachments = (List<Map<String, Object>>) SerializationUtils.fromJsonString(attachJsonString, List.class);
        // Keeps every entry whose uid differs from the removed one, so duplicates are all dropped:
        // cached [a, b, a] minus a gives [b].
        List<Map<String, Object>> saveAttachments = attachments.stream().filter(attach -> !attach.get("uid").equals(removeUid)).collect(Collectors.toList());
        this.getPageCache().put(callbackKey, SerializationUtils.toJsonString(saveAttachments));
        // Marks the page as having attachment changes; defaultUploadAttachment sets the same flag.
        this.getPageCache().put("isAttachChanged", "1");
    }

    /**
     * 上传附件
     */
    protected void defaultUploadAttachment(UploadEvent evt) {
        Object[] attachs = evt.getUrls();
        List<Map<String, Object>> attachments = new ArrayList<>(attachs.length);
        //用callbackKey 来标示当前是哪个分组内的附件
        String callbackKey = evt.getCallbackKey();
        String attachJsonString = this.getPageCache().get(callbackKey);
        // With nothing cached for this group the new list starts empty; otherwise uploads are
        // appended to the cached list.
        if (!HRStringUtils.isEmpty(attachJsonString)) {
            attachments = (List<Map<String, Object>>) SerializationUtils.fromJsonString(attachJsonString, List.class);
        }
        // Copied to an effectively final local so the lambda below may add to it.
        List<Map<String, Object>> finalAttachments = attachments;
        // Appends every uploaded entry in event order without checking uids: cached [a] plus
        // upload [b, c] gives [a, b, c].
        Arrays.stream(attachs).map(attObj -> (Map) attObj).forEach(attachment -> {
            finalAttachments.add(attachment);
        });
        this.getPageCache().put(callbackKey, SerializationUtils.toJsonString(finalAttachments));
        this.getPageCache().put("isAttachChanged", "1");
    }

    /**
     * Returns the shared map itself rather than a copy, so callers that change it change the
     * plugin's state.
     */
    protected Map<String, Object> diffDialogOrForm() {
        this.diffMap.put("isdia", Boolean.valueOf(true));
        return this.diffMap;
    }

    /**
     * Saves the current sub-card. For each entity it loads the current, active record and adds
     * update data. It then handles the redundant name and photo copies and the service-date rules
     * for certain entities. All of this is collected in one map, which is saved once at the end.
     */
    public void acrossEntitySaveOrUpdate() {
        //保存当前子卡的信息
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        List<DrawFormFieldDto> allFieldList = this.getAllFieldList((String) formShowParameter.getCustomParam("params"));
        //按实体对字段数据分组
        Map<String, List<DrawFormFieldDto>> groupParamMap = allFieldList.stream().collect(Collectors.groupingBy(DrawFormFieldDto::getOrigPageId));
        Map<String, DynamicObjectCollection> saveOrUpdateMap = new HashMap(16);
        for (Map.Entry<String, List<DrawFormFieldDto>> entryMap : groupParamMap.entrySet()) {
            String entityName = entryMap.getKey();
            PersonModelClassificationEnum classification = PersonModelUtil.getClassification(entityName);
            // Entities that are neither the file entity nor a classified person-model entity are
            // skipped entirely.
            if (!"hspm_ermanfile".equals(entityName) && classification == null) {
                continue;
            }

            String personModelKey = null;
            if (classification != null && !"hspm_ermanfile".equals(entityName)) {
                // A classified entity still needs a main key; that key names both the custom
                // parameter holding the id and the filter field.
                PersonModelClassificationEnum mainKeyEnum = PersonModelClassificationEnum.getMainKeyByCode(classification.getCode());
                if (null == mainKeyEnum) {
                    continue;
                }

                personModelKey = mainKeyEnum.getMainKey();
            }

            if (HRStringUtils.isNotEmpty(personModelKey) || "hspm_ermanfile".equals(entityName)) {
                HRBaseServiceHelper expHelper = new HRBaseServiceHelper(entityName);
                // Both filters restrict the load to rows flagged as current version with
                // datastatus 1; initFilter applies the same pair.
                QFilter qFilter = new QFilter("iscurrentversion", "=", "1");
                QFilter statusFilter = new QFilter("datastatus", "=", "1");
                Long id;
                QFilter[] filters;
                if ("hspm_ermanfile".equals(entityName)) {
                    id = HRJSONUtils.getLongValOfCustomParam(formShowParameter.getCustomParam("erfileid"));
                    if (id == null || id == 0L) {
                        // Returning here leaves the whole method, so nothing collected for earlier
                        // entities is saved either.
                        return;
                    }

                    // Exposes the file id as the pkid custom parameter for later steps of the
                    // save.
                    formShowParameter.setCustomParam("pkid", String.valueOf(id));
                    filters = new QFilter[]{qFilter, statusFilter, new QFilter("id", "=", id)};
                } else {
                    id = HRJSONUtils.getLongValOfCustomParam(formShowParameter.getCustomParam(personModelKey));
                    if (id == null || id == 0L) {
                        return;
                    }

                    // Non-file entities are found through their main-key reference, e.g.
                    // personModelKey.id equal to the id from the form parameters.
                    filters = new QFilter[]{qFilter, statusFilter, new QFilter(personModelKey + ".id", "=", id)};
                }

                DynamicObject dbDy = expHelper.loadDynamicObject(filters);
                // For single-row templates with no stored record, add data is built first and the
                // record is loaded once more; dbDy can still be empty afterwards.
                if (ObjectUtils.isEmpty(dbDy) && InfoGroupHelper.isSingleRowTpl(entityName)) {
                    this.buildAddBatchAttachData(saveOrUpdateMap, entityName, "across_entity");
                    dbDy = expHelper.loadDynamicObject(filters);
                }

                // Update data is built for every handled entity, whether or not a record was
                // found.
                this.buildUpdateBatchAttachData(saveOrUpdateMap, entityName, personModelKey, "across_entity");
                this.redundanceFieldChange(dbDy, entityName, saveOrUpdateMap);
                String tabInfo = (String) formShowParameter.getCustomParam("params");
                List<DrawFormFieldDto> fieldList;
                boolean isAdComTimeAudit;
                boolean isAdWorkTimeAudit;
                boolean isJoinWorkTimeAudit;
                boolean audit;
                // For service length, each flag is true only when that field is in the tab config
                // and marked for audit. All three flags go to changeAdjustTime.
                if ("hrpi_perserlen".equals(entityName)) {
                    fieldList = this.getAllFieldList(tabInfo);
                    isAdComTimeAudit = fieldList.stream().anyMatch((dto) -> {
                        return dto.getField().equals("hrpi_perserlen-adjustcomtime") && dto.isIsAudit();
                    });
                    isAdWorkTimeAudit = fieldList.stream().anyMatch((dto) -> {
                        return dto.getField().equals("hrpi_perserlen-adjustworktime") && dto.isIsAudit();
                    });
                    isJoinWorkTimeAudit = fieldList.stream().anyMatch((dto) -> {
                        return dto.getField().equals("hrpi_perserlen-joinworktime") && dto.isIsAudit();
                    });
                    BusinessUtils.changeAdjustTime(dbDy, entityName, saveOrUpdateMap, this.getView(), isAdComTimeAudit, isAdWorkTimeAudit, isJoinWorkTimeAudit);
                } else if ("hrpi_pernontsprop".equals(entityName)) {
                    fieldList = this.getAllFieldList(tabInfo);
                    audit = fieldList.stream().anyMatch((dto) -> {
                        return dto.getField().equals("hrpi_pernontsprop-beginservicedate") && dto.isIsAudit();
                    });
                    // For non-sensitive properties, only the begin-service-date audit flag
                    // matters.
                    BusinessUtils.changeBeginServiceDate(dbDy, entityName, saveOrUpdateMap, this.getView(), audit);
                }
            }
        }

        // The processed map replaces the collected one, and the single save call runs with the
        // across_entity mode and "2".
        saveOrUpdateMap = this.handlerFieldValueChange(saveOrUpdateMap, "across_entity");
        this.invokeSaveOrUpdate(this.getView(), saveOrUpdateMap, true, "across_entity", "2");
    }

    /**
     * Runs only for the non-sensitive property entity and the file entity. A name change that
     * needs no audit is copied onto the person and file records. A photo change is copied onto the
     * person record.
     */
    private void redundanceFieldChange(DynamicObject dbDy, String entityName, Map<String, DynamicObjectCollection> saveOrUpdateMap) {
        Set<String> redEntitySet = new HashSet(16);
        redEntitySet.add("hrpi_pernontsprop");
        redEntitySet.add("hspm_ermanfile");
        if (redEntitySet.contains(entityName)) {
            //判断照片是否修改了
            boolean changePic = false;
            DynamicObject dataEntity = this.getModel().getDataEntity();
            if ("hrpi_pernontsprop".equalsIgnoreCase(entityName)) {
                // The photo is only compared for the non-sensitive property entity; for the file
                // entity changePic stays false.
                changePic = this.fieldIsChange(dbDy, entityName, dataEntity, "headsculpture");
            }

            boolean changeName = this.fieldIsChange(dbDy, entityName, dataEntity, "name");
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            String tabInfo = (String) formShowParameter.getCustomParam("params");
            List<DrawFormFieldDto> fieldList = this.getAllFieldList(tabInfo);
            // The audit check always uses the non-sensitive property name field, even when
            // entityName is the file entity.
            boolean nameNeedAudit = fieldList.stream().anyMatch((dto) -> {
                return dto.getField().equals("hrpi_pernontsprop-name") && dto.isIsAudit();
            });
            // Name changed but under audit, with a new photo: only the photo goes to the person
            // record, via the else branch.
            if (changeName && !nameNeedAudit) {
                List<String> updateList = new ArrayList(10);
                if (changePic) {
                    updateList.add("headsculpture");
                }

                updateList.add("name");
                this.putNewDyToMap("person", "hrpi_person", entityName, updateList, saveOrUpdateMap);
                this.putNewDyToMap("erfileid", "hspm_ermanfile", entityName, Collections.singletonList("name"), saveOrUpdateMap);
            } else if (changePic) {
                this.putNewDyToMap("person", "hrpi_person", entityName, Collections.singletonList("headsculpture"), saveOrUpdateMap);
            }

        }
    }

    /**
     * Builds one record for entityName, starting from the stored data and overwriting updateFields
     * with the page's values. The result replaces whatever collection the map held for that
     * entity.
     */
    private void putNewDyToMap(String selectType, String entityName, String pageEntityName, List<String> updateFields, Map<String, DynamicObjectCollection> saveOrUpdateMap) {
        DynamicObjectCollection erManFileDys = saveOrUpdateMap.get(entityName);
        DynamicObject pageDy = this.getModel().getDataEntity();
        Object customParam = this.getView().getFormShowParameter().getCustomParam(selectType);
        Long id = HRJSONUtils.getLongValOfCustomParam(customParam);
        HRBaseServiceHelper personHelper = new HRBaseServiceHelper(entityName);
        DynamicObject dbObj = personHelper.generateEmptyDynamicObject();
        DynamicObject dbDy;
        // For the file entity, the first row already queued is reused so earlier queued edits are
        // kept. Otherwise the current, active row is loaded by the id in the selectType custom
        // parameter.
        if (erManFileDys != null && erManFileDys.size() > 0 && "hspm_ermanfile".equals(entityName)) {
            dbDy = (DynamicObject)erManFileDys.get(0);
        } else {
            QFilter[] filters = this.initFilter(id);
            dbDy = personHelper.loadDynamicObject(filters);
        }

        // The stored data is copied into a fresh empty object, so the queued record is separate
        // from the loaded one.
        HRDynamicObjectUtils.copy(dbDy, dbObj);
        for (String updateField : updateFields) {
            // Page fields are named "<page entity>-<field>"; for example, name on the
            // non-sensitive property page is read from hrpi_pernontsprop-name.
            dbObj.set(updateField, pageDy.get(pageEntityName + "-" + updateField));
        }

        DynamicObjectCollection objectCollection = new DynamicObjectCollection();
        objectCollection.add(dbObj);
        // put replaces any existing collection for this entity with just this one record.
        saveOrUpdateMap.put(entityName, objectCollection);
    }

    private boolean fieldIsChange(DynamicObject dbDy, String entityName, DynamicObject dataEntity, String changeField) {
        boolean change = false;
        DataEntityPropertyCollection properties = dataEntity.getDataEntityType().getProperties();
        String propertyName = entityName + "-" + changeField;
        // A page without the prefixed property reports no change.
        if (properties.containsKey(propertyName)) {
            String picField = dataEntity.getString(propertyName);
            String picDbField = dbDy.getString(changeField);
            // An empty page value never counts as a change: page "Li" against stored "Lee" gives
            // true, but page "" against "Lee" gives false.
            if (HRStringUtils.isNotEmpty(picField) && !picField.equals(picDbField)) {
                change = true;
            }
        }

        return change;
    }

    private QFilter[] initFilter(Long id) {
        QFilter qFilter = new QFilter("iscurrentversion", "=", "1");
        QFilter statusFilter = new QFilter("datastatus", "=", "1");
        QFilter idFilter = new QFilter("id", "=", id);
        return new QFilter[]{qFilter, statusFilter, idFilter};
    }

    /////Mobile 错误提示 Begin （开始日期、结束日期）/////
    protected void dateChanged(PropertyChangedArgs propertyChangedArgs) {
        String fieldKey = propertyChangedArgs.getProperty().getName();
        // Only the first entry of the change set is checked; clearing the field gives null and no
        // check.
        Object newValue = propertyChangedArgs.getChangeSet()[0].getNewValue();
        if (newValue == null) {
            return;
        }

        switch (fieldKey) {
        case "startdate":
            if (!((Date) newValue).before(HspmDateUtils.getMidnight())) {
                // The tip time is cached before each message so validateStartEndDate stays silent
                // for the next second.
                this.cacheTipTime();
                this.getView().showTipNotification(ResManager.loadKDString("开始日期应早于当前日期。", "AbstractFormDrawEdit_12", "sdk-hr", new Object[0]));
            } else {
                Date endDate = this.getDateIfExist("enddate");
                // Fires only when the new start is strictly after the end, e.g. start one day
                // after end; the same day passes.
                if (endDate != null && !((Date) newValue).before(endDate) && !((Date) newValue).equals(endDate)) {
                    this.cacheTipTime();
                    this.getView().showTipNotification(ResManager.loadKDString("开始日期应早于或等于结束日期。", "AbstractFormDrawEdit_13", "sdk-hr", new Object[0]));
                }
            }
            break;
        case "enddate":
            if (!((Date) newValue).before(HspmDateUtils.getMidnight())) {
                this.cacheTipTime();
                this.getView().showTipNotification(ResManager.loadKDString("结束日期应早于当前日期。", "AbstractFormDrawEdit_14", "sdk-hr", new Object[0]));
            } else {
                Date startDate = this.getDateIfExist("startdate");
                // The same rule from the end date's side: the tip shows only when the existing
                // start is strictly after the new end.
                if (startDate != null && !startDate.before((Date) newValue) && !startDate.equals((Date) newValue)) {
                    this.cacheTipTime();
                    this.getView().showTipNotification(ResManager.loadKDString("开始日期应早于或等于结束日期。", "AbstractFormDrawEdit_13", "sdk-hr", new Object[0]));
                }
            }
        default:
        }
    }

    /**
     * Checks the start date, then the end date, then their order, and returns false at the first
     * failure. Missing fields read as null and skip their checks. This method shows tips without
     * refreshing the cached tip time.
     */
    protected boolean validateStartEndDate() {
        Date startDate = this.getDateIfExist("startdate");
        Date endDate = this.getDateIfExist("enddate");
        boolean isTip = this.checkTipTime();
        if (startDate != null && !startDate.before(HspmDateUtils.getMidnight())) {
            if (isTip) {
                this.getView().showTipNotification(ResManager.loadKDString("开始日期应早于当前日期。", "AbstractFormDrawEdit_12", "sdk-hr", new Object[0]));
            }

            return false;
        } else if (endDate != null && !endDate.before(HspmDateUtils.getMidnight())) {
            if (isTip) {
                this.getView().showTipNotification(ResManager.loadKDString("结束日期应早于当前日期。", "AbstractFormDrawEdit_14", "sdk-hr", new Object[0]));
            }

            return false;
        } else if (startDate != null && endDate != null && !startDate.before(endDate) && !startDate.equals(endDate)) {
            if (isTip) {
                this.getView().showTipNotification(ResManager.loadKDString("开始日期应早于或等于结束日期。", "AbstractFormDrawEdit_13", "sdk-hr", new Object[0]));
            }

            return false;
        } else {
            return true;
        }
    }

    /**
     * Requires before to be strictly earlier than after, so equal dates fail: same value for both
     * gives false. Either date being null passes.
     */
    protected boolean validDate(Date before, Date after, boolean isTip, String tipString) {
        if (before != null && after != null && !before.before(after)) {
            if (isTip) {
                this.cacheTipTime();
                this.getView().showTipNotification(tipString);
            }

            return false;
        } else {
            return true;
        }
    }

    protected boolean isFieldExist(String key) {
        // Looks at all fields of the model's entity type, not only the top-level ones.
        return this.getModel().getDataEntityType().getAllFields().containsKey(key);
    }

    protected void dataFieldInputLimit() {
    }

    protected Date getDateIfExist(String key) {
        // Returns null when the form lacks the field, so callers treat missing fields like empty
        // ones.
        return this.isFieldExist(key) ? this.getModel().getDataEntity().getDate(key) : null;
    }

    protected void cacheTipTime() {
        this.getPageCache().put("dateTipTime", String.valueOf(System.currentTimeMillis()));
    }

    protected boolean checkTipTime() {
        String dateTipTime = this.getPageCache().get("dateTipTime");
        // True when no tip time is cached or more than 1000 ms have passed: cached at t, a check
        // at t+800 gives false and at t+1200 gives true.
        return HRStringUtils.isEmpty(dateTipTime) || System.currentTimeMillis() - Long.parseLong(dateTipTime) > 1000L;
    }

    /**
     * Turns a field value into a display string. number is the field code used to look up the
     * base-data reference for objects that have neither name nor number. Anything unmatched
     * becomes a single space.
     */
    protected Object getRealData(Object data, String number) {
        if (data instanceof String) {
            return (String) data;
        } else if (data instanceof ILocaleString) {
            // An empty locale string gives "" rather than its locale value.
            return ((ILocaleString)data).size() == 0 ? "" : ((ILocaleString)data).getLocaleValue();
        } else if (data instanceof BigDecimal) {
            DecimalFormat decimalFormat = new DecimalFormat();
            // BigDecimal always shows one decimal place with DecimalFormat's default half-even
            // rounding: 3.14 gives "3.1" and 2 gives "2.0".
            decimalFormat.applyPattern("0.0");
            return decimalFormat.format(data);
        } else if (data instanceof Number) {
            NumberFormat format = NumberFormat.getInstance();
            // Other numbers use the default locale's grouping and at most one decimal, so 5 gives
            // "5" and 1234.56 gives "1,234.6" in an English locale.
            format.setMaximumFractionDigits(1);
            return format.format(data);
        } else if (data instanceof Date) {
            return HRDateTimeUtils.format((Date)data, "yyyy-MM-dd", KDDateUtils.getSysTimeZone());
        } else if (data instanceof Boolean) {
            // Booleans become "1" or "0", matching the "1" flags used in the filters above.
            return (Boolean)data ? "1" : "0";
        } else if (data instanceof DynamicObjectCollection) {
            return ValueConvertHelper.handleMulBaseData((List)data);
        } else {
            if (data instanceof DynamicObject) {
                DynamicObject dy = (DynamicObject)data;
                if (PropertyHelper.existProperty(dy, "name")) {
                    return ((DynamicObject)data).getString("name");
                }

                if (PropertyHelper.existProperty(dy, "number")) {
                    return ((DynamicObject)data).getString("number");
                }

                // The reference type comes from the field code; if it is unknown, the value falls
                // through to the single space.
                BaseRefEnum fieldTypeByCode = BaseRefEnum.getFieldTypeByCode(number);
                if (fieldTypeByCode != null) {
                    long baseId = dy.getLong("id");
                    // An id of 0 means nothing is selected and gives an empty string.
                    if (baseId == 0L) {
                        return "";
                    }

                    String relField = fieldTypeByCode.getField();
                    String findField = number + "." + relField;
                    // A preloaded nested property is preferred; only without it is the base entity
                    // queried for the related field.
                    if (PropertyHelper.existProperty(dy, findField)) {
                        return this.getBaseNameOrNumber(dy.get(findField));
                    }

                    HRBaseServiceHelper baseServiceHelper = new HRBaseServiceHelper(fieldTypeByCode.getBaseEntity());
                    DynamicObject dynamicObject = baseServiceHelper.queryOne(relField, Long.valueOf(baseId));
                    if (dynamicObject != null) {
                        return this.getBaseNameOrNumber(dynamicObject.get(relField));
                    }
                }
            }

            return " ";
        }
    }

    /**
     * Prefers name, then number, and gives "" for anything else, including null.
     */
    private String getBaseNameOrNumber(Object subData) {
        if (subData instanceof DynamicObject) {
            DynamicObject subDataDy = (DynamicObject)subData;
            if (PropertyHelper.existProperty(subDataDy, "name")) {
                return subDataDy.getString("name");
            }

            if (PropertyHelper.existProperty(subDataDy, "number")) {
                return subDataDy.getString("number");
            }
        }

        return "";
    }

    protected void handleDel() {
        // The person id must be stored as a Long; a missing or zero id skips the check.
        Long personId = (Long)this.getView().getFormShowParameter().getCustomParam("person");
        if (personId != null && !personId.equals(0L)) {
            DynamicObject bill = ApprovalHelper.getInProcessWorkFlowBill(personId);
            // Any in-process bill whose billstatus is not "G" makes the confirm box show; nothing
            // here stops or performs the deletion.
            if (!HRObjectUtils.isEmpty(bill) && !"G".equals(bill.getString("billstatus"))) {
                this.getView().showConfirm(ResManager.loadKDString("存在流程中的人员档案信息变更申请，请撤销单据或等待审批结束后，再操作删除。", "ManFileFormMobilePlugin_3", "hr-hspm-formplugin", new Object[0]), MessageBoxOptions.None);
            }
        }
    }

    private boolean checkDelPerm() {
        // Permission is checked against the parent view's entity with a fixed permission item and
        // the hssc app, and an error notification is shown when it is missing.
        String curEntity = this.getView().getParentView().getEntityId();
        boolean hasPerm = CommonUtil.hasPerm(curEntity, "4715e1f1000000ac", "hssc", this.getView());
        if (!hasPerm) {
            this.getView().showErrorNotification(HRBaseUtils.getNoPermMsg());
            return false;
        } else {
            return true;
        }
    }

    /*
     * Part 10 of this class.
     * Deletes one personnel record from a mobile form and keeps the approval bill and the page-cache
     * copy of pending changes consistent with the deletion. delData reads the record when needed and
     * merges attachment group fields into the tab parameters. It lets ApprovalHelper intercept the
     * delete, then runs the deletion and, on success, cascades to education certificates, person sync,
     * change records, approval cleanup and attachments. Approval cleanup goes through
     * handleApprovalDataAfterDelete, which picks abandon (edits the bill and cache) or
     * deleteApprovalCache (cache only). The home page cache key "<groupname>-entrycache" holds a JSON
     * list of pending entries that both paths rewrite, and both finish by syncing that cache to the
     * database.
     * Mobile form plugin for personnel file pages. Handles deleting records, clearing their
     * approval cache entries, and withdrawing or updating the in-process approval bill.
     * logger: Shared logger; used only to record a failed withdraw when an emptied approval bill is withdrawn.
     * tabList: 当前页面tab的参数
     * INFOAPPROVAL_HELPER: 审批单
     */
    /**
     * 删除时的相关处理规则
     * 1. 子明细分录处理（学历删除 -> 学历证书）
     * 2. 删除时的相关同步联动处理
     * 3. 删除时的审批流处理（1. 是否需要审批 2. 是否要进行删除缓存规则处理、或者弃审作废处理）
     * 4. 删除后的附件删除
     */
    public Tuple<Boolean, Boolean> delData(String ormId, Long dataId) {
        AttacheHandlerService attacheHandlerService = AttacheHandlerService.getInstance();
        // The classification decides whether the record is loaded before deletion; only attached
        // entities and hrpi_empjobrel are read up front.
        PersonModelClassificationEnum classification = PersonModelUtil.getClassification(ormId);
        // Stays null for other entities, which later skips the change-record message after a
        // successful delete.
        DynamicObject dyArr = null;
        // 人员附属实体或任职经历，删除前先查出当前数据
        if (PersonModelClassificationEnum.PERATTACHED == classification || "hrpi_empjobrel".equals(ormId)) {
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(ormId);
            // 查询出当前删除数据
            dyArr = serviceHelper.loadSingle(dataId);
            // A missing row is treated as already deleted, so the result is (true, true) and no
            // approval or attachment work runs.
            if (dyArr == null) {
                return Tuple.create(true, true);
            }
        }
        // Reassigns the shared tabList field, so later helpers in this class see the current tab
        // parameters.
        tabList = ParamAnalysisUtil.getParams(this.getView().getFormShowParameter());
        String attachParamsStr = this.getView().getPageCache().get("attachParams");
        // Only attachment pages store attachParams; without it the tab groups are passed on
        // unchanged.
        if (HRStringUtils.isNotEmpty(attachParamsStr)) {
            Map<String, Object> attachParams =
                SerializationUtils.fromJsonString(this.getView().getPageCache().get("attachParams"), Map.class);
            // 如果是附件页面，则放入分组字段
            List<Map<String, Object>> groupsListForAttach = (List<Map<String, Object>>)attachParams.get("groups");
            // Builds a map from group name to the attachment field for that group.
            Map<String, Object> nameVsFieldsMap = Maps.newHashMapWithExpectedSize(16);
            for (Map<String, Object> attachFieldMap : groupsListForAttach) {
                // Only the first entry of each attachment group's fields list is carried over, so
                // that list must be non-empty.
                Object fields = ((List)attachFieldMap.get("fields")).get(0);
                String name = (String)attachFieldMap.get("gname");
                nameVsFieldsMap.put(name, fields);
            }
            List<Map<String, Object>> groupsListForAll = (List<Map<String, Object>>)tabList.get("groups");
            // Appends each matching attachment field to the same-named group in tabList, which
            // mutates the map handed to dealAuditBeforeDel below.
            for (Map<String, Object> attachFieldMap : groupsListForAll) {
                String name = (String)attachFieldMap.get("gname");
                Object attachField = nameVsFieldsMap.get(name);
                // Groups with no attachment counterpart are left as they are.
                if (Objects.nonNull(attachField)) {
                    ((List)attachFieldMap.get("fields")).add(attachField);
                }
            }
        }
        // 删除之前先走审批流删除缓存机制
        if (ApprovalHelper.dealAuditBeforeDel(this.getView(), ormId, dataId, dyArr, tabList)) {
            // When the approval helper has taken over the delete, nothing is removed here and the
            // result is (true, false).
            return Tuple.create(true, false);
        }
        // 删除之前，查找出personIds，用于后续调用
        Long personId =
            HRJSONUtils.getLongValOfCustomParam(this.getView().getFormShowParameter().getCustomParam("person"));
        // A single-entry map keys the deleted id to the person taken from the form's custom
        // parameter.
        Map<Long, Long> pkPersonIdMap = new HashMap(16);
        pkPersonIdMap.put(dataId, personId);
        // Must run before invokeDel, because it works out which persons need syncing from data
        // that still exists.
        List<Long> personIds =
            AttacheHandlerService.getInstance().validateSyncFieldsDelChange(ormId, pkPersonIdMap);
        // Deletes only this record; the certificate cascade and follow-up steps run only if the
        // result reports success.
        Map<String, Object> resultMap =
            attacheHandlerService.invokeDel(Collections.singletonList(dataId), ormId, true);
        // 删除成功后的结果处理，包括（1. 删除子表数据处理；2. 删除关联实体对应的数据处理 3.删除关联的同步数据）
        if (AttacheHandlerService.isSuccess(resultMap)) {
            // 删除其学历证书，包括缓存和审批流里面的。
            if ("hrpi_pereduexp".equals(ormId)) {
                // Deleting an education record also deletes its certificates, both from master
                // data and from approval data.
                List<Long> eudCertIds = BusinessUtils.getEduCertIdByEduId(dataId);
                if (!CollectionUtils.isEmpty(eudCertIds)) {
                    // 主数据中删除
                    attacheHandlerService.invokeDel(eudCertIds, "hrpi_pereduexpcert", true);
                    // Certificates are cleaned one by one, so each is checked against the bill or
                    // cache separately.
                    for(Long eudCertId : eudCertIds) {
                        // 审批流中删除
                        handleApprovalDataAfterDelete("hrpi_pereduexpcert", eudCertId);
                    }
                }
            }
            // 如果删除成功，则同步到人员主岗等数据
            if (personIds != null && personIds.size() > 0) {
                // Skipped when the validation returned null or an empty list.
                AttacheHandlerService.getInstance().sendChangeInfoSyncToSysUser(personIds);
            }
            // Only records loaded before deletion can be sent as deleted-record change info.
            if (dyArr != null) {
                // 发送删除记录的变动信息
                String realFormId =
                    AttacheHandlerService.getInstance().getRealFormId(this.getView(), "pagenumber", false);
                AttacheHandlerService.getInstance().sendHpfsChgDeleteRecord(new DynamicObject[] {dyArr}, ormId,
                    realFormId);
            }
            // 删除缓存数据
            handleApprovalDataAfterDelete(ormId, dataId);
            // 删除关联的附件
            attacheHandlerService.removeAllAttachment(ormId, dataId);
            // (true, true) means the record was deleted and all follow-up steps ran.
            return Tuple.create(true, true);
        }
        // (false, false) means the delete call reported failure and no follow-up work was done.
        return Tuple.create(false, false);
    }

    /**
     * 删除数据后对应的缓存及审批流数据处理
     * @param ormId 待处理的实体
     * @param id 主数据id
     */
    private void handleApprovalDataAfterDelete(String ormId, Long id) {
        Long personId =
            HRJSONUtils.getLongValOfCustomParam(this.getView().getFormShowParameter().getCustomParam("person"));
        // Looks up the person's in-process workflow bill, which decides between withdrawing the
        // entry and editing only the cache.
        DynamicObject bill = ApprovalHelper.getInProcessWorkFlowBill(personId);
        // 审批流中审批中，且存在当前实体数据，就走弃审作废
        if (bill != null && "G".equals(bill.getString("billstatus")) && existAuditCache(bill, ormId, id)) {
            // Abandon is chosen only when the bill has status "G" and contains an entry for this
            // entity and id; otherwise only the cache entry is removed.
            abandon(ormId, id);
        } else {
            deleteApprovalCache(ormId, id);
        }
        // 更新缓存到数据库中
        ApprovalHelper.updateSyncCacheToDataBase(this.getView());
    }

    /**
     * @description 数据弃审作废
     * @param ormId 实体
     * @param dataId 数据id
     * @return boolean
     */
    protected boolean abandon(String ormId, Long dataId) {
        Map<String, Object> tabList = ParamAnalysisUtil.getParams(this.getView().getFormShowParameter());
        String groupName = (String)tabList.get("groupname");
        // Null when there is no parent view or no group name, which sends abandon straight to the
        // error branch.
        String cacheValue = this.getGroupAuditCacheValue(groupName);
        // Cast directly to Long here, while the other methods convert the parameter through
        // HRJSONUtils.
        Long personId = (Long)this.getView().getFormShowParameter().getCustomParam("person");
        DynamicObject bill;
        // 0.  查人员找流程单，且流程单存在，且流程单状态为审批中
        if (!HRStringUtils.isEmpty(cacheValue) && (bill = ApprovalHelper.getInProcessWorkFlowBill(personId)) != null
            && "G".equals(bill.getString("billstatus"))) {
            // 是否存在该数据
            boolean exist = false;
            // The bill's entry collection is edited in place; its final size decides between
            // updating the bill and withdrawing and deleting it.
            DynamicObjectCollection entity = bill.getDynamicObjectCollection("entryentity");
            // 1. 删除缓存中的
            List<Map<String, Object>> groupFields = SerializationUtils.fromJsonString(cacheValue, List.class);
            if (!CollectionUtils.isEmpty(groupFields)) {
                // 2. 删除审批流数据中的
                String firstGroupNum = (String)tabList.get("targetkey");
                Iterator<Map<String, Object>> iterator = groupFields.iterator();
                while (iterator.hasNext()) {
                    Map<String, Object> map = iterator.next();
                    // A cache item matches only when both its dataid and its entityName equal the
                    // deleted record's values.
                    if (dataId.equals(map.get("dataid")) && ormId.equals(map.get("entityName"))) {
                        // 2.1 删除审批流中的
                        for (DynamicObject dynamicObject : entity) {
                            // The key joins group key, entity name, field name and data id with no
                            // separator; for example "g1" + "hrpi_x" + "f" + 5 gives "g1hrpi_xf5",
                            // compared with ApprovalHelper.getFullKey of each entry.
                            StringBuilder fullKey =
                                new StringBuilder(firstGroupNum).append(map.get("entityName"))
                                    .append(map.get("fieldname")).append(map.get("dataid"));
                            if (ApprovalHelper.getFullKey(dynamicObject).equals(fullKey.toString())) {
                                // Only the first matching entry is removed per cache item; the
                                // break stops the loop so it never iterates on after the
                                // collection has changed.
                                entity.remove(dynamicObject);
                                break;
                            }
                        }
                        // 2.2 删除缓存中
                        iterator.remove();
                        // 3. 存在标志
                        if (!exist) {
                            exist = true;
                        }
                    }
                }
            }
            // 4. 改分组下的是已经撤销的, 提示用户刷新页面
            if (!exist) {
                // No cache item matched, so the bill and cache are left as they were and the user
                // is asked to refresh.
                this.getView().showErrorNotification(ResManager.loadKDString("操作失败，数据已经过期,请重新刷新页面。",
                    "AbstractElyCardEdit_0", "hr-hspm-formplugin", new Object[0]));
                return false;
            }
            // 5. 更新缓存
            if (this.getView().getParentView() != null) {
                // An emptied list removes the cache key instead of storing an empty JSON array.
                if (CollectionUtils.isEmpty(groupFields)) {
                    PageCacheUtils.getHomePageCache(this.getView())
                        .batchRemove(Collections.singletonList(groupName + "-entrycache"));
                } else {
                    PageCacheUtils.getHomePageCache(this.getView()).put(groupName + "-entrycache",
                        SerializationUtils.toJsonString(groupFields));
                }
            }
            // 6. 如果审批单中已无分录，则撤回并删除审批单，否则更新审批单
            if (entity.size() == 0) {
                // A withdraw failure is only logged, so the bill is still deleted afterwards.
                try {
                    WorkflowServiceHelper.withdraw(bill);
                } catch (Exception exception) {
                    logger.error("withdraw ex:", exception);
                }
                // The bill is deleted through the delete operation once it has no entries left.
                new OperationServiceImpl().localInvokeOperation("delete",
                    new DynamicObject[] {bill}, OperateOption.create());
                if (this.getView().getParentView() != null) {
                    // Drops the cached submit version along with the deleted bill, but only when
                    // the home page cache is reachable.
                    PageCacheUtils.getHomePageCache(this.getView()).remove("submitVerson");
                }
            } else {
                // When entries remain, the trimmed bill is saved with its other entries kept.
                INFOAPPROVAL_HELPER.updateOne(bill);
            }
            ApprovalHelper.updateSyncCacheToDataBase(this.getView());
        } else {
            // Reached when there is no cached group value or no bill with status "G".
            this.getView().showErrorNotification(ResManager.loadKDString("操作失败，数据已经过期,请重新刷新页面。",
                "AbstractElyCardEdit_0", "hr-hspm-formplugin", new Object[0]));
            return false;
        }
        // True only after the entry was removed and the bill was updated or deleted.
        return true;
    }

    /**
     * 删除数据后同时删除缓存中的数据
     * 1. 对缓存中数据进行删除
     * 2. 原始数据时，不需要进行操作
     * @param ormId 实体
     * @param id 主数据id
     */
    @SuppressWarnings("unchecked")
    private void deleteApprovalCache(String ormId, Long id) {
        //是否存在父界面
        if (this.getView().getParentView() == null) {
            // Without a parent view there is no home page cache to edit.
            return;
        }
        tabList = ParamAnalysisUtil.getParams(this.getView().getFormShowParameter());
        // Tabs without a group name have no pending-entry cache.
        if (tabList == null || tabList.get("groupname") == null) {
            return;
        }
        String groupName = (String)tabList.get("groupname");
        Map<String, String> allCache = PageCacheUtils.getHomePageCache(this.getView()).getAll();
        if (CollectionUtils.isEmpty(allCache)) {
            return;
        }
        String cacheKey = groupName + "-entrycache";
        String cacheValue = allCache.get(cacheKey);
        // 1. 原始数据，不需要处理
        if (HRStringUtils.isEmpty(cacheValue)) {
            // An empty value means the group holds only original data, so there is nothing to
            // remove.
            return;
        }
        // 2. 更新缓存
        List<Map<String, Object>> groupFields = SerializationUtils.fromJsonString(cacheValue, List.class);
        if (!CollectionUtils.isEmpty(groupFields)) {
            // 2.1 对缓存进行删除
            Iterator<Map<String, Object>> it = groupFields.iterator();
            while (it.hasNext()) {
                Map<String, Object> map = it.next();
                // Removes every item matching both id and entity, unlike abandon, which also edits
                // the bill.
                if (id.equals(map.get("dataid")) && ormId.equals(map.get("entityName"))) {
                    it.remove();
                }
            }
        }
        // 3. 如果缓存中不存在数据，则全部删除；否则，更新缓存
        if (CollectionUtils.isEmpty(groupFields)) {
            // As in abandon, an emptied list deletes the key rather than caching an empty array.
            PageCacheUtils.getHomePageCache(this.getView()).batchRemove(Collections.singletonList(cacheKey));
        } else {
            PageCacheUtils.getHomePageCache(this.getView()).put(cacheKey, SerializationUtils.toJsonString(groupFields));
        }
        // 同步pageCache到数据库
        ApprovalHelper.updateSyncCacheToDataBase(this.getView());
    }

    /**
     * @description 判断审批中是否有数据
     * @param bill 审批单
     * @param ormId 实体
     * @return boolean
     */
    private boolean existAuditCache(DynamicObject bill, String ormId, Long dataId) {
        // 当前tab的参数
        Map<String, Object> tabList = ParamAnalysisUtil.getParams(this.getView().getFormShowParameter());
        String groupNum = (String)tabList.get("targetkey");
        // Without a target key no bill entry can belong to this tab, so the result is false.
        if (HRStringUtils.isNotEmpty(groupNum)) {
            DynamicObjectCollection entity = bill.getDynamicObjectCollection("entryentity");
            for(DynamicObject dynamicObject : entity) {
                // Only entries of the current tab's first group are compared.
                if (groupNum.equals(dynamicObject.getString("firstgroupnum"))) {
                    // 2.1 先判断实体+dataId是否相同，相同，则存在
                    Object dataIdDB = dynamicObject.getLong("dataid");
                    Object entityNameDB = dynamicObject.getString("entityname");
                    // 处理学历/证书的
                    if ("hrpi_pereduexpcert".equals(entityNameDB)) {
                        // Certificate entries are mapped to their parent education id and entity,
                        // so deleting education record 10 also finds a pending entry for a
                        // certificate under record 10.
                        dataIdDB = BusinessUtils.getEduexpByEduCertId((Long)dataIdDB);
                        entityNameDB = "hrpi_pereduexp";
                    }
                    // 2.1.1 审批中存在，是当前实体的，且是当前数据，则进行处理
                    if (dataId.equals(dataIdDB) && ormId.equals(entityNameDB)) {
                        // The first matching entry is enough; the remaining entries are not
                        // checked.
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * 获取当前tab页的分组集合值
     * @param groupName 分组对应的名称
     * @return 页面缓存中的分组集合，即分组字段、分组数据id、实体、表单标识等
     */
    private String getGroupAuditCacheValue(String groupName) {
        // Needs both a group name and a parent view; otherwise null is returned without reading
        // the cache.
        if (!HRStringUtils.isEmpty(groupName) && this.getView().getParentView() != null) {
            Map<String, String> allCache = PageCacheUtils.getHomePageCache(this.getView()).getAll();
            if (CollectionUtils.isEmpty(allCache)) {
                return null;
            }
            // Null when the group has no pending-entry list.
            return allCache.get(groupName + "-entrycache");
        }
        return null;
    }
}
