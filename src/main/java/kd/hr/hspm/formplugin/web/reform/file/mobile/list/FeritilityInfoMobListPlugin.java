package kd.hr.hspm.formplugin.web.reform.file.mobile.list;

/**
 * 生育情况列表
 *
 */
public class FeritilityInfoMobListPlugin extends ManFileMobileCommonListPlugin {
}
