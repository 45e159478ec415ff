/*
 * Stand-in for the host platform's BaseShowParameter: the show parameter of a base-data or bill
 * form. Here it only keeps the two flags the code sets; the host opens it like any form.
 */
package kd.bos.base;

import kd.bos.form.FormShowParameter;

public class BaseShowParameter extends FormShowParameter {
    private boolean sendToClient = true;
    private boolean hasRight;

    public void setSendToClient(boolean sendToClient) {
        this.sendToClient = sendToClient;
    }

    public void setHasRight(boolean hasRight) {
        this.hasRight = hasRight;
    }

    @Override
    public String toString() {
        return "sendToClient=" + sendToClient + " hasRight=" + hasRight;
    }
}
