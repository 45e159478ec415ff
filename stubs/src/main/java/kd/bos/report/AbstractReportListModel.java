/*
 * Stand-in for the host platform's AbstractReportListModel: the model of a report list; a query
 * reads the rows of the report's entity from the store and caches the largest row count.
 */
package kd.bos.report;

import java.util.List;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.ReportBatchQueryInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;

public class AbstractReportListModel {
    private final ReportQueryParam queryParam = new ReportQueryParam();

    public ReportQueryParam getReportQueryParam() {
        return queryParam;
    }

    public List<DynamicObject> query(String entity, List<QFilter> filters) {
        List<DynamicObject> rows = Host.get().store().find(entity, filters.toArray(new QFilter[0]));
        ReportBatchQueryInfo info = (ReportBatchQueryInfo) queryParam.byBatchInfo();
        info.setMaxRowCountCached(Math.max(info.getMaxRowCountCached(), rows.size()));
        return rows;
    }
}
