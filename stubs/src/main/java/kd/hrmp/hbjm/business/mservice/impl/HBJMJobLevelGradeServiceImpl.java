/*
 * Stand-in for the job-management app's (hbjm) level and grade range service, as the hrmp cloud
 * serves it: the range of each job, the same rows as the hr cloud's stand-in gives, as {code 200,
 * data: [{jobId, jobLevelRange: [{jobLevelId}]}]} (and jobGradeRange: [{jobGradeId}]).
 */
package kd.hrmp.hbjm.business.mservice.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class HBJMJobLevelGradeServiceImpl {
    public Map<String, Object> getJobLevelRangeByJobId(List<Long> jobIds, Date date) {
        return ranges(jobIds, "joblevel", "jobLevelRange", "jobLevelId");
    }

    public Map<String, Object> getJobGradeRangeByJobId(List<Long> jobIds, Date date) {
        return ranges(jobIds, "jobgrade", "jobGradeRange", "jobGradeId");
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> ranges(List<Long> jobIds, String kind, String rangeKey, String idKey) {
        Map<String, Object> info = (Map<String, Object>) new kd.hr.hbjm.business.mservice.impl.HBJMJobLevelGradeServiceImpl()
                .getJobLevelGradeRangeInfo(jobIds).get("data");
        List<Map<String, Object>> data = new ArrayList<>();
        info.forEach((jobId, range) -> {
            List<Map<String, Object>> ids = new ArrayList<>();
            for (DynamicObject row : ((Map<String, List<DynamicObject>>) range).get(kind)) {
                Map<String, Object> id = new HashMap<>(2);
                id.put(idKey, row.getPkValue());
                ids.add(id);
            }
            Map<String, Object> job = new HashMap<>(4);
            job.put("jobId", Long.valueOf(jobId));
            job.put(rangeKey, ids);
            data.add(job);
        });
        Map<String, Object> result = new HashMap<>(4);
        result.put("code", 200);
        result.put("data", data);
        return result;
    }
}
