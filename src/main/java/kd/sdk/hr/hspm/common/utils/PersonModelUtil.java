/*
 * Ties a record to its person: sets person, employee, cmpemp and depemp from the ids given.
 */
package kd.sdk.hr.hspm.common.utils;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.hr.hspm.common.enums.PersonModelClassificationEnum;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRJSONUtils;

public class PersonModelUtil {
    private static final String[][] MODEL = {{"person", "hrpi_person"}, {"employee", "hrpi_employee"}, {"cmpemp", "hrpi_cmpemp"}, {"depemp", "hrpi_depemp"}};

    /** Each field becomes the row of its id (a row with just the id when none is stored); absent ids are skipped. */
    public static void setPersonModelValue(DynamicObject target, Map<String, Object> ids) {
        for (String[] model : MODEL) {
            Long id = HRJSONUtils.getLongValOfCustomParam(ids.get(model[0]));
            if (id == null || id == 0L) {
                continue;
            }
            HRBaseServiceHelper helper = new HRBaseServiceHelper(model[1]);
            DynamicObject row = helper.loadSingle(id);
            if (row == null) {
                row = helper.generateEmptyDynamicObject();
                row.set("id", id);
            }
            target.set(model[0], row);
        }
    }

    /**
     * The kind of a person-model entity: hrpi_person the person; the position and job records
     * (hrpi_empposorgrel, hrpi_empjobrel) hang on the department person; entry, trial period and
     * service length on the employee; other hrpi_per* entities are attached to the person; null
     * for an entity outside the person model.
     */
    public static PersonModelClassificationEnum getClassification(String entity) {
        if (entity == null || !entity.startsWith("hrpi_")) {
            return null;
        }
        if ("hrpi_person".equals(entity)) {
            return PersonModelClassificationEnum.PERSON;
        }
        if ("hrpi_empposorgrel".equals(entity) || "hrpi_empjobrel".equals(entity)) {
            return PersonModelClassificationEnum.DEPEMP;
        }
        if ("hrpi_empentrel".equals(entity) || "hrpi_trialperiod".equals(entity) || "hrpi_perserlen".equals(entity)) {
            return PersonModelClassificationEnum.EMPLOYEE;
        }
        return entity.startsWith("hrpi_per") ? PersonModelClassificationEnum.PERATTACHED : null;
    }
}
