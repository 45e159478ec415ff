package kd.hr.hspm.formplugin.web.reform.file.mobile.form;

/**
 * <p>语言能力移动端单据编辑界面</p>
 */
public class LanguageSkillsMobNewEditPlugin extends ManFileFormMobileCommonPlugin {
}
