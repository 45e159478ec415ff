package kd.sdk.hr.hspm.formplugin.mobile.file.base;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.control.HRFlexPanelAp;
import kd.hr.hbp.common.control.HRLabelAp;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.hr.hspm.common.utils.ParamAnalysisUtil;

/**
 * @Description 移动端信息组表单：按布局（自定义参数 params：groups → fields，字段 number、所属实体 pnumber、displayname）
 * 绘制字段，从库中取值，保存（可跨实体）。字段标识为实体字段名；跨实体（across_entity）时为“实体-字段”。
 * 记录按关联字段（如 person，缓存为 relfield）或自定义参数 pkid 取得，其 id 缓存在页面（实体_pkid）
 */
public abstract class AbstractMobileFormDrawEdit extends AbstractMobFormPlugin {

    /**
     * 编辑、保存按钮
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btn_edit", "btn_save");
    }

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs args) {
        List<Map<String, Object>> groups = getGroups((FormShowParameter) args.getSource());
        FlexPanelAp flexPanelAp = new HRFlexPanelAp.Builder("containerflex").setDirection("column").setWidth("100%").build();
        for (int index = 0; index < groups.size(); index++) {
            drawFormTitleFlex(index, groups, flexPanelAp, groups.size() > 1);
            for (Map<String, Object> field : ParamAnalysisUtil.getFields(groups.get(index))) {
                flexPanelAp.getItems().add(new HRLabelAp.Builder(fieldKey(field)).setName((String) field.get("displayname")).build());
            }
        }
        args.getItems().add(flexPanelAp.createControl());
    }

    /**
     * 分组标题，需要时（多个分组）绘制
     */
    protected void drawFormTitleFlex(int index, List<Map<String, Object>> groups, FlexPanelAp flexPanelAp, boolean isNeedTitle) {
        if (isNeedTitle) {
            flexPanelAp.getItems().add(new HRLabelAp.Builder("title_" + index).setName((String) groups.get(index).get("gname"))
                    .setFontSize(16).setForeColor("#212121").build());
        }
    }

    /**
     * 弹窗（isdia，保存后关闭）与表单（保存后转为查看）的差异；跨实体时含 across_entity
     */
    protected Map<String, Object> diffDialogOrForm() {
        Map<String, Object> diffMap = new HashMap<>(4);
        diffMap.put("isdia", Boolean.TRUE);
        return diffMap;
    }

    /**
     * 取记录（按关联字段 relField 的同名自定义参数，或按自定义参数 pkid）的值到布局中该实体的字段
     */
    protected void setValueFromDb(FormShowParameter formShowParameter, String entity, String relField) {
        DynamicObject row;
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        if (HRStringUtils.isNotEmpty(relField)) {
            Long relId = HRJSONUtils.getLongValOfCustomParam(formShowParameter.getCustomParam(relField));
            row = helper.queryOne(new QFilter[]{new QFilter(relField + ".id", "=", relId), new QFilter("iscurrentversion", "=", "1")});
            getPageCache().put("relfield", relField);
        } else {
            Long pkId = HRJSONUtils.getLongValOfCustomParam(formShowParameter.getCustomParam("pkid"));
            row = pkId == null ? null : helper.loadSingle(pkId);
        }
        if (row != null) {
            getPageCache().put(entity + "_pkid", String.valueOf(row.getPkValue()));
        }
        for (Map<String, Object> field : getFields(formShowParameter, entity)) {
            getModel().getDataEntity().set(fieldKey(field), row == null ? null : row.get(property(field)));
        }
        getModel().setDataChanged(true);
    }

