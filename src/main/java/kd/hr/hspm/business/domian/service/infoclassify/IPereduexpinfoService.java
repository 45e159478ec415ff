/*
 * The education records and their certificates (hrpi_pereduexpcert).
 */
package kd.hr.hspm.business.domian.service.infoclassify;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hspm.business.domian.service.impl.infoclassify.PereduexpinfoServiceImpl;

public interface IPereduexpinfoService {
    static IPereduexpinfoService getInstance() {
        return new PereduexpinfoServiceImpl();
    }

    /** The certificate of the type of the education record (its id), or null. */
    DynamicObject getPereduexpcertIdByPereduexpIdAndCerttypeId(Long pereduexpId, long certtypeId);
}
