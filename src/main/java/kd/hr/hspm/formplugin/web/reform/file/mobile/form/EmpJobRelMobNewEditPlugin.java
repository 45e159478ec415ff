/*
 * Reports this job-record form to the shared mobile plugin as an employee table.
 */
package kd.hr.hspm.formplugin.web.reform.file.mobile.form;

/**
 * <p>任职记录移动端单据编辑界面</p>
 */
public class EmpJobRelMobNewEditPlugin extends ManFileFormMobileCommonPlugin {
    @Override
    protected boolean isEmployeeTable() {
        return true;
    }
}
