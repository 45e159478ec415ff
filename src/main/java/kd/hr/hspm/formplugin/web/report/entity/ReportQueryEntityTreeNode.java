/*
 * Extends the query entity tree node with its own LocaleString display name, which the setter
 * stores and the getter returns unchanged.
 */
package kd.hr.hspm.formplugin.web.report.entity;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.designer.query.QueryEntityTreeNode;

public class ReportQueryEntityTreeNode extends QueryEntityTreeNode {

    //重写显示名称
    private LocaleString displayName;

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }
}
