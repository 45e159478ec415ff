/*
 * Stand-in for the host platform's TabAp: the metadata of a runtime tab control.
 */
package kd.bos.metadata.form.container;

import kd.bos.metadata.form.ContainerAp;

public class TabAp extends ContainerAp<TabAp> {
}
