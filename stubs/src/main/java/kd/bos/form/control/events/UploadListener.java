/*
 * Stand-in for the host platform's UploadListener: hears uploads and removals on a panel.
 */
package kd.bos.form.control.events;

public interface UploadListener {
    default void upload(UploadEvent evt) {
    }

    default void remove(UploadEvent evt) {
    }
}
