/*
 * Revision log list plugin whose behaviour is inherited unchanged from PersonReviseLogListPlugin.
 */
package kd.hr.hspm.formplugin.web.revise.list;

public class ContrWorklocReviseLogListPlugin extends PersonReviseLogListPlugin {
}
