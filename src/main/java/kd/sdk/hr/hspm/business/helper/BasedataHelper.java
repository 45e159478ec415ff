/*
 * Base-data lookups of the personnel file.
 */
package kd.sdk.hr.hspm.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class BasedataHelper {
    /** The enabled, audited row of the base data with the name, or null. */
    public static DynamicObject getAuditBaseDataByName(String entity, String name) {
        QFilter filter = new QFilter("name", "=", name).and("enable", "=", "1").and("status", "=", "C");
        return new HRBaseServiceHelper(entity).loadDynamicObject(filter);
    }
}
