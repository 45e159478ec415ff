/*
 * Stand-in for the host platform's ShowType: how a form is shown. The runner only prints it.
 */
package kd.bos.form;

public enum ShowType {
    Modal, NonModal, MainNewTabPage, InContainer, InCurrentForm, Default
}
