/*
 * Stand-in for the person-change app's (hpfs) change service: the details of a change record
 * (hpfs_chgrecord rows: entity, chgmode, idafter), as {success, data: {data: [...]}}.
 */
package kd.hr.hpfs.business.mservice.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;

public class HPFSPersonChgServiceImpl {
    public Map<String, Object> getChgInfoDetailByRecordId(Long recordId) {
        DynamicObject record = Host.get().store().get("hpfs_chgrecord", recordId);
        Map<String, Object> result = new HashMap<>(4);
        result.put("success", record != null);
        if (record != null) {
            ArrayList<HashMap<String, Object>> details = new ArrayList<>();
            record.getDynamicObjectCollection("entryentity").forEach(row -> details.add(new HashMap<>(row.getValues())));
            HashMap<String, Object> data = new HashMap<>(2);
            data.put("data", details);
            result.put("data", data);
        }
        return result;
    }
}
