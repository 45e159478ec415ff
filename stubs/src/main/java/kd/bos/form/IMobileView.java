/*
 * Stand-in for the host platform's IMobileView: an opened mobile form.
 */
package kd.bos.form;

public interface IMobileView extends IFormView {
}
