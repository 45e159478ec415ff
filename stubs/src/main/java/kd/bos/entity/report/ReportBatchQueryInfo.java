/*
 * Stand-in for the host platform's ReportBatchQueryInfo: the batch query of a report, with the
 * largest row count it has read so far.
 */
package kd.bos.entity.report;

public class ReportBatchQueryInfo {
    private int maxRowCountCached;

    public int getMaxRowCountCached() {
        return maxRowCountCached;
    }

    public void setMaxRowCountCached(int maxRowCountCached) {
        this.maxRowCountCached = maxRowCountCached;
    }
}
