/*
 * Stand-in for the host platform's FieldsetPanelAp: a field set in form metadata.
 */
package kd.bos.metadata.form.container;

import kd.bos.metadata.form.ContainerAp;

public class FieldsetPanelAp extends ContainerAp<FieldsetPanelAp> {
}
