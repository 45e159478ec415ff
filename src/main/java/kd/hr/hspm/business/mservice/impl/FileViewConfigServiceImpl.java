/*
 * The file-view configurations from the saved file-view bill (hspm_fileview, edited in
 * MulViewConfigPlugin): its info groups (groupentity with their fieldentity) make the main
 * entries, its head fields (headentity) the head entries.
 */
package kd.hr.hspm.business.mservice.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hspm.business.mservice.IFileViewConfigService;
import kd.hr.hspm.business.util.FileViewUtil;

public class FileViewConfigServiceImpl implements IFileViewConfigService {

    @Override
    public Map<String, Object> getFileViewById(Map<String, Object> param) {
        HashMap<String, Object> data = new HashMap<>(2);
        Object configId = param.get("configId");
        DynamicObject view = configId == null ? null : new HRBaseServiceHelper("hspm_fileview").loadSingle(configId);
        if (view != null) {
            data.put("mainentry", FileViewUtil.getMainEntry(view));
            data.put("headentity", new ArrayList<>(FileViewUtil.getFileViewHeadField(view.getLong("id"), null).values()));
        }
        HashMap<String, Object> result = new HashMap<>(4);
        result.put("success", Boolean.TRUE);
        result.put("data", data);
        return result;
    }
}
