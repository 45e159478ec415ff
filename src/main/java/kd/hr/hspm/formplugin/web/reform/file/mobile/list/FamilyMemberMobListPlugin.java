package kd.hr.hspm.formplugin.web.reform.file.mobile.list;

/**
 * 家庭成员列表
 *
 */
public class FamilyMemberMobListPlugin extends ManFileMobileCommonListPlugin {
}
