/*
 * Service of app hspm: the file-view configurations (which info groups a file shows and which of
 * their fields, editable, required or needing approval).
 */
package kd.hr.hspm.business.mservice;

import java.util.Map;

public interface IFileViewConfigService {

    /**
     * The configuration of param "configId" for param "employeeself" ("1" the employee's own pages)
     * as {success, data: {mainentry: [{pagenumber, groupnumber, groupname, groups: [{fields:
     * [{number, pnumber, entitynumber, displayname, type, isedit, isrequired, isaudit, ...}]}]}],
     * headentity: [{number, name, source}]}}; data is empty when there is no such view.
     */
    Map<String, Object> getFileViewById(Map<String, Object> param);
}
