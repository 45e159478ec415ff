/*
 * Stand-in for the host platform's HRBaseServiceHelper: data access for one entity, served by the
 * host stand-in's in-memory store; an entity reads and writes the table its definition names.
 */
package kd.hr.hbp.business.servicehelper;

import java.util.List;

import host.DataModel;
import host.Host;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class HRBaseServiceHelper {
    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    private String table() {
        return Host.get().table(entityName);
    }

    public DynamicObject[] query(String selectProperties, QFilter[] filters) {
        return Host.get().store().load(table(), selectProperties, filters);
    }

    /** The rows sorted by orderBy ("field [asc|desc], ..."). */
    public DynamicObject[] query(String selectProperties, QFilter[] filters, String orderBy) {
        return Host.get().store().load(table(), selectProperties, filters, orderBy);
    }

    public DynamicObject queryOne(String selectProperties, Object pk) {
        DynamicObject[] rows = query(selectProperties, new QFilter[]{new QFilter("id", "=", pk)});
        return rows.length == 0 ? null : rows[0];
    }

    /** Whole rows. */
    public DynamicObject[] query(QFilter[] filters) {
        return Host.get().store().find(table(), filters).toArray(new DynamicObject[0]);
    }

    public DynamicObject queryOne(QFilter[] filters) {
        DynamicObject[] rows = query(filters);
        return rows.length == 0 ? null : rows[0];
    }

    /** Whole rows. */
    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return query(filters);
    }

    /** Whole rows of the named entity. */
    public DynamicObject[] loadDynamicObjectArray(String entity, QFilter[] filters) {
        return Host.get().store().find(entity, filters).toArray(new DynamicObject[0]);
    }

    /** The number of rows of the named entity the filters leave. */
    public int count(String entity, QFilter[] filters) {
        return Host.get().store().find(entity, filters).size();
    }

    public DynamicObject loadSingle(Object pk) {
        return Host.get().store().get(table(), pk);
    }

    public Object saveOne(DynamicObject row) {
        return Host.get().store().save(table(), row);
    }

    /** A new record: the fields of the entity's definition hold their defaults. */
    public DynamicObject generateEmptyDynamicObject() {
        DynamicObject row = new DynamicObject(new DynamicObjectType(entityName));
        DataModel.defaults(entityName, row);
        return row;
    }

    public String getEntityName() {
        return entityName;
    }

    public DynamicObjectCollection queryOriginalCollection(String selectProperties, QFilter[] filters) {
        return Host.get().store().query(table(), selectProperties, filters);
    }

    public Object[] save(DynamicObject[] rows) {
        Object[] ids = new Object[rows.length];
        for (int i = 0; i < rows.length; i++) {
            ids[i] = Host.get().store().save(table(), rows[i]);
        }
        return ids;
    }

    /** The first row (all its properties) that matches, or null. */
    public DynamicObject loadDynamicObject(QFilter filter) {
        return loadDynamicObject(new QFilter[]{filter});
    }

    public DynamicObject loadDynamicObject(QFilter[] filters) {
        List<DynamicObject> rows = Host.get().store().find(table(), filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public DynamicObject[] loadDynamicObjects(QFilter[] filters) {
        return Host.get().store().find(table(), filters).toArray(new DynamicObject[0]);
    }

    public void deleteByFilter(QFilter[] filters) {
        Host.get().store().find(table(), filters).forEach(row -> Host.get().store().delete(table(), row.getPkValue()));
    }

    /** The whole row of the pk, or null. */
    public DynamicObject queryOne(Object pk) {
        return loadSingle(pk);
    }

    public DynamicObject queryOne(String selectProperties, QFilter filter) {
        return queryOne(selectProperties, new QFilter[]{filter});
    }

    /** The first row that passes the filters, with the selected properties, or null. */
    public DynamicObject queryOne(String selectProperties, QFilter[] filters) {
        DynamicObject[] rows = query(selectProperties, filters);
        return rows.length == 0 ? null : rows[0];
    }

    /** Writes the row's values over the stored row of its pk. */
    public void updateOne(DynamicObject row) {
        DynamicObject stored = loadSingle(row.getPkValue());
        if (stored == null) {
            stored = generateEmptyDynamicObject();
        }
        stored.getValues().putAll(row.getValues());
        saveOne(stored);
    }
}
