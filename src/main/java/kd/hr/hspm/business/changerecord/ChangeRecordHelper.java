/*
 * Builds change records for a person's info-group entities and keeps two tab-map strings in the
 * page cache. getChangeRecord queries each entity by the person's non-empty identity ids and sorts
 * the rows by modification time. It then groups the rows per business object and has compare diff
 * each pair of neighbouring versions. Before comparing, show reduces base data and multilingual
 * values to display values. The records of all entities are finally sorted together by time.
 */
package kd.hr.hspm.business.changerecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * @Description 人员信息的变更记录。信息组实体按版本保存：同一业务对象（boid）的相邻两个版本之间变化的字段，
 * 以后一版本的修改时间（modifytime）记为一条变更记录：entity、time、changes（field、before、after）
 */
public class ChangeRecordHelper {
    /**
     * Page cache keys for the tab info and tab page name maps, both stored as JSON text.
     */
    private static final String TABINFO_MAP = "tabInfoMap";
    private static final String TABPAGENAME_MAP = "tabPageNameMap";
    /**
     * 不比较的版本字段与身份字段
     */
    private static final Set<String> IGNORE_FIELDS = new HashSet<>(Arrays.asList("id", "boid", "iscurrentversion",
            "datastatus", "initstatus", "createtime", "modifytime", "bsed", "bsled", "person", "employee", "depemp", "cmpemp"));

    /**
     * 补齐页签参数：布局没有任何页签时，放入空的页签映射
     */
    public static void makeUpTabParams(IFormView view, String scene) {
        IPageCache pageCache = view.getPageCache();
        // Only an empty tabInfoMap triggers the fill; when tabInfoMap already has text,
        // tabPageNameMap is left as it is, even if missing.
        if (HRStringUtils.isEmpty(pageCache.get(TABINFO_MAP))) {
            pageCache.put(TABINFO_MAP, "{}");
            pageCache.put(TABPAGENAME_MAP, "{}");
        }
    }

    /**
     * 没有布局参数时沿用本页已缓存的页签参数（如页面刷新）；本页没有时为 false
     */
    public static boolean resetTabParams(IFormView view, String scene) {
        IPageCache pageCache = view.getPageCache();
        // True only when both keys hold non-empty text.
        return HRStringUtils.isNotEmpty(pageCache.get(TABINFO_MAP)) && HRStringUtils.isNotEmpty(pageCache.get(TABPAGENAME_MAP));
    }

    /**
     * 人员（person、employee、depemp、cmpemp 中非空的任一匹配）在这些实体上的变更记录；desc 为 true 时新的在前；
     * onlyCheck 时找到一条即返回
     */
    public static List<Map<String, Object>> getChangeRecord(List<String> entities, Map<String, Object> userInfo, boolean desc, boolean onlyCheck) {
        List<Map<String, Object>> records = new ArrayList<>();
        for (String entity : entities) {
            // The filter is rebuilt for each entity, and the identity conditions are ORed, so a
            // row matching any one id counts.
            QFilter filter = null;
            for (Map.Entry<String, Object> identity : userInfo.entrySet()) {
                // Null ids and the id 0 are skipped, so {person=5, employee=0} gives only
                // person.id = 5.
                if (identity.getValue() == null || "0".equals(identity.getValue().toString())) {
                    continue;
                }
                QFilter one = new QFilter(identity.getKey() + ".id", "=", identity.getValue());
                filter = filter == null ? one : filter.or(one);
            }
            // With no usable id the entity is skipped rather than queried without a filter.
            if (filter == null) {
                continue;
            }
            DynamicObject[] rows = new HRBaseServiceHelper(entity).query(new QFilter[]{filter});
            // Sorting before grouping keeps each business object's versions in time order, because
            // groupingBy keeps encounter order within each list; null times come first. A row
            // without a boid forms its own group under its pk, so it yields no record.
            Map<Object, List<DynamicObject>> versions = Arrays.stream(rows).sorted(Comparator.comparing(row -> time(row.get("modifytime")),
                    Comparator.nullsFirst(Comparator.<Comparable<Object>>naturalOrder())))
                    .collect(Collectors.groupingBy(row -> row.get("boid") == null ? row.getPkValue() : row.get("boid"), LinkedHashMap::new, Collectors.toList()));
            for (List<DynamicObject> boVersions : versions.values()) {
                // Each neighbouring pair is compared once: versions v1, v2 and v3 give compare(v1,
                // v2) and compare(v2, v3).
                for (int index = 1; index < boVersions.size(); index++) {
                    Map<String, Object> record = compare(entity, boVersions.get(index - 1), boVersions.get(index));
                    if (record != null) {
                        records.add(record);
                        // The returned list then holds just this record and skips the final sort.
                        if (onlyCheck) {
                            return records;
                        }
                    }
                }
            }
        }
        // The final sort mixes all entities by time. Reversing it for desc also moves null times
        // last.
        Comparator<Map<String, Object>> byTime = Comparator.comparing(record -> time(record.get("time")),
                Comparator.nullsFirst(Comparator.<Comparable<Object>>naturalOrder()));
        records.sort(desc ? byTime.reversed() : byTime);
        return records;
    }

    /**
     * 修改时间（日期或文本）按其自然顺序比较
     */
    @SuppressWarnings("unchecked")
    private static Comparable<Object> time(Object value) {
        // This is an unchecked cast, so times that are not Comparable, or are of mixed types, fail
        // with ClassCastException once a comparator runs.
        return (Comparable<Object>) value;
    }

    private static Map<String, Object> compare(String entity, DynamicObject before, DynamicObject after) {
        // Uses the union of both versions' property names, in before-then-after order, so a field
        // of either version is compared.
        Set<String> fields = new LinkedHashSet<>(before.getValues().keySet());
        fields.addAll(after.getValues().keySet());
        List<Map<String, Object>> changes = new ArrayList<>();
        for (String field : fields) {
            // Both sides are reduced to display values first, so two base data references with the
            // same name count as unchanged even if their ids differ.
            Object oldValue = show(before.get(field));
            Object newValue = show(after.get(field));
            // Ignored fields are still converted above but never recorded.
            if (!IGNORE_FIELDS.contains(field) && !Objects.equals(oldValue, newValue)) {
                Map<String, Object> change = new LinkedHashMap<>();
                change.put("field", field);
                change.put("before", oldValue);
                change.put("after", newValue);
                changes.add(change);
            }
        }
        // Versions that differ only in ignored fields give no record.
        if (changes.isEmpty()) {
            return null;
        }
        Map<String, Object> record = new LinkedHashMap<>();
        record.put("entity", entity);
        // Each record is dated by the later version's modifytime.
        record.put("time", after.get("modifytime"));
        record.put("changes", changes);
        return record;
    }

    /**
     * 基础资料显示名称，多语言文本显示当前语言
     */
    private static Object show(Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject baseData = (DynamicObject) value;
            // Base data without a name falls back to its pk, and a multilingual name is reduced by
            // the recursive call.
            return baseData.get("name") == null ? baseData.getPkValue() : show(baseData.get("name"));
        }
        // Any other value is returned unchanged.
        return value instanceof ILocaleString ? ((ILocaleString) value).getLocaleValue() : value;
    }
}
