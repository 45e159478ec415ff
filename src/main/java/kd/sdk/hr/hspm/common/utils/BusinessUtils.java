/*
 * Business helpers of the personnel file: the no-fixed-term toggle of a date, year differences,
 * field scales, generated avatars and the info-classify edit switch.
 */
package kd.sdk.hr.hspm.common.utils;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.DecimalProp;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class BusinessUtils {
    /**
     * A set no-fixed-term flag locks the date field and, unless the form is only being bound
     * (init), empties it; a cleared flag unlocks it.
     */
    public static void dateChangedAfterSelected(IFormView view, String flagField, String dateField, boolean init) {
        Object flag = view.getModel().getValue(flagField);
        boolean noFixedTerm = flag != null && Boolean.parseBoolean(flag.toString()) || "1".equals(String.valueOf(flag));
        view.setEnable(!noFixedTerm, dateField);
        if (noFixedTerm && !init) {
            view.getModel().setValue(dateField, null);
        }
    }

    /** The years from one date to the other (365 days a year), rounded to the scale; 0 without a from date. */
    public static BigDecimal calcYearsDiff(Date to, Date from, int scale) {
        if (to == null || from == null) {
            return BigDecimal.ZERO.setScale(scale);
        }
        long days = TimeUnit.MILLISECONDS.toDays(to.getTime() - from.getTime());
        return BigDecimal.valueOf(days).divide(BigDecimal.valueOf(365), scale, RoundingMode.HALF_UP);
    }

    public static BigDecimal calcYearsDiff(Date to, Date from) {
        return calcYearsDiff(to, from, 2);
    }

    /** The scale of a decimal field of the entity; 0 for any other field. */
    public static int getFieldScale(String entity, String field) {
        IDataEntityProperty property = EntityMetadataCache.getDataEntityType(entity).getAllFields().get(field);
        return property instanceof DecimalProp ? ((DecimalProp) property).getScale() : 0;
    }

    /** An avatar drawn from the last two characters of the name, saved as a temporary file; its URL. */
    public static String createAvatar(String name) {
        BufferedImage image = new BufferedImage(82, 82, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(new Color(0x5582F3));
        graphics.fillRect(0, 0, 82, 82);
        graphics.setColor(Color.WHITE);
        graphics.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 24));
        graphics.drawString(name.length() > 2 ? name.substring(name.length() - 2) : name, 16, 50);
        graphics.dispose();
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            ImageIO.write(image, "png", out);
            return CacheFactory.getCommonCacheFactory().getTempFileCache()
                    .saveAsFullUrl("avatar.png", new ByteArrayInputStream(out.toByteArray()), 7200);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Whether info-classify data may be edited: the hspm parameter allowinfoclassifyedit. */
    public static boolean isAllowInfoClassifyEdit() {
        return Boolean.parseBoolean(String.valueOf(SystemParamServiceHelper.loadAppParameterFromCache("hspm", "allowinfoclassifyedit")));
    }

    /** The id of the change action of job relations (hpfs_chgaction whose entity is hrpi_empjobrel), else null. */
    public static Long queryEmpJobRelActionId() {
        DynamicObject action = new HRBaseServiceHelper("hpfs_chgaction").queryOne("id", new QFilter("chgentity", "=", "hrpi_empjobrel"));
        return action == null ? null : action.getLong("id");
    }

    /**
     * Queues a change of one field for approval: replaces any pending change of the same record
     * and field in the collection with the new one (dataid, fieldname, entityName, newvalue,
     * oldvalue) and keeps the collection in the home page cache ("0000-entrycache").
     */
    public static void addMapToCollect(IFormView view, Long dataId, String field, Object newValue, String oldValue,
                                       List<HashMap<String, Object>> collection, String entityName) {
        collection.removeIf(change -> String.valueOf(dataId).equals(String.valueOf(change.get("dataid"))) && field.equals(change.get("fieldname"))
                && entityName.equals(change.get("entityName")));
        HashMap<String, Object> change = new HashMap<>(8);
        change.put("dataid", dataId);
        change.put("fieldname", field);
        change.put("entityName", entityName);
        change.put("newvalue", newValue);
        change.put("oldvalue", oldValue);
        collection.add(change);
        PageCacheUtils.getHomePageCache(view).put("0000-entrycache", SerializationUtils.toJsonString(collection));
    }
}
