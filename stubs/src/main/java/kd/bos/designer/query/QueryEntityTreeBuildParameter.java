/*
 * Stand-in for the host platform's QueryEntityTreeBuildParameter: what a query field tree is
 * built from.
 */
package kd.bos.designer.query;

import java.util.List;

import kd.bos.entity.QueryEntityType;

public class QueryEntityTreeBuildParameter {
    private final QueryEntityType queryEntityType;
    private final List<QueryEntityTreeNode> queryEntityList;
    private boolean includePKField;

    public QueryEntityTreeBuildParameter(QueryEntityType queryEntityType, List<QueryEntityTreeNode> queryEntityList) {
        this.queryEntityType = queryEntityType;
        this.queryEntityList = queryEntityList;
    }

    public List<QueryEntityTreeNode> getQueryEntityList() {
        return queryEntityList;
    }

    public void setIncludePKField(boolean includePKField) {
        this.includePKField = includePKField;
    }
}
