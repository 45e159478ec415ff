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
    private static final HRBaseServiceHelper PERCONTACT_HELPER = new HRBaseServiceHelper("hrpi_percontact");

    /**
     * A credential number must be unique within its credential type: item1 tells whether the
     * number is free (no current version of another hrpi_percre record of the type holds it),
     * item2 is the message (empty unless withMessage).
     */
    public static Tuple<Boolean, String> checkCardNo(long pkId, long credentialsTypeId, String number, boolean withMessage) {
        if (HRStringUtils.isEmpty(number)) {
            return new Tuple<>(true, "");
        }
        QFilter filter = new QFilter("credentialstype", "=", credentialsTypeId).and("number", "=", number).and("id", "!=", pkId).and("iscurrentversion", "=", "1");
        boolean unique = new HRBaseServiceHelper("hrpi_percre").loadDynamicObject(filter) == null;
        String message = unique || !withMessage ? "" : ResManager.loadKDString("该证件类型下已存在相同的证件号码，请修改。",
                "UniquenessCheckUtil_0", "hr-hspm-business");
        return new Tuple<>(unique, message);
    }

    /**
     * A mobile phone belongs to one person: item1 tells whether no current contact of another
     * person (of anyone, with includeSelf) holds it, item2 is the message when one does.
     */
    public static Tuple<Boolean, String> checkPhone(Long personId, String phone, boolean includeSelf) {
        return checkContact(personId, "phone", phone, includeSelf,
                ResManager.loadKDString("手机号码已被其他人员使用，请修改。", "UniquenessCheckUtil_1", "hr-hspm-business"));
    }

    /** A personal e-mail belongs to one person, as checkPhone. */
    public static Tuple<Boolean, String> checkPerEmail(Long personId, String email, boolean includeSelf) {
        return checkContact(personId, "peremail", email, includeSelf,
                ResManager.loadKDString("个人电子邮箱已被其他人员使用，请修改。", "UniquenessCheckUtil_2", "hr-hspm-business"));
    }

    private static Tuple<Boolean, String> checkContact(Long personId, String field, String value, boolean includeSelf, String message) {
        if (HRStringUtils.isEmpty(value)) {
            return new Tuple<>(Boolean.TRUE, null);
        }
        QFilter filter = new QFilter(field, "=", value).and(new QFilter("iscurrentversion", "=", "1"));
        if (!includeSelf && personId != null) {
            filter.and(new QFilter("person.id", "!=", personId));
        }
        boolean used = PERCONTACT_HELPER.query(new QFilter[]{filter}).length > 0;
        return used ? new Tuple<>(Boolean.FALSE, message) : new Tuple<>(Boolean.TRUE, null);
    }
}
