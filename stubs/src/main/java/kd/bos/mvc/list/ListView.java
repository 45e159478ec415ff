/*
 * Stand-in for the host platform's list view class, seen here through the members the plug-ins
 * call on it; the host's host.ListView is one.
 */
package kd.bos.mvc.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.list.IListView;

public interface ListView extends IListView {
    ListSelectedRowCollection getCurrentListAllRowCollection();
}
