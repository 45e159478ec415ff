/*
 * Stand-in for the host platform's IDataModelListener: a plug-in that may hear the data model.
 */
package kd.bos.entity.datamodel.events;

public interface IDataModelListener {
}
