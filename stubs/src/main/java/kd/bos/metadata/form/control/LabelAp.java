/*
 * Stand-in for the host platform's LabelAp: the metadata of a runtime label.
 */
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class LabelAp extends ControlAp {
}
