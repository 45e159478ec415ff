/*
 * Styles of the fields of the file pages: the mark of a field whose changes need approval and the
 * mark of a field the approver did not pass; the marks of the certificate types an education record
 * has attachments for.
 */
package kd.sdk.hr.hspm.common.reform;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.serialization.SerializationUtils;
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

    /**
     * Page-cache key of the certificate-type marks: a JSON map from "advconap_<type id>" to "1"
     * (the type has an attachment) or "0" (it was removed). The map lies in the page cache of the
     * view LEVEL steps up: "1" the view itself, "2" its parent, "3" the grandparent.
     */
    private static final String ADVCONAP = "advconap_";

    public static void initAdvconapCert(IFormView view) {
        view.getPageCache().put(ADVCONAP, "{}");
    }

    public static void putAdvconapCert(IFormView view, String typeId, String level) {
        IFormView target = levelView(view, level);
        Map<String, Object> marks = marks(target);
        marks.put(ADVCONAP + typeId, "1");
        target.getPageCache().put(ADVCONAP, SerializationUtils.toJsonString(marks));
        target.setVisible(Boolean.TRUE, ADVCONAP + typeId);
    }

    public static void removeAdvconapCert(IFormView view, String typeId, String level) {
        IFormView target = levelView(view, level);
        Map<String, Object> marks = marks(target);
        marks.put(ADVCONAP + typeId, "0");
        target.getPageCache().put(ADVCONAP, SerializationUtils.toJsonString(marks));
    }

    /** The ids of the certificate types marked "1". */
    public static Set<String> hasAttachmentEducerttypeIdSet(IFormView view, String level) {
        return marks(levelView(view, level)).entrySet().stream().filter(mark -> "1".equals(mark.getValue()))
            .map(mark -> mark.getKey().substring(ADVCONAP.length())).collect(Collectors.toSet());
    }

    private static IFormView levelView(IFormView view, String level) {
        IFormView target = view;
        for (int i = 1; i < Integer.parseInt(level); i++) {
            target = target.getParentView();
        }
        return target;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> marks(IFormView view) {
        String marks = view.getPageCache().get(ADVCONAP);
        return marks == null ? new HashMap<>(16) : SerializationUtils.fromJsonString(marks, Map.class);
    }
}
