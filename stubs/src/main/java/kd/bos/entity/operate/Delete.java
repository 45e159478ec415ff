/*
 * Stand-in for the host platform's Delete: the delete operation of a form or list.
 */
package kd.bos.entity.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.operate.FormOperate;

public class Delete extends FormOperate {
    public Delete(String operateKey, OperateOption option) {
        super(operateKey, option);
    }
}
