/*
 * The host stand-in's data model of one opened form: a header row (new, or loaded from the store
 * by pk) with its entries, schemaless. A field read or written with a row index lives in the entry
 * that the entity's definition (host.Metadata) names, else in the entry whose rows hold it, else
 * in the first entry; a sub-entry is the one of its parent entry's focused row. Boolean fields of
 * the definition start false and take text as true/false; a base-data field set to an id gets the row of that id, an integer
 * field an Integer; setting a reference to the same row (pk) is no change. setValue prints the
 * change, marks the property changed in the row's state (until setDataChanged(false)) and fires
 * propertyChanged on the view's plug-ins, unless inside
 * beginInit/endInit. A field declared a MulLangTextEdit in controls.properties is kept as an
 * OrmLocaleValue (typed text is zh_CN) and its change carries a LocaleDynamicObjectCollection.
 * Moving rows keeps them selected in their grid.
 */
package host;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.MulLangTextEdit;
import kd.bos.form.control.EntryGrid;

public class DataModel extends AbstractFormDataModel {
    private final FormView view;
    private final String entity;
    private DynamicObject data;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private int initLevel;
    private boolean dataChanged;

    DataModel(FormView view, String entity) {
        this.view = view;
        this.entity = entity;
        this.data = new DynamicObject(new DynamicObjectType(entity));
        defaults();
    }

    private void defaults() {
        defaults(entity, data);
    }

    /**
     * Fields of the entity's definition that hold no value start with their "default"; boolean
     * ones false, long ones 0 (as a new record of the platform, the model's or an empty object).
     * An integer field holding a whole number of a stored row (a Long) holds it as an Integer.
     */
    public static void defaults(String entity, DynamicObject data) {
        JSONObject definition = Metadata.of(entity);
        for (JSONObject field : definition == null ? List.<JSONObject>of() : Metadata.list(definition, "fields")) {
            if ("boolean".equals(field.getString("type")) && data.get(field.getString("key")) == null) {
                data.set(field.getString("key"), false);
            } else if ("long".equals(field.getString("type")) && data.get(field.getString("key")) == null) {
                data.set(field.getString("key"), 0L);
            } else if ("integer".equals(field.getString("type")) && data.get(field.getString("key")) instanceof Long) {
                data.set(field.getString("key"), ((Long) data.get(field.getString("key"))).intValue());
            } else if (field.containsKey("default") && data.get(field.getString("key")) == null) {
                data.set(field.getString("key"), field.get("default"));
            }
        }
    }

