/*
 * Stand-in for the host platform's IMetadata: a metadata item known by its name.
 */
package kd.bos.dataentity.metadata;

public interface IMetadata {
    String getName();
}
