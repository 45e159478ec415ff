/*
 * Stand-in for the host platform's DataEntityBase: the base of data rows, known by their pk.
 */
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {
    public abstract Object getPkValue();
}
