/*
 * Stand-in for the host platform's MessageBoxClosedEvent: a confirm box was answered.
 */
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.MessageBoxResult;

/**
 * getResultValue is not stored: it is the name of the result's enum constant.
 */
public class MessageBoxClosedEvent extends EventObject {
    private final String callBackId;
    private final MessageBoxResult result;

    public MessageBoxClosedEvent(Object source, String callBackId, MessageBoxResult result) {
        super(source);
        this.callBackId = callBackId;
        this.result = result;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public String getResultValue() {
        return result.name();
    }

    public MessageBoxResult getResult() {
        return result;
    }

}
