/*
 * Stand-in for the host platform's HRImageUrlUtil: the full url of a stored image, a file: url in
 * the file service's folder.
 */
package kd.hr.hbp.common.util;

import host.Host;

public class HRImageUrlUtil {
    public static String getImageFullUrl(String path) {
        return path.contains(":") ? path : Host.get().file(path.replaceFirst("^/", "")).toUri().toString();
    }
}
