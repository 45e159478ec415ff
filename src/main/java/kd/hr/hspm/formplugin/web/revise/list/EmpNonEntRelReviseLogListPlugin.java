package kd.hr.hspm.formplugin.web.revise.list;

/**
 * 变更日志列表界面插件
 */
public class EmpNonEntRelReviseLogListPlugin extends PersonReviseLogListPlugin {
}
