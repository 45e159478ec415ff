/*
 * Stand-in for the host platform's HREntityHelper: the fields of an entity by name.
 */
package kd.hr.hbp.business.servicehelper;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.servicehelper.MetadataServiceHelper;

public class HREntityHelper {
    public static Map<String, IDataEntityProperty> getAllFields(String entity) {
        return MetadataServiceHelper.getDataEntityType(entity).getAllFields();
    }
}
