/*
 * Stand-in for the job-management app's (hbjm) version service: each job's version in force
 * (hbjm_job, one version kept here) with its grade and level schemes, as {code 200, data:
 * [{jobid, jobgradescmid, joblevelscmid}]} (0 for a scheme the job has not).
 */
package kd.hrmp.hbjm.business.mservice.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;

public class HBJMHisVerServiceImpl {
    public Map<String, Object> selectJobHisinfo(List<Long> jobIds, Date date) {
        List<Map<String, Object>> data = new ArrayList<>();
        for (Long jobId : jobIds) {
            DynamicObject job = Host.get().store().get("hbjm_job", jobId);
            if (job != null) {
                Map<String, Object> version = new HashMap<>(4);
                version.put("jobid", jobId);
                version.put("jobgradescmid", job.getLong("jobgradescm.id"));
                version.put("joblevelscmid", job.getLong("joblevelscm.id"));
                data.add(version);
            }
        }
        Map<String, Object> result = new HashMap<>(4);
        result.put("code", 200);
        result.put("data", data);
        return result;
    }
}
