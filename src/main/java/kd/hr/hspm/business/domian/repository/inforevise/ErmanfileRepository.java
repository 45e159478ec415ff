/*
 * Reads personnel files (hspm_ermanfile) for the revise pages.
 */
package kd.hr.hspm.business.domian.repository.inforevise;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class ErmanfileRepository {
    private static final ErmanfileRepository INSTANCE = new ErmanfileRepository();

    private final HRBaseServiceHelper helper = new HRBaseServiceHelper("hspm_ermanfile");

    public static ErmanfileRepository getInstance() {
        return INSTANCE;
    }

    /** The current version of the file of the job assignment (depemp), with its file type. */
    public DynamicObject queryCurrentVersionDataByDepempId(long depEmpId) {
        QFilter filter = new QFilter("depemp", "=", depEmpId);
        filter.and(new QFilter("iscurrentversion", "=", "1"));
        return helper.loadDynamicObject(new QFilter[]{filter});
    }

    /** The files (hspm_ermanfile) of the ids, whole. */
    public DynamicObject[] listErManFilesByPkId(List<Long> ids) {
        return new HRBaseServiceHelper("hspm_ermanfile").loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", ids)});
    }
}
