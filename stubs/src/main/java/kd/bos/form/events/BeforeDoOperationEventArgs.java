/*
 * Stand-in for the host platform's BeforeDoOperationEventArgs: a plug-in may cancel the operation.
 */
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.operate.AbstractOperate;

public class BeforeDoOperationEventArgs extends EventObject {
    private boolean cancel;

    public BeforeDoOperationEventArgs(Object source) {
        super(source);
    }

    /** The rows chosen in the list the operation runs on: the operation's own. */
    public ListSelectedRowCollection getListSelectedData() {
        return ((AbstractOperate) getSource()).getListSelectedData();
    }

    public void setListSelectedData(ListSelectedRowCollection listSelectedData) {
        ((AbstractOperate) getSource()).setListSelectedData(listSelectedData);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
