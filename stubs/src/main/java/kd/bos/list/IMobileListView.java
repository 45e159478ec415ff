/*
 * Stand-in for the host platform's IMobileListView: an opened mobile list.
 */
package kd.bos.list;

import kd.bos.form.IMobileView;

public interface IMobileListView extends IMobileView {
}
