/*
 * Services the employee file's info-group pages share.
 */
package kd.sdk.hr.hspm.business.service;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.hr.hbp.common.util.HRStringUtils;

public class AttacheHandlerService {
    private static final AttacheHandlerService INSTANCE = new AttacheHandlerService();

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
}
