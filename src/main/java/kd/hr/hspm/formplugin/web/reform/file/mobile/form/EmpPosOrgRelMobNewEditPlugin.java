/*
 * Reports this form as an employee table and tells the shared mobile plugin that it needs no
 * delete button.
 */
package kd.hr.hspm.formplugin.web.reform.file.mobile.form;

/**
 * <p>任职记录移动端单据编辑界面</p>
 */
public class EmpPosOrgRelMobNewEditPlugin extends ManFileFormMobileCommonPlugin {
    @Override
    protected boolean isEmployeeTable() {
        return true;
    }

    @Override
    protected boolean isNeedDeleteButton() {
        return Boolean.FALSE;
    }
}
