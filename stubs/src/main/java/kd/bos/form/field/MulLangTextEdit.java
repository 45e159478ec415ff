/*
 * Stand-in for the host platform's MulLangTextEdit: a multilingual text field. Declared for a
 * field key in controls.properties, it makes the host's model keep the field as an OrmLocaleValue
 * (typed text is the current language's) and hand a LocaleDynamicObjectCollection as the new value
 * of its change.
 */
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class MulLangTextEdit extends Control {
}
