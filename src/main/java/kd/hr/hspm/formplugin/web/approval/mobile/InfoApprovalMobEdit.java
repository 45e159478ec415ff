/*
 * Builds the mobile approval page for a personnel-file change request. The entry rows, each
 * holding one changed field, are sorted per entity by stored record order, grouped by first and
 * second group name and then by data record, and turned into display item maps. Those groups are
 * drawn as nested flex panels under info_group_show, and each data panel is filled by opening
 * hspm_infodetailmob inside it with its items as the "data" parameter. Group naming must run
 * before data-id lookup, because it loads the certificate-to-education links that getDataId and
 * createItem read from the instance maps. The form caption is set to the applicant's name before
 * the form opens.
 */
package kd.hr.hspm.formplugin.web.approval.mobile;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.MessageFormat;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.bill.MobileBillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.Vector;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.control.HRFlexPanelAp;
import kd.hr.hbp.common.control.HRLabelAp;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hspm.business.approval.ApprovalMulLineTableOrderHelper;
import kd.sdk.hr.hspm.business.helper.InfoGroupHelper;
import kd.sdk.hr.hspm.business.helper.ValueConvertHelper;
import kd.sdk.hr.hspm.common.enums.OrderEnum;
import kd.sdk.hr.hspm.common.utils.InfoGroupApprovalUtil;

