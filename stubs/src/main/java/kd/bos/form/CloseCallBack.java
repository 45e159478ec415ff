/*
 * Stand-in for the host platform's CloseCallBack: names the plug-in class (in the opener view or
 * one of its ancestors) whose closedCallBack hears that the opened form closed, and the action id.
 */
package kd.bos.form;

public class CloseCallBack {
    private final String className;
    private final String actionId;

    public CloseCallBack(Object plugin, String actionId) {
        this(plugin.getClass().getName(), actionId);
    }

    public CloseCallBack(String className, String actionId) {
        this.className = className;
        this.actionId = actionId;
    }

    public String getClassName() {
        return className;
    }

    public String getActionId() {
        return actionId;
    }
}
