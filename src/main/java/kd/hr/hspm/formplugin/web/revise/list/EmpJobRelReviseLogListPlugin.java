/*
 * Revision log list plugin that keeps PersonReviseLogListPlugin's behaviour, except that
 * getFixColumn returns an empty list of column keys.
 */
package kd.hr.hspm.formplugin.web.revise.list;

import com.google.common.collect.Lists;

import java.util.List;

public class EmpJobRelReviseLogListPlugin extends PersonReviseLogListPlugin {
    @Override
    protected List<String> getFixColumn() {
        List<String> list = Lists.newArrayListWithExpectedSize(16);
        return list;
    }
}