public class InfoApprovalMobEdit extends AbstractMobBillPlugIn {
    private static final Log LOGGER = LogFactory.getLog(InfoApprovalMobEdit.class);
    /**
     * Reads certificate records to link each certificate id to its education experience id and to
     * its certificate type name.
     */
    private static final HRBaseServiceHelper PEREDUEXPCERT_HELPER = new HRBaseServiceHelper("hrpi_pereduexpcert");
    /**
     * Used in preOpenForm to look up the person name for the caption.
     */
    private static final HRBaseServiceHelper INFOAPPROVAL_HELPER = new HRBaseServiceHelper("hspm_infoapproval");
    // 学历证书ID对应的教育经历ID
    Map<Long, Long> eduAssociationMap = new HashMap<>();
    // 学历证书ID对应的证书类型名称
    Map<Long, String> eduAssociationTypeMap = new HashMap<>();
    // 单行模板按分组共用的数据ID（取分组中第一条）
    Map<String, Long> singleRowCommonId = new HashMap<>();

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // The cast requires close_tip to be a Vector control on this form; its clicks then reach
        // click below.
        Vector vector = (Vector) this.getControl("close_tip");
        vector.addClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // Closing the tip only hides tip_flex in this view; beforeBindData sets its initial
        // visibility.
        if ("close_tip".equals(key)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"tip_flex"});
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        // Any property change reloads the whole entry collection into the model cache and
        // refreshes the entryentity control, whichever field changed.
        DynamicObjectCollection dynamicObjects = (DynamicObjectCollection) this.getView().getModel().getEntryEntity("entryentity");
        this.getModel().updateEntryCache(dynamicObjects);
        this.getView().updateView("entryentity");
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("entryentity");
        // With no rows there is nothing to review or draw, so opening fails with a localized
        // business error instead of showing an empty page.
        if (CollectionUtils.isEmpty(dynamicObjects)) {
            LOGGER.error("data-exception：entryentity-is-empty)");
            throw new KDBizException(
                    ResManager.loadKDString("数据异常，异常原因：找不到需要审核的字段信息。", "InfoApprovalMobEdit_2", "hr-hspm-formplugin", new Object[0]));
        }
        // The tip panel is shown only when at least one row has its change flag set.
        boolean isExistChange = dynamicObjects.stream().anyMatch(item -> (boolean) item.get("change"));
        this.getView().setVisible(isExistChange, new String[]{"tip_flex"});

        // Rows come back ordered per entity by stored record order, and the LinkedHashMaps below
        // keep that order through drawing.
        List<DynamicObject> sortedDynList = this.sortMulLineTableByCreateTimeOrExt(dynamicObjects);

        FlexPanelAp containerFlex = this.getContainer();
        // Nesting is full group name, then data record id, then item kind (only "text" is filled),
        // then the list of item maps.
        Map<String, Map<Long, Map<String, List<Map<String, Object>>>>> groupMap = new LinkedHashMap();

        for (DynamicObject dynamicObject : sortedDynList) {
            // Rows without a first group are never drawn.
            if (HRStringUtils.isEmpty(dynamicObject.getString("firstgroup"))) {
                continue;
            }

            // Order matters: getFullGroupName can load the certificate links that getDataId reads
            // on the next line, so swapping them would group certificate rows under their own ids.
            String groupName = getFullGroupName(dynamicObject);
            Long dataId = getDataId(dynamicObject, groupName);
            LOGGER.info(MessageFormat.format("entity_row: groupName:{0}", groupName));

            Map<Long, Map<String, List<Map<String, Object>>>> gMap = groupMap.computeIfAbsent(groupName, val -> new LinkedHashMap<>());
            // One map per data record, so fields of the same record merge, and certificate rows
            // redirected by getDataId merge into their education record.
            Map<String, List<Map<String, Object>>> dataMap = gMap.computeIfAbsent(dataId, val -> Maps.newHashMapWithExpectedSize(8));
            if (InfoGroupApprovalUtil.isText(dynamicObject)) {
                List<Map<String, Object>> dataList = dataMap.computeIfAbsent("text", val -> Lists.newArrayList());
                Map<String, Object> item = this.createItem(dynamicObject, true);
                // createItem returns an empty map for a field whose old and new display values
                // match, so such fields are dropped here.
                if (!CollectionUtils.isEmpty(item)) {
                    dataList.add(item);
                }
            } else {
                List<Map<String, Object>> dataList = dataMap.computeIfAbsent("text", val -> Lists.newArrayList());
                Map<String, Object> item = this.createItem(dynamicObject, false);
                if (!CollectionUtils.isEmpty(item)) {
                    dataList.add(item);
                }
            }
        }

        // groupNameFlexMap lets single-row records of one first group share a panel; targetKeyMap
        // collects each data panel key with its items for showTargetGroup.
        Map<String, ContainerAp> groupNameFlexMap = new HashMap(groupMap.size());
        Map<String, List<Map<String, Object>>> targetKeyMap = new HashMap<>(groupMap.size());
        for (Map.Entry<String, Map<Long, Map<String, List<Map<String, Object>>>>> group : groupMap.entrySet()) {
            drawInfoGroup(group, containerFlex, groupNameFlexMap, targetKeyMap);
        }
        // Only when drawing produced panels are the runtime controls added, indexed and their
        // metadata updated, and this happens before showTargetGroup so the container keys it
        // targets already exist in the view.
        if (!CollectionUtils.isEmpty(containerFlex.getItems())) {
            Container container = (Container) this.getView().getControl("info_group_show");
            container.getItems().addAll(((Container) containerFlex.buildRuntimeControl()).getItems());
            this.getView().createControlIndex(container.getItems());
            this.getView().updateControlMetadata("info_group_show", containerFlex.createControl());
            this.showTargetGroup(targetKeyMap, this.isMyInfoapproval());
        }
    }

    /**
     * For each entity name, queries that entity's records by the rows' data ids with the extension
     * order string or else the OrderEnum default, then appends each returned id's rows in query
     * order. Example: rows with data ids 7, 3, 7 and a query returning 3 then 7 give the row of 3
     * followed by both rows of 7. Rows whose id the query does not return are not added.
     */
    private List<DynamicObject> sortMulLineTableByCreateTimeOrExt(DynamicObjectCollection dynamicObjects) {

        List<DynamicObject> sortedDynList = Lists.newArrayListWithExpectedSize(dynamicObjects.size());

        Map<String, String> entityNameVsOrderStrMap = ApprovalMulLineTableOrderHelper.treatExtOrderParam();

        // groupingBy yields a HashMap, so the order of entities in the result follows its
        // iteration, not the input order.
        Map<String, List<DynamicObject>> entityNameVsDynListMap = dynamicObjects.stream().collect(Collectors.groupingBy(dyn -> dyn.getString("entityname")));

        Set<Map.Entry<String, List<DynamicObject>>> entries = entityNameVsDynListMap.entrySet();

        for (Map.Entry<String, List<DynamicObject>> entry : entries) {
            String entityName = entry.getKey();
            List<DynamicObject> dynList = entry.getValue();

            Map<Long, List<DynamicObject>> dataIdVsDynListMap = dynList.stream().collect(Collectors.groupingBy(dyn -> dyn.getLong("dataid")));
            List<Long> dataIdList = dynList.stream().map(dyn -> dyn.getLong("dataid")).collect(Collectors.toList());

            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
            QFilter idFilter = new QFilter("id", "in", dataIdList);
            String defaultOrderStr = entityNameVsOrderStrMap.getOrDefault(entityName, OrderEnum.getEntityNameByCode(entityName));

            // Only the id is selected; the query serves just to fix the order.
            DynamicObject[] sortedDynArr = serviceHelper.query("id", new QFilter[] {idFilter}, defaultOrderStr);
            for (DynamicObject sortedDyn : sortedDynArr) {
                long dataId = sortedDyn.getLong("id");
                sortedDynList.addAll(dataIdVsDynListMap.get(dataId));
            }
        }

        return sortedDynList;
    }

    private boolean isMyInfoapproval() {
        return false;
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs eventArgs) {
        super.preOpenForm(eventArgs);
        MobileBillShowParameter baseShowParameter = (MobileBillShowParameter) eventArgs.getSource();
        Long pkId;
        // The primary key can arrive as a String, which is parsed, or as a Long.
        if (baseShowParameter.getPkId() instanceof String) {
            pkId = Long.valueOf(baseShowParameter.getPkId().toString());
        } else {
            pkId = (Long) baseShowParameter.getPkId();
        }
        String billName = "";
        // A null or non-positive id skips the lookup, so the caption is built with an empty name.
        if (pkId != null && pkId > 0L) {
            DynamicObject dynamicObject = INFOAPPROVAL_HELPER.queryOne("person.name", pkId);
            if (dynamicObject != null && HRStringUtils.isNotEmpty(dynamicObject.getString("person.name"))) {
                billName = dynamicObject.getString("person.name");
            }
        }
        baseShowParameter.setCaption(
                String.format(ResManager.loadKDString("%s的人员档案信息变更申请", "InfoApprovalMobEdit_10", "hr-hspm-formplugin", new Object[0]), billName));
    }

    /**
     * Chooses the record key a row is grouped under: certificate rows linked to an education
     * experience use that experience's id, single-row template entities reuse the first data id
     * seen for the group name, and others keep their own data id. Example: single-row rows with
     * data ids 11 then 12 in the same group both return 11, and drawInfoGroup later recognises 11
     * through singleRowCommonId.
     */
    private Long getDataId(DynamicObject dynamicObject, String groupName) {
        Long dataId = dynamicObject.getLong("dataid");
        String entityName = dynamicObject.getString("entityname");
        Long id;
        if ("hrpi_pereduexpcert".equals(entityName) && (id = this.eduAssociationMap.get(dataId)) != null) {
            return id;
        }
        if (InfoGroupHelper.isSingleRowTpl(entityName)) {
            Long id1 = this.singleRowCommonId.computeIfAbsent(groupName, k -> dataId);
            return id1;
        }
        return dataId;
    }

    /**
     * A first group number of "0000" uses the first group name alone; otherwise the key is the
     * first group plus the "!@#" separator, with the shared education group name appended for
     * education and certificate rows that have a second group. Other rows end with the bare
     * separator, and splitting drops the trailing empty part, so drawInfoGroup sees only the first
     * group.
     */
    private String getFullGroupName(DynamicObject dynamicObject) {
        if ("0000".equals(dynamicObject.getString("firstgroupnum"))) {
            return dynamicObject.getString("firstgroup");
        }
        StringBuilder sb = new StringBuilder();
        sb.append(dynamicObject.getString("firstgroup"));
        sb.append("!@#");
        String entityName = dynamicObject.getString("entityname");
        String secondName = dynamicObject.getString("secondgroup");
        if (("hrpi_pereduexp".equals(entityName) || "hrpi_pereduexpcert".equals(entityName)) && HRStringUtils.isNotEmpty(secondName)) {
            secondName = this.getEduexpGroupName();
            sb.append(secondName);
        }
        return sb.toString();
    }

    /**
     * The name is kept in the page cache, and the certificate links are loaded into each plugin
     * instance when an education row exists; education and certificate rows share one second-group
     * name taken from an education row.
     */
    private String getEduexpGroupName() {
        String name = this.getPageCache().get("eduexpName");
        if (HRStringUtils.isNotEmpty(name)) {
            if (eduAssociationMap.isEmpty()) {
                DynamicObjectCollection entries = this.getModel().getEntryEntity("entryentity");
                if (entries.stream().anyMatch(val -> "hrpi_pereduexp".equals(val.getString("entityname")))) {
                    findEduAssociation(entries);
                }
            }
            return name;
        }
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("entryentity");
        Optional<DynamicObject> optional =
                dynamicObjects.stream().filter(val -> "hrpi_pereduexp".equals(val.getString("entityname"))).findAny();
        if (optional.isPresent()) {
            name = optional.get().getString("secondgroup");
            findEduAssociation(dynamicObjects);
        } else {
            // Without any education row a localized default name is used and no certificate links
            // are loaded, so certificate rows keep their own data ids.
            name = ResManager.loadKDString("教育经历", "InfoApprovalMobEdit_3", "hr-hspm-formplugin", new Object[0]);
        }
        this.getPageCache().put("eduexpName", name);
        return name;
    }

    /**
     * Fills eduAssociationMap and eduAssociationTypeMap with one batched query over all
     * certificate data ids in the entry; an empty id set returns without querying.
     */
    private void findEduAssociation(DynamicObjectCollection dynamicObjects) {
        this.getModel().getEntryEntity("entryentity");
        Set<Long> set = dynamicObjects.stream().filter(val -> "hrpi_pereduexpcert".equals(val.getString("entityname")))
                .map(val -> val.getLong("dataid")).collect(Collectors.toSet());
        if (CollectionUtils.isEmpty(set)) {
            return;
        }
        QFilter filter = new QFilter("id", "in", set);
        DynamicObject[] datas = PEREDUEXPCERT_HELPER.query("certtype.name,pereduexp", new QFilter[] {filter});
        if (datas != null && datas.length > 0) {
            for (DynamicObject data : datas) {
                eduAssociationMap.put(data.getLong("id"), data.getLong("pereduexp.id"));
                ILocaleString localeString = data.getLocaleString("certtype.name");
                // Type names are stored only when the certificate type has a name, so createItem
                // falls back to the row's display name otherwise.
                if (localeString != null) {
                    eduAssociationTypeMap.put(data.getLong("id"), localeString.getLocaleValue());
                }
            }
        }
    }

    /**
     * Root panel that wraps its children at full width; drawInfoGroup adds every group panel to
     * it.
     */
    private FlexPanelAp getContainer() {
        return new HRFlexPanelAp.Builder("info_group_show").setName("info_group_show").setWrap(true).setGrow(1).setShrink(1).setWidth("100%")
                .build();
    }

    /**
     * Opens hspm_infodetailmob once per collected key, embedded in the container of that key and
     * passed its items, the flag and the bill status. For bill status G or C the detail opens in
     * view status; otherwise the parameter's default status applies.
     */
    private void showTargetGroup(Map<String, List<Map<String, Object>>> targetKeyMap, boolean isMyInfoapproval) {
        String billStatus = (String) getModel().getValue("billstatus");
        boolean viewStatus = "G".equals(billStatus) || "C".equals(billStatus) || isMyInfoapproval();
        for (Map.Entry<String, List<Map<String, Object>>> entry : targetKeyMap.entrySet()) {
            MobileFormShowParameter showParameter = new MobileFormShowParameter();
            showParameter.getOpenStyle().setShowType(ShowType.InContainer);
            showParameter.getOpenStyle().setTargetKey(entry.getKey());
            showParameter.setCustomParam("data", entry.getValue());
            showParameter.setCustomParam("isMyInfoapproval", isMyInfoapproval);
            showParameter.setCustomParam("billstatus", getModel().getValue("billstatus"));
            showParameter.setFormId("hspm_infodetailmob");
            if (viewStatus) {
                showParameter.setStatus(OperationStatus.VIEW);
            }
            getView().showForm(showParameter);
        }
    }

    /**
     * Splits the group key back into the first name and an optional second name and adds panels
     * per data record. Single-row records share one panel per first group held in
     * groupNameFlexMap, with labels hidden; other records each get their own three-level panel
     * keyed by the second name, or the first, with a running index when the group has several
     * records. Example: group "Family!@#" with records 5 and 9 gives keys "Family1" and "Family2".
     */
    private FlexPanelAp drawInfoGroup(Map.Entry<String, Map<Long, Map<String, List<Map<String, Object>>>>> group, FlexPanelAp containerFlex,
                                      Map<String, ContainerAp> groupNameFlexMap, Map<String, List<Map<String, Object>>> targetKeyMap) {
        String[] groups = group.getKey().split("!@#");
        String firstGroupName = groups[0];

        Map<Long, Map<String, List<Map<String, Object>>>> groupData = group.getValue();
        // 递增计数，用于生成唯一的控件标识
        long simulateRandomNum = System.currentTimeMillis();

        int index = 1;
        // When the group has more than one record, keys and labels get the index suffix.
        boolean more = groupData.size() > 1;
        for (Map.Entry<Long, Map<String, List<Map<String, Object>>>> entry : groupData.entrySet()) {

            // A record counts as single-row when its id is one of the shared ids recorded by
            // getDataId, checked across all groups.
            boolean isSingleRow = singleRowCommonId.containsValue(entry.getKey());
            FlexPanelAp firstGroupFlex;
            String flexName;
            String isShowLabel;
            if (isSingleRow) {
                // Panels built for the first single-row record of a first group are reused by the
                // later ones.
                firstGroupFlex = (FlexPanelAp) groupNameFlexMap.get(firstGroupName);
                if (firstGroupFlex == null) {
                    firstGroupFlex = createContainer(firstGroupName, firstGroupName);
                    FlexPanelAp flexPanelAp = InfoApprovalMobEdit.createContainer(firstGroupName, firstGroupName);
                    FlexPanelAp childPanelAp = InfoApprovalMobEdit.createContainer(firstGroupName, firstGroupName);
                    flexPanelAp.getItems().add(childPanelAp);
                    childPanelAp.getItems().add(firstGroupFlex);
                    groupNameFlexMap.put(firstGroupName, firstGroupFlex);
                    containerFlex.getItems().add(flexPanelAp);
                }
                flexName = firstGroupName;
                isShowLabel = "false";
            } else {
                String gName = groups.length > 1 && HRStringUtils.isNotEmpty(groups[1]) ? groups[1] : groups[0];
                String key = more ? gName + index : gName;

                firstGroupFlex = createContainer(key, key);
                FlexPanelAp flexPanelAp = InfoApprovalMobEdit.createContainer(key, key);
                flexName = key;

                FlexPanelAp childPanelAp = InfoApprovalMobEdit.createContainer(key, key);
                flexPanelAp.getItems().add(childPanelAp);
                childPanelAp.getItems().add(firstGroupFlex);
                containerFlex.getItems().add(flexPanelAp);
                isShowLabel = "true";
            }

            Map<String, List<Map<String, Object>>> gData = entry.getValue();
            // 处理文本字段
            List<Map<String, Object>> textData = gData.get("text");
            if (!CollectionUtils.isEmpty(textData)) {

                // Inside the shared single-row panel the second group name is shown as a label,
                // since the panel itself carries only the first group name.
                if (isSingleRow && groups.length > 1 && HRStringUtils.isNotEmpty(groups[1])) {
                    String labelName = more ? groups[1] + index : groups[1];
                    LabelAp secondGroupLabel = createLabel(group.getKey() + simulateRandomNum++, labelName);
                    firstGroupFlex.getItems().add(secondGroupLabel);
                }

                // The data panel key joins "text", the full group key and the counter, so each
                // record's panel gets a distinct key within this call.
                String key = "text" + group.getKey() + simulateRandomNum++;
                FlexPanelAp showDataFlex = this.createContainer(key, key);
                firstGroupFlex.getItems().add(showDataFlex);
                // The same item maps go to the detail form through targetKeyMap, carrying the
                // panel name and whether a label is shown.
                textData.forEach(map -> map.put("flexName", flexName));
                textData.forEach(map -> map.put("isShowLabel", isShowLabel));
                targetKeyMap.put(key, textData);
            }
            // The index advances only when suffixes are in use.
            if (more) {
                index++;
            }
        }

        return containerFlex;
    }

    /**
     * Copies the row's ids, flags and converted old and new display values into a map for the
     * detail form. Returns an empty map when both display values are non-empty and equal, which
     * beforeBindData skips; two empty values still produce an item. Example: old "A" and new "A"
     * are dropped, while old "" and new "B" are kept.
     */
    private Map<String, Object> createItem(DynamicObject dynamicObject, boolean isText) {
        Map<String, Object> item = new HashMap<>(16);
        item.put("entryid", dynamicObject.get("id"));
        item.put("isnew", dynamicObject.getBoolean("isnew"));
        item.put("isdel", dynamicObject.getBoolean("isdel"));

        String entityName = dynamicObject.getString("entityname");
        String fieldName = dynamicObject.getString("fieldname");
        String fieldType = dynamicObject.getString("fieldtype");
        String extraInfo = dynamicObject.getString("extrainfo");
        item.put("fieldtype", fieldType);
        item.put("entityname", entityName);
        item.put("fieldname", fieldName);

        // Values are converted to display strings by entity, field, type and extra info first, so
        // the comparison below is on what the user would see.
        String newValue = ValueConvertHelper.showString(entityName, fieldName, fieldType, extraInfo, dynamicObject.getString("newvalue"));
        item.put("newvalue", newValue);

        String oldValue = ValueConvertHelper.showString(entityName, fieldName, fieldType, extraInfo, dynamicObject.getString("oldvalue"));
        if (HRStringUtils.isNotEmpty(newValue) && HRStringUtils.isNotEmpty(oldValue) && newValue.equals(oldValue)) {
            return Maps.newHashMap();
        }
        item.put("oldvalue", oldValue);

        item.put("change", dynamicObject.get("change"));
        item.put("status", dynamicObject.get("status"));
        item.put("reason", dynamicObject.get("reason"));
        item.put("firstgroupnum", dynamicObject.get("firstgroupnum"));
        Long dataId = dynamicObject.getLong("dataid");
        item.put("dataid", dataId);
        item.put("id", dynamicObject.getPkValue());
        // Text items take the row display name; attachment items use the certificate type name for
        // certificate rows when one was loaded, otherwise the row display name.
        if (isText) {
            item.put("displayname", dynamicObject.get("displayname"));
            item.put("isAttachment", false);
        } else {
            item.put("isAttachment", true);
            String typeName;
            if ("hrpi_pereduexpcert".equals(entityName) && HRStringUtils.isNotEmpty(typeName = eduAssociationTypeMap.get(dataId))) {
                item.put("displayname", typeName);
            } else {
                item.put("displayname", dynamicObject.get("displayname"));
            }
        }
        return item;
    }

    /**
     * Builds a fixed-style label for second-group headings; the caller supplies a key made
     * distinct with its counter.
     */
    private LabelAp createLabel(String key, String name) {
        LabelAp labelAp = new HRLabelAp.Builder(key)
                .setShrink(1)
                .setGrow(0)
                .setName(name)
                .setForeColor("#212121")
                .setBackColor("#F2F2F2")
                .setFontSize(14)
                .setPaddingTop("5px")
                .setPaddingBottom("5px")
                .setMarginTop("2px")
                .setMarginBottom("12px")
                .build();
        return labelAp;
    }

    /**
     * Column-direction, full-width flex panel used for every group, child and data panel that
     * drawInfoGroup builds.
     */
    public static FlexPanelAp createContainer(String key, String name) {
        FlexPanelAp containerAp =
                new HRFlexPanelAp.Builder(key).setName(name).setGrow(1).setShrink(0).setDirection("column").setJustifyContent("flex-start")
                        .setMarginTop("3px").setWidth("100%").build();
        return containerAp;
    }
}
