/*
 * Runs a selection popup listing page elements of two forms whose ids arrive as custom params
 * "analyregion" (mobFormId) and "analyregiontwo" (pcFormId). beforeBindData empties entry
 * "entryentity" and has PageAnalysisService fill that same collection. btnok returns the selected
 * rows to the parent under "data" and closes.
 */
package kd.hr.hspm.formplugin.web.reform.fileconfig;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.hspm.business.reform.fileconfig.PageAnalysisService;

public class PageAnalysisPlugin extends HRDynamicFormBasePlugin {

    private static final Log LOGGER = LogFactory.getLog(PageAnalysisPlugin.class);
    /**
     * A single static service instance is shared by every instance of this plugin.
     */
    private static final PageAnalysisService SERVICE = new PageAnalysisService();

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);

        addClickListeners("btnok");
    }

    @Override
    public void beforeBindData(EventObject args) {
        super.beforeBindData(args);
        DynamicObjectCollection showDys = this.getModel().getEntryEntity("entryentity");
        // Existing rows are dropped first, so the service writes into an empty collection each
        // time data is bound.
        showDys.clear();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String mobFormId = (String) formShowParameter.getCustomParam("analyregion");
        String pcFormId = (String) formShowParameter.getCustomParam("analyregiontwo");
        // Exceptions from the service are not caught here, so they propagate out of
        // beforeBindData.
        SERVICE.analysisPageEntityType(this.getView(), mobFormId, pcFormId, showDys);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("btnok".equals(key)){
            DynamicObjectCollection retData = new DynamicObjectCollection();
            EntryGrid entryGrid = this.getView().getControl("entryentity");
            int[] selectRows = entryGrid.getSelectRows();
            DynamicObjectCollection dynamicObjects =
                    this.getModel().getEntryEntity("entryentity");
            // If nothing is selected, the popup closes without returning data; otherwise each
            // selected index is read straight from the entry collection.
            if (selectRows != null && selectRows.length > 0) {
                for(int selectRow : selectRows){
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
