/*
 * Stand-in for the host platform's BillShowParameter: the show parameter of a bill form.
 */
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {
    /** The bill status goes with the form status, which the host prints. */
    public void setBillStatus(BillOperationStatus billStatus) {
        setStatus(OperationStatus.valueOf(billStatus.name()));
    }
}
