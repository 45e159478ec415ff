/*
 * The base of the employee file's card views: one tab of the file, one card per record. Before
 * binding, the subclass reads its records (prefixHandlerBeforeBindData, through setChildFieldVo,
 * queryAndAssDataFromDb and defineSpecial); then the base draws one card per record with a label
 * per field, placed by the card fields (time, head, text, content, extra, status), passing each
 * label through the hooks customChangeLabelValue, createLabel and customChangeLabelStyle. Each
 * card also gets the clickable labels of the prefixes defineSpecial set, and the card view gets
 * the front-end settings. The "cancel" and "do_revise" operations ask for confirmation first; a
 * confirmed cancel returns to view, a confirmed revise opens the person revise page, unless the
 * subclass answers it itself.
 */
package kd.sdk.hr.hspm.formplugin.web.file.ermanfile.base;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hspm.business.revise.helper.PersonReviseHelper;
import kd.sdk.hr.hspm.business.service.AttacheHandlerService;
import kd.sdk.hr.hspm.common.ext.file.CardBindDataDTO;
import kd.sdk.hr.hspm.common.vo.AfterCreatVo;
import kd.sdk.hr.hspm.common.vo.BeforeCreatVo;
import kd.sdk.hr.hspm.common.vo.CardViewCompareVo;
import kd.sdk.hr.hspm.common.vo.DefineSpecialVo;
import kd.sdk.hr.hspm.common.vo.FieldTransVo;
import kd.sdk.hr.hspm.common.vo.PreBindDataVo;
import kd.sdk.hr.hspm.common.vo.QueryDbVo;
import kd.sdk.hr.hspm.common.vo.TextColorVo;
import kd.sdk.hr.hspm.formplugin.web.file.ermanfile.drawutil.ApCreateUtils;

public abstract class AbstractCardDrawEdit extends AbstractFormPlugin {
    /** Places of a card, in drawing order; labels of the last three read "name：value". */
    private static final List<String> PLACES = List.of("time", "head", "status", "text", "content", "extra");

