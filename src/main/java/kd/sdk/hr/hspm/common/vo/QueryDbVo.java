/*
 * What a card view reads: the entity, its filters, the fields and the order.
 */
package kd.sdk.hr.hspm.common.vo;

import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * Carries one card-view read: queryAndAssDataFromDb takes the entity, the order, the fields plus
 * "id" and the filters plus a current-version filter from it.
 */
public class QueryDbVo {
    /**
     * Must be non-null when read there; an empty array leaves only the current-version filter.
     */
    private QFilter[] filters;
    /**
     * Must be non-null; duplicates collapse there, keeping first order.
     */
    private List<String> fields;
    private String entityId;
    private String orderBy;

    public QueryDbVo() {
    }

    /**
     * Keeps the references as passed; nothing is copied.
     */
    public QueryDbVo(QFilter[] filters, List<String> fields, String entityId, String orderBy) {
        this.filters = filters;
        this.fields = fields;
        this.entityId = entityId;
        this.orderBy = orderBy;
    }

    public QFilter[] getFilters() {
        return filters;
    }

    public void setFilters(QFilter[] filters) {
        this.filters = filters;
    }

    public List<String> getFields() {
        return fields;
    }

    public void setFields(List<String> fields) {
        this.fields = fields;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }
}
