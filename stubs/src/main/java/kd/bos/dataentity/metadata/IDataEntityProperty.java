/*
 * Stand-in for the host platform's IDataEntityProperty: the changed property of a
 * property-changed event, known here by its name only.
 */
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();
}
