/*
 * Runs a selection popup that lists fields in entry grid "entryentity" and returns the chosen rows
 * to its parent. beforeBindData lets FieldAnalysisService fill the grid from the view, and btnok
 * sends the selected rows back under "data" before closing.
 */
package kd.hr.hspm.formplugin.web.reform.fileconfig;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.hspm.business.reform.fileconfig.FieldAnalysisService;

public class FieldAnalysisPlugin extends HRDynamicFormBasePlugin {

    private static final Log LOGGER = LogFactory.getLog(FieldAnalysisPlugin.class);
    private FieldAnalysisService FIELD_SERVICE = new FieldAnalysisService();

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        addClickListeners("btnok");
    }

    @Override
    public void beforeBindData(EventObject args) {
        super.beforeBindData(args);
        // Failures are logged rather than rethrown, so the popup still opens with whatever rows
        // the service managed to add.
        try{
            FIELD_SERVICE.analysisDataEntityType(this.getView());
        }catch (Exception ex){
            LOGGER.error("analysisDataEntityType_error", ex);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("btnok".equals(key)){
            DynamicObjectCollection retData = new DynamicObjectCollection();
            DynamicObjectCollection dynamicObjects =
                    this.getModel().getEntryEntity("entryentity");
            EntryGrid entryGrid = this.getView().getControl("entryentity");
            int[] selectRows = entryGrid.getSelectRows();
            // With no rows selected, the popup closes without returning data, and the parent
            // receives nothing.
            if (selectRows != null && selectRows.length > 0) {
                for(int selectRow : selectRows){
                    // Selected indices are used directly as positions in the entry collection, so
                    // grid order and model order must match.
                    retData.add(dynamicObjects.get(selectRow));
                }
                Map<String, Object> map = new HashMap<>();
                map.put("data", retData);
                this.getView().returnDataToParent(map);
            }
            this.getView().close();
        }
    }
}