    /** The data of the pk, unchanged: the entity a plug-in handed in, else the row from the store. */
    void load(Object pk, DynamicObject given) {
        DynamicObject row = given != null ? given : Host.get().store().get(Host.get().table(entity), pk);
        if (row != null && !row.getDataEntityType().getName().equals(entity)) {
            DynamicObject own = new DynamicObject(new DynamicObjectType(entity));
            row.getValues().forEach(own::set);
            row = own;
        }
        if (row == null) {
            throw new IllegalStateException("no " + entity + " row with id " + pk);
        }
        data = row;
        dataChanged = false;
        defaults();
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    /** A field of an entry (by the definition) is read and written on the entry's focused row. */
    @Override
    public Object getValue(String key) {
        if ("id".equals(key) && data.get(key) == null) {
            // a new entity's long pk reads 0
            return 0L;
        }
        String declared = Metadata.entryOfField(entity, key);
        return declared == null ? data.get(key) : getValue(key, getEntryCurrentRowIndex(declared));
    }

    @Override
    public Object getValue(String key, int row) {
        DynamicObjectCollection entry = entryOf(key);
        return entry == null || row < 0 || row >= entry.size() ? null : entry.get(row).get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        String declared = Metadata.entryOfField(entity, key);
        if (declared == null) {
            change(data, key, value, -1);
        } else {
            setValue(key, value, getEntryCurrentRowIndex(declared));
        }
    }

    @Override
    public void setValue(String key, Object value, int row) {
        DynamicObjectCollection entry = entryOf(key);
        if (entry == null || row < 0 || row >= entry.size()) {
            throw new IndexOutOfBoundsException("no row " + row + " holds " + key);
        }
        change(entry.get(row), key, value, row);
    }

    private void change(DynamicObject target, String key, Object value, int row) {
        JSONObject field = Metadata.field(row < 0 ? entity : target.getDataEntityType().getName(), key);
        if (field != null && "integer".equals(field.getString("type")) && value != null) {
            value = Integer.valueOf(value.toString());
        }
        value = resolve(row < 0 ? entity : target.getDataEntityType().getName(), key, value);
        Object old = target.get(key);
        if (Objects.equals(old, value) || old instanceof DynamicObject && value instanceof DynamicObject
                && ((DynamicObject) old).getPkValue() != null && Objects.equals(((DynamicObject) old).getPkValue(), ((DynamicObject) value).getPkValue())) {
            return;
        }
        Object event = value;
        if (Host.get().controlClass(view.getFormId(), key.toLowerCase()).equals(MulLangTextEdit.class.getName())) {
            OrmLocaleValue texts = new OrmLocaleValue();
            if (old instanceof Map) {
                ((Map<?, ?>) old).forEach((locale, text) -> texts.setItem(String.valueOf(locale), String.valueOf(text)));
            }
            if (value instanceof Map) {
                ((Map<?, ?>) value).forEach((locale, text) -> texts.setItem(String.valueOf(locale), String.valueOf(text)));
            } else {
                texts.setItem("zh_CN", value == null ? "" : value.toString());
            }
            value = texts;
            event = new LocaleDynamicObjectCollection(texts);
        }
        target.set(key, value);
        target.getDataEntityState().setBizChanged(key, true);
        dataChanged = true;
        Host.get().print("value " + key + (row < 0 ? "" : "[" + row + "]") + " = " + value);
        if (initLevel == 0) {
            Object newValue = event;
            PropertyChangedArgs args = new PropertyChangedArgs(() -> key, new ChangeData[]{new ChangeData(row, target, old, newValue)});
            view.fire(p -> p.propertyChanged(args));
        }
    }

    /**
     * The value a field of the type holds: a base-data field set to an id the row of that id (a
     * numeric text finds a row keyed by the number), a multi base-data or attachment field set to
     * an array of ids a collection of rows referring to those rows by "fbasedataid", a boolean field
     * set to text true or false that Boolean, a date field set to milliseconds that date; a
     * base-data field set to id 0 is emptied.
     */
    private Object resolve(String type, String key, Object value) {
        JSONObject field = Metadata.field(entity, type, key);
        String kind = field == null ? null : field.getString("type");
        if (value instanceof List && ((List<?>) value).stream().noneMatch(DynamicObject.class::isInstance)
                && ("mulbasedata".equals(kind) || "attachment".equals(kind))) {
            value = ((List<?>) value).toArray();
        }
        if (value instanceof Object[] && ("mulbasedata".equals(kind) || "attachment".equals(kind))) {
            DynamicObjectCollection rows = new MulBasedataDynamicObjectCollection(new DynamicObjectType(key));
            for (Object id : (Object[]) value) {
                rows.addNew().set("fbasedataid", Host.get().store().get(field.getString("baseentity"), id instanceof Integer ? Long.valueOf((Integer) id) : id));
            }
            return rows;
        }
        if ("boolean".equals(kind) && value instanceof String) {
            return Boolean.valueOf((String) value);
        }
        if (("date".equals(kind) || "datetime".equals(kind)) && value instanceof Number) {
            return new java.util.Date(((Number) value).longValue());
        }
        if (("basedata".equals(kind) || "org".equals(kind)) && value instanceof Number && ((Number) value).longValue() == 0L) {
            return null;
        }
        if (("basedata".equals(kind) || "org".equals(kind)) && value != null && !(value instanceof DynamicObject)) {
            DynamicObject referenced = Host.get().store().get(field.getString("baseentity"), value);
            if (referenced == null && value instanceof String && ((String) value).matches("\\d+")) {
                referenced = Host.get().store().get(field.getString("baseentity"), Long.valueOf((String) value));
            }
            if (referenced == null) {
                referenced = new DynamicObject(new DynamicObjectType(field.getString("baseentity")));
                referenced.set("id", value);
            }
            return referenced;
        }
        return value;
    }

    /** The entry whose rows hold the field, else the first entry of the header. */
    private DynamicObjectCollection entryOf(String key) {
        String declared = Metadata.entryOfField(entity, key);
        if (declared != null) {
            return getEntryEntity(declared);
        }
        DynamicObjectCollection first = null;
        for (Object value : data.getValues().values()) {
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection entry = (DynamicObjectCollection) value;
                if (entry.stream().anyMatch(r -> r.containsProperty(key))) {
                    return entry;
                }
                first = first == null ? entry : first;
            }
        }
        return first;
    }

