/*
 * Stand-in for the host platform's DynamicObjectType: here only the name of the entity that a
 * data row belongs to.
 */
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicObjectType {
    private final String name;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
