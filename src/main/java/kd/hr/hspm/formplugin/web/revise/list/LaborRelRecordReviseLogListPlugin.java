package kd.hr.hspm.formplugin.web.revise.list;

/* 员工劳动关系插件
 */
public class LaborRelRecordReviseLogListPlugin extends PersonReviseLogListPlugin {
}
