/*
 * Stand-in for the host platform's Search: a search box; the runner's "enter" types a text and
 * presses Enter.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;

public class Search extends Control {
    private final List<SearchEnterListener> listeners = new ArrayList<>();

    public void addEnterListener(SearchEnterListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void fireEnter(String text) {
        SearchEnterEvent event = new SearchEnterEvent(this, text);
        new ArrayList<>(listeners).forEach(l -> l.search(event));
    }
}
