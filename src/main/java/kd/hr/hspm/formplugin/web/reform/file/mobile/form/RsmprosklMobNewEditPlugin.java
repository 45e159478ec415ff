/*
 * Mobile edit plugin that adds nothing to ManFileFormMobileCommonPlugin's behavior.
 */
package kd.hr.hspm.formplugin.web.reform.file.mobile.form;

public class RsmprosklMobNewEditPlugin extends ManFileFormMobileCommonPlugin {

}
