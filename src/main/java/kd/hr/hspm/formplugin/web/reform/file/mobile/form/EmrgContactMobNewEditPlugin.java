package kd.hr.hspm.formplugin.web.reform.file.mobile.form;

/**
 * <p>紧急联系人移动端单据编辑界面</p>
 */
public class EmrgContactMobNewEditPlugin extends ManFileFormMobileCommonPlugin {
}
