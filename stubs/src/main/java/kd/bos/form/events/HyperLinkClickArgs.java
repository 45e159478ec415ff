/*
 * Stand-in for the host platform's HyperLinkClickArgs: a hyperlink field of a list row was
 * clicked; a plug-in may cancel the default handling.
 */
package kd.bos.form.events;

public class HyperLinkClickArgs {
    private final String fieldName;
    private boolean cancel;

    private HyperLinkClickEvent hyperLinkClickEvent;

    public HyperLinkClickArgs(String fieldName) {
        this.fieldName = fieldName;
    }

    public HyperLinkClickArgs(HyperLinkClickEvent hyperLinkClickEvent) {
        this(hyperLinkClickEvent.getFieldName());
        this.hyperLinkClickEvent = hyperLinkClickEvent;
    }

    public HyperLinkClickEvent getHyperLinkClickEvent() {
        return hyperLinkClickEvent;
    }

    public String getFieldName() {
        return fieldName;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
