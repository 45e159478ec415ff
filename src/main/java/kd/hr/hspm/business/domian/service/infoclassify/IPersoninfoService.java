/*
 * The basic information of a person for the info-classify page.
 */
package kd.hr.hspm.business.domian.service.infoclassify;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hspm.business.domian.service.impl.infoclassify.PersoninfoServiceImpl;

public interface IPersoninfoService {
    static IPersoninfoService getInstance() {
        return new PersoninfoServiceImpl();
    }

    /** The person (hrpi_person of the pk) with the default properties of hrpi_pernontsprop. */
    DynamicObject getPersoninfo(Long pkId);
}
