/*
 * The host stand-in's in-memory database: entity name -> rows by pk. Every data helper reads and
 * writes it; reads hand out copies, so nothing changes the store but a save or a delete.
 */
package host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class Store {
    private final Map<String, Map<Object, DynamicObject>> tables = new LinkedHashMap<>();
    private long nextId = 100000L;

    public long newId() {
        return nextId++;
    }

    private Map<Object, DynamicObject> table(String entity) {
        return tables.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    /** Writes the row (a new one gets an id, and so does each new entry row) and returns its pk. */
    public Object save(DynamicObject row) {
        return save(row.getDataEntityType().getName(), row);
    }

    /** Writes the row into the entity's table (a form over another entity's data). */
    public Object save(String entity, DynamicObject row) {
        Object id = row.getPkValue();
        if (id == null || Long.valueOf(0L).equals(id)) {
            id = newId();
            row.set("id", id);
        } else if (id instanceof Long && (Long) id >= nextId) {
            nextId = (Long) id + 1;
        }
        entryIds(row);
        table(entity).put(id, row.copy());
        Host.get().print("store write " + entity + " " + row);
        return id;
    }

    /** Each entry row (a subentry's too) saved without an id gets one of its own, as the platform gives it. */
    private void entryIds(DynamicObject row) {
        for (Object value : row.getValues().values()) {
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject entryRow : (DynamicObjectCollection) value) {
                    if (entryRow.getPkValue() == null || Long.valueOf(0L).equals(entryRow.getPkValue())) {
                        entryRow.set("id", newId());
                    }
                    entryIds(entryRow);
                }
            }
        }
    }

    public void delete(String entity, Object id) {
        if (table(entity).remove(id) != null) {
            Host.get().print("store delete " + entity + " id=" + id);
        }
    }

    public List<DynamicObject> find(String entity, QFilter[] filters) {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject row : table(entity).values()) {
            if (filters == null || Arrays.stream(filters).allMatch(f -> f == null || f.test(row))) {
                rows.add(row.copy());
            }
        }
        return rows;
    }

    /** Sorts rows by an order clause such as "reporttype.number asc,enddate desc"; nulls come first. */
    public static List<DynamicObject> sort(List<DynamicObject> rows, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return rows;
        }
        Comparator<DynamicObject> order = (a, b) -> 0;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            Comparator<DynamicObject> one = Comparator.comparing(row -> sortKey(row, words[0]), Comparator.nullsFirst(Comparator.naturalOrder()));
            order = order.thenComparing(words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? one.reversed() : one);
        }
        rows.sort(order);
        return rows;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Comparable sortKey(DynamicObject row, String name) {
        Object value = row.get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value instanceof Number ? new java.math.BigDecimal(value.toString()) : (Comparable) value;
    }

    public DynamicObject get(String entity, Object id) {
        DynamicObject row = table(entity).get(id);
        return row == null ? null : row.copy();
    }

    /**
     * A load: rows with "id" and the head property of each selected name, as structured objects
     * whose references can be read through ("ermanfile.id").
     */
    public DynamicObject[] load(String entity, String select, QFilter[] filters) {
        return load(entity, select, filters, null);
    }

    /** A load sorted by orderBy ("field [asc|desc], ..."; null values first). */
    public DynamicObject[] load(String entity, String select, QFilter[] filters, String orderBy) {
        List<DynamicObject> found = sort(find(entity, filters), orderBy);
        return found.stream().map(row -> {
            DynamicObject loaded = new DynamicObject(row.getDataEntityType());
            loaded.set("id", row.getPkValue());
            for (String name : names(select)) {
                String head = name.split("\\.")[0];
                loaded.set(head, row.get(head));
            }
            return loaded;
        }).toArray(DynamicObject[]::new);
    }

    /** A query: flat rows with exactly the selected keys; a reference without a dot gives its id. */
    public DynamicObjectCollection query(String entity, String select, QFilter[] filters) {
        DynamicObjectCollection result = new DynamicObjectCollection(new DynamicObjectType(entity));
        for (DynamicObject row : find(entity, filters)) {
            DynamicObject flat = result.addNew();
            for (String name : names(select)) {
                Object value = row.get(name);
                flat.set(name, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
        }
        return result;
    }

    private static List<String> names(String select) {
        List<String> names = new ArrayList<>();
        for (String name : select.split(",")) {
            if (!name.trim().isEmpty()) {
                names.add(name.trim());
            }
        }
        return names;
    }
}
