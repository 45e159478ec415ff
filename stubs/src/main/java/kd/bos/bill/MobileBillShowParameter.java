/*
 * Stand-in for the host platform's MobileBillShowParameter: how a mobile bill is opened.
 */
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class MobileBillShowParameter extends FormShowParameter {
}
