/*
 * The credential layouts of the info-classify pages: the fields each preset credential type
 * shows, the fields shown without a type, and the types kept as attachments.
 */
package kd.sdk.hr.hspm.common.utils;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.sdk.hr.hspm.common.constants.HspmCommonConstants;
import kd.sdk.hr.hspm.common.entity.InfoclassifyPercreField;

/**
 * Each credential type's layout set gets the same three common fields added by fields(), so
 * `credentialstype`, `ismajor` and `isidentity` appear on every layout, including the default one.
 */
public class InfoClassifyPercreFieldUtil {
    /**
     * Holds six names: the three listed plus the three common ones. The unmodifiable wrapper makes
     * `add` or `remove` throw `UnsupportedOperationException`.
     */
    public static final Set<String> DEFAULT_SHOW = Collections.unmodifiableSet(fields("number", "expirationdate", "isnofixedterm"));

    /**
     * Builds a fresh map on each call, keyed by credential type id, so callers may change it
     * freely. A later `put` for an equal id replaces the earlier entry.
     */
    public static Map<Long, InfoclassifyPercreField> buildFieldMap() {
        Map<Long, InfoclassifyPercreField> map = new HashMap<>(16);
        // The id card gets twelve fields plus the common three, and image paths for both the face
        // and the reverse side.
        map.put(HspmCommonConstants.NUMBER_1010_ID, new InfoclassifyPercreField(fields("number", "percardname", "gender", "folk",
                "birthday", "idcardaddress", "issuingauthor", "issuedate", "expirationdate", "isnofixedterm", "faceimage", "reverseimage"),
                "/images/pc/other/percre_idcard_face.png", "/images/pc/other/percre_idcard_reverse.png"));
        // The passport passes only a face image path; its reverse path is null.
        map.put(HspmCommonConstants.NUMBER_1020_ID, new InfoclassifyPercreField(fields("number", "lastnameen", "firstnameen",
                "gender", "birthday", "nationality", "birthplace", "countrycode", "issuingplace", "issuedate", "expirationdate", "faceimage"),
                "/images/pc/other/percre_passport.png", null));
        // This one set instance is handed to each of the five card types in the loop below, so all
        // five share the same field set.
        Set<String> card = fields("number", "percardname", "gender", "birthday", "issuingauthor", "issuedate", "expirationdate", "faceimage");
        for (Long typeId : Arrays.asList(HspmCommonConstants.NUMBER_1080_ID, HspmCommonConstants.NUMBER_1110_ID,
                HspmCommonConstants.NUMBER_1120_ID, HspmCommonConstants.NUMBER_1130_ID, HspmCommonConstants.NUMBER_1140_ID)) {
            map.put(typeId, new InfoclassifyPercreField(card, null, null));
        }
        return map;
    }

    /**
     * The singleton list is immutable, so adding a type to it throws
     * `UnsupportedOperationException`.
     */
    public static List<Long> buildOtherFieldList() {
        return Collections.singletonList(HspmCommonConstants.NUMBER_1150_ID);
    }

    /**
     * Duplicates collapse in the set. For example, fields("number") yields four names: "number"
     * plus the three common ones.
     */
    private static Set<String> fields(String... names) {
        Set<String> set = new HashSet<>(Arrays.asList(names));
        set.addAll(Arrays.asList("credentialstype", "ismajor", "isidentity"));
        return set;
    }
}
