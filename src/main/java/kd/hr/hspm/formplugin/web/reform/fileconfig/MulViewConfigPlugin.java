/*
 * Edits how an employee file is displayed: a header field list (headentity) and a main area of
 * info groups, each holding text, image and attachment field sub-entries. Saved groups live in
 * groupentity, one field sub-entry per group tagged by category; editing uses maingroupentity,
 * with one sub-entry per tab, and syncEntryFromDb and syncSaveEntry convert between the two on
 * bind and before save or edit. A tree built from maingroupentity, including a synthetic "root"
 * row, picks which group the tabs show; node ids have the form pagenumber#groupnumber. The page
 * cache holds per-node required and editable field lists and the root-row flag, and dialogs report
 * back through close and confirm callbacks.
 */
package kd.hr.hspm.formplugin.web.reform.fileconfig;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.SubEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hspm.business.reform.fileconfig.FieldAnalysisService;
import kd.hr.hspm.business.util.LocaleStringUtil;
import kd.hr.hspm.common.constants.attachenum.FieldEntryNameEnum;
import kd.hr.hspm.common.constants.common.FileConfigConstants;

/**
 * 档案展示配置
 */
public class MulViewConfigPlugin extends HRDataBaseEdit implements FileConfigConstants, TreeNodeClickListener,
    TabSelectListener, RowClickEventListener, BeforeF7SelectListener {
    private static final Log LOGGER = LogFactory.getLog(MulViewConfigPlugin.class);
    /**
     * Header toolbar keys. registerListener subscribes them and click() routes any key in this
     * array to headLabelPoint, so a new key must also get a case in that switch or it is silently
     * ignored.
     */
    private static final String[] HEAD_CLICK_KEY = {"tabheadnew", "tabheaddelete", "tabheadmoveup", "tabheadmovedown"};
    /**
     * Main-area field toolbar keys, routed by click() to fieldLabelPoint; each key needs a
     * matching case there.
     */
    private static final String[] FIELD_CLICK_KEY = {"mainlbladdfield", "mainlblmoveup", "mainlblmovedown", "mainlblup",
        "mainlbldown", "mainlbldeletefield"};
    /**
     * Info-group toolbar keys, routed by click() to infoGroupLabelPoint.
     */
    private static final String[] GROUP_CLICK_KEY = {"addgroup", "editgroup", "delgroup"};

    /**
     * Header field numbers that setDefaultHeadField seeds on a new record and that
     * getDefaultFieldIdx shields from deletion in delHeadConfirmBack.
     */
    private static final String[] HEAD_MUST_FIELD = {"name", "number", "gender", "headsculpture", "depimg", "superimg",
        "businessstatus"};

    /**
     * Supplies the required and editable field lists of an analysed page and entity;
     * cacheMetaFields caches its results per tree node and setInfoGroupMustInputField uses it to
     * seed a newly added group.
     */
    private FieldAnalysisService SERVICE = new FieldAnalysisService();

    /**
     * The tree and tab controls are cast without a null check, so the form must contain
     * mainareatree and maintab; the three entry grids and the file type picker are optional and
     * only get listeners when present.
     */
    @Override
    public void registerListener(EventObject object) {
        super.registerListener(object);
        this.addClickListeners(HEAD_CLICK_KEY);
        this.addClickListeners(FIELD_CLICK_KEY);
        this.addClickListeners(GROUP_CLICK_KEY);

        Control control = this.getControl("mainareatree");
        TreeView treeView = (TreeView)control;
        treeView.addTreeNodeClickListener(this);

        Control tab = this.getControl("maintab");
        Tab currentTab = (Tab)tab;
        currentTab.addTabSelectListener(this);

        EntryGrid textEntry = (EntryGrid)this.getControl("tabtextentry");
        if (textEntry != null) {
            textEntry.addRowClickListener(this);
        }

        EntryGrid imageEntry = (EntryGrid)this.getControl("tabimgentry");
        if (imageEntry != null) {
            imageEntry.addRowClickListener(this);
        }

        EntryGrid attachEntry = (EntryGrid)this.getControl("tabattachentry");
        if (attachEntry != null) {
            attachEntry.addRowClickListener(this);
        }

        BasedataEdit basedataEdit = (BasedataEdit)this.getControl("filepageinfo");
        if (basedataEdit != null) {
            basedataEdit.addBeforeF7SelectListener(this);
        }
    }

    /**
     * Narrows the file type picker for filepageinfo by adding an OR filter: a row is listed when
     * its id equals the literal id or its parentid equals it, so the record itself and its direct
     * children are shown. Pickers with other keys are left untouched.
     */
    @Override
    public void beforeF7Select(final BeforeF7SelectEvent beforeF7SelectEvent) {
        final Object source = beforeF7SelectEvent.getSource();
        if (source instanceof BasedataEdit) {
            final BasedataEdit basedataEdit = (BasedataEdit)source;
            final String key = basedataEdit.getKey();
            if ("filepageinfo".equals(key)) {
                final ListShowParameter listShowParameter =
                    (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
                // 只显示档案类型4KT6EW7AS18S及其下级档案类型
                final QFilter qFilter =
                    new QFilter("parentid", "=", "4KT6EW7AS18S").or(new QFilter("id", "=", "4KT6EW7AS18S"));
                listShowParameter.getListFilterParameter().getQFilters().add(qFilter);
            }
        }
    }

    /**
     * Runs before binding on every open or refresh. For a new record in employee-self mode the
     * file type is preset between beginInit and endInit so it is set as initialisation rather than
     * as a user change; otherwise the mandatory header fields are seeded, except when the form was
     * opened with an "iscopy" custom parameter, whose value is not read.
     */
    @Override
    public void beforeBindData(EventObject eve) {
        super.beforeBindData(eve);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        final boolean isCopy = formShowParameter.getCustomParams().containsKey("iscopy");
        final OperationStatus status = formShowParameter.getStatus();
        if (OperationStatus.ADDNEW.equals(status)) {
            if (this.isEmployeeSelf()) {
                this.getModel().beginInit();
                this.getModel().setValue("filepageinfo", "4KVYSVDCOWNP");
                this.getModel().endInit();
            } else {
                if (!isCopy) {
                    this.setDefaultHeadField();
                }
            }
        }
        // In employee-self mode the file type picker is locked on every open, not only for new
        // records.
        if (this.isEmployeeSelf()) {
            this.getView().setEnable(false, "filepageinfo");
        }
        // Rebuilds the editable group entry from the saved one each bind, so the tree built in
        // afterBindData reflects the stored configuration.
        this.syncEntryFromDb();
    }

    /**
     * Adds one header row per HEAD_MUST_FIELD entry after any rows already present, then fills
     * them by walking the controls of the hspm_dynfileheadreform form metadata. Rows are filled in
     * metadata order, not array order: with an empty headentity, seven rows are created at 0..6
     * and the first matching control fills row 0. The row count is fixed before the metadata is
     * read, so rows are filled only for keys that appear as controls there.
     */
    private void setDefaultHeadField() {
        final List<String> fixFields = new ArrayList<>(Arrays.asList(HEAD_MUST_FIELD));
        int entitySize = this.getModel().getEntryEntity("headentity").size();
        this.getModel().batchCreateNewEntryRow("headentity", fixFields.size());

        final String keyId = MetadataDao.getIdByNumber("hspm_dynfileheadreform", MetaCategory.Form);
        final AbstractMetadata formMetadata = MetadataDao.readRuntimeMeta(keyId, MetaCategory.Form);

        // When the runtime metadata is not form metadata or has no controls, the rows created
        // above are left without values.
        if (formMetadata instanceof FormMetadata) {
            final List<ControlAp<?>> apList = ((FormMetadata)formMetadata).getItems();
            if (CollectionUtils.isEmpty(apList)) {
                return;
            }
            for (ControlAp ap : apList) {
                final String key = ap.getKey();
                if (!fixFields.contains(key)) {
                    continue;
                }
                final LocaleString name = ap.getName();
                final String localeValue = name.getLocaleValue();
                this.getModel().setValue("headfieldname", localeValue, entitySize);
                this.getModel().setValue("headfieldnumber", key, entitySize);
                // Each row records which page the field comes from: name, gender and headsculpture
                // map to hrpi_pernontsprop, number to hrpi_person and businessstatus to
                // hspm_ermanfile; depimg and superimg get no page number.
                if ("name".equals(key) || "gender".equals(key) || "headsculpture".equals(key)) {
                    this.getModel().setValue("headpagenumber", "hrpi_pernontsprop", entitySize);
                } else if ("number".equals(key)) {
                    this.getModel().setValue("headpagenumber", "hrpi_person", entitySize);
                } else if ("businessstatus".equals(key)) {
                    this.getModel().setValue("headpagenumber", "hspm_ermanfile", entitySize);
                }
                // entitySize advances only for matched controls, so filled rows stay contiguous
                // from the first new row.
                entitySize++;
            }
        }
    }

    /**
     * Builds the group tree once data is bound; this also inserts the root row into
     * maingroupentity when the page cache has no root flag yet and simulates a click on root.
     */
    @Override
    public void afterBindData(EventObject eve) {
        super.afterBindData(eve);
        this.initTreeGroup();
    }

    /**
     * Dispatch is by membership in the three key arrays, checked in header, group, field order;
     * keys in none of them are ignored here after the base class has handled them.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        if (Arrays.asList(HEAD_CLICK_KEY).contains(key)) {
            this.headLabelPoint(key);
        } else if (Arrays.asList(GROUP_CLICK_KEY).contains(key)) {
            this.infoGroupLabelPoint(key);
        } else if (Arrays.asList(FIELD_CLICK_KEY).contains(key)) {
            this.fieldLabelPoint(key);
        }
    }

    /**
     * For save and edit only: forces status to C, requires at least one non-root info group,
     * rejects system preset plans, then copies the editable groups into the saved entries. Each
     * failed check cancels the operation and returns before syncSaveEntry, and syncSaveEntry can
     * still cancel on its own.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate source = (AbstractOperate)args.getSource();
        if (HRStringUtils.equals("save", source.getOperateKey()) || HRStringUtils.equals("edit",
            source.getOperateKey())) {
            if (!"C".equals(this.getModel().getValue("status"))) {
                // 给基础字段赋值默认值
                this.getModel().setValue("status", "C");
            }

            // 校验处理明细是否有子组
            final DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("maingroupentity");
            // The check only runs when maingroupentity has rows; since the root row is counted
            // there, a configuration holding only root fails the check.
            if (!CollectionUtils.isEmpty(entryEntity)) {
                List<DynamicObject> collect = entryEntity.stream()
                    .filter(dy -> !"root".equals(dy.getString("maingroupnumber")))
                    .collect(Collectors.toList());
                if (CollectionUtils.isEmpty(collect)) {
                    args.setCancel(true);
                    this.getView().showErrorNotification(
                        ResManager.loadKDString("请配置档案主页区域的信息组。", "MulViewConfigPlugin_21", "hr-hspm-formplugin",
                            new Object[0]));
                    return;
                }
            }

            // The value is cast to Boolean and unboxed, so issyspreset must hold a value on the
            // model.
            boolean isSysPreset = (Boolean)this.getModel().getValue("issyspreset");
            if (isSysPreset) {
                args.setCancel(true);
                this.getView().showErrorNotification(
                    ResManager.loadKDString("无法编辑系统预置的方案。", "MulViewConfigPlugin_4", "hr-hspm-formplugin", new Object[0]));
                return;
            }
            this.syncSaveEntry(args);
            // The modification time is stamped only after every check and the sync have passed.
            this.getModel().setValue("modifytime", new Date());
        }
    }

    /**
     * After a successful save or edit the form is refreshed, which runs beforeBindData again and
     * rebuilds the editable entries from what was saved; syncSaveEntry has already cleared the
     * root flag so the root row is recreated.
     */
    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        FormOperate operate = (FormOperate)afterDoOperationEventArgs.getSource();
        if (HRStringUtils.equals(operate.getOperateKey(), "save") || HRStringUtils.equals(operate.getOperateKey(),
            "edit")) {
            if (afterDoOperationEventArgs.getOperationResult() != null && afterDoOperationEventArgs.getOperationResult()
                .isSuccess()) {
                this.getView().invokeOperation("refresh");
            }
        }
    }

    /**
     * Action ids are set in setOtherCustomParam (headCallBack, groupCallBack, groupFieldCallBack)
     * and infoGroupEdit (editGroupCallBack); header and group additions share one handler that
     * picks the entry by action id.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if ("headCallBack".equals(actionId) || "groupCallBack".equals(actionId)) {
            this.setCallBackEntityValue(closedCallBackEvent);
        } else if ("groupFieldCallBack".equals(actionId)) {
            this.setFieldEntryValue(closedCallBackEvent);
        } else if ("editGroupCallBack".equals(actionId)) {
            this.editGroupNameCallBack(closedCallBackEvent);
        }
    }

    /**
     * Only Yes or OK proceeds; any other result leaves the data untouched. Callback ids come from
     * removeHeadField, infoGroupDel and delGroupFieldConfirm, each of which only asks, so the
     * actual deletion happens here.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);

        MessageBoxResult result = messageBoxClosedEvent.getResult();
        if (!MessageBoxResult.Yes.equals(result) && !MessageBoxResult.OK.equals(result)) {
            return;
        }
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("headdeletefieldconfirm".equals(callBackId)) {
            this.delHeadConfirmBack();
        } else if ("delGroupCallBack".equals(callBackId)) {
            this.delGroupConfirmBack();
        } else if ("fielddeleteconfirm".equals(callBackId)) {
            this.delGroupFieldConfirmBack();
        }
    }

    @Override
    public void propertyChanged(final PropertyChangedArgs args) {
        String key = args.getProperty().getName();
        switch (key) {
            case "allmainisedit":
                // Only the first change-set entry is read. The three bulk checkboxes map to the
                // row columns isedit, isrequired and isaudit of the focused tab.
                this.executeAllOp("allmainisedit", args.getChangeSet()[0].getNewValue(), "isedit");
                break;
            case "allmainisrequired":
                this.executeAllOp("allmainisrequired", args.getChangeSet()[0].getNewValue(), "isrequired");
                break;
            case "allmainisaudit":
                this.executeAllOp("allmainisaudit", args.getChangeSet()[0].getNewValue(), "isaudit");
                break;
            case "filepageinfo":
                // Changing the file type wipes all groups and their fields, because infoGroupAdd
                // offers groups from the currently selected file type's page.
                this.clearData();
                break;
            default:
                break;
        }
    }

    /**
     * Empties the editable groups, the saved groups and fieldentity, then clears the root flag so
     * initTreeGroup, through getRootTree, adds a fresh root row; without the reset the tree would
     * show no root row in the entry after deleteEntryData removed it.
     */
    private void clearData() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("maingroupentity");
        if (!CollectionUtils.isEmpty(entryEntity)) {
            this.getModel().deleteEntryData("maingroupentity");
        }
        DynamicObjectCollection groupEntry = this.getModel().getEntryEntity("groupentity");
        if (!CollectionUtils.isEmpty(groupEntry)) {
            this.getModel().deleteEntryData("groupentity");
        }
        this.getModel().deleteEntryData("groupentity");
        DynamicObjectCollection fieldEntry = this.getModel().getEntryEntity("fieldentity");
        if (!CollectionUtils.isEmpty(fieldEntry)) {
            this.getModel().deleteEntryData("fieldentity");
        }
        this.getPageCache().put("cachetreeroot", null);
        this.initTreeGroup();
    }

    /**
     * Applies a bulk checkbox value to every row of the focused tab for the focused group, then
     * stores it on the group row as "mainall" + statusType, e.g. mainallisedit. The row column is
     * the tab prefix plus statusType, e.g. "tabtext" + "isedit" = "tabtextisedit". When the tab
     * has no rows, neither rows nor the group flag change.
     */
    private void executeAllOp(String opStatusKey, Object value, String statusType) {
        String currFocusTabEntryName = this.getCurrFocusTabEntryName();
        String currFocusNodeId = this.getCurrFocusNodeId();
        final String preTab = this.getCurrFocusTab();
        final int currGroupIndex = this.getCurrGroupIndex();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(currFocusTabEntryName);
        if (!CollectionUtils.isEmpty(entryEntity)) {
            IPageCache pageCache = this.getView().getPageCache();
            String mustFields = pageCache.get("mustfieldkey" + currFocusNodeId);
            String editField = pageCache.get("editfieldkey" + currFocusNodeId);
            for (int idx = 0; idx < entryEntity.size(); idx++) {
                DynamicObject dynamicObject = (DynamicObject)entryEntity.get(idx);
                // For the required flag, rows whose field number is in the group's cached required
                // list are skipped, so those rows keep their current value.
                if ("allmainisrequired".equals(opStatusKey) && filterPreField(preTab, mustFields, dynamicObject)) {
                    continue;
                }

                // For the edit flag, only rows listed as editable are changed, and nothing changes
                // when there is no editable list. Example: editable "a,b" with rows a and c sets
                // only row a. The audit flag applies to every row.
                if ("allmainisedit".equals(opStatusKey)
                    && (!filterPreField(preTab, editField, dynamicObject) || HRStringUtils.isEmpty(editField))) {
                    continue;
                }
                this.getModel().setValue(preTab + statusType, value, idx);
            }
            // The group row is found by the focused node's page number; see getCurrGroupIndex for
            // the fallback to index 0.
            this.getModel().setValue("mainall" + statusType, value, currGroupIndex);
            this.getModel().updateCache();
        }
    }

    /**
     * Tells whether the row's prefix + "fieldnumber" value appears in a comma-separated list.
     * Example: fields "name,gender", prefix "tabtext" and row tabtextfieldnumber "gender" give
     * true. An empty list gives false.
     */
    private boolean filterPreField(String preTab, String fields, DynamicObject dynamicObject) {
        if (HRStringUtils.isEmpty(fields)) {
            return false;
        }
        String[] split = fields.split(",");
        if (HRArrayUtils.isNotEmpty(split)) {
            Set<String> sysFieldSet = new HashSet<>(Arrays.asList(split));
            String fieldNumber = dynamicObject.getString(preTab + "fieldnumber");
            return sysFieldSet.contains(fieldNumber);
        }
        return false;
    }

    /**
     * Only clicks on sub-entry grids refresh the selected-count label; other grids return straight
     * away.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        if (!(evt.getSource() instanceof SubEntryGrid)) {
            return;
        }

        this.updateSelectCount();
    }

    /**
     * Reacts to a tree click. The group row of the focused node is selected first so the tabs,
     * which show that row's sub-entries, switch to the group. Root shows a read-only union of all
     * groups; a real group enables the tabs and bulk checkboxes, loads its cached required and
     * editable lists, mirrors its bulk flags and marks locked rows. Counts, the active tab and
     * every tab title are refreshed at the end.
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        final String nodeId = (String)evt.getNodeId();
        // The index comes from the tree's focus state rather than from evt, so the tree must
        // already have focused the clicked node; for root the page number "root" matches the
        // synthetic root row.
        int groupIndex = this.getCurrGroupIndex();
        final EntryGrid groupEntity = (EntryGrid)this.getControl("maingroupentity");
        groupEntity.selectRows(groupIndex);

        if ("root".equalsIgnoreCase(nodeId)) {
            this.getView().setEnable(false, "allmainisaudit", "allmainisedit", "allmainisrequired", "tabtextentry",
                "tabimgentry", "tabattachentry");
            this.showParentFields();
        } else {
            this.getView().setEnable(true, "allmainisaudit", "allmainisedit", "allmainisrequired");
            this.getView().setEnable(true, "tabtextentry", "tabimgentry", "tabattachentry");
            this.cacheMetaFields(nodeId);
            this.setOpFlexValue();
            this.setMustInputEnClick(nodeId);
        }

        // Counts are refreshed before switching to the text tab; tabSelected may recount if the
        // switch raises a tab event.
        this.updateFieldTotalAndSelect();
        Control tab = this.getControl("maintab");
        Tab currentTab = (Tab)tab;
        currentTab.activeTab("tabtext");
        for (Control control : currentTab.getItems()) {
            this.updateTabTotal(control.getKey());
        }
    }

    /**
     * For every sub-entry of the focused group, writes prefix + "isrequiredsys" and prefix +
     * "iseditsys" from the cached lists, e.g. tabtextisrequiredsys. Values are set on the objects
     * directly, not through the model, so no change events fire and maintab is redrawn at the end
     * to show them.
     */
    private void setMustInputEnClick(String nodeId) {
        IPageCache pageCache = this.getView().getPageCache();
        // The group is looked up by group number (the part after '#'), whereas getCurrGroupIndex
        // uses the page number.
        DynamicObject currGroupDy = this.getCurrGroupDy();
        if (currGroupDy == null) {
            return;
        }
        String mustField = pageCache.get("mustfieldkey" + nodeId);
        String editField = pageCache.get("editfieldkey" + nodeId);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("maingroupentity");
        List<SubEntryProp> subEntryInfo = this.getSubEntryInfo(entryEntity.getDynamicObjectType().getProperties());
        for (SubEntryProp subEntryProp : subEntryInfo) {
            final DynamicObjectCollection subDys = (DynamicObjectCollection)subEntryProp.getValue(currGroupDy);
            final String entryName = subDys.getDynamicObjectType().getName();
            final String tabPreByEntryName = FieldEntryNameEnum.getTabPreByEntryName(entryName);
            for (DynamicObject dy : subDys) {
                boolean isReq = this.filterPreField(tabPreByEntryName, mustField, dy);
                boolean lock = this.filterPreField(tabPreByEntryName, editField, dy);
                dy.set(tabPreByEntryName + "isrequired" + "sys", isReq);
                dy.set(tabPreByEntryName + "isedit" + "sys", lock);
            }
        }
        this.getView().updateView("maintab");
    }

    /**
     * Copies the focused group's mainall flags onto the three bulk checkboxes. setValueFast writes
     * straight into the data entity instead of through the model's setValue, so the change is not
     * routed through propertyChanged and executeAllOp does not overwrite the group's rows.
     */
    private void setOpFlexValue() {
        DynamicObject currGroupDy = this.getCurrGroupDy();
        if (currGroupDy != null) {
            boolean isAllEdit = currGroupDy.getBoolean("mainallisedit");
            boolean isAllReq = currGroupDy.getBoolean("mainallisrequired");
            boolean isAud = currGroupDy.getBoolean("mainallisaudit");
            final DynamicProperty editProperty = this.getModel().getDataEntityType().getProperty("allmainisedit");
            editProperty.setValueFast(this.getModel().getDataEntity(), isAllEdit);

            final DynamicProperty requiredProperty =
                this.getModel().getDataEntityType().getProperty("allmainisrequired");
            requiredProperty.setValueFast(this.getModel().getDataEntity(), isAllReq);

            final DynamicProperty auditProperty = this.getModel().getDataEntityType().getProperty("allmainisaudit");
            auditProperty.setValueFast(this.getModel().getDataEntity(), isAud);
            this.getView().updateView("mainallopflex");
        }
    }

    /**
     * Fills the page cache keys mustfieldkey + nodeId and editfieldkey + nodeId with comma-joined
     * field numbers flagged isrequired or isedit. For node "p1#e1" the service is called with page
     * "p1" and entity "e1". A value is cached only when the service returns rows, so a node
     * without results is queried again on every click.
     */
    private void cacheMetaFields(String nodeId) {
        IPageCache pageCache = this.getView().getPageCache();
        String cacheFieldKey = pageCache.get("mustfieldkey" + nodeId);
        if (HRStringUtils.isEmpty(cacheFieldKey)) {
            DynamicObjectCollection mustInputFields =
                SERVICE.getMustInputFields(this.getView(), this.getCurrEmbedByNodeId(nodeId),
                    this.getCurrEntityByNodeId(nodeId));
            if (!CollectionUtils.isEmpty(mustInputFields)) {
                final String mustFields = mustInputFields.stream()
                    .filter(dy -> dy.getBoolean("isrequired"))
                    .map(dy -> dy.getString("fieldnumber"))
                    .collect(Collectors.joining(","));
                pageCache.put("mustfieldkey" + nodeId, mustFields);
            }
        }
        String cacheEditFieldKey = pageCache.get("editfieldkey" + nodeId);
        if (HRStringUtils.isEmpty(cacheEditFieldKey)) {
            DynamicObjectCollection editFields =
                SERVICE.getEditFields(this.getView(), this.getCurrEmbedByNodeId(nodeId),
                    this.getCurrEntityByNodeId(nodeId));
            if (!CollectionUtils.isEmpty(editFields)) {
                final String editField = editFields.stream()
                    .filter(dy -> dy.getBoolean("isedit"))
                    .map(dy -> dy.getString("fieldnumber"))
                    .collect(Collectors.joining(","));
                pageCache.put("editfieldkey" + nodeId, editField);
            }
        }
    }

    /**
     * Builds the root view: each tab sub-entry of the selected row, which is the root row after
     * treeNodeClick, is cleared and refilled with copies of every non-root group's rows. Example:
     * group A with two text rows and group B with one gives three text rows under root. They are
     * copies, and the root row is skipped when saving and counting, so edits under root never
     * reach the groups.
     */
    private void showParentFields() {
        final EntryGrid groupEntity = (EntryGrid)this.getControl("maingroupentity");
        int[] oldRows = groupEntity.getSelectRows();
        final DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("maingroupentity");
        if (CollectionUtils.isEmpty(dynamicObjects)) {
            return;
        }
        final List<SubEntryProp> subEntryPropList = this.getSubEntryInfo(dynamicObjects.getDynamicObjectType().getProperties());
        // Relies on treeNodeClick having selected a row just before this call, so the array has at
        // least one entry.
        int oldRowIndex = oldRows[0];
        for (SubEntryProp subEntryProp : subEntryPropList) {
            final Object value = subEntryProp.getValue(dynamicObjects.get(oldRowIndex));
            DynamicObjectCollection treeSubGroupDys = (DynamicObjectCollection)value;
            treeSubGroupDys.clear();
            for (DynamicObject dataEntity : dynamicObjects) {
                if ("root".equals(dataEntity.getString("maingroupnumber"))) {
                    continue;
                }
                DynamicObjectCollection subDynamicObjects = (DynamicObjectCollection)subEntryProp.getValue(dataEntity);
                if (!CollectionUtils.isEmpty(subDynamicObjects)) {
                    for (DynamicObject dynamicObject : subDynamicObjects) {
                        final DynamicObject newDy = treeSubGroupDys.addNew();
                        HRDynamicObjectUtils.copy(dynamicObject, newDy);
                    }
                }
            }
        }
        // The rows were changed directly on the objects, so the entry cache and view are pushed
        // explicitly and the previous row selection is restored.
        this.getModel().updateEntryCache(dynamicObjects);
        this.getView().updateView(dynamicObjects.getDynamicObjectType().getName());
        groupEntity.selectRows(oldRowIndex);
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        // Tab keys in maintab contain "tab" (tabtext, tabimg, tabattach), so any tab switch there
        // recounts the focused tab.
        if (tabKey.contains("tab")) {
            this.updateFieldTotalAndSelect();
        }
    }

    /**
     * Runs after the delete confirmation. Deletes the selected rows of the focused tab except
     * those whose field number is in the group's required list. Example: rows 0 and 2 selected
     * with row 2 required deletes only row 0. When every selected row is required, nothing is
     * deleted and a tip is shown.
     */
    private void delGroupFieldConfirmBack() {
        String currFocusNodeId = this.getCurrFocusNodeId();
        String preTab = this.getCurrFocusTab();
        EntryGrid currFocusTabEntry = this.getCurrFocusTabEntry();
        int[] rows = currFocusTabEntry.getSelectRows();
        if (rows == null || rows.length < 1) {
            return;
        }
        String currFocusTabEntryName = this.getCurrFocusTabEntryName();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(currFocusTabEntryName);
        if (CollectionUtils.isEmpty(entryEntity)) {
            return;
        }
        final List<Integer> selectRows = Arrays.stream(rows).boxed().collect(Collectors.toList());
        IPageCache pageCache = this.getView().getPageCache();
        String mustFields = pageCache.get("mustfieldkey" + currFocusNodeId);
        List<Integer> canRemoveIdx = new ArrayList<>(entryEntity.size());
        for (int idx = 0; idx < entryEntity.size(); idx++) {
            DynamicObject dynamicObject = (DynamicObject)entryEntity.get(idx);
            if (!selectRows.contains(idx) || filterPreField(preTab, mustFields, dynamicObject)) {
                continue;
            }
            canRemoveIdx.add(idx);
        }
        if (!CollectionUtils.isEmpty(canRemoveIdx)) {
            final int[] delRowArr = new int[canRemoveIdx.size()];
            for (int i = 0; i < canRemoveIdx.size(); i++) {
                delRowArr[i] = canRemoveIdx.get(i);
            }
            this.getView().getModel().deleteEntryRows(currFocusTabEntryName, delRowArr);
            this.updateFieldTotalAndSelect();
            this.updateTabTotal(this.getCurrFocusTab());
        } else {
            this.getView().showTipNotification(
                ResManager.loadKDString("不能删除该组的必选字段。", "MulViewConfigPlugin_19", "hr-hspm-formplugin", new Object[0]));
        }
    }

    /**
     * Rebuilds maingroupentity from groupentity: one editable row per saved group with name and
     * bulk flags, and each saved field row placed into the tab sub-entry named by its category
     * through FieldEntryNameEnum. Field rows whose category maps to no sub-entry are skipped. When
     * no groups are saved, maingroupentity is left as it was.
     */
    private void syncEntryFromDb() {
        final DynamicObjectCollection dysDB = this.getView().getModel().getEntryEntity("groupentity");
        if (CollectionUtils.isEmpty(dysDB)) {
            return;
        }
        // 加载档案主页区域信息组名称分录
        final DynamicObjectCollection showPageDys = this.getView().getModel().getEntryEntity("maingroupentity");
        // Cleared first so a rebind after refresh does not append duplicates; the root row is gone
        // too and getRootTree adds it again when the cache flag is empty.
        showPageDys.clear();
        final List<SubEntryProp> subEntryProps =
            this.getSubEntryInfo(showPageDys.getDynamicObjectType().getProperties());
        final Map<String, SubEntryProp> subEntryPropMap =
            subEntryProps.stream().collect(Collectors.toMap(DynamicProperty::getName, subEntryProp1 -> subEntryProp1, (k1, k2) -> k1));
        for (DynamicObject dyDB : dysDB) {
            final DynamicObject showDy = showPageDys.addNew();
            final String entityNumber = dyDB.getString("groupnumber");
            showDy.set("maingroupnumber", entityNumber);
            showDy.set("maingroupname", dyDB.getLocaleString("groupname"));
            final String embedNumber = dyDB.getString("pagenumber");
            showDy.set("mainpagenumber", embedNumber);
            showDy.set("mainallisrequired", dyDB.getString("allisrequired"));
            showDy.set("mainallisaudit", dyDB.getString("allisaudit"));
            showDy.set("mainallisedit", dyDB.getString("allisedit"));
            final DynamicObjectCollection subDysDB = this.getSubDysDB(dyDB);
            for (DynamicObject dynamicObject : subDysDB) {
                final String type = dynamicObject.getString("category");
                final String entryName = FieldEntryNameEnum.getEntryNameByValue(type);
                final SubEntryProp subEntryProp = subEntryPropMap.get(entryName);
                if (subEntryProp == null) {
                    continue;
                }
                final DynamicObjectCollection tabShowDy = (DynamicObjectCollection)subEntryProp.getValue(showDy);
                final DynamicObject tabNewDy = tabShowDy.addNew();
                final String entryFieldPre = FieldEntryNameEnum.getTabPreByEntryName(entryName);
                setFieldValue(showDy, dynamicObject, tabNewDy, entryFieldPre);
                //显示名称需要额外处理
                tabNewDy.set(entryFieldPre + "displayname", dynamicObject.get("displayname"));
                tabNewDy.set(entryFieldPre + "isaudit", dynamicObject.getBoolean("isaudit"));
            }
        }
    }

    /**
     * Copies the shared field attributes from a field row with plain keys into a tab row with
     * prefixed keys, e.g. prefix "tabimg" writes tabimgfieldname and tabimgfieldnumber. shownum is
     * copied for every prefix except "tabtext"; display name, audit and sys flags are left for the
     * callers.
     */
    private void setFieldValue(final DynamicObject showDy, final DynamicObject retDy, final DynamicObject tabNewDy, final String entryFieldPre) {
        tabNewDy.set(entryFieldPre + "fieldname", retDy.getLocaleString("fieldname"));
        tabNewDy.set(entryFieldPre + "fieldnumber", retDy.getString("fieldnumber"));
        tabNewDy.set(entryFieldPre + "isedit", retDy.getString("isedit"));
        tabNewDy.set(entryFieldPre + "isrequired", retDy.getString("isrequired"));
        tabNewDy.set(entryFieldPre + "fieldtype", retDy.getString("fieldtype"));
        tabNewDy.set(entryFieldPre + "baseentityid", retDy.getString("baseentityid"));
        tabNewDy.set(entryFieldPre + "embednumber", retDy.getString("embednumber"));
        tabNewDy.set(entryFieldPre + "entitynumber", retDy.getString("entitynumber"));
        if (!"tabtext".equals(entryFieldPre)) {
            tabNewDy.set(entryFieldPre + "shownum", retDy.getString("shownum"));
        }
    }

    /**
     * Inverse of syncEntryFromDb: empties groupentity and appends one row per non-root editable
     * group, in the editable entry's order, flattening its tab rows into the saved field
     * sub-entry. Per-group errors are joined with newlines, e.g. two groups without fields give
     * two lines; any error is shown and cancels the operation.
     */
    private void syncSaveEntry(BeforeDoOperationEventArgs args) {
        final DynamicObjectCollection pageDys = this.getView().getModel().getEntryEntity("maingroupentity");
        final DataEntityPropertyCollection pageProps = pageDys.getDynamicObjectType().getProperties();
        // 清空分录信息
        final DynamicObjectCollection dysDB = this.getView().getModel().getEntryEntity("groupentity");
        dysDB.clear();
        // 保存错误的分录信息
        StringBuilder error = new StringBuilder();
        for (final DynamicObject pageDy : pageDys) {
            if ("root".equals(pageDy.getString("maingroupnumber"))) {
                continue;
            }
            final DynamicObject dyDB = this.syncInfoGroup(pageDy, dysDB);
            final String err = this.syncGroupField(pageProps, pageDy, dyDB);
            if (HRStringUtils.isNotEmpty(err)) {
                if (HRStringUtils.isEmpty(error.toString())) {
                    error.append(err);
                } else {
                    error.append("\n").append(err);
                }
            }
        }
        if (HRStringUtils.isNotEmpty(error.toString())) {
            this.getView().showErrorNotification(error.toString());
            args.setCancel(true);
            return;
        }


        this.getView().updateView("groupentity");
        this.getView().updateView("fieldentity");
        this.getView().getModel().updateEntryCache(dysDB);
        // Clearing the root flag makes the next tree build add a root row again, after the refresh
        // in afterDoOperation rebuilds the entries without one.
        this.getPageCache().put("cachetreeroot", null);
    }

    /**
     * Flattens each non-empty tab sub-entry of pageDy into the field sub-entry of dyDB, stripping
     * the tab prefix and tagging rows with the category from FieldEntryNameEnum. Example: two text
     * rows and no image rows give two saved rows with the text category. Returns an error message
     * naming the group when every tab is empty, otherwise null.
     */
    private String syncGroupField(DataEntityPropertyCollection pageProps, DynamicObject pageDy, DynamicObject dyDB) {
        boolean has = false;
        final List<SubEntryProp> subEntryProps = this.getSubEntryInfo(pageProps);
        for (SubEntryProp subEntryProp : subEntryProps) {
            final DynamicObjectCollection pageEntryDys = (DynamicObjectCollection)subEntryProp.getValue(pageDy);
            if (CollectionUtils.isEmpty(pageEntryDys)) {
                continue;
            }
            has = true;
            final String entryName = pageEntryDys.getDynamicObjectType().getName();
            final DynamicObjectCollection subDysDB = this.getSubDysDB(dyDB);
            String pre = FieldEntryNameEnum.getTabPreByEntryName(entryName);
            // A sub-entry with rows but no known prefix is logged and skipped, yet has stays true,
            // so it still counts as having fields.
            if (HRStringUtils.isEmpty(pre)) {
                LOGGER.warn("syncGroupField_entry not exist");
                continue;
            }
            final String valueByEntryName = FieldEntryNameEnum.getValueByEntryName(entryName);
            for (DynamicObject dy : pageEntryDys) {
                final DynamicObject newDy = subDysDB.addNew();
                newDy.set("fieldname", dy.get(pre + "fieldname"));
                newDy.set("fieldnumber", dy.getString(pre + "fieldnumber"));
                newDy.set("isedit", dy.getString(pre + "isedit"));
                newDy.set("isrequired", dy.getString(pre + "isrequired"));
                newDy.set("isaudit", dy.getString(pre + "isaudit"));
                newDy.set("displayname", dy.get(pre + "displayname"));
                newDy.set("baseentityid", dy.getString(pre + "baseentityid"));
                if (!"tabtext".equals(pre)) {
                    newDy.set("shownum", dy.getString(pre + "shownum"));
                }
                newDy.set("category", valueByEntryName);
                newDy.set("fieldtype", dy.getString(pre + "fieldtype"));
                newDy.set("embednumber", dy.getString(pre + "embednumber"));
                newDy.set("entitynumber", dy.getString(pre + "entitynumber"));
            }
            this.getView().getModel().updateEntryCache(pageEntryDys);
        }
        if (!has) {
            final ILocaleString groupName = pageDy.getLocaleString("maingroupname");
            return String.format(ResManager.loadKDString("档案主页区域的“%s”信息组没有配置字段。", "MulViewConfigPlugin_23",
                "hr-hspm-formplugin", new Object[0]), groupName.getLocaleValue());
        }
        return null;
    }

    /**
     * Appends and returns a saved group row with the name, page number, group number and the three
     * bulk flags read as strings from the editable row.
     */
    private DynamicObject syncInfoGroup(DynamicObject pageDy, DynamicObjectCollection dysDB) {
        final DynamicObject dyDB = dysDB.addNew();
        dyDB.set("groupname", pageDy.getLocaleString("maingroupname"));
        dyDB.set("pagenumber", pageDy.getString("mainpagenumber"));
        dyDB.set("groupnumber", pageDy.getString("maingroupnumber"));
        dyDB.set("allisedit", pageDy.getString("mainallisedit"));
        dyDB.set("allisrequired", pageDy.getString("mainallisrequired"));
        dyDB.set("allisaudit", pageDy.getString("mainallisaudit"));
        return dyDB;
    }

    private void updateFieldTotalAndSelect() {
        this.updateSelectCount();
        this.updateTotalNum();
    }

    /**
     * The tab key plus "entry" names both the tab's entry and grid, e.g. tabtext gives
     * tabtextentry. The title becomes the enum's tab name followed by two spaces and the row
     * count, such as "<name>  (3)".
     */
    private void updateTabTotal(String tabName) {
        final DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity(tabName + "entry");
        final int size = CollectionUtils.isEmpty(dynamicObjects) ? 0 : dynamicObjects.size();
        TabPage tabPage = (TabPage)this.getControl(tabName);
        tabPage.setText(new LocaleString(FieldEntryNameEnum.getTabNameByTabPre(tabName) + "  (" + size + ")"));
    }

    /**
     * Shows the row count of the focused tab for the currently selected group, or 0 when the entry
     * is missing.
     */
    private void updateTotalNum() {
        String entityKey = this.getCurrFocusTabEntryName();
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity(entityKey);
        Label labelTotalNum = (Label)this.getControl("maintotalnum");
        labelTotalNum.setText(String.valueOf(dynamicObjects != null ? dynamicObjects.size() : 0));
        this.getView().updateView(labelTotalNum.getKey());
    }

    private void updateSelectCount() {
        EntryGrid currFocusTabEntry = this.getCurrFocusTabEntry();
        Label labelSelect = (Label)this.getControl("mainselectnum");
        labelSelect.setText(String.valueOf(currFocusTabEntry.getSelectRows().length));
    }

    /**
     * Returns the rows of the first sub-entry property declared on the row's type; saved group
     * rows hold their fields in this single sub-entry.
     */
    private DynamicObjectCollection getSubDysDB(DynamicObject dyDB) {
        final DataEntityPropertyCollection properties = dyDB.getDynamicObjectType().getProperties();
        final List<SubEntryProp> list = this.getSubEntryInfo(properties);
        if (CollectionUtils.isEmpty(list)) {
            LOGGER.error("getSubDysDB_ERROR");
        }
        return (DynamicObjectCollection)list.get(0).getValue(dyDB);
    }

    /**
     * Keeps only sub-entry properties, in the order the type declares them.
     */
    private List<SubEntryProp> getSubEntryInfo(DataEntityPropertyCollection properties) {
        return properties.stream()
            .filter(val -> val instanceof SubEntryProp)
            .map(val -> (SubEntryProp)val)
            .collect(Collectors.toList());
    }

    /**
     * Runs after the header delete confirmation: deletes the selected rows that are not mandatory
     * header fields and clears the grid selection with -1. If all selected rows are mandatory,
     * nothing is deleted and a tip is shown.
     */
    private void delHeadConfirmBack() {
        EntryGrid entryGrid = (EntryGrid)this.getView().getControl("headentity");
        int[] rows = entryGrid.getSelectRows();
        if (rows != null && rows.length != 0) {
            final List<String> fixFields = new ArrayList<>(Arrays.asList(HEAD_MUST_FIELD));
            final int[] defaultFieldIdx = this.getDefaultFieldIdx(rows, fixFields, "headfieldnumber");
            if (defaultFieldIdx == null) {
                this.getView().showTipNotification(ResManager.loadKDString(
                    "“头像、姓名、工号、性别、直接上级、部门负责人、档案状态”不可操作删除。", "MulViewConfigPlugin_12", "hr-hspm-formplugin",
                    new Object[0]));
                return;
            }
            this.getView().getModel().deleteEntryRows("headentity", defaultFieldIdx);
            entryGrid.selectRows(-1);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要删除的数据。", "MulViewConfigPlugin_2", "hr-hspm-formplugin",
                new Object[0]));
        }
    }

    /**
     * Returns the selected indices minus the rows whose fieldNumber column holds a HEAD_MUST_FIELD
     * value, or null when none remain. Example: rows [name, email, number] with rows 1 and 2
     * selected gives protected rows {0, 2} and returns {1}.
     */
    private int[] getDefaultFieldIdx(int[] selectRows, final List<String> fixFields, final String fieldNumber) {
        final DynamicObjectCollection dys = this.getView().getModel().getEntryEntity("headentity");
        final List<Integer> defaultRow = new ArrayList<>(10);
        for (int idx = 0; idx < dys.size(); idx++) {
            final String number = ((DynamicObject)dys.get(idx)).getString(fieldNumber);
            if (fixFields.contains(number)) {
                defaultRow.add(idx);
            }
        }
        final List<Integer> delRows =
            Arrays.stream(selectRows).filter(row -> !defaultRow.contains(row)).boxed().collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(delRows)) {
            final int[] delRowArr = new int[delRows.size()];
            for (int i = 0; i < delRows.size(); i++) {
                delRowArr[i] = delRows.get(i);
            }
            return delRowArr;
        }
        return null;
    }

    /**
     * Deletes every group row whose page number equals the page part of the focused node id: for
     * node "p1#e1" all rows with mainpagenumber "p1". The tree is then rebuilt with root focused
     * and the counts and tab title refreshed.
     */
    private void delGroupConfirmBack() {
        String focusNodeId = this.getCurrFocusNodeId();
        if (HRStringUtils.isEmpty(focusNodeId)) {
            this.getView().showTipNotification(
                ResManager.loadKDString("请选择要删除的组。", "MulViewConfigPlugin_6", "hr-hspm-formplugin", new Object[0]));
            return;
        }
        final EntryGrid entryGrid = (EntryGrid)this.getControl("maingroupentity");
        final DynamicObject[] datas = entryGrid.getEntryData().getDataEntitys();
        final List<Integer> rowIndexList = new ArrayList<>(datas.length);
        for (int index = 0; index < datas.length; index++) {
            if (this.getCurrEmbedByNodeId(focusNodeId).equals(datas[index].getString("mainpagenumber"))) {
                rowIndexList.add(index);
            }
        }
        final int[] selectRows = new int[rowIndexList.size()];
        for (int i = 0; i < rowIndexList.size(); i++) {
            selectRows[i] = rowIndexList.get(i);
        }
        this.getModel().deleteEntryRows("maingroupentity", selectRows);
        this.getModel().updateCache();
        this.initTreeGroup();
        this.updateFieldTotalAndSelect();
        this.updateTabTotal(this.getCurrFocusTab());
    }

    /**
     * Handles the rename dialog. The returned name is a JSON object of locale to text, parsed into
     * a map. The row with the returned group number is renamed, unless another row already has an
     * equal name in some locale per LocaleStringUtil.existEquals, which shows a tip and stops. If
     * no row has that number, nothing changes.
     */
    private void editGroupNameCallBack(ClosedCallBackEvent closedCallBackEvent) {
        Object returnObj = closedCallBackEvent.getReturnData();
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("maingroupentity");
        if (returnObj instanceof Map) {
            @SuppressWarnings("unchecked") final Map<String, Object> returnMap = (Map<String, Object>)returnObj;
            final String updateName = (String)returnMap.get("maingroupname");
            final String updateNumber = (String)returnMap.get("maingroupnumber");
            final Map<String, String> infoGroupNameItems = (Map<String, String>)JSON.parseObject(updateName, Map.class);
            int opIndex = -1;
            for (int index = 0; index < dynamicObjects.size(); index++) {
                final DynamicObject dynamicObject = (DynamicObject)dynamicObjects.get(index);
                final String number = dynamicObject.getString("maingroupnumber");
                final ILocaleString groupNameKey = dynamicObject.getLocaleString("maingroupname");
                if (updateNumber.equals(number)) {
                    opIndex = index;
                } else if (LocaleStringUtil.existEquals(infoGroupNameItems, groupNameKey)) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("该名字的信息组已经存在。", "MulViewConfigPlugin_11", "hr-hspm-formplugin",
                            new Object[0]));
                    return;
                }
            }
            if (opIndex >= 0) {
                this.getModel().setValue("maingroupname", infoGroupNameItems, opIndex);
                this.refreshTreeNode();
            }
        }
    }

    /**
     * 页面回显
     */
    private void setCallBackEntityValue(ClosedCallBackEvent closedCallBackEvent) {
        // headCallBack fills headentity and groupCallBack fills maingroupentity from the dialog's
        // "data" collection. Header rows take fieldname, baseentityid as page number and
        // fieldnumber; group rows take name, sourcenumber as group number and number as page
        // number, and are seeded with the page's required fields.
        String callBackId = closedCallBackEvent.getActionId();
        String entryName = "headentity";
        if ("headCallBack".equals(callBackId)) {
            entryName = "headentity";
        } else if ("groupCallBack".equals(callBackId)) {
            entryName = "maingroupentity";
        }
        Object retDataObj = closedCallBackEvent.getReturnData();
        if (retDataObj instanceof Map) {
            @SuppressWarnings("unchecked") final Map<String, Object> retMap = (Map<String, Object>)retDataObj;
            final Object objData = retMap.get("data");
            if (objData instanceof DynamicObjectCollection) {
                DynamicObjectCollection returnData = (DynamicObjectCollection)objData;
                final DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity(entryName);

                for (DynamicObject retDy : returnData) {
                    DynamicObject dynamicObject = dynamicObjects.addNew();
                    if ("headCallBack".equals(callBackId)) {
                        dynamicObject.set("headfieldname", retDy.get("fieldname"));
                        dynamicObject.set("headpagenumber", retDy.getString("baseentityid"));
                        dynamicObject.set("headfieldnumber", retDy.getString("fieldnumber"));
                    } else if ("groupCallBack".equals(callBackId)) {
                        dynamicObject.set("maingroupname", retDy.getLocaleString("name"));
                        final String number = retDy.getString("sourcenumber");
                        dynamicObject.set("maingroupnumber", number);
                        final String embedNumber = retDy.getString("number");
                        dynamicObject.set("mainpagenumber", embedNumber);
                        this.setInfoGroupMustInputField(dynamicObject, retDy);
                    }
                }
                // Rows were added directly to the collection, so the cache and view are updated
                // here; only new groups change the tree.
                this.getModel().updateEntryCache(dynamicObjects);
                this.getView().updateView(entryName);
                if ("groupCallBack".equals(callBackId)) {
                    this.refreshTreeNode();
                }
            }
        }
    }

    /**
     * 设置信息组的初始必填字段和编辑字段
     */
    private void setInfoGroupMustInputField(final DynamicObject groupDy, final DynamicObject dy) {
        // Seeds a new group with the required fields of its page and entity. The service rows are
        // grouped by category, and for each tab sub-entry the rows of the matching category are
        // copied with setFieldValue, their sys flags set from the returned isedit and isrequired.
        // Sub-entries with no rows of their category are skipped.
        final String number = dy.getString("sourcenumber");
        final String embedNumber = dy.getString("number");
        final DynamicObjectCollection mustInputFields =
            SERVICE.getMustInputFields(this.getView(), embedNumber, number);
        if (!CollectionUtils.isEmpty(mustInputFields)) {
            // 根据类型转化成map
            final Map<String, List<DynamicObject>> fieldMap =
                mustInputFields.stream().collect(Collectors.groupingBy(dyObj -> dyObj.getString("category")));
            // 取出子分录属性
            final List<SubEntryProp> subEntryProps = this.getSubEntryInfo(groupDy.getDynamicObjectType().getProperties());
            if (!CollectionUtils.isEmpty(subEntryProps)) {
                for (SubEntryProp subEntryProp : subEntryProps) {
                    // 获取每个分录的字段类型
                    final DynamicObjectCollection subFields = (DynamicObjectCollection)subEntryProp.getValue(groupDy);
                    final String subEntryName = subFields.getDynamicObjectType().getName();
                    final String valueByEntryName = FieldEntryNameEnum.getValueByEntryName(subEntryName);
                    // 返回对应数据插入
                    final List<DynamicObject> dynamicObjects = fieldMap.get(valueByEntryName);
                    if (CollectionUtils.isEmpty(dynamicObjects)) {
                        continue;
                    }
                    final DynamicObjectCollection subDysDB = subFields;
                    // 设置分录-标签页的字段对应信息
                    final String tabPre = FieldEntryNameEnum.getTabPreByEntryName(subEntryName);
                    for (DynamicObject retDy : dynamicObjects) {
                        final DynamicObject dynamicObject = subDysDB.addNew();
                        this.setFieldValue(groupDy, retDy, dynamicObject, tabPre);
                        dynamicObject.set(tabPre + "isedit" + "sys", retDy.getString("isedit"));
                        dynamicObject.set(tabPre + "isrequired" + "sys", retDy.getString("isrequired"));
                    }
                }
            }
        }
    }


    /**
     * 设置页面字段分录信息
     */
    private void setFieldEntryValue(ClosedCallBackEvent closedCallBackEvent) {
        // Appends the fields picked in the dialog to the focused tab of the current group. Rows
        // are created in one batch after the existing ones and filled from the old size: with
        // three rows and two picks, rows 3 and 4 are filled. Visible and sys flags both start from
        // the returned isedit and isrequired values.
        String currFocusTabEntryName = this.getCurrFocusTabEntryName();
        Object retDataObj = closedCallBackEvent.getReturnData();
        if (retDataObj instanceof Map) {
            @SuppressWarnings("unchecked") final Map<String, Object> retMap = (Map<String, Object>)retDataObj;
            final Object objData = retMap.get("data");
            if (objData instanceof DynamicObjectCollection) {
                DynamicObjectCollection returnData = (DynamicObjectCollection)objData;
                if (CollectionUtils.isEmpty(returnData)) {
                    return;
                }

                DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity(currFocusTabEntryName);
                int entitySize = 0;
                if (!CollectionUtils.isEmpty(dynamicObjects)) {
                    entitySize = dynamicObjects.size();
                }
                this.getModel().batchCreateNewEntryRow(currFocusTabEntryName, returnData.size());
                final IDataModel entityMode = this.getModel();
                String tabPre = FieldEntryNameEnum.getTabPreByEntryName(currFocusTabEntryName);
                for (DynamicObject retDy : returnData) {
                    entityMode.setValue(tabPre + "fieldname", retDy.getLocaleString("fieldname"), entitySize);
                    entityMode.setValue(tabPre + "fieldnumber", retDy.getString("fieldnumber"), entitySize);
                    entityMode.setValue(tabPre + "isedit", retDy.getString("isedit"), entitySize);
                    entityMode.setValue(tabPre + "isedit" + "sys", retDy.getString("isedit"), entitySize);
                    entityMode.setValue(tabPre + "isrequired", retDy.getString("isrequired"), entitySize);
                    entityMode.setValue(tabPre + "isrequired" + "sys", retDy.getString("isrequired"), entitySize);
                    entityMode.setValue(tabPre + "fieldtype", retDy.getString("fieldtype"), entitySize);
                    entityMode.setValue(tabPre + "baseentityid", retDy.getString("baseentityid"), entitySize);
                    entityMode.setValue(tabPre + "embednumber", retDy.getString("embednumber"), entitySize);
                    entityMode.setValue(tabPre + "entitynumber", retDy.getString("entitynumber"), entitySize);
                    entitySize++;
                }

                // The tree is rebuilt to update the field counts in node texts, keeping the
                // focused node without simulating a click.
                this.refreshAndFocusNode();
                this.updateTabTotal(this.getCurrFocusTab());
                this.updateTotalNum();
            }
        }
    }

    /**
     * Rebuilds the tree, reattaches the click listener to the rebuilt view, focuses root and
     * simulates a click on it so the root view is shown.
     */
    private void initTreeGroup() {
        TreeView treeView = this.loadTreeNode();
        treeView.addTreeNodeClickListener(this);
        treeView.focusNode(new TreeNode("", "root", ""));
        treeView.treeNodeClick("", "root");
    }

    /**
     * Rebuilds the tree and keeps the current focus without raising a click, so the tab contents
     * stay as they are.
     */
    private void refreshAndFocusNode() {
        String focusId = this.getCurrFocusNodeId();
        TreeView treeView = this.loadTreeNode();
        treeView.focusNode(new TreeNode("", focusId, ""));
    }

    /**
     * Rebuilds the tree, restores focus and replays a click on the focused node so its group view
     * and counts are reloaded.
     */
    private void refreshTreeNode() {
        String focusId = this.getCurrFocusNodeId();
        TreeView treeView = this.loadTreeNode();
        treeView.addTreeNodeClickListener(this);
        treeView.focusNode(new TreeNode("", focusId, ""));
        treeView.treeNodeClick("", focusId);
    }

    /**
     * Returns the full focused node id, e.g. "p1#e1", or "root".
     */
    private String getCurrFocusNodeId() {
        return getSubEmbedNodeId("2");
    }

    /**
     * Returns the page part of the focused node id, e.g. "p1" for "p1#e1"; ids without '#' are
     * returned whole.
     */
    private String getCurrFocusNodeEmbedId() {
        return getSubEmbedNodeId("1");
    }

    /**
     * Returns the group part of the focused node id, e.g. "e1" for "p1#e1"; ids without '#' are
     * returned whole.
     */
    private String getCurrFocusNodeEntityId() {
        return getSubEmbedNodeId("0");
    }

    /**
     * pre "2" returns the whole id, "1" the part before '#' and "0" the part after it. An empty
     * focus returns "root", and an id without '#' such as root is returned as is for every pre.
     */
    private String getSubEmbedNodeId(String pre) {
        TreeView treeView = (TreeView)this.getControl("mainareatree");
        String focusId = treeView.getTreeState().getFocusNodeId();
        if (HRStringUtils.isEmpty(focusId)) {
            return "root";
        } else if (focusId.contains("#") && !"2".equals(pre)) {
            if ("1".equals(pre)) {
                return getCurrEmbedByNodeId(focusId);
            } else {
                return getCurrEntityByNodeId(focusId);
            }
        }
        return focusId;
    }

    /**
     * Expects an id containing '#' and returns the text before the first one.
     */
    private String getCurrEmbedByNodeId(String nodeId) {
        int index = nodeId.indexOf("#");
        return nodeId.substring(0, index);
    }

    /**
     * Returns the text after the first '#'.
     */
    private String getCurrEntityByNodeId(String nodeId) {
        int index = nodeId.indexOf("#");
        return nodeId.substring(index + 1);
    }

    /**
     * Returns the key of the active maintab page, e.g. tabtext, which also serves as the field
     * column prefix.
     */
    private String getCurrFocusTab() {
        return ((Tab)this.getView().getControl("maintab")).getCurrentTab();
    }

    private EntryGrid getCurrFocusTabEntry() {
        return (EntryGrid)this.getControl(this.getCurrFocusTab() + "entry");
    }

    private String getCurrFocusTabEntryName() {
        return this.getCurrFocusTabEntry().getEntryKey();
    }

    /**
     * Finds the group row whose group number equals the part after '#' in the focused node id; for
     * root it finds the synthetic root row. Returns null when nothing matches.
     */
    private DynamicObject getCurrGroupDy() {
        DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity("maingroupentity");
        for (final DynamicObject dy : dynamicObjectCollection) {
            if (HRStringUtils.equals(dy.getString("maingroupnumber"), this.getCurrFocusNodeEntityId())) {
                return dy;
            }
        }
        return null;
    }

    /**
     * Finds the group row whose page number equals the part before '#' in the focused node id.
     * When nothing matches it returns 0, so callers act on the first row.
     */
    private int getCurrGroupIndex() {
        DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity("maingroupentity");
        final int size = dynamicObjectCollection.size();
        for (int idx = 0; idx < size; idx++) {
            final DynamicObject dy = (DynamicObject)dynamicObjectCollection.get(idx);
            if (HRStringUtils.equals(dy.getString("mainpagenumber"), this.getCurrFocusNodeEmbedId())) {
                return idx;
            }
        }
        return 0;
    }

    /**
     * Recreates all tree nodes: an opened root plus one child per non-root group row, each
     * labelled with its total rows across all tab sub-entries. Example: groups A with 2 and B with
     * 3 fields give "A(2) ", "B(3) " and the root text followed by "(5) ".
     */
    private TreeView loadTreeNode() {
        TreeView treeView = (TreeView)this.getControl("mainareatree");
        TreeNode root = getRootTree();
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("maingroupentity");
        if (!CollectionUtils.isEmpty(dynamicObjects)) {
            int total = 0;
            final List<SubEntryProp> subEntryProps = this.getSubEntryInfo(dynamicObjects.getDynamicObjectType().getProperties());
            for (DynamicObject dy : dynamicObjects) {
                // The root row is not a child node and its copied rows are not counted, so fields
                // shown under root are not counted twice.
                if ("root".equals(dy.getString("maingroupnumber"))) {
                    continue;
                }
                int size = 0;
                for (SubEntryProp subEntryProp : subEntryProps) {
                    DynamicObjectCollection fields = (DynamicObjectCollection)subEntryProp.getValue(dy);
                    if (!CollectionUtils.isEmpty(fields)) {
                        size += fields.size();
                    }
                }
                final TreeNode treeNode = createTreeNode(root, dy);
                //树节点增加字段数量
                treeNode.setText(this.formatGroupTextAndTotal(treeNode.getText(), size));
                total += size;
            }
            root.setText(this.formatGroupTextAndTotal(root.getText(), total));
        }
        treeView.deleteAllNodes();
        root.setIsOpened(true);
        treeView.addNode(root);
        return treeView;
    }

    /**
     * Appends the count in parentheses followed by a trailing space.
     */
    private String formatGroupTextAndTotal(String text, Integer size) {
        return text + "(" + size + ") ";
    }

    /**
     * The node id joins page and group numbers with '#', the format that getCurrEmbedByNodeId and
     * getCurrEntityByNodeId split apart.
     */
    private TreeNode createTreeNode(TreeNode root, DynamicObject dy) {
        TreeNode curNode = new TreeNode();
        curNode.setId(dy.getString("mainpagenumber") + "#" + dy.getString("maingroupnumber"));
        curNode.setText(dy.getString("maingroupname"));
        curNode.setParentid(root.getId());
        root.addChild(curNode);
        return curNode;
    }

    /**
     * Adds the synthetic root row, whose page and group numbers are both "root", once per page
     * cache flag, and always returns a root node with id "root". The form's data-changed flag is
     * restored when it was clear before, so the synthetic row alone does not mark the form as
     * modified.
     */
    private TreeNode getRootTree() {
        String text = ResManager.loadKDString("全部信息组", "MulViewConfigPlugin_5", "hr-hspm-formplugin", new Object[0]);
        if (this.getPageCache().get("cachetreeroot") == null) {
            boolean changed = this.getModel().getDataChanged();
            int entitySize = this.getModel().getEntryEntity("maingroupentity").size();
            this.getModel().batchCreateNewEntryRow("maingroupentity", 1);
            final IDataModel entityMode = this.getControl("maingroupentity").getModel();
            entityMode.setValue("maingroupname", text, entitySize);
            entityMode.setValue("mainpagenumber", "root", entitySize);
            entityMode.setValue("maingroupnumber", "root", entitySize);
            this.getPageCache().put("cachetreeroot", "1");
            if (!changed) {
                this.getModel().setDataChanged(false);
            }
        }
        return new TreeNode("", "root", text, true);
    }

    private void headLabelPoint(String key) {
        switch (key) {
            case "tabheadnew":
                this.headFieldAdd();
                break;
            case "tabheaddelete":
                this.removeHeadField();
                break;
            case "tabheadmoveup":
                this.moveHeadField(true);
                break;
            case "tabheadmovedown":
                this.moveHeadField(false);
                break;
            default:
                break;
        }
    }

    /**
     * Moves the selected header rows one step up or down; nothing moves without a selection.
     */
    public void moveHeadField(boolean isUp) {
        EntryGrid entryGrid = (EntryGrid)this.getView().getControl("headentity");
        int[] rows = entryGrid.getSelectRows();
        if (rows == null || rows.length == 0) {
            this.getView().showTipNotification(
                ResManager.loadKDString("请选择要移动的数据。", "MulViewConfigPlugin_3", "hr-hspm-formplugin", new Object[0]));
            return;
        }
        if (isUp) {
            this.getView().getModel().moveEntryRowsUp("headentity", rows);
        } else {
            this.getView().getModel().moveEntryRowsDown("headentity", rows);
        }
    }

    /**
     * Only asks for confirmation; delHeadConfirmBack does the deletion once confirmed.
     */
    private void removeHeadField() {
        EntryGrid entryGrid = (EntryGrid)this.getControl("headentity");
        int[] rows = entryGrid.getSelectRows();
        if (rows == null || rows.length == 0) {
            this.getView().showTipNotification(
                ResManager.loadKDString("请选择要删除的数据。", "MulViewConfigPlugin_0", "hr-hspm-formplugin", new Object[0]));
            return;
        }

        ConfirmCallBackListener confirm = new ConfirmCallBackListener("headdeletefieldconfirm", this);
        String msg = ResManager.loadKDString("是否删除该字段信息？", "MulViewConfigPlugin_1", "hr-hspm-formplugin", new Object[0]);
        this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, confirm);
    }

    /**
     * Opens a modal dialog from the params map, which becomes the show parameter, in view status
     * with the employee-self flag added. setOtherCustomParam then attaches the close callback
     * matching fieldregiontype.
     */
    private void showAddInfoForm(Map<String, Object> params) {
        String type = (String)params.get("fieldregiontype");
        String formId = (String)params.get("formId");
        params.put("formId", formId);
        params.put("status", OperationStatus.VIEW);
        params.put("employeeself", this.isEmployeeSelf());
        FormShowParameter formShowParameter = FormShowParameter.createFormShowParameter(params);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.setOtherCustomParam(type, formShowParameter);
        this.getView().showForm(formShowParameter);
    }

    /**
     * Adds the close callback for the dialog type and passes the items already configured as
     * comma-joined strings: header field numbers, group page numbers, or for group fields
     * embednumber and fieldnumber concatenated without a separator, e.g. "p1" + "f1" = "p1f1".
     * Parent custom parameters whose key starts with "show" are forwarded to every dialog.
     */
    private void setOtherCustomParam(String type, FormShowParameter formShowParameter) {
        if ("fieldfield".equals(type)) {
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "headCallBack"));
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("headentity");
            if (!CollectionUtils.isEmpty(entryEntity)) {
                String selectField = entryEntity.stream()
                    .map(dy -> dy.getString("headfieldnumber"))
                    .collect(Collectors.joining(","));
                formShowParameter.setCustomParam("selectfield", selectField);
            }
        } else if ("groupinfo".equals(type)) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("maingroupentity");
            if (!CollectionUtils.isEmpty(entryEntity)) {
                String selectGroup = entryEntity.stream()
                    .map(dy -> dy.getString("mainpagenumber"))
                    .collect(Collectors.joining(","));
                formShowParameter.setCustomParam("selectgroup", selectGroup);
            }
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "groupCallBack"));
        } else if ("groupfield".equals(type)) {
            String tabType = (String)formShowParameter.getCustomParam("tabtype");
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(tabType + "entry");
            if (!CollectionUtils.isEmpty(entryEntity)) {
                String selectGroup = entryEntity.stream()
                    .map(dy -> dy.getString(tabType + "embednumber") + dy.getString(tabType + "fieldnumber"))
                    .collect(Collectors.joining(","));
                formShowParameter.setCustomParam("selectfield", selectGroup);
            }
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "groupFieldCallBack"));
        }
        FormShowParameter parentView = this.getView().getFormShowParameter();
        final Map<String, Object> customParams = parentView.getCustomParams();
        final Set<Map.Entry<String, Object>> entries = customParams.entrySet();
        for (Map.Entry<String, Object> entry : entries) {
            final String key = entry.getKey();
            if (HRStringUtils.isNotEmpty(key) && key.startsWith("show")) {
                formShowParameter.setCustomParam(key, entry.getValue());
            }
        }
    }

    // 档案主页区域
    private void fieldLabelPoint(final String key) {
        // Focus and tab are read once, before the action runs.
        final String currFocusNodeId = this.getCurrFocusNodeId();
        final String currentTab = this.getCurrFocusTab();
        switch (key) {
            case "mainlbladdfield":
                addGroupField(currFocusNodeId, currentTab);
                break;
            case "mainlbldeletefield":
                delGroupFieldConfirm(currFocusNodeId, currentTab);
                break;
            case "mainlblmoveup":
                this.moveEntryFieldRows(true);
                break;
            case "mainlblmovedown":
                this.moveEntryFieldRows(false);
                break;
            case "mainlblup":
                this.moveFieldTop();
                break;
            case "mainlbldown":
                this.moveFieldDown();
                break;
            default:
                break;
        }

    }

    /**
     * Moves the selection to the bottom by repeating single-step moves, length - 1 - rows[0]
     * times: with five rows and the first selected index 1, three moves are made. A refused move,
     * such as under root, stops the loop.
     */
    private void moveFieldDown() {
        final String subEntryKey = this.getCurrFocusTabEntryName();
        final int[] rows = ((EntryGrid)this.getControl(subEntryKey)).getSelectRows();
        if (rows.length == 0) {
            this.getView().showTipNotification(
                ResManager.loadKDString("请选择要移动的字段。", "MulViewConfigPlugin_13", "hr-hspm-formplugin", new Object[0]));
            return;
        }
        final DynamicObjectCollection collection = this.getModel().getEntryEntity(subEntryKey);
        if (CollectionUtils.isEmpty(collection)) {
            return;
        }
        final int length = collection.size();
        for (int index = rows[0]; index < length - 1; index++) {
            if (!moveEntryFieldRows(false)) {
                return;
            }
        }
    }

    /**
     * Moves the selected rows to the top one step at a time: the k-th selected row, counting from
     * 0, is moved up row - k times. Example: selection {2, 4} makes two moves for the first and
     * three for the second. A refused move stops everything.
     */
    private void moveFieldTop() {
        final String subEntryKey = this.getCurrFocusTabEntryName();
        final int[] rows = ((EntryGrid)this.getControl(subEntryKey)).getSelectRows();
        if (rows.length == 0) {
            this.getView().showTipNotification(
                ResManager.loadKDString("请选择要移动的字段。", "MulViewConfigPlugin_13", "hr-hspm-formplugin", new Object[0]));
        }
        int end = 0;
        for (int row : rows) {
            for (int i = row; i > end; i--) {
                if (!moveEntryFieldRows(true)) {
                    return;
                }
            }
            end++;
        }
    }

    /**
     * Single-step move of the selected rows of the focused tab; returns false when nothing is
     * selected or the focus is root or empty, which lets the top and bottom loops stop early.
     */
    private boolean moveEntryFieldRows(boolean isUp) {
        String subEntryKey = this.getCurrFocusTabEntryName();
        final int[] rows = ((EntryGrid)this.getControl(subEntryKey)).getSelectRows();
        if (rows.length == 0) {
            this.getView().showTipNotification(
                ResManager.loadKDString("请选择要移动的字段。", "MulViewConfigPlugin_13", "hr-hspm-formplugin", new Object[0]));
            return false;
        }
        String focusId = this.getCurrFocusNodeId();
        if (HRStringUtils.isEmpty(focusId) || "root".equals(focusId)) {
            this.getView().showTipNotification(
                ResManager.loadKDString("请在子组中移动字段顺序。", "MulViewConfigPlugin_17", "hr-hspm-formplugin", new Object[0]));
            return false;
        }
        if (isUp) {
            this.getModel().moveEntryRowsUp(subEntryKey, rows);
        } else {
            this.getModel().moveEntryRowsDown(subEntryKey, rows);
        }
        this.getModel().updateCache();
        return true;
    }

    /**
     * Checks there is a selection and that a real group is focused, then asks for confirmation;
     * delGroupFieldConfirmBack performs the deletion.
     */
    private void delGroupFieldConfirm(String currFocusNodeId, String currentTab) {
        EntryGrid currFocusTabEntry = this.getCurrFocusTabEntry();
        int[] rows = currFocusTabEntry.getSelectRows();
        if (rows.length == 0) {
            this.getView().showTipNotification(
                ResManager.loadKDString("请选择要删除字段。", "MulViewConfigPlugin_15", "hr-hspm-formplugin", new Object[0]));
            return;
        }
        if ("root".equals(currFocusNodeId)) {
            this.getView().showTipNotification(
                ResManager.loadKDString("不能在根节点删除字段。", "MulViewConfigPlugin_16", "hr-hspm-formplugin", new Object[0]));
            return;
        }

        ConfirmCallBackListener confirm = new ConfirmCallBackListener("fielddeleteconfirm", this);
        String msg = ResManager.loadKDString("是否删除该字段信息？", "MulViewConfigPlugin_1", "hr-hspm-formplugin", new Object[0]);
        this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, confirm);
    }


    /**
     * Opens hspm_fileviewfield for the focused group, passing its page part, group part and the
     * active tab; the chosen fields return through groupFieldCallBack to setFieldEntryValue.
     */
    private void addGroupField(String currFocusNodeId, String currentTab) {
        if (HRStringUtils.isEmpty(currFocusNodeId) || "root".equals(currFocusNodeId)) {
            this.getView().showTipNotification(
                ResManager.loadKDString("请先选择信息组，再添加字段。", "MulViewConfigPlugin_14", "hr-hspm-formplugin",
                    new Object[0]));
            return;
        }
        Map<String, Object> params = new HashMap<>(16);
        params.put("analyregion", this.getCurrFocusNodeEmbedId());
        params.put("analyregionentityaumber", this.getCurrFocusNodeEntityId());
        params.put("fieldregiontype", "groupfield");
        params.put("tabtype", currentTab);
        params.put("formId", "hspm_fileviewfield");
        this.showAddInfoForm(params);
    }

    private void infoGroupLabelPoint(String key) {
        switch (key) {
            case "addgroup":
                this.infoGroupAdd();
                break;
            case "editgroup":
                this.infoGroupEdit();
                break;
            case "delgroup":
                this.infoGroupDel();
                break;
            default:
                break;
        }
    }

    /**
     * Refuses an empty focus and root, then asks for confirmation; delGroupConfirmBack deletes the
     * group rows.
     */
    private void infoGroupDel() {
        String focusNodeId = this.getCurrFocusNodeId();
        if (HRStringUtils.isEmpty(focusNodeId)) {
            this.getView().showTipNotification(
                ResManager.loadKDString("请选择要删除的组。", "MulViewConfigPlugin_6", "hr-hspm-formplugin", new Object[0]));
            return;
        }
        if ("root".equals(focusNodeId)) {
            this.getView().showTipNotification(
                ResManager.loadKDString("不能删除根节点。", "MulViewConfigPlugin_7", "hr-hspm-formplugin", new Object[0]));
            return;
        }
        ConfirmCallBackListener confirm = new ConfirmCallBackListener("delGroupCallBack", this);
        String msg = ResManager.loadKDString("该操作会将此信息组以及此信息组下的所有字段一并删除，是否继续？", "MulViewConfigPlugin_8",
            "hr-hspm-formplugin", new Object[0]);
        this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, confirm);
    }

    /**
     * Takes the name and group number of the first row whose page number matches the focused
     * node's page part and opens hspm_fileviewgroupedit with them; the result returns through
     * editGroupCallBack.
     */
    private void infoGroupEdit() {
        String focusNodeId = this.getCurrFocusNodeId();
        if (HRStringUtils.isEmpty(focusNodeId)) {
            this.getView().showTipNotification(
                ResManager.loadKDString("请选择要更新的组。", "MulViewConfigPlugin_9", "hr-hspm-formplugin", new Object[0]));
            return;
        }
        if ("root".equals(focusNodeId)) {
            this.getView().showTipNotification(
                ResManager.loadKDString("不能编辑根节点。", "MulViewConfigPlugin_10", "hr-hspm-formplugin", new Object[0]));
            return;
        }
        ILocaleString infoGroupName = null;
        String infoGroupNumber = null;
        final EntryGrid entryGrid = (EntryGrid)this.getControl("maingroupentity");
        final DynamicObject[] datas = entryGrid.getEntryData().getDataEntitys();
        for (DynamicObject dynamicObject : datas) {
            final String number = dynamicObject.getString("mainpagenumber");
            if (this.getCurrEmbedByNodeId(focusNodeId).equals(number)) {
                infoGroupName = dynamicObject.getLocaleString("maingroupname");
                infoGroupNumber = dynamicObject.getString("maingroupnumber");
                break;
            }
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setFormId("hspm_fileviewgroupedit");
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "editGroupCallBack"));
        formShowParameter.setCustomParam("maingroupname", infoGroupName);
        formShowParameter.setCustomParam("maingroupnumber", infoGroupNumber);
        this.getView().showForm(formShowParameter);
    }

    /**
     * Header fields cannot be added in employee-self mode; otherwise the field picker analyses
     * hspm_dynfileheadreform for both page and entity.
     */
    private void headFieldAdd() {
        String analyPage = "hspm_dynfileheadreform";
        if (this.isEmployeeSelf()) {
            return;
        }
        Map<String, Object> params = new HashMap<>(16);
        params.put("analyregion", analyPage);
        params.put("analyregionentityaumber", analyPage);
        params.put("fieldregiontype", "fieldfield");
        params.put("formId", "hspm_fileviewfield");
        this.showAddInfoForm(params);
    }

    /**
     * Groups are added only while root is focused, so the tree stays one level deep, and only once
     * a file type is chosen, whose number is the page the group dialog analyses.
     */
    private void infoGroupAdd() {
        String currFocusNodeId = this.getCurrFocusNodeId();
        if (!"root".equals(currFocusNodeId)) {
            this.getView().showTipNotification(
                ResManager.loadKDString("不能再添加子信息组。", "MulViewConfigPlugin_18", "hr-hspm-formplugin", new Object[0]));
            return;
        }
        DynamicObject filePageInfoDy = (DynamicObject)this.getModel().getValue("filepageinfo");
        if (filePageInfoDy == null) {
            this.getView().showTipNotification(
                ResManager.loadKDString("请先选择档案类型。", "MulViewConfigPlugin_22", "hr-hspm-formplugin", new Object[0]));
            return;
        }
        String analysysPage = filePageInfoDy.getString("number");
        // 进入分析实体页面获取数据回调处理
        Map<String, Object> params = new HashMap<>(16);
        params.put("fieldregiontype", "groupinfo");
        // In employee-self mode the group dialog additionally receives hspm_myermanfilereform as a
        // second page to analyse.
        if (this.isEmployeeSelf()) {
            params.put("analyregiontwo", "hspm_myermanfilereform");
        }
        params.put("analyregion", analysysPage);
        params.put("formId", "hspm_fileviewinfogroup");
        this.showAddInfoForm(params);
    }

    /**
     * 是否员工自主配置
     *
     * @return true员工自主
     */
    private boolean isEmployeeSelf() {
        return (Boolean)this.getModel().getValue("employeeself");
    }

    /**
     * Returns false in this class; subclasses can override it.
     */
    protected boolean onlyConfigAudit() {
        return false;
    }
}
