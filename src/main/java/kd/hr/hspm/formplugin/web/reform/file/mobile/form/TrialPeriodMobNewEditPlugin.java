/*
 * Mobile edit plugin whose only change is reporting isEmployeeTable as true.
 */
package kd.hr.hspm.formplugin.web.reform.file.mobile.form;

public class TrialPeriodMobNewEditPlugin extends ManFileFormMobileCommonPlugin {

    @Override
    protected boolean isEmployeeTable(){
        return true;
    }
}
