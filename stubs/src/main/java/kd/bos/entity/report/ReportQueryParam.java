/*
 * Stand-in for the host platform's ReportQueryParam: what a report queries with; here its batch
 * query information.
 */
package kd.bos.entity.report;

public class ReportQueryParam {
    private final ReportBatchQueryInfo batchInfo = new ReportBatchQueryInfo();

    public Object byBatchInfo() {
        return batchInfo;
    }
}
