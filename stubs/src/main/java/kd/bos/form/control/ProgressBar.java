/*
 * Stand-in for the host platform's ProgressBar: while started, the client ticks it and each tick
 * calls its listeners' onProgress (the runner's "progress" verb is one tick). A stopped bar does
 * not tick.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {
    private final List<ProgresssListener> listeners = new ArrayList<>();
    private boolean started;

    public void addProgressListener(ProgresssListener listener) {
        listeners.add(listener);
    }

    public void start() {
        started = true;
        printChange("started");
    }

    public void stop() {
        started = false;
        printChange("stopped");
    }

    public void setPercent(int percent) {
        printChange("percent " + percent);
    }

    /** One tick of the client: the listeners hear it when the bar runs. */
    public void tick() {
        if (!started) {
            printChange("not running: no tick");
            return;
        }
        ProgressEvent event = new ProgressEvent(this);
        new ArrayList<>(listeners).forEach(l -> l.onProgress(event));
        if (event.getProgress() >= 0) {
            printChange("percent " + event.getProgress());
        }
    }
}
