/*
 * Stand-in for the host platform's RowClickEventListener.
 */
package kd.bos.form.control.events;

public interface RowClickEventListener {
    void entryRowClick(RowClickEvent evt);
}
