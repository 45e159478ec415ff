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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.DecimalProp;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRPerserlenHelper;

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
     * oldvalue, in the group "0000") and keeps the collection in the home page cache
     * ("0000-entrycache").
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
        change.put("groupname", "0000");
        change.put("groupnumber", "0000");
        collection.add(change);
        PageCacheUtils.getHomePageCache(view).put("0000-entrycache", SerializationUtils.toJsonString(collection));
    }

    /** A page of the PC file (a _pref page or a draw dialog: _mdg, _pdg, _dg), not a mobile one. */
    public static boolean isPCFilePage(String entityId) {
        return entityId != null && entityId.matches(".*_(pref|mdg|pdg|dg)$");
    }

    /** The education record (pereduexp) of a certificate; null when the certificate is not found. */
    public static Long getEduexpByEduCertId(Long certId) {
        DynamicObject cert = new HRBaseServiceHelper("hrpi_pereduexpcert").loadSingle(certId);
        return cert == null || cert.getDynamicObject("pereduexp") == null ? null : cert.getLong("pereduexp.id");
    }

    /** The certificates of an education record. */
    public static List<Long> getEduCertIdByEduId(Long eduId) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject cert : new HRBaseServiceHelper("hrpi_pereduexpcert").query(new QFilter[]{new QFilter("pereduexp", "=", eduId)})) {
            ids.add(cert.getLong("id"));
        }
        return ids;
    }

    public static List<Long> getCertIds(IFormView view, Long eduId) {
        return getEduCertIdByEduId(eduId);
    }

    /** A copy of the attachment in the temporary file cache: the attachment with the temporary url. */
    public static List<Map<String, Object>> getTempUrl(String entity, Map<String, Object> attachment) {
        Map<String, Object> temp = new HashMap<>(attachment);
        reSetAttachmentUrl(FileServiceFactory.getAttachmentFileService(), CacheFactory.getCommonCacheFactory().getTempFileCache(), temp);
        List<Map<String, Object>> list = new ArrayList<>();
        list.add(temp);
        return list;
    }

    /** Points the attachment at a copy of its file in the temporary file cache. */
    public static void reSetAttachmentUrl(FileService fileService, TempFileCache tempFileCache, Map<String, Object> attachment) {
        String url = String.valueOf(attachment.get("url"));
        if (!url.contains("tempfile")) {
            attachment.put("url", tempFileCache.saveAsFullUrl(String.valueOf(attachment.get("name")), fileService.getInputStream(url), 7200));
        }
    }

    /** The boids of the records to save (with isAll also those without an id yet, which take their new id). */
    public static Set<Long> getUpdateBoIdGenPkId(Map<String, DynamicObjectCollection> saveOrUpdateMap, boolean isAll) {
        Set<Long> boIds = new HashSet<>();
        saveOrUpdateMap.values().forEach(rows -> rows.forEach(row -> {
            if (row.getLong("boid") != 0L || isAll) {
                boIds.add(row.getLong("boid") != 0L ? row.getLong("boid") : row.getLong("id"));
            }
        }));
        return boIds;
    }

    /** The current record becomes the person's highest degree: the others lose the flag (into the collection). */
    public static void addHighestDegree(HRBaseServiceHelper helper, long personId, DynamicObjectCollection collection, DynamicObject current) {
        resetFlag(helper, personId, collection, current, "ishighestdegree", "1", "0");
    }

    /** Without a highest degree left, the person's first record takes it (into the collection). */
    public static void openHighestDegree(HRBaseServiceHelper helper, long personId, DynamicObjectCollection collection) {
        openFlag(helper, personId, collection, "ishighestdegree", "1");
    }

    /** The current credential becomes the person's major one: the others lose the flag. */
    public static void addMajorDegree(HRBaseServiceHelper helper, long personId, DynamicObjectCollection collection, DynamicObject current) {
        resetFlag(helper, personId, collection, current, "ismajor", Boolean.TRUE, Boolean.FALSE);
    }

    /** Without a major credential left, the person's first credential takes it. */
    public static void openMajor(HRBaseServiceHelper helper, long personId, DynamicObjectCollection collection) {
        openFlag(helper, personId, collection, "ismajor", Boolean.TRUE);
    }

    private static DynamicObject[] currentRows(HRBaseServiceHelper helper, long personId) {
        return helper.query(new QFilter[]{new QFilter("person", "=", personId), new QFilter("iscurrentversion", "=", "1")});
    }

    private static void resetFlag(HRBaseServiceHelper helper, long personId, DynamicObjectCollection collection, DynamicObject current,
                                  String flag, Object on, Object off) {
        for (DynamicObject row : currentRows(helper, personId)) {
            if (row.getLong("boid") != current.getLong("boid") && String.valueOf(on).equals(row.getString(flag))) {
                row.set(flag, off);
                collection.add(row);
            }
        }
    }

    private static void openFlag(HRBaseServiceHelper helper, long personId, DynamicObjectCollection collection, String flag, Object on) {
        DynamicObject[] rows = currentRows(helper, personId);
        if (rows.length > 0 && Arrays.stream(rows).noneMatch(row -> String.valueOf(on).equals(row.getString(flag)))) {
            rows[0].set(flag, on);
            collection.add(rows[0]);
        }
    }

    /** A service-length record saved without approval of its adjustments gets its years in the company again. */
    public static void changeAdjustTime(DynamicObject dbDy, String entityName, Map<String, DynamicObjectCollection> saveOrUpdateMap, IFormView view,
                                        boolean isAdComTimeAudit, boolean isAdWorkTimeAudit, boolean isJoinWorkTimeAudit) {
        if ("hrpi_perserlen".equals(entityName) && !isAdComTimeAudit) {
            dbDy.set("comsercount", HRPerserlenHelper.calcComsercount(dbDy.getDate("firstjoincomdate"), dbDy.getBigDecimal("adjustcomtime"), dbDy.getLong("person.id")));
        }
    }

    /** A service-length record saved without approval of its join date starts its service on that date. */
    public static void changeBeginServiceDate(DynamicObject dbDy, String entityName, Map<String, DynamicObjectCollection> saveOrUpdateMap, IFormView view,
                                              boolean audit) {
        if ("hrpi_perserlen".equals(entityName) && !audit && dbDy.getDate("firstjoincomdate") != null) {
            dbDy.set("beginservicedate", dbDy.getDate("firstjoincomdate"));
        }
    }
}
