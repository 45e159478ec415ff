/*
 * Base of the revise-log lists: opened from a revise detail form (reviselog) with its parameters,
 * a list shows the person's revisions of the base entity named by baseentityname, newest first,
 * with the columns of getFixColumn pinned.
 */
package kd.hr.hspm.formplugin.web.revise.list;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListColumn;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

public class PersonReviseLogListPlugin extends AbstractListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        Object person = customParams.get("personid");
        e.getQFilters().add(new QFilter("person", "=", person == null ? 0L : Long.parseLong(person.toString())));
        e.getQFilters().add(new QFilter("baseentityname", "=", customParams.get("baseentityname")));
        e.setOrderBy("modifytime desc");
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        List<String> fixColumn = getFixColumn();
        for (IListColumn column : args.getListColumns()) {
            if (fixColumn.contains(column.getListFieldKey())) {
                column.setFixed(true);
            }
        }
    }

    /** The columns pinned at the left: who revised and when. */
    protected List<String> getFixColumn() {
        return Lists.newArrayList("modifier", "modifytime");
    }
}
