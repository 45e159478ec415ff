/*
 * Stand-in for the host platform's AttachmentProp: an attachment field (type "attachment" in the
 * entity's definition) and its largest number of attachments.
 */
package kd.bos.entity.property;

import host.Host;

public class AttachmentProp extends kd.bos.dataentity.metadata.dynamicobject.DynamicProperty {
    private final String name;
    private int maxAtmCount;

    public AttachmentProp(String name) {
        super(name);
        this.name = name;
    }

    public int getMaxAtmCount() {
        return maxAtmCount;
    }

    public void setMaxAtmCount(int maxAtmCount) {
        this.maxAtmCount = maxAtmCount;
        Host.get().print("field " + name + " maxAtmCount=" + maxAtmCount);
    }
}
