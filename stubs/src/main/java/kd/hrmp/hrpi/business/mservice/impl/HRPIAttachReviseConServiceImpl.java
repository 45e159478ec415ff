/*
 * Stand-in for the person-info app's (hrpi) revise configuration service: the core fields (type
 * 1010) of an info-group entity, those shared by all versions of a record. Here they are the
 * fields its rows in the store hold but the fields of a version itself: its ids, status, person,
 * period and effective dates.
 */
package kd.hrmp.hrpi.business.mservice.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import host.Host;

public class HRPIAttachReviseConServiceImpl {
    private static final List<String> VERSION_FIELDS = Arrays.asList("id", "boid", "iscurrentversion", "datastatus",
            "employee", "person", "startdate", "enddate", "bsed", "bsled", "firstbsed");

    public List<String> getFieldsByEntityNameAndType(String entityName, List<Long> types) {
        Set<String> held = new LinkedHashSet<>();
        Host.get().store().find(entityName, null).forEach(row -> held.addAll(row.getValues().keySet()));
        List<String> fields = new ArrayList<>(held);
        fields.removeAll(VERSION_FIELDS);
        return fields;
    }
}
