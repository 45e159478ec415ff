/*
 * Stand-in for the host platform's bill view class; host.FormView derives from it, so bill
 * plug-ins may cast their view to it.
 */
package kd.bos.mvc.bill;

import kd.bos.mvc.form.FormView;

public abstract class BillView extends FormView {
}
