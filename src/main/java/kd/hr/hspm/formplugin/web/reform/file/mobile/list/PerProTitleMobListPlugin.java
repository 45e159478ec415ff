/*
 * Mobile list plugin that adds nothing to the inherited ManFileMobileCommonListPlugin behavior.
 */
package kd.hr.hspm.formplugin.web.reform.file.mobile.list;

public class PerProTitleMobListPlugin extends ManFileMobileCommonListPlugin {
}
