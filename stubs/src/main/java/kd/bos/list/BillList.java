/*
 * Stand-in for the host platform's BillList: the grid of a list view; its rows are the view's.
 */
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.mvc.list.ListView;

public class BillList extends Control {
    public Object getFocusRowPkId() {
        return ((ListView) getView()).getFocusRowPkId();
    }

    public String getBillFormId() {
        return ((ListView) getView()).getBillFormId();
    }

    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        return ((ListView) getView()).getCurrentListAllRowCollection();
    }
}
