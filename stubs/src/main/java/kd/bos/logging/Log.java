/*
 * Stand-in for the host platform's Log: the plug-ins' log, written to standard error ("{}" marks
 * where the arguments go; a Throwable argument is printed with its stack).
 */
package kd.bos.logging;

public interface Log {
    void info(String message, Object... args);

    void warn(String message, Object... args);

    void error(String message, Object... args);

    default void error(Throwable e) {
        error(String.valueOf(e.getMessage()), e);
    }
}
