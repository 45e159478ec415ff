/*
 * Uniqueness checks of personnel data.
 */
package kd.hr.hspm.business.util;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

public class UniquenessCheckUtil {
    /**
     * A credential number must be unique within its credential type: item1 tells whether the
     * number is free (no other hrpi_percre record of the type holds it), item2 is the message
     * (empty unless withMessage).
     */
    public static Tuple<Boolean, String> checkCardNo(long pkId, long credentialsTypeId, String number, boolean withMessage) {
        if (HRStringUtils.isEmpty(number)) {
            return new Tuple<>(true, "");
        }
        QFilter filter = new QFilter("credentialstype", "=", credentialsTypeId).and("number", "=", number).and("id", "!=", pkId);
        boolean unique = new HRBaseServiceHelper("hrpi_percre").loadDynamicObject(filter) == null;
        String message = unique || !withMessage ? "" : ResManager.loadKDString("该证件类型下已存在相同的证件号码，请修改。",
                "UniquenessCheckUtil_0", "hr-hspm-business");
        return new Tuple<>(unique, message);
    }
}
