/*
 * Stand-in for the host platform's AttachmentPanel: the attachment list of a form.
 */
package kd.bos.form.control;

public class AttachmentPanel extends Control {
}
