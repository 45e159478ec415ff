package kd.hr.hspm.formplugin.web.reform.file.web.employee;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import host.Script;

/**
 * The runner scripts of the employee pages' tests (test resources employee/NAME.script): the
 * person's records, the file-view configuration and the home page, then the page of the job.
 */
final class EmployeeScripts {
    private EmployeeScripts() {
    }

    /** What the script and the lines after it printed. */
    static List<String> run(String name, String... more) throws Exception {
        List<String> out = new ArrayList<>();
        try (InputStream in = EmployeeScripts.class.getResourceAsStream("/employee/" + name + ".script")) {
            out.addAll(Script.run(new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        out.addAll(Script.more(more));
        return out;
    }

    /** The last line printed that starts with the prefix. */
    static String line(List<String> out, String prefix) {
        return out.stream().filter(l -> l.startsWith(prefix)).reduce((a, b) -> b).orElse("");
    }
}
