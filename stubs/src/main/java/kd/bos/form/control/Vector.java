/*
 * Stand-in for the host platform's Vector: a clickable icon.
 */
package kd.bos.form.control;

public class Vector extends Control {
}
