/*
 * Stand-in for the host platform's ReportList: the list control of a report, with its model.
 */
package kd.bos.report;

import kd.bos.form.control.Control;

public class ReportList extends Control {
    private final AbstractReportListModel reportModel = new AbstractReportListModel();

    public Object getReportModel() {
        return reportModel;
    }
}
