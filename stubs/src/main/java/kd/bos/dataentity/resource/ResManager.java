/*
 * Stand-in for the host platform's ResManager: multilingual resources. Here every text is its
 * own default (Chinese) text, formatted with the arguments when there are any.
 */
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