    /** The name of the entry a field with a row index lives in (the runner's "set" focuses its row). */
    String entryKeyOf(String key) {
        DynamicObjectCollection entry = entryOf(key);
        if (entry == null) {
            throw new IllegalArgumentException("no entry holds " + key);
        }
        return entry.getDynamicObjectType().getName();
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        String parent = data.containsProperty(entryKey) ? null : Metadata.parentEntry(entryKey);
        if (parent != null) {
            DynamicObjectCollection parents = getEntryEntity(parent);
            int row = getEntryCurrentRowIndex(parent);
            return row >= 0 && row < parents.size() ? parents.get(row).getDynamicObjectCollection(entryKey)
                    : new DynamicObjectCollection(new DynamicObjectType(entryKey));
        }
        return data.getDynamicObjectCollection(entryKey);
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rows) {
        int[] sorted = rows.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            deleteEntryRow(entryKey, sorted[i]);
        }
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        Host.get().print("entry " + entryKey + " cleared");
    }

    @Override
    public void moveEntryRowsUp(String entryKey, int[] rows) {
        move(entryKey, rows, -1);
    }

    @Override
    public void moveEntryRowsDown(String entryKey, int[] rows) {
        move(entryKey, rows, 1);
    }

    /** Each selected row moves one step unless the edge or a selected row that stayed blocks it. */
    private void move(String entryKey, int[] rows, int step) {
        DynamicObjectCollection entry = getEntryEntity(entryKey);
        int[] sorted = rows.clone();
        Arrays.sort(sorted);
        Set<Integer> placed = new TreeSet<>();
        for (int i = 0; i < sorted.length; i++) {
            int row = step < 0 ? sorted[i] : sorted[sorted.length - 1 - i];
            int to = row + step;
            if (to < 0 || to >= entry.size() || placed.contains(to)) {
                placed.add(row);
            } else {
                entry.add(to, entry.remove(row));
                placed.add(to);
            }
        }
        Host.get().print("entry " + entryKey + " moved rows " + Arrays.toString(sorted) + (step < 0 ? " up" : " down"));
        if (view.getControl(entryKey) instanceof EntryGrid) {
            ((EntryGrid) view.getControl(entryKey)).selectRows(placed.stream().mapToInt(Integer::intValue).toArray());
        }
    }

    @Override
    public void updateCache() {
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, getEntryRowCount(entryKey) > 0 ? 0 : -1);
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection entry = getEntryEntity(entryKey);
        entry.addNew();
        int row = entry.size() - 1;
        currentRows.put(entryKey, row);
        Host.get().print("entry " + entryKey + " new row " + row);
        return row;
    }

    @Override
    public int createNewEntryRow(String entryKey, DynamicObject row) {
        DynamicObjectCollection entry = getEntryEntity(entryKey);
        row.set("seq", entry.size() + 1);
        entry.add(row);
        Host.get().print("entry " + entryKey + " new row " + (entry.size() - 1) + " " + row);
        return entry.size() - 1;
    }

    @Override
    public void batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        for (Object[] values : setter.getRows()) {
            DynamicObject row = new DynamicObject(new DynamicObjectType(entryKey));
            for (int i = 0; i < values.length; i++) {
                row.set(setter.getFields().get(i), resolve(entryKey, setter.getFields().get(i), values[i]));
            }
            createNewEntryRow(entryKey, row);
        }
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        DynamicObjectCollection entry = getEntryEntity(entryKey);
        entry.remove(row);
        currentRows.put(entryKey, Math.min(row, entry.size() - 1));
        Host.get().print("entry " + entryKey + " deleted row " + row);
    }

    @Override
    public void updateEntryCache(DynamicObjectCollection rows) {
        Host.get().print("entry cache " + rows.getDynamicObjectType().getName() + " updated, " + rows.size() + " rows");
    }

    @Override
    public MainEntityType getDataEntityType() {
        return new MainEntityType(entity, data.getValues().keySet());
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean changed) {
        dataChanged = changed;
        if (!changed) {
            data.getDataEntityState().setBizChanged(null, false);
        }
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = createNewEntryRow(entryKey);
        }
        return rows;
    }

    @Override
    public boolean isDataChanged() {
        return dataChanged;
    }

    @Override
    public String getChangeDesc() {
        return dataChanged ? "changed" : "";
    }

    @Override
    public void beginInit() {
        initLevel++;
    }

    @Override
    public void endInit() {
        initLevel--;
    }
}
