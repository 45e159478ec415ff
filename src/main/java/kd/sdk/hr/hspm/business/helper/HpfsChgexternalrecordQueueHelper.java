/*
 * Tells the person-change history that a record without a timeline was written: the message
 * (hpfs_chgexternalrecord: originentity, formentity, dataid, msgtype "insert" and the record's
 * values) is queued for it.
 */
package kd.sdk.hr.hspm.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class HpfsChgexternalrecordQueueHelper {
    public static void sendHisNonLineInsertMsg(DynamicObject data, String originEntity, String formEntity) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hpfs_chgexternalrecord");
        DynamicObject message = helper.generateEmptyDynamicObject();
        message.set("originentity", originEntity);
        message.set("formentity", formEntity);
        message.set("dataid", data.getPkValue());
        message.set("msgtype", "insert");
        message.set("content", SerializationUtils.toJsonString(data));
        helper.saveOne(message);
    }
}
