/*
 * Styles of the fields of the file pages: the mark of a field whose changes need approval and the
 * mark of a field the approver did not pass.
 */
package kd.sdk.hr.hspm.common.reform;

import java.util.Collections;

import kd.bos.form.IFormView;

public class ManFileFormMobHelper {

    /** Font colour of a field whose changes need approval. */
    private static final String AUDIT_COLOUR = "#276FF5";

    /** Font colour of a field the approver did not pass. */
    private static final String REJECT_COLOUR = "#FB2323";

    public static void setCustomStyle(IFormView view, String key, boolean isMobile) {
        view.updateControlMetadata(key, Collections.singletonMap("fc", AUDIT_COLOUR));
    }

    public static void setCustomStyleReject(IFormView view, String key, boolean isMobile) {
        view.updateControlMetadata(key, Collections.singletonMap("fc", REJECT_COLOUR));
    }
}
