/*
 * The education record page of the employee file (web); here its attachment helper, which the
 * certificate upload dialog uses to fill the page's certificate panels.
 */
package kd.hr.hspm.formplugin.web.employee.formview;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.ehcache.syncstatus.MemoryCacheSyncStatusMange;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.IFormView;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

public class EduExpPCEditPlugin extends HRDataBaseEdit {
    public static class AttachmentHelper {
        /**
         * The entries of the certificate panel "<certAttachmentKey>-<type id>" of the page for the
         * stored attachment maps: name as text, url, uid (a new one when missing), size, and the
         * entity, panel and upload status.
         */
        @SuppressWarnings("unchecked")
        public static List<Map<String, Object>> buildAttachmentDataFromEdit(IFormView parentView, String entityNum, long certTypeId,
                                                                            List<Map<String, Object>> attachObjList) {
            String panelKey = parentView.getPageCache().get("certAttachmentKey") + "-" + certTypeId;
            List<Map<String, Object>> attachDataList = new ArrayList<>(10);
            for (Map<String, Object> attachObj : attachObjList) {
                Map<String, Object> attachMap = new HashMap<>(16);
                Object name = attachObj.get("name");
                attachMap.put("name", name instanceof Map ? LocaleString.fromMap((Map<String, String>) name).getLocaleValue() : name);
                attachMap.put("url", attachObj.get("url"));
                String uid = (String) attachObj.get("uid");
                attachMap.put("uid", HRStringUtils.isEmpty(uid) ? MemoryCacheSyncStatusMange.getUid() + "" : uid);
                attachMap.put("size", attachObj.get("size"));
                attachMap.put("type", attachObj.get("type"));
                attachMap.put("entityNum", entityNum);
                attachMap.put("fattachmentpanel", panelKey);
                attachMap.put("lastModified", System.currentTimeMillis());
                attachMap.put("status", "success");
                attachDataList.add(attachMap);
            }
            return attachDataList;
        }
    }
}
