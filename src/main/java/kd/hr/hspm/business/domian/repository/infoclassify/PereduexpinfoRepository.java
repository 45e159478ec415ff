/*
 * Reads the certificates of education records (hrpi_pereduexpcert) and the certificate types
 * (hbss_educerttype).
 */
package kd.hr.hspm.business.domian.repository.infoclassify;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class PereduexpinfoRepository {
    /**
     * The shared instance that getInstance returns; the class has no instance fields, so one
     * instance serves every caller.
     */
    private static final PereduexpinfoRepository INSTANCE = new PereduexpinfoRepository();

    /**
     * Three of the four queries reuse this certificate helper; queryAllCerttype creates its own
     * helper for the certificate type entity on each call.
     */
    private static final HRBaseServiceHelper CERT_HELPER = new HRBaseServiceHelper("hrpi_pereduexpcert");

    public static PereduexpinfoRepository getInstance() {
        return INSTANCE;
    }

    /** The certificates of the education record, with their type. */
    public DynamicObject[] getCertTypeByEduId(long pereduexpId) {
        return CERT_HELPER.query("id,certtype", new QFilter[]{new QFilter("pereduexp", "=", pereduexpId)});
    }

    /** The enabled certificate types, in id order. */
    public DynamicObject[] queryAllCerttype() {
        // The enable flag is compared with the text "1", and the last argument names the sort
        // field.
        return new HRBaseServiceHelper("hbss_educerttype").query("id,name", new QFilter[]{new QFilter("enable", "=", "1")}, "id");
    }

    /**
     * Certificates of several education records in one query, with the fields the caller selects.
     */
    public DynamicObject[] queryPereduexpcertByPereduexpIdList(List<Long> pereduexpIds, String fields) {
        return CERT_HELPER.query(fields, new QFilter[]{new QFilter("pereduexp", "in", pereduexpIds)});
    }

    /**
     * Looks certificates up by their own ids rather than by education record, returning only id
     * and certtype.
     */
    public DynamicObject[] queryPereduexpcertById(List<Long> ids) {
        return CERT_HELPER.query("id,certtype", new QFilter[]{new QFilter("id", "in", ids)});
    }
}
