/*
 * Stand-in for the host platform's IListView: an opened list of one bill form's rows.
 */
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {
    String getBillFormId();

    ListSelectedRowCollection getSelectedRows();

    void refresh();

    Object getFocusRowPkId();
}