    /**
     * 按实体保存布局中的字段：已取得的记录更新，没有的新增（带关联字段）
     */
    public void acrossEntitySaveOrUpdate() {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Map<String, List<Map<String, Object>>> entityFields = new LinkedHashMap<>();
        for (Map<String, Object> group : getGroups(formShowParameter)) {
            for (Map<String, Object> field : ParamAnalysisUtil.getFields(group)) {
                entityFields.computeIfAbsent((String) field.get("pnumber"), k -> new ArrayList<>()).add(field);
            }
        }
        Map<String, Object> resultMap = new HashMap<>(8);
        for (Map.Entry<String, List<Map<String, Object>>> entry : entityFields.entrySet()) {
            String entity = entry.getKey();
            HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
            String pkId = getPageCache().get(entity + "_pkid");
            DynamicObject row = pkId == null ? null : helper.loadSingle(Long.valueOf(pkId));
            if (row == null) {
                row = newRow(entity, formShowParameter, getPageCache().get("relfield"));
            }
            for (Map<String, Object> field : entry.getValue()) {
                row.set(property(field), getModel().getValue(fieldKey(field)));
            }
            Object savedId = helper.saveOne(row);
            getPageCache().put(entity + "_pkid", String.valueOf(savedId));
            resultMap.put(entity, savedId);
        }
        getModel().setDataChanged(false);
        getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "AbstractMobileFormDrawEdit_0", "sdk-hr"));
        if (Boolean.TRUE.equals(diffDialogOrForm().get("isdia"))) {
            closeView(getView(), resultMap, getView().getParentView());
        } else {
            getView().setStatus(OperationStatus.VIEW);
            formShowParameter.setCustomParam("cus_status", "cus_view");
        }
    }

    /**
     * 按页面数据新增实体的一条记录（pkid 为 0 时取新 id）；返回 success、pkid
     */
    protected Map<String, Object> addAttachData(String pkid, String entity, IFormView view, DynamicObject pageDy, boolean closeView) {
        DynamicObject row = newRow(entity, view.getFormShowParameter(), "person");
        row.set("id", Long.valueOf(pkid));
        return saveFields(entity, view, row, pageDy, closeView);
    }

    /**
     * 按页面数据更新自定义参数 pkid 的记录；返回 success、pkid
     */
    protected Map<String, Object> updateAttachData(String entity, IFormView view, boolean closeView, String type) {
        Long pkId = HRJSONUtils.getLongValOfCustomParam(view.getFormShowParameter().getCustomParam("pkid"));
        return saveFields(entity, view, new HRBaseServiceHelper(entity).loadSingle(pkId), view.getModel().getDataEntity(), closeView);
    }

    private Map<String, Object> saveFields(String entity, IFormView view, DynamicObject row, DynamicObject pageDy, boolean closeView) {
        for (Map<String, Object> field : getFields(view.getFormShowParameter(), entity)) {
            row.set(property(field), pageDy.get(fieldKey(field)));
        }
        Map<String, Object> resultMap = new HashMap<>(4);
        resultMap.put("success", Boolean.TRUE);
        resultMap.put("pkid", new HRBaseServiceHelper(entity).saveOne(row));
        if (closeView) {
            closeView(view, resultMap, view.getParentView());
        }
        return resultMap;
    }

    /**
     * 保存成功：结果中记下记录 id（新增时为保存所得的 id），提示成功
     */
    protected void successAfterSave(Long pkid, Map<String, Object> resultMap, String attachField, String entity) {
        if (pkid != null && pkid != 0L) {
            resultMap.put("pkid", pkid);
        }
        getPageCache().put(entity + "_pkid", String.valueOf(resultMap.get("pkid")));
        getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "AbstractMobileFormDrawEdit_0", "sdk-hr"));
    }

    /**
     * 把结果交给父页面并关闭
     */
    protected void closeView(IFormView view, Map<String, Object> resultMap, IFormView parentView) {
        view.returnDataToParent(resultMap);
        view.close();
        if (parentView != null) {
            parentView.updateView();
        }
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> getGroups(FormShowParameter formShowParameter) {
        String params = formShowParameter.getCustomParam("params");
        return HRStringUtils.isEmpty(params) ? new ArrayList<>() : ParamAnalysisUtil.getGroups(SerializationUtils.fromJsonString(params, Map.class));
    }

    private List<Map<String, Object>> getFields(FormShowParameter formShowParameter, String entity) {
        List<Map<String, Object>> fields = new ArrayList<>();
        for (Map<String, Object> group : getGroups(formShowParameter)) {
            ParamAnalysisUtil.getFields(group).stream().filter(field -> entity.equals(field.get("pnumber"))).forEach(fields::add);
        }
        return fields;
    }

    /**
     * 新记录：带关联字段（同名自定义参数给出 id）并为当前版本
     */
    private DynamicObject newRow(String entity, FormShowParameter formShowParameter, String relField) {
        DynamicObject row = new HRBaseServiceHelper(entity).generateEmptyDynamicObject();
        Long relId = relField == null ? null : HRJSONUtils.getLongValOfCustomParam(formShowParameter.getCustomParam(relField));
        if (relId != null) {
            DynamicObject rel = new DynamicObject(new DynamicObjectType(relField));
            rel.set("id", relId);
            row.set(relField, rel);
        }
        row.set("iscurrentversion", Boolean.TRUE);
        return row;
    }

    private static String property(Map<String, Object> field) {
        String number = (String) field.get("number");
        return number.substring(number.indexOf('-') + 1);
    }

    private String fieldKey(Map<String, Object> field) {
        return diffDialogOrForm().get("across_entity") != null ? field.get("pnumber") + "-" + property(field) : property(field);
    }
}
