/*
 * Reports this form to the shared mobile plugin as an employee table.
 */
package kd.hr.hspm.formplugin.web.reform.file.mobile.form;

public class BaseLocationMobNewEditPlugin extends ManFileFormMobileCommonPlugin {
    @Override
    protected boolean isEmployeeTable() {
        return true;
    }
}
