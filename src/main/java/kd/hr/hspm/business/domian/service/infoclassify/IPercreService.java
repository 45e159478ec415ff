/*
 * The credential records (hrpi_percre) of the info-classify pages.
 */
package kd.hr.hspm.business.domian.service.infoclassify;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hspm.business.domian.service.impl.infoclassify.PercreServiceImpl;

public interface IPercreService {
    static IPercreService getInstance() {
        return new PercreServiceImpl();
    }

    /** The person's credentials. */
    DynamicObject[] queryExistsByPersonId(long personId);

    /** How many other credentials (not the one of pkId) the person has. */
    int queryOtherExistsByPersonIdAndPkId(long personId, Long pkId);

    /** The person's default properties (hrpi_pernontsprop: name, gender, folk, nationality, birthday), or null. */
    DynamicObject getPernontspropInfoByPersonId(long personId);

    /** Whether the person has another credential (not the one of pkId) of the type. */
    boolean isExistsByCredentialstype(long pkId, long personId, long credentialsTypeId);

    /** Keeps the attachments of the record and removes those of the uids. */
    void saveAttachment(String sourceKey, Long pkId, List<Map<String, Object>> attachments, Set<String> removeUids);

    /** Removes the record's attachments of the uids. */
    void removeAttachment(String sourceKey, Long pkId, Set<String> removeUids);
}
