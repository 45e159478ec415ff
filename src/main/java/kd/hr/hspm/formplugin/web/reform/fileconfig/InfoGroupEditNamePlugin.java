/*
 * Runs a dialog for renaming an info group's multilingual name. The caller passes "maingroupname"
 * as a JSON object of language to text, plus "maingroupnumber". beforeBindData prefills the field
 * from the old name. On btnok, the name is checked for emptiness and for a real change, then
 * returned as a JSON string with the unchanged number.
 */
package kd.hr.hspm.formplugin.web.reform.fileconfig;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

public class InfoGroupEditNamePlugin extends HRDynamicFormBasePlugin {
    @Override
    public void registerListener(EventObject object) {
        super.registerListener(object);
        this.addClickListeners("btnok");
    }

    @Override
    public void beforeBindData(EventObject eventObject){
        super.beforeBindData(eventObject);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The cast assumes a JSONObject; when the param is absent the name field starts blank.
        JSONObject infoGroupName = (JSONObject)formShowParameter.getCustomParam("maingroupname");
        if (infoGroupName != null){
            this.getModel().setValue("maingroupname",infoGroupName);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        if ("btnok".equals(control.getKey())){
            ILocaleString newName =
                    (ILocaleString) this.getModel().getDataEntity().getLocaleString("maingroupname");

            // Only the current-locale value is checked; a blank value shows a tip and keeps the
            // dialog open.
            if(HRStringUtils.isEmpty(newName.getLocaleValue())){
                this.getView().showTipNotification(ResManager.loadKDString("请确认修改信息组名称。",
                        "InfoGroupEditNamePlugin_0",
                        "hr-hspm-formplugin", new Object[0]));
                return;
            }
            JSONObject oldName = (JSONObject) this.getView().getFormShowParameter().getCustomParam("maingroupname");
            boolean isChange = false;
            // Without an old name there is nothing to compare, so any non-empty name is accepted.
            if(oldName != null){
                for(Map.Entry<String,String> entry: newName.entrySet()){
                    // The "GLang" key and null values are skipped, and comparison ignores case.
                    // For example, old {"zh_CN":"Base"} against new "base" is not a change and is
                    // rejected. A language absent from the old name yields null from getString, so
                    // equalsIgnoreCase fails and it counts as a change.
                    if(!"GLang".equals(entry.getKey()) && !(entry.getValue() == null) && !entry.getValue().equalsIgnoreCase(oldName.getString(entry.getKey()))){
                        isChange = true;
                        break;
                    }
                }
                if(!isChange){
                    this.getView().showTipNotification(ResManager.loadKDString("请确认修改信息组名称。",
                            "InfoGroupEditNamePlugin_0",
                            "hr-hspm-formplugin", new Object[0]));
                    return;
                }
            }
           // The whole locale string is serialised, including keys that were skipped in the change
           // check.
           String nameStr =  JSON.toJSONString(newName);
           // The number is passed back as received, so the parent can tell which group was
           // renamed.
           String number = (String) this.getView().getFormShowParameter().getCustomParam("maingroupnumber");
           Map<String,Object> retMap = new HashMap<>(2);
           retMap.put("maingroupname",nameStr);
           retMap.put("maingroupnumber",number);
           this.getView().returnDataToParent(retMap);
           this.getView().close();
        }
    }
}
