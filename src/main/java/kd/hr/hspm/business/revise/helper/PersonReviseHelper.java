/*
 * Revising a person's info group: one user at a time per person and revise page, through a
 * network lock on (person, revise page). The user who holds the lock may take it again, so the
 * revise page can lock what the card that opened it locked; a release frees it. The parent page
 * of a detail form is told while a new record is being added there.
 */
package kd.hr.hspm.business.revise.helper;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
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

    /** The same lock, taken before an operation; on a message the caller cancels it. */
    public static String doMutex(BeforeDoOperationEventArgs args, Long personId, String reviseEntityName) {
        return doMutex(personId, reviseEntityName);
    }

    public static void releaseMutex(String reviseEntityName, Long personId) {
        DataMutex.create().release(String.valueOf(personId), reviseEntityName, REVISE_OPERATION);
    }

    /** Marks the parent page of the view: a new record is being added ("fromOperation"). */
    public static void putNewBoFlagCacheToParentView(IFormView view) {
        view.getParentView().getPageCache().put("fromOperation", "revisenewbo");
    }

    public static void removeNewBoFlagCacheToParentView(IFormView view) {
        view.getParentView().getPageCache().remove("fromOperation");
    }
}
