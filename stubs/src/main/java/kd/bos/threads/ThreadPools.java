/*
 * Stand-in for the host platform's ThreadPools: a one-off job runs in-process, at once.
 */
package kd.bos.threads;

public class ThreadPools {
    public static void executeOnce(String name, Runnable runnable) {
        runnable.run();
    }
}
