/*
 * Stand-in for the host platform's AbstractOperate: the operation being run, the source of the
 * before-operation event.
 */
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;

public abstract class AbstractOperate {
    private final String operateKey;
    private OperateOption option;
    private ListSelectedRowCollection listSelectedData;

    protected AbstractOperate(String operateKey, OperateOption option) {
        this.operateKey = operateKey;
        this.option = option;
    }

    public String getOperateKey() {
        return operateKey;
    }

    /** The rows chosen in the list the operation runs on (null on a form). */
    public ListSelectedRowCollection getListSelectedData() {
        return listSelectedData;
    }

    public void setListSelectedData(ListSelectedRowCollection listSelectedData) {
        this.listSelectedData = listSelectedData;
    }

    /** The focused row of the list: the first chosen one. */
    public ListSelectedRow getListFocusRow() {
        return listSelectedData == null || listSelectedData.isEmpty() ? null : listSelectedData.get(0);
    }

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }
}
