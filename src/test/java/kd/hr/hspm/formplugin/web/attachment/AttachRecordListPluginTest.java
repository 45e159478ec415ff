/*
 * Checks that the attachment-record list opened with a logtype parameter lists only rows of that
 * log type created by the current user.
 */
package kd.hr.hspm.formplugin.web.attachment;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import host.Script;

class AttachRecordListPluginTest {
    @Test
    void showsOnlyTheCurrentUsersRowsOfTheLogType() throws Exception {
        // Only row 23 fits: row 21 belongs to user 1, row 22 has log type "2" and row 24 has no
        // creator; "user 2" sets the current user before opening.
        List<String> out = Script.run(
                "row hspm_attachrecord {\"id\":21,\"logtype\":\"1\",\"creator\":{\"id\":1}}",
                "row hspm_attachrecord {\"id\":22,\"logtype\":\"2\",\"creator\":{\"id\":1}}",
                "row hspm_attachrecord {\"id\":23,\"logtype\":\"1\",\"creator\":{\"id\":2}}",
                "row hspm_attachrecord {\"id\":24,\"logtype\":\"1\"}",
                "user 2",
                "open hspm_attachrecord {\"customParams\":{\"logtype\":\"1\"}}");
        assertEquals(List.of("  row {logtype=1, creator={id=2}, id=23}"),
                out.stream().filter(l -> l.startsWith("  row")).collect(Collectors.toList()));
    }
}
