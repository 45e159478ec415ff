/*
 * Stand-in for the host platform's AfterF7SelectListener: hears that a base data picker returned.
 */
package kd.bos.form.field.events;

public interface AfterF7SelectListener {
    void afterF7Select(AfterF7SelectEvent evt);
}
