/*
 * The education records and their certificates, over hrpi_pereduexpcert.
 */
package kd.hr.hspm.business.domian.service.impl.infoclassify;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hspm.business.domian.service.infoclassify.IPereduexpinfoService;

public class PereduexpinfoServiceImpl implements IPereduexpinfoService {
    @Override
    public DynamicObject getPereduexpcertIdByPereduexpIdAndCerttypeId(Long pereduexpId, long certtypeId) {
        QFilter filter = new QFilter("pereduexp", "=", pereduexpId).and("certtype", "=", certtypeId);
        // Only the id column is selected. When several certificates match, the first row returned
        // is used; when none match, the result is null.
        DynamicObject[] rows = new HRBaseServiceHelper("hrpi_pereduexpcert").query("id", new QFilter[]{filter});
        return rows.length == 0 ? null : rows[0];
    }
}
