/*
 * Revising a person's info group: one user at a time per person and revise page, through a
 * network lock on (person, revise page).
 */
package kd.hr.hspm.business.revise.helper;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.mutex.DataMutex;

public class PersonReviseHelper {
    private static final String REVISE_OPERATION = "revise";

    /** Takes the lock of the revise page for the person: null when granted, else the message. */
    public static String doMutex(Long personId, String reviseEntityName) {
        if (DataMutex.create().require(String.valueOf(personId), reviseEntityName, REVISE_OPERATION)) {
            return null;
        }
        return ResManager.loadKDString("其他用户正在修订该人员的信息，请稍后重试。", "PersonReviseHelper_0", "hr-hspm-business");
    }
}
