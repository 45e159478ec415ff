/*
 * Stand-in for the host platform's WorkflowServiceHelper: withdrawing a bill from its workflow
 * sets it back to saved (billstatus A).
 */
package kd.bos.servicehelper.workflow;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;

public class WorkflowServiceHelper {
    public static void withdraw(DynamicObject bill) {
        bill.set("billstatus", "A");
        Host.get().store().save(bill);
        Host.get().print("workflow withdraw " + bill.getPkValue());
    }
}