    /** The front-end settings of the card view; defineSpecial fills it. */
    private final Map<String, Object> timeMap = new LinkedHashMap<>(16);
    /** The card fields and the records read, as the subclass left them before binding. */
    private CardViewCompareVo compareVo;
    private Map<String, Object> tabMap = new HashMap<>(16);
    private List<Map<String, Object>> dataList = new ArrayList<>();
    /** The card fields the tab shows, from the last setChildFieldVo. */
    private Set<String> shownFields = new LinkedHashSet<>();

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        timeMap.clear();
        compareVo = null;
        dataList = new ArrayList<>();
        shownFields = new LinkedHashSet<>();
        if (prefixHandlerBeforeBindData(e) != null) {
            drawCards();
        }
    }

    /** The show parameter and the tab's data map: the JSON of the "params" custom param. */
    protected PreBindDataVo prefixHandlerBeforeBindData(EventObject args) {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        tabMap = AttacheHandlerService.getInstance().getPageCustomParam(formShowParameter, getView().getEntityId());
        return new PreBindDataVo(formShowParameter, tabMap);
    }

    /**
     * The fields to read for the card fields: each once, in place order, and of the head, text,
     * content and extra fields only those the tab shows (all, when the tab lists none).
     */
    protected List<String> setChildFieldVo(FieldTransVo fieldTransVo) {
        compareVo = fieldTransVo.getCompareVo();
        Map<String, Map<String, Object>> shown = tabFields(fieldTransVo.getDataMap());
        List<String> fields = new ArrayList<>();
        for (String place : PLACES) {
            for (String field : fieldsOf(place)) {
                boolean always = "time".equals(place) || "status".equals(place);
                if (!fields.contains(field) && (always || shown.isEmpty() || shown.containsKey(field))) {
                    fields.add(field);
                }
            }
        }
        shownFields = new LinkedHashSet<>(fields);
        return fields;
    }

    /** Extension point: a subclass may change the card fields or the query before it runs. */
    protected void childPointModify(CardBindDataDTO cardBindDataDTO) {
    }

    protected Map<String, Object> getTimeMap() {
        return timeMap;
    }

    /**
     * Reads the current versions of the records with the fields and "id", in the order given, and
     * keeps them for the cards: one map a record, a base data field as its name with its id under
     * "field_id".
     */
    protected List<Map<String, Object>> queryAndAssDataFromDb(QueryDbVo queryDbVo) {
        Set<String> fields = new LinkedHashSet<>(queryDbVo.getFields());
        fields.add("id");
        List<QFilter> filters = new ArrayList<>();
        Collections.addAll(filters, queryDbVo.getFilters());
        filters.add(new QFilter("iscurrentversion", "=", "1"));
        DynamicObject[] rows = new HRBaseServiceHelper(queryDbVo.getEntityId())
                .query(String.join(",", fields), filters.toArray(new QFilter[0]), queryDbVo.getOrderBy());
        dataList = new ArrayList<>();
        for (DynamicObject row : rows) {
            Map<String, Object> data = new HashMap<>(16);
            for (String field : fields) {
                Object value = row.get(field);
                if (value instanceof DynamicObject) {
                    data.put(field + "_id", ((DynamicObject) value).getPkValue());
                    value = ((DynamicObject) value).getString("name");
                }
                data.put(field, value);
            }
            dataList.add(data);
        }
        return dataList;
    }

    /** Puts the settings into the card view's front-end settings and gives them for more. */
    protected Map<String, Object> defineSpecial(DefineSpecialVo defineSpecialVo) {
        timeMap.put("timeline", defineSpecialVo.isTimeLine());
        timeMap.put("headprefix", defineSpecialVo.getHeadPrefix());
        timeMap.put("viewprefix", defineSpecialVo.getViewPrefix());
        timeMap.put("editprefix", defineSpecialVo.getEditPrefix());
        timeMap.put("delprefix", defineSpecialVo.getDelPrefix());
        timeMap.values().removeIf(value -> value == null);
        return timeMap;
    }

    /** Hook: may change the label texts in relMap; whether it changed one. */
    protected boolean customChangeLabelValue(BeforeCreatVo beforeCreatVo) {
        return false;
    }

    /** Hook: true when the subclass makes (or leaves out) the label itself, so none is drawn. */
    protected boolean createLabel(BeforeCreatVo beforeCreatVo) {
        return false;
    }

    /** Hook: may restyle a label just made. */
    protected void customChangeLabelStyle(AfterCreatVo afterCreatVo) {
    }

    protected void setLabelColorStyle(TextColorVo textColorVo) {
        LabelAp fieldAp = textColorVo.getFieldAp();
        fieldAp.setForeColor(textColorVo.getColor());
        fieldAp.setBackColor(textColorVo.getBgColor());
        fieldAp.setWidth(new LocaleString(textColorVo.getWidth()));
        fieldAp.setStyle(textColorVo.getStyle());
    }

    /** The display text of a field's value: "" for none, 是/否, a date as yyyy-MM-dd. */
    protected String transferType(String field, Map<String, Object> dataMap) {
        Object value = dataMap.get(field);
        if (value == null) {
            return "";
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? ResManager.loadKDString("是", "AbstractCardDrawEdit_13", "hr-hspm-formplugin")
                    : ResManager.loadKDString("否", "AbstractCardDrawEdit_12", "hr-hspm-formplugin");
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) value);
        }
        return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : String.valueOf(value);
    }

    /** The revise page the card's revise opens; none here. */
    protected String getOpenPageName() {
        return null;
    }

    /** The entity the card shows, handed to the revise page. */
    protected String getEntityName() {
        return getView().getEntityId();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
        if ("cancel".equals(operateKey)) {
            args.setCancel(true);
            getView().showConfirm(ResManager.loadKDString("是否放弃本次修改？", "AbstractCardDrawEdit_2", "sdk-hr"),
                    MessageBoxOptions.YesNo, new ConfirmCallBackListener("cancel", this));
        } else if ("do_revise".equals(operateKey)) {
            args.setCancel(true);
            getView().showConfirm(ResManager.loadKDString("修订将直接更正历史数据，是否继续？", "AbstractCardDrawEdit_3", "sdk-hr"),
                    MessageBoxOptions.YesNo, new ConfirmCallBackListener("do_revise", this));
        }
    }

    /**
     * A confirmed cancel goes back to view, releases the lock held on the parent view and
     * refreshes; a confirmed revise takes the person's revise lock and opens the revise page modal.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if ("cancel".equals(messageBoxClosedEvent.getCallBackId()) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            getView().setStatus(OperationStatus.VIEW);
            MutexHelper.release(getView().getParentView());
            getView().invokeOperation("refresh");
            return;
        }
        if (!"do_revise".equals(messageBoxClosedEvent.getCallBackId()) || messageBoxClosedEvent.getResult() != MessageBoxResult.Yes) {
            return;
        }
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        Long personId = HRJSONUtils.getLongValOfCustomParam(customParams.get("person"));
        String mutexErrMsg = PersonReviseHelper.doMutex(personId, getOpenPageName());
        if (HRStringUtils.isNotEmpty(mutexErrMsg)) {
            getView().showErrorNotification(mutexErrMsg);
            return;
        }
        String groupName = (String) AttacheHandlerService.getInstance()
                .getPageCustomParam(getView().getFormShowParameter(), getView().getEntityId()).get("groupname");
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setFormId("hspm_personrevise");
        showParameter.setCaption(String.format(ResManager.loadKDString("%1$s的%2$s修订", "AbstractCardDrawEdit_19", "sdk-hr"),
                customParams.get("name"), groupName));
        showParameter.setCustomParam("groupname", groupName);
        showParameter.setCustomParam("name", customParams.get("name"));
        showParameter.setCustomParam("formSource", "nodata_from_ermafile");
        showParameter.setCustomParam("entityname", getEntityName());
        showParameter.setCustomParam("employeeid", HRJSONUtils.getLongValOfCustomParam(customParams.get("employee")));
        showParameter.setCustomParam("ermanfileid", HRJSONUtils.getLongValOfCustomParam(customParams.get("erfileid")));
        showParameter.setCustomParam("personid", personId);
        showParameter.setCustomParam("reviseentityname", getOpenPageName());
        showParameter.setCustomParam("reviserecordid", ORM.create().genLongId("hrpi_reviserecord"));
        getView().showForm(showParameter);
    }

    /**
     * One flex panel "card_<id>" a record, holding a label for each field the tab shows (in its
     * first place) and the clickable labels of the prefixes; then the card view's settings with
     * the count of cards.
     */
    private void drawCards() {
        for (Map<String, Object> data : dataList) {
            String id = String.valueOf(data.get("id"));
            FlexPanelAp cardAp = new FlexPanelAp();
            cardAp.setKey("card_" + id);
            Set<String> drawn = new HashSet<>();
            for (String place : PLACES) {
                for (String field : fieldsOf(place)) {
                    if (shownFields.contains(field) && data.containsKey(field) && drawn.add(field)) {
                        drawLabel(place, field, id, data, cardAp.getItems());
                    }
                }
            }
            Set<String> clickKeys = new LinkedHashSet<>();
            for (String prefix : List.of("headprefix", "viewprefix", "editprefix", "delprefix")) {
                String key = timeMap.containsKey(prefix) ? timeMap.get(prefix) + id : null;
                if (key != null && clickKeys.add(key)) {
                    String text = "viewprefix".equals(prefix) ? ResManager.loadKDString("查看", "AbstractCardDrawEdit_6", "sdk-hr")
                            : "delprefix".equals(prefix) ? ResManager.loadKDString("删除", "AbstractCardDrawEdit_7", "sdk-hr")
                            : ResManager.loadKDString("编辑", "AbstractCardDrawEdit_8", "sdk-hr");
                    cardAp.getItems().add(ApCreateUtils.createLabelAp(key, text));
                }
            }
            getView().createControlIndex(List.of(cardAp.buildRuntimeControl()));
            getView().updateControlMetadata(cardAp.getKey(), cardAp.createControl());
            addClickListeners(clickKeys.toArray(new String[0]));
        }
        ControlAp settingAp = new ControlAp();
        settingAp.setKey("cardview");
        timeMap.forEach(settingAp::setProperty);
        settingAp.setProperty("count", dataList.size());
        getView().updateControlMetadata(settingAp.getKey(), settingAp.createControl());
    }

    private void drawLabel(String place, String field, String id, Map<String, Object> data, List<ControlAp> items) {
        Map<String, Object> config = tabFields(tabMap).get(field);
        Object displayName = config == null || config.get("displayname") == null ? field : config.get("displayname");
        Map<String, Object> labMap = new HashMap<>(4);
        labMap.put("number", field);
        labMap.put("displayname", displayName);
        String value = transferType(field, data);
        Map<String, String> relMap = new HashMap<>(4);
        relMap.put(field, PLACES.indexOf(place) < PLACES.indexOf("text") ? value
                : displayName + "：" + (HRStringUtils.isEmpty(value) ? "-" : value));
        BeforeCreatVo beforeCreatVo = new BeforeCreatVo(data, labMap, relMap, place);
        customChangeLabelValue(beforeCreatVo);
        if (createLabel(beforeCreatVo)) {
            return;
        }
        LabelAp labelAp = ApCreateUtils.createLabelAp(field + "_" + id, relMap.get(field));
        customChangeLabelStyle(new AfterCreatVo(labMap, new Style(), labelAp));
        items.add(labelAp);
    }

    private List<String> fieldsOf(String place) {
        String fields = compareVo == null ? null : "time".equals(place) ? compareVo.getTimeFields()
                : "head".equals(place) ? compareVo.getHeadFields() : "status".equals(place) ? compareVo.getStatusField()
                : "text".equals(place) ? compareVo.getTextFields() : "content".equals(place) ? compareVo.getContentFields()
                : compareVo.getExtraFields();
        List<String> list = new ArrayList<>();
        for (String field : HRStringUtils.isEmpty(fields) ? new String[0] : fields.split(",")) {
            if (!field.trim().isEmpty()) {
                list.add(field.trim());
            }
        }
        return list;
    }

    /** The fields the tab shows, by number, from its "groups" and their "fields". */
    @SuppressWarnings("unchecked")
    private static Map<String, Map<String, Object>> tabFields(Map<String, Object> dataMap) {
        Map<String, Map<String, Object>> fields = new HashMap<>(16);
        Object groups = dataMap == null ? null : dataMap.get("groups");
        if (groups instanceof List) {
            for (Map<String, Object> group : (List<Map<String, Object>>) groups) {
                Object list = group.get("fields");
                if (list instanceof List) {
                    ((List<Map<String, Object>>) list).forEach(field -> fields.put(String.valueOf(field.get("number")), field));
                }
            }
        }
        return fields;
    }
}
