/*
 * Stand-in for the host platform's Tips: a hover tip on a field.
 */
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class Tips {
    private LocaleString title;
    private LocaleString content;
    private String triggerType;
    private String type;
    private boolean showIcon = true;

    public void setTitle(LocaleString title) {
        this.title = title;
    }

    public void setContent(LocaleString content) {
        this.content = content;
    }

    public void setTriggerType(String triggerType) {
        this.triggerType = triggerType;
    }

    public void setShowIcon(boolean showIcon) {
        this.showIcon = showIcon;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return type + "/" + triggerType + (showIcon ? "" : " no icon") + " " + title + ": " + content;
    }
}
