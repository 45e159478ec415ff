package kd.hr.hspm.formplugin.web.reform.file.web.manage;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import host.Script;

/** The rows of manage1.script (a person with two of each record), then the workbench of the file. */
final class Workbench {
    static final String OPEN = "open hspm_ermanfilereform {\"customParams\":{\"erfileId\":3100000003}}";

    private Workbench() {
    }

    /** Plays the rows, the given lines (e.g. more rows) and opens the workbench; gives what that printed. */
    static List<String> open(String... before) throws Exception {
        return openWithout("-", before);
    }

    /** The same, leaving out the lines of the rows that start with the prefix. */
    static List<String> openWithout(String prefix, String... before) throws Exception {
        Script.run(Files.readAllLines(Path.of(Workbench.class.getResource("/manage1.script").toURI()), StandardCharsets.UTF_8).stream()
            .filter(line -> !line.startsWith(prefix)).toArray(String[]::new));
        Script.more(before);
        return Script.more(OPEN);
    }
}
