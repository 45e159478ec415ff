/*
 * Stand-in for the host platform's Donothing: an operation with no server-side work of its own;
 * the host runs every form operation as one.
 */
package kd.bos.entity.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.operate.FormOperate;

public class Donothing extends FormOperate {
    public Donothing(String operateKey, OperateOption option) {
        super(operateKey, option);
    }
}
