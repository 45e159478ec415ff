/*
 * Stand-in for the host platform's mobile bill view class; host.FormView derives from it, so
 * mobile bill plug-ins may cast their view to it.
 */
package kd.bos.mvc.bill;

public abstract class MobileBillView extends BillView {
}
