package host;

import java.util.Arrays;
import java.util.List;

/**
 * Plays a runner script on a fresh host, the way the runner does, and gives what it printed.
 */
public final class Script {
    private Script() {
    }

    public static List<String> run(String... lines) throws Exception {
        Host.reset();
        return more(lines);
    }

    /** Plays more lines on the same host; gives only what they printed. */
    public static List<String> more(String... lines) throws Exception {
        int from = Host.get().printed().size();
        FormHost.play(Arrays.asList(lines));
        List<String> printed = Host.get().printed();
        return printed.subList(from, printed.size());
    }
}
