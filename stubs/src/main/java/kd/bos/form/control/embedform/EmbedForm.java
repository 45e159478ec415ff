/*
 * Stand-in for the host platform's EmbedForm: a control that shows another form inside its form.
 * showForm tells the form's EmbedFormListener plug-ins, then opens the form in this container.
 */
package kd.bos.form.control.embedform;

import host.FormView;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;

public class EmbedForm extends Control {
    private String formId;

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public void showForm() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey(getKey());
        BeforeShowEmbedFormEvent event = new BeforeShowEmbedFormEvent(this, parameter);
        ((FormView) getView()).fire(p -> {
            if (p instanceof EmbedFormListener) {
                ((EmbedFormListener) p).beforeShowEmbedForm(event);
            }
        });
        getView().showForm(parameter);
    }
}
