/*
 * Stand-in for the host platform's EmbedFormAp: an embedded form in form metadata.
 */
package kd.bos.metadata.form.control.embedform;

import kd.bos.metadata.form.ControlAp;

public class EmbedFormAp extends ControlAp<EmbedFormAp> {
}
