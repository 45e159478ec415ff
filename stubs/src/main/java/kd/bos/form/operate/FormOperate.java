/*
 * Stand-in for the host platform's FormOperate: an operation run from a form; the source of
 * beforeDoOperation and afterDoOperation.
 */
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

public class FormOperate extends AbstractOperate {
    public FormOperate(String operateKey, OperateOption option) {
        super(operateKey, option);
    }
}
