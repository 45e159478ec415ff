/*
 * Stand-in for the job-management app's (hbjm) grade and level service: the grade and level range
 * of each job, read from the store. A job (hbjm_job) names its lowest and highest grade
 * (lowjobgrade, highjobgrade: hbjm_jobgrade rows) and level (lowjoblevel, highjoblevel:
 * hbjm_joblevel rows); its range is every grade (level) of the same scheme whose "level" lies
 * between them, lowest first. A job with no range is left out of the answer.
 */
package kd.hr.hbjm.business.mservice.impl;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class HBJMJobLevelGradeServiceImpl {
    /** {data: {"jobId": {jobgrade: [...], joblevel: [...]}}}. */
    public Map<String, Object> getJobLevelGradeRangeInfo(List<Long> jobIds) {
        Map<String, Object> data = new HashMap<>(16);
        for (Long jobId : jobIds) {
            DynamicObject job = Host.get().store().get("hbjm_job", jobId);
            if (job == null || job.getDynamicObject("lowjobgrade") == null || job.getDynamicObject("lowjoblevel") == null) {
                continue;
            }
            HashMap<String, List<DynamicObject>> range = new HashMap<>(4);
            range.put("jobgrade", range("hbjm_jobgrade", "jobgradescm", job.getDynamicObject("lowjobgrade"), job.getDynamicObject("highjobgrade")));
            range.put("joblevel", range("hbjm_joblevel", "joblevelscm", job.getDynamicObject("lowjoblevel"), job.getDynamicObject("highjoblevel")));
            data.put(String.valueOf(jobId), range);
        }
        Map<String, Object> result = new HashMap<>(4);
        result.put("data", data);
        return result;
    }

    private static List<DynamicObject> range(String entity, String scheme, DynamicObject low, DynamicObject high) {
        DynamicObject lowRow = Host.get().store().get(entity, low.getPkValue());
        DynamicObject highRow = high == null ? lowRow : Host.get().store().get(entity, high.getPkValue());
        return Host.get().store().find(entity, new QFilter[]{new QFilter(scheme, "=", lowRow.getLong(scheme + ".id"))}).stream()
                .filter(row -> row.getInt("level") >= lowRow.getInt("level") && row.getInt("level") <= highRow.getInt("level"))
                .sorted(Comparator.comparing(row -> row.getInt("level"))).collect(Collectors.toList());
    }
}
