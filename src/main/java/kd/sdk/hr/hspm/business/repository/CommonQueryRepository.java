/*
 * Queries on the history versions of any info-group entity: a version by its id, the versions of
 * a business object by its boid.
 */
package kd.sdk.hr.hspm.business.repository;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class CommonQueryRepository {
    private static final CommonQueryRepository INSTANCE = new CommonQueryRepository();

    public static CommonQueryRepository getInstance() {
        return INSTANCE;
    }

    /** The version of the id (deleted ones too, with their datastatus), or null. */
    public DynamicObject queryDataByHisId(String entityName, long hisId) {
        return new HRBaseServiceHelper(entityName).loadDynamicObject(new QFilter[]{new QFilter("id", "=", hisId)});
    }

    /** Every version of the business object, with the fields asked for. */
    public DynamicObject[] queryInfoByBoId(String entityName, Set<String> fields, long boId) {
        return new HRBaseServiceHelper(entityName).query(String.join(",", fields), new QFilter[]{new QFilter("boid", "=", boId)});
    }
}
