/*
 * Restricts the attachment record list to rows whose log type equals the page's "logtype" custom
 * parameter and which the current user created.
 */
package kd.hr.hspm.formplugin.web.attachment;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

/**
 * 附件记录
 */
public class AttachRecordListPlugin extends HRDataBaseList {

    @Override
    public void setFilter(SetFilterEvent evt) {
        super.setFilter(evt);
        // 页面任务类型
        String logType = (String) this.getView().getFormShowParameter().getCustomParam("logtype");
        long currUserId = RequestContext.get().getCurrUserId();
        List<QFilter> qFilters = evt.getQFilters();
        QFilter qFilter = new QFilter("logtype", "=", logType);
        // Both filters are appended to the list's own filters, so they narrow the query together
        // with anything the base class already added.
        QFilter userFilter = new QFilter("creator", "=", currUserId);
        qFilters.add(qFilter);
        qFilters.add(userFilter);
    }

}
