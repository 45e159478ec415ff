/*
 * The credential records of the info-classify pages, over hrpi_percre, hrpi_pernontsprop and the
 * attachment rows (bd_attachment, uid = the row's id) of the credential's panel.
 */
package kd.hr.hspm.business.domian.service.impl.infoclassify;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hspm.business.domian.repository.infoclassify.PersoninfoRepository;
import kd.hr.hspm.business.domian.service.infoclassify.IPercreService;

/**
 * Serves the credential queries over hrpi_percre, always limited to current-version rows. It also
 * keeps attachment rows in bd_attachment, which are tied to a record by entitynum (the sourceKey)
 * and interid (the record id as text).
 */
public class PercreServiceImpl implements IPercreService {
    /**
     * This attachkey is written on every attachment row that saveAttachment creates.
     */
    private static final String PANEL = "attachmentpanelap_std";
    private final HRBaseServiceHelper percreHelper = new HRBaseServiceHelper("hrpi_percre");
    private final HRBaseServiceHelper attachmentHelper = new HRBaseServiceHelper("bd_attachment");

    @Override
    public int queryOtherExistsByPersonIdAndPkId(long personId, Long pkId) {
        // A null pkId is compared as 0L, so the "!=" condition always gets a value.
        QFilter filter = new QFilter("person", "=", personId).and("id", "!=", pkId == null ? 0L : pkId).and("iscurrentversion", "=", "1");
        // The count is the length of the loaded array, so every matching row is loaded in full.
        return percreHelper.loadDynamicObjects(new QFilter[]{filter}).length;
    }

    @Override
    public DynamicObject[] queryExistsByPersonId(long personId) {
        return percreHelper.loadDynamicObjects(new QFilter[]{new QFilter("person", "=", personId).and("iscurrentversion", "=", "1")});
    }

    @Override
    public DynamicObject getPernontspropInfoByPersonId(long personId) {
        return PersoninfoRepository.getInstance().getPernonspropByPersonid(personId, "");
    }

    @Override
    public boolean isExistsByCredentialstype(long pkId, long personId, long credentialsTypeId) {
        QFilter filter = new QFilter("person", "=", personId).and("credentialstype", "=", credentialsTypeId).and("id", "!=", pkId).and("iscurrentversion", "=", "1");
        // The record of pkId is excluded, so it never counts against itself; any one other current
        // row of that type makes the result true.
        return percreHelper.loadDynamicObject(filter) != null;
    }

    @Override
    public void saveAttachment(String sourceKey, Long pkId, List<Map<String, Object>> attachments, Set<String> removeUids) {
        // Removals run first. A uid that is both removed and listed in attachments is no longer
        // found at the check below, so it is added again as a new row.
        removeAttachment(sourceKey, pkId, removeUids);
        // The collection takes bd_attachment's entity type from an empty object, so addNew creates
        // attachment rows.
        DynamicObjectCollection rows = new DynamicObjectCollection(attachmentHelper.generateEmptyDynamicObject().getDataEntityType());
        for (Map<String, Object> attachment : attachments) {
            // An attachment whose uid is already a row of this record is skipped; only unmatched
            // ones get a new row.
            if (attachmentHelper.loadDynamicObject(ofRecord(sourceKey, pkId).and("id", "=", attachment.get("uid"))) == null) {
                DynamicObject row = rows.addNew();
                row.set("entitynum", sourceKey);
                row.set("interid", String.valueOf(pkId));
                row.set("attachkey", PANEL);
                row.set("name", attachment.get("name"));
                row.set("url", attachment.get("url"));
                row.set("size", attachment.get("size"));
            }
        }
        // All new rows are saved in one call; an empty attachments list saves an empty array.
        attachmentHelper.save(rows.toArray(new DynamicObject[0]));
    }

    @Override
    public void removeAttachment(String sourceKey, Long pkId, Set<String> removeUids) {
        // An empty set skips the delete; removeUids must not be null.
        if (!removeUids.isEmpty()) {
            attachmentHelper.deleteByFilter(new QFilter[]{ofRecord(sourceKey, pkId).and("id", "in", removeUids)});
        }
    }

    private static QFilter ofRecord(String sourceKey, Long pkId) {
        // interid holds text, so the id is converted with String.valueOf; a null pkId becomes
        // "null".
        return new QFilter("entitynum", "=", sourceKey).and("interid", "=", String.valueOf(pkId));
    }
}
