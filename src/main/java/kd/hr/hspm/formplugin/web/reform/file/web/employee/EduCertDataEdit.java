/*
 * Employee data edit form for education records that builds its tab configuration from the file
 * view service instead of using the inherited one. getTabList reads the fileview linked on the
 * home page and asks IFileViewConfigService.getFileViewById for that configuration, passing
 * employeeself as "1". It then returns the main entry whose pagenumber is hspm_pereduexp_pref.
 */
package kd.hr.hspm.formplugin.web.reform.file.web.employee;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.sdk.hr.hspm.common.utils.PageCacheUtils;
import kd.sdk.hr.hspm.formplugin.reform.EmployeeDataEdit;

public class EduCertDataEdit extends EmployeeDataEdit {

    private static final Log LOGGER = LogFactory.getLog(EduCertDataEdit.class);

    /**
     * Returns an empty map when the home page has no fileview, when the service returns no data,
     * or when no main entry matches.
     */
    @Override
    protected Map<String, Object> getTabList() {
        Object invoke;
        Map<String, Object> hashMap = new HashMap<>();
        DynamicObject fileview = PageCacheUtils.getHomePage(this.getView()).getModel().getDataEntity().getDynamicObject("fileview");
        if (fileview == null) {
            return new HashMap();
        }
        Object pkValue = fileview.getPkValue();
        hashMap.put("configId", pkValue);
        hashMap.put("employeeself", "1");
        invoke = HRMServiceHelper.invokeBizService("hr", "hspm", "IFileViewConfigService", "getFileViewById", new Object[] { hashMap });
        // The service reply is a map whose data entry holds the configuration, including its
        // mainentry list.
        HashMap<String, Object> data = (HashMap)((HashMap)invoke).get("data");
        if (data == null || data.size() == 0)
            return new HashMap();
        List<Map<String, Object>> mainentryList = (List)data.get("mainentry");
        String conditionField = "pagenumber";
        // Only the first matching entry is used if several share that page number.
        Optional<Map<String, Object>> first = mainentryList.stream().filter(ag -> ag.get(conditionField).equals("hspm_pereduexp_pref")).findFirst();
        if (!first.isPresent())
            return new HashMap();
        return first.get();
    }


}
