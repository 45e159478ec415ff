/*
 * Stand-in for the host platform's SubEntryGrid: the grid of a sub-entry; it shows the rows of
 * the parent entry's focused row.
 */
package kd.bos.form.control;

public class SubEntryGrid extends EntryGrid {
}
