package kd.hr.hspm.formplugin.web.reform.file.mobile.form;

/**
 * <p>家庭成员移动端单据编辑界面</p>
 */
public class FamilyMemberMobNewEditPlugin extends ManFileFormMobileCommonPlugin {
}
