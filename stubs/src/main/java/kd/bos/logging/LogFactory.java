/*
 * Stand-in for the host platform's LogFactory: hands out a Log that writes to standard error, so
 * that the runner's standard output keeps only the effects.
 */
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        return new Log() {
            @Override
            public void info(String message, Object... args) {
                write("INFO", message, args);
            }

            @Override
            public void warn(String message, Object... args) {
                write("WARN", message, args);
            }

            @Override
            public void error(String message, Object... args) {
                write("ERROR", message, args);
            }

            private void write(String level, String message, Object... args) {
                StringBuilder text = new StringBuilder(String.valueOf(message));
                for (Object arg : args) {
                    int at = text.indexOf("{}");
                    if (arg instanceof Throwable || at < 0) {
                        continue;
                    }
                    text.replace(at, at + 2, String.valueOf(arg));
                }
                System.err.println("[" + level + "] " + type.getSimpleName() + ": " + text);
                for (Object arg : args) {
                    if (arg instanceof Throwable) {
                        ((Throwable) arg).printStackTrace();
                    }
                }
            }
        };
    }
}
