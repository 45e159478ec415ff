/*
 * Stand-in for the host platform's MessageBoxResult: the answer to a confirm box. An OK answer
 * comes back as Yes.
 */
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No, Cancel, OK;

    public int getValue() {
        return ordinal();
    }
}
