/*
 * Edits a naming rule for attachment files, made of entry rows that each hold one kind of value,
 * and keeps a preview of the generated name up to date. Every handler hands the work to one
 * AttachNameRuleEntryUtil built in initialize. A new rule starts with row 0 formatted as fixed
 * text, and loaded rows are formatted from their stored attribute type. Field changes re-format a
 * row or check for "!", and then rebuild the sample name.
 */
package kd.hr.hspm.formplugin.web.attach;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hspm.business.attach.enums.AttachNameRuleEntryTypeEnum;
import kd.hr.hspm.business.attach.utils.AttachNameRuleEntryUtil;

/**
 * @Description 附件命名规则设置管理单据插件
 */
public class AttachNameRuleEditPlugin extends AbstractFormPlugin {
    /**
     * Holds this plugin and its model; it is null until initialize runs, so every other handler
     * depends on initialize being called first.
     */
    private AttachNameRuleEntryUtil entryUtil;

    @Override
    public void initialize() {
        entryUtil = new AttachNameRuleEntryUtil(this, this.getModel());
        this.addItemClickListeners("toolbarap");
        // These keys are the ones click acts on; a control not registered here never reaches
        // click.
        this.addClickListeners(new String[]{"addcard", "delcard", "format", "valueatributeshow"});
        entryUtil.initComboEditForSplitsign("splitsign");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Row 0 of the entry is given the fixed-text layout, and the sequence numbers are then
        // rebuilt to match.
        entryUtil.formatEntry(0, AttachNameRuleEntryTypeEnum.TYPE_FIX_TEXT.getTypeStr());
        entryUtil.rebuildCodeRuleSeq();
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if ("addcard".equalsIgnoreCase(key)) {
            entryUtil.addEntry();
        } else if ("delcard".equalsIgnoreCase(key)) {
            entryUtil.delEntry();
        } else if ("format".equalsIgnoreCase(key)) {
            entryUtil.showFormByFormat();
        } else if ("valueatributeshow".equalsIgnoreCase(key)) {
            entryUtil.showFormByValueatribute();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // Every closed form is passed on without checking its action id; entryUtil decides what
        // the returned data changes.
        entryUtil.changeByShowForm(e);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        changeByProperty(e);
    }

    public void changeByProperty(PropertyChangedArgs e) {
        String proName = e.getProperty().getName();
        IDataModel dataModel = this.getModel();
        int row = dataModel.getEntryCurrentRowIndex("entryentity");
        if (proName.equalsIgnoreCase("attributetype")) {
            // The new value is parsed as an int and then turned back into a string key, so a value
            // of 2 looks up type "2".
            int attributetype = Integer.parseInt(String.valueOf(e.getChangeSet()[0].getNewValue()));
            AttachNameRuleEntryTypeEnum typeEnum = AttachNameRuleEntryTypeEnum.getEnums("" + attributetype);
            assert typeEnum != null;
            entryUtil.rebuildEntryForChoseAttribute(row, typeEnum.getTypeStr());
        } else if (proName.equalsIgnoreCase("fixval") || proName.equalsIgnoreCase("customval")
                || proName.equalsIgnoreCase("valueatributeshow")) {
            String val;
            // Text fields may come back as multilingual values, in which case only the value for
            // the current language is checked.
            if (dataModel.getValue(proName, row) instanceof OrmLocaleValue) {
                OrmLocaleValue value = (OrmLocaleValue) dataModel.getValue(proName, row);
                val = value.getLocaleValue();
            } else {
                val = (String) dataModel.getValue(proName, row);
            }
            // The error is only shown; the value containing "!" stays in the model.
            if (val != null && val.contains("!")) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("附件命名规则中不可包含符号“!”", "AttachNameRuleEditPlugin_0", "hr-hspm-business",
                                new Object[0]));
            }
        }
        // Changes to "example" or "status" do not rebuild the sample; every other field does,
        // including fields outside the entry.
        if (!"example".equals(proName) && !HRStringUtils.equals(proName, "status")) {
            entryUtil.rebuildSimCode();
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        for (int i = 0; i < entryEntity.size(); i++) {
            // Each row's layout follows its stored attribute type, so loaded rows show the same
            // fields they had when they were saved.
            AttachNameRuleEntryTypeEnum typeEnum = AttachNameRuleEntryTypeEnum.getEnums("" + ((DynamicObject) entryEntity.get(i)).getInt("attributetype"));
            entryUtil.formatEntry(i, typeEnum.getTypeStr());
        }
    }
}
