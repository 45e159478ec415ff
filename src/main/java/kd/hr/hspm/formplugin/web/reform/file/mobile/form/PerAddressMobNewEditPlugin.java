package kd.hr.hspm.formplugin.web.reform.file.mobile.form;

/**
 * <p>地址信息移动端单据编辑界面</p>
 */
public class PerAddressMobNewEditPlugin extends ManFileFormMobileCommonPlugin {
}
