/*
 * Stand-in for the host platform's mobile list view class, seen here through the members the
 * plug-ins call on it; the host's host.MobileListView is one.
 */
package kd.bos.mvc.list;

import kd.bos.list.IMobileListView;

public interface MobileListView extends ListView, IMobileListView {
    /** The entity of the listed rows. */
    String getEntityTypeId();
}
