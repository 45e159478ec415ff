package kd.hr.hspm.formplugin.web.reform.file.mobile.list;

/**
 * 紧急联系人列表
 *
 */
public class EmrgContactMobListPlugin extends ManFileMobileCommonListPlugin {
}
