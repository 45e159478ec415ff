/*
 * Reads the data behind a person's basic information.
 */
package kd.hr.hspm.business.domian.repository.infoclassify;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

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
}
