/*
 * Stand-in for the job-management app's (hbjm) job class service: the long name of each job's
 * class, its own name after the names of its parents (hbjm_jobclass rows, "parent"), joined by
 * "_". The date is not needed here: the store keeps one version of each class.
 */
package kd.hrmp.hbjm.business.mservice.impl;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;

public class HBJMJobClassServiceImpl {
    public Map<Long, String> getJobClassLongNameByJobAndBsed(List<Long> jobIds, Date bsed) {
        Map<Long, String> names = new HashMap<>(16);
        for (Long jobId : jobIds) {
            DynamicObject job = Host.get().store().get("hbjm_job", jobId);
            DynamicObject jobClass = job == null || job.getDynamicObject("jobclass") == null ? null
                    : Host.get().store().get("hbjm_jobclass", job.getDynamicObject("jobclass").getPkValue());
            String name = null;
            for (; jobClass != null; jobClass = jobClass.getDynamicObject("parent") == null ? null
                    : Host.get().store().get("hbjm_jobclass", jobClass.getDynamicObject("parent").getPkValue())) {
                name = name == null ? jobClass.getString("name") : jobClass.getString("name") + "_" + name;
            }
            names.put(jobId, name);
        }
        return names;
    }
}
