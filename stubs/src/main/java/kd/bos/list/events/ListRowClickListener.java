/*
 * Stand-in for the host platform's ListRowClickListener: a plug-in that may hear list row clicks.
 */
package kd.bos.list.events;

public interface ListRowClickListener {
}
