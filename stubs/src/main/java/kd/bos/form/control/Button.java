/*
 * Stand-in for the host platform's Button: a control that is clicked.
 */
package kd.bos.form.control;

public class Button extends Control {
}
