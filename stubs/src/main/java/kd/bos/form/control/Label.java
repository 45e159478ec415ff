/*
 * Stand-in for the host platform's Label: a text control; setText prints the new text.
 */
package kd.bos.form.control;

public class Label extends Control {
    public void setText(String text) {
        printChange("text " + text);
    }
}
