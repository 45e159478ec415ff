/*
 * Stand-in for the host platform's MetaCategory: the kind of designer metadata.
 */
package kd.bos.metadata.dao;

public enum MetaCategory {
    Form, Entity
}
