/*
 * Stand-in for the host platform's Image control: it prints the url it is given and keeps its tips
 * listeners.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.TipsListener;

public class Image extends Control {
    private final List<TipsListener> tipsListeners = new ArrayList<>();

    public void addTipsListener(TipsListener listener) {
        tipsListeners.add(listener);
    }

    public void setUrl(String url) {
        printChange("url " + url);
    }
}
