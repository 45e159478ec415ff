/*
 * Services the employee file's info-group pages share.
 */
package kd.sdk.hr.hspm.business.service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

public class AttacheHandlerService {
    private static final AttacheHandlerService INSTANCE = new AttacheHandlerService();
    /** The common buttons of an info-group page. */
    public static final String[] COMMON_BUTTONS = {"btnedit", "btnsave", "btncancel", "btnrevise"};

    public static AttacheHandlerService getInstance() {
        return INSTANCE;
    }

    /**
     * The page's tab configuration, the JSON of its "params" custom param ("groupname" and the
     * rest); empty when the page has none.
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> getPageCustomParam(FormShowParameter formShowParameter, String entityId) {
        String params = formShowParameter.getCustomParam("params");
        return HRStringUtils.isEmpty(params) ? new HashMap<>(16) : SerializationUtils.fromJsonString(params, Map.class);
    }

    /**
     * Names on the show parameter the entity whose attachments the page's attachment fields hold
     * ("attachentity"), unless the opener named one.
     */
    public void buildUniqueParam(FormShowParameter formShowParameter, String entityName) {
        if (formShowParameter.getCustomParam("attachentity") == null) {
            formShowParameter.setCustomParam("attachentity", entityName);
        }
    }

    /** Hands the result to the parent and closes the view. */
    public void closeView(IFormView view, Map<String, Object> resultMap, IFormView parentView) {
        view.returnDataToParent(resultMap);
        view.close();
    }

    /**
     * Saves the records of each entity, tells the user, and with closeView closes the view with
     * the result.
     */
    public Map<String, Object> invokeSaveOrUpdate(IFormView view, Map<String, DynamicObjectCollection> saveOrUpdateMap, boolean closeView,
                                                  String entityName, String type) {
        saveOrUpdateMap.forEach((entity, rows) -> new HRBaseServiceHelper(entity).save(rows.toArray(new DynamicObject[0])));
        Map<String, Object> resultMap = new HashMap<>(16);
        resultMap.put("success", Boolean.TRUE);
        view.showSuccessNotification(ResManager.loadKDString("保存成功。", "AttacheHandlerService_0", "sdk-hr"));
        if (closeView) {
            closeView(view, resultMap, view.getParentView());
        }
        return resultMap;
    }

    /** A page shown in the file itself, not as a dialog: no dialog buttons. */
    public void setMainPageStyle(IFormView view) {
        view.setVisible(Boolean.FALSE, "btnok", "btncancel");
    }

    /** The plug-in hears the clicks of the common buttons (edit, save, cancel, revise). */
    public void commonBtnReg(IFormView view, ClickListener plugin) {
        for (String key : COMMON_BUTTONS) {
            view.getControl(key).addClickListener(plugin);
        }
    }

    /**
     * Binds the attachments (maps with name, url, size...) to the attachment panels (keys of the
     * map) of the record.
     */
    @SuppressWarnings("unchecked")
    public void invokeAttachment(String entity, long pkId, String appId, Map<String, Object> panelAttachments) {
        panelAttachments.forEach((panel, attachments) -> AttachmentServiceHelper.upload(entity, pkId, panel, (List<Map<String, Object>>) attachments));
    }
}
