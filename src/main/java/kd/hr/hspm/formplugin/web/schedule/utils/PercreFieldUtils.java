/*
 * Credential field helpers: reads birthday and gender from a China ID number.
 */
package kd.hr.hspm.formplugin.web.schedule.utils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hspm.business.domian.service.infoclassify.IPercreService;
import kd.sdk.hr.hspm.common.entity.PercreField;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.dataentity.resource.ResManager;
import kd.sdk.hr.hspm.business.helper.BasedataHelper;
import kd.sdk.hr.hspm.common.constants.HspmCommonConstants;
import kd.sdk.hr.hspm.common.utils.HspmDateUtils;
import kd.sdk.hr.hspm.common.utils.InfoClassifyPercreFieldUtil;

public class PercreFieldUtils {
    private static final Log LOGGER = LogFactory.getLog(PercreFieldUtils.class);

    /** The fields of a credential of no known type. */
    public static final Set<String> DEFAULT_SHOW = InfoClassifyPercreFieldUtil.DEFAULT_SHOW;

    /** The fields and background images of each preset credential type (those of the info-classify layouts). */
    public static final Map<Long, PercreField> TYPE_FIELD_MAP = new HashMap<>(16);

    static {
        InfoClassifyPercreFieldUtil.buildFieldMap().forEach((type, field) ->
            TYPE_FIELD_MAP.put(type, new PercreField(field.getFieldSet(), field.getFaceUrl(), field.getReverseUrl())));
    }

    /**
     * Fills the credential's personal fields that its type shows (name, gender, folk, nationality,
     * birthday) with the person's default properties (custom param "person").
     */
    public static void setInfo(IFormView view) {
        IDataModel model = view.getModel();
        Long personId = HRJSONUtils.getLongValOfCustomParam(view.getFormShowParameter().getCustomParam("person"));
        DynamicObject type = (DynamicObject) model.getValue("credentialstype");
        DynamicObject pernontsprop = personId == null ? null : IPercreService.getInstance().getPernontspropInfoByPersonId(personId);
        PercreField field = type == null ? null : TYPE_FIELD_MAP.get(type.getLong("id"));
        if (pernontsprop == null || field == null) {
            return;
        }
        String[][] pairs = {{"percardname", "name"}, {"gender", "gender"}, {"folk", "folk"}, {"nationality", "nationality"}, {"birthday", "birthday"}};
        for (String[] pair : pairs) {
            if (field.getFieldSet().contains(pair[0]) && model.getDataEntityType().getAllFields().containsKey(pair[0])) {
                model.setValue(pair[0], pernontsprop.get(pair[1]));
            }
        }
    }

    /**
     * For a China ID card of 18 characters, fills the birthday (characters 7-14) and the gender
     * (the 17th digit: odd male, even female) into the fields the form has.
     */
    public static void parseNumber(String number, IFormView view) {
        IDataModel model = view.getModel();
        DynamicObject type = (DynamicObject) model.getValue("credentialstype");
        if (number == null || type == null || HspmCommonConstants.NUMBER_1010_ID.longValue() != type.getLong("id")
                || !number.matches("\\d{17}[\\dXx]")) {
            return;
        }
        if (model.getDataEntityType().getAllFields().containsKey("birthday")) {
            try {
                Date birthday = HspmDateUtils.parseDate(number.substring(6, 14), "yyyyMMdd");
                model.setValue("birthday", birthday);
            } catch (ParseException e) {
                LOGGER.error("parse birthday of the id number error", e);
            }
        }
        if (model.getDataEntityType().getAllFields().containsKey("gender")) {
            String sex = (number.charAt(16) - '0') % 2 == 1 ? ResManager.loadKDString("男", "PercreFieldUtils_0", "hr-hspm-formplugin")
                    : ResManager.loadKDString("女", "PercreFieldUtils_1", "hr-hspm-formplugin");
            DynamicObject gender = BasedataHelper.getAuditBaseDataByName("hbss_sex", sex);
            if (gender != null) {
                model.setValue("gender", gender);
            }
        }
    }

    /**
     * Marks the picture that a new one replaces for deletion: the list of paths to delete in the
     * page cache ("deletepicfile") gets the old path, or else the one kept under the cache key.
     */
    @SuppressWarnings("unchecked")
    public static void setDeletePicFile(IFormView view, Object newValue, Object oldValue, String cacheKey) {
        Object old = oldValue != null ? oldValue : view.getPageCache().get(cacheKey);
        if (old == null || old.equals(newValue)) {
            return;
        }
        String cached = view.getPageCache().get("deletepicfile");
        List<String> paths = cached == null ? new ArrayList<>() : SerializationUtils.fromJsonString(cached, List.class);
        paths.add(old.toString());
        view.getPageCache().put("deletepicfile", SerializationUtils.toJsonString(paths));
    }
}
