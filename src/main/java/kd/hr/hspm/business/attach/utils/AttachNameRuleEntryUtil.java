package kd.hr.hspm.business.attach.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.CardEntry;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hspm.business.attach.enums.AttachNameRuleEntryTypeEnum;

/**
 * @Description 附件命名规则分录工具：按属性类型布局分录行、增删行、弹出格式/值属性选择界面并回填、生成示例名称
 */
public class AttachNameRuleEntryUtil {
    private static final String ENTRY = "entryentity";
    private static final String ATTRIBUTE_TYPE = "attributetype";
    private static final String FIX_VAL = "fixval";
    private static final String CUSTOM_VAL = "customval";
    private static final String VALUE_ATTRIBUTE = "valueatribute";
    private static final String VALUE_ATTRIBUTE_SHOW = "valueatributeshow";
    private static final String FORMAT = "format";
    /** 值属性选择界面：按行的属性类型列出人员或标准附件类型的字段，返回 {value, text} */
    private static final String VALUE_ATTRIBUTE_FORM = "hspm_namerulefield";
    /** 格式选择界面：返回 {value} */
    private static final String FORMAT_FORM = "hspm_nameruleformat";
    private static final String[] SPLIT_SIGNS = {"_", "-", "#"};

    private final AbstractFormPlugin plugin;
    private final IDataModel model;

    public AttachNameRuleEntryUtil(AbstractFormPlugin plugin, IDataModel model) {
        this.plugin = plugin;
        this.model = model;
    }

    public void initComboEditForSplitsign(String fieldKey) {
        List<ComboItem> items = new ArrayList<>(SPLIT_SIGNS.length);
        for (String sign : SPLIT_SIGNS) {
            items.add(new ComboItem(new LocaleString(sign), sign));
        }
        ComboEdit comboEdit = plugin.getView().getControl(fieldKey);
        comboEdit.setComboItems(items);
    }

    /**
     * Gives the row the type (making the row when the entry does not reach it yet) and shows only
     * the fields of that type: fixed text, the value attribute and its format, or the custom value.
     */
    public void formatEntry(int row, String typeStr) {
        if (model.getEntryRowCount(ENTRY) <= row) {
            model.createNewEntryRow(ENTRY);
        }
        if (!typeStr.equals(String.valueOf(model.getValue(ATTRIBUTE_TYPE, row)))) {
            model.setValue(ATTRIBUTE_TYPE, typeStr, row);
        }
        boolean attributeType = AttachNameRuleEntryTypeEnum.TYPE_PERSON_FIELD.getTypeStr().equals(typeStr)
                || AttachNameRuleEntryTypeEnum.TYPE_ITEM_FIELD.getTypeStr().equals(typeStr);
        CardEntry cardEntry = plugin.getView().getControl(ENTRY);
        cardEntry.setChildVisible(AttachNameRuleEntryTypeEnum.TYPE_FIX_TEXT.getTypeStr().equals(typeStr), row, FIX_VAL);
        cardEntry.setChildVisible(attributeType, row, VALUE_ATTRIBUTE_SHOW, FORMAT);
        cardEntry.setChildVisible(AttachNameRuleEntryTypeEnum.TYPE_CUS_FIELD.getTypeStr().equals(typeStr), row, CUSTOM_VAL);
    }

    /**
     * Numbers the rows 1..n in their order; this is no user edit, so no change event is raised.
     */
    public void rebuildCodeRuleSeq() {
        model.beginInit();
        for (int row = 0; row < model.getEntryRowCount(ENTRY); row++) {
            model.setValue("seq", row + 1, row);
        }
        model.endInit();
    }

    public void addEntry() {
        int row = model.createNewEntryRow(ENTRY);
        formatEntry(row, AttachNameRuleEntryTypeEnum.TYPE_FIX_TEXT.getTypeStr());
        rebuildCodeRuleSeq();
        rebuildSimCode();
    }

    /**
     * Deletes the current row; the rows after it move up, so every row is laid out again.
     */
    public void delEntry() {
        int row = model.getEntryCurrentRowIndex(ENTRY);
        if (row < 0) {
            return;
        }
        model.deleteEntryRow(ENTRY, row);
        DynamicObjectCollection rows = model.getEntryEntity(ENTRY);
        for (int i = 0; i < rows.size(); i++) {
            formatEntry(i, rows.get(i).getString(ATTRIBUTE_TYPE));
        }
        rebuildCodeRuleSeq();
        rebuildSimCode();
    }

    public void showFormByFormat() {
        showForm(FORMAT_FORM, FORMAT);
    }

    public void showFormByValueatribute() {
        showForm(VALUE_ATTRIBUTE_FORM, VALUE_ATTRIBUTE);
    }

    private void showForm(String formId, String actionId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        int row = model.getEntryCurrentRowIndex(ENTRY);
        parameter.setCustomParam(ATTRIBUTE_TYPE, model.getValue(ATTRIBUTE_TYPE, row));
        parameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
        plugin.getView().showForm(parameter);
    }

    /**
     * Applies what a picker returned to the current row: the format, or the value attribute with
     * its display text. A picker closed without data changes nothing.
     */
    public void changeByShowForm(ClosedCallBackEvent e) {
        if (!(e.getReturnData() instanceof Map)) {
            return;
        }
        Map<?, ?> data = (Map<?, ?>) e.getReturnData();
        int row = model.getEntryCurrentRowIndex(ENTRY);
        if (FORMAT.equals(e.getActionId())) {
            model.setValue(FORMAT, data.get("value"), row);
        } else if (VALUE_ATTRIBUTE.equals(e.getActionId())) {
            model.setValue(VALUE_ATTRIBUTE, data.get("value"), row);
            model.setValue(VALUE_ATTRIBUTE_SHOW, data.get("text"), row);
        }
    }

    /**
     * Clears the values the row held for its former type, then lays it out for the new one.
     */
    public void rebuildEntryForChoseAttribute(int row, String typeStr) {
        for (String field : new String[]{FIX_VAL, CUSTOM_VAL, VALUE_ATTRIBUTE, VALUE_ATTRIBUTE_SHOW, FORMAT}) {
            model.setValue(field, null, row);
        }
        formatEntry(row, typeStr);
    }

    /**
     * Joins each row's text (fixed text, the value attribute's display text, or the custom value)
     * with the separator into the sample name "example"; empty rows are left out.
     */
    public void rebuildSimCode() {
        Object splitSign = model.getValue("splitsign");
        StringJoiner example = new StringJoiner(splitSign == null ? "" : splitSign.toString());
        for (DynamicObject row : model.getEntryEntity(ENTRY)) {
            AttachNameRuleEntryTypeEnum type = AttachNameRuleEntryTypeEnum.getEnums(row.getString(ATTRIBUTE_TYPE));
            String text = type == AttachNameRuleEntryTypeEnum.TYPE_FIX_TEXT ? row.getString(FIX_VAL)
                    : type == AttachNameRuleEntryTypeEnum.TYPE_CUS_FIELD ? row.getString(CUSTOM_VAL)
                    : type == null ? null : row.getString(VALUE_ATTRIBUTE_SHOW);
            if (!HRStringUtils.isEmpty(text)) {
                example.add(text);
            }
        }
        model.setValue("example", example.toString());
    }
}
