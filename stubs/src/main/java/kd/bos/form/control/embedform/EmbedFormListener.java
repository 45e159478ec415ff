/*
 * Stand-in for the host platform's EmbedFormListener: hears a form about to be shown in an
 * embedded-form control.
 */
package kd.bos.form.control.embedform;

public interface EmbedFormListener {
    void beforeShowEmbedForm(BeforeShowEmbedFormEvent event);
}
