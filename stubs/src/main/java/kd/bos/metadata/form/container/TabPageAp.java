/*
 * Stand-in for the host platform's TabPageAp: the metadata of a runtime tab page.
 */
package kd.bos.metadata.form.container;

import kd.bos.metadata.form.ContainerAp;

public class TabPageAp extends ContainerAp<TabPageAp> {
}
