/*
 * Stand-in for the host platform's ProgressEvent: one tick of a progress bar; a listener sets the
 * percentage to show (-1: unchanged).
 */
package kd.bos.form.control.events;

import java.util.EventObject;

public class ProgressEvent extends EventObject {
    private int progress = -1;

    public ProgressEvent(Object source) {
        super(source);
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }
}
