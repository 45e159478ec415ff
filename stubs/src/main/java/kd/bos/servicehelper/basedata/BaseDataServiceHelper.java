/*
 * Stand-in for the host platform's BaseDataServiceHelper: the filter of the base data that an
 * organisation may use, here the rows it created.
 */
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {
    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        return new QFilter("createorg", "=", orgId);
    }
}
