package kd.hr.hspm.formplugin.web.reform.file.mobile.list;

/**
 * 语言能力列表
 *
 */
public class LanguageSkillsMobListPlugin extends ManFileMobileCommonListPlugin {
}
