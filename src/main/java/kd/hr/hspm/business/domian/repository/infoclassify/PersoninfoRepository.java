/*
 * Reads the data behind a person's basic information.
 */
package kd.hr.hspm.business.domian.repository.infoclassify;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

public class PersoninfoRepository {
    private static final PersoninfoRepository INSTANCE = new PersoninfoRepository();

    public static PersoninfoRepository getInstance() {
        return INSTANCE;
    }

    /** The person's service-length record (hrpi_perserlen) with the fields selected, or null. */
    public DynamicObject getPerSerLenByPersonId(long personId, String selectFields) {
        DynamicObject[] rows = new HRBaseServiceHelper("hrpi_perserlen").query(selectFields, new QFilter[]{new QFilter("person", "=", personId)});
        return rows.length == 0 ? null : rows[0];
    }

    public DynamicObject getPertspropByPersonid(long personId, String selectProperties) {
        return queryOne("hrpi_pertsprop", selectProperties, currentOf(personId));
    }

    public DynamicObject getPertspropByPersonid(long personId) {
        return getPertspropByPersonid(personId, "");
    }

    public DynamicObject getPerrrgionByPersonid(long personId, String selectProperties) {
        return queryOne("hrpi_perregion", selectProperties, currentOf(personId));
    }

    public DynamicObject getPerrrgionByPersonid(long personId) {
        return getPerrrgionByPersonid(personId, "");
    }

    public DynamicObject getPernonspropByPersonid(long personId, String selectProperties) {
        return queryOne("hrpi_pernontsprop", selectProperties, currentOf(personId));
    }

    public DynamicObject getPersonById(long personId, String selectProperties) {
        return queryOne("hrpi_person", selectProperties, new QFilter("id", "=", personId));
    }

    public DynamicObject getPersonById(long personId) {
        return getPersonById(personId, "");
    }

    /** The non-job properties record (hrpi_pernontsprop) of the pk, or null. */
    public DynamicObject getPerNonInfo(long pkId, String selectProperties) {
        return queryOne("hrpi_pernontsprop", selectProperties, new QFilter("id", "=", pkId));
    }

    /** The person's current version (iscurrentversion 1) of a record. */
    private static QFilter currentOf(long personId) {
        return new QFilter("person", "=", personId).and("iscurrentversion", "=", "1");
    }

    /** The first record of the entity that the filter gives, every property when none is selected, or null. */
    private DynamicObject queryOne(String entity, String selectProperties, QFilter filter) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        DynamicObject[] rows = HRStringUtils.isEmpty(selectProperties) ? helper.query(new QFilter[]{filter})
            : helper.query(selectProperties, new QFilter[]{filter});
        return rows.length == 0 ? null : rows[0];
    }
}
