/*
 * Stand-in for the host platform's ResManager: multilingual resources. Here every text is its
 * own default (Chinese) text, formatted with the arguments ({0}, {1}... or %s) when there are any.
 */
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

import kd.bos.dataentity.entity.LocaleString;

public class ResManager {
    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return args == null || args.length == 0 ? text : text.contains("%s") ? String.format(text, args) : MessageFormat.format(text, args);
    }

    public static LocaleString getLocaleString(String text, String resourceId, String project) {
        return new LocaleString(text);
    }
}
