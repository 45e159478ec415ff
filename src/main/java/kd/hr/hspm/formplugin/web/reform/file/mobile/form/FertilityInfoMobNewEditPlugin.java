package kd.hr.hspm.formplugin.web.reform.file.mobile.form;

/**
 * <p>生育信息移动端单据编辑界面</p>
 */
public class FertilityInfoMobNewEditPlugin extends ManFileFormMobileCommonPlugin {
}
