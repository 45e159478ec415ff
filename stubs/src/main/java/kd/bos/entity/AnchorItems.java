/*
 * Stand-in for the host platform's AnchorItems: one anchor, a caption and the key it targets.
 */
package kd.bos.entity;

public class AnchorItems {
    private String caption;
    private String target;

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }
}
