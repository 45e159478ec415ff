/*
 * Stand-in for the host platform's FlexPanelAp: the metadata of a runtime flex panel.
 */
package kd.bos.metadata.form.container;

import kd.bos.metadata.form.ContainerAp;

public class FlexPanelAp extends ContainerAp {
}
