/*
 * Stand-in for the host platform's form view class; host.FormView (the host stand-in's view)
 * derives from it, so plug-ins may cast their view to it.
 */
package kd.bos.mvc.form;

import kd.bos.form.IFormView;

public abstract class FormView implements IFormView {
}
