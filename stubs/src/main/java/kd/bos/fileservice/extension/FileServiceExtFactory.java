/*
 * Stand-in for the host platform's file-service extension: the real path of a stored file is its
 * path in the host stand-in's file folder.
 */
package kd.bos.fileservice.extension;

public class FileServiceExtFactory {
    private static final FileServiceExtFactory ATTACH = new FileServiceExtFactory();

    public static FileServiceExtFactory getAttachFileServiceExt() {
        return ATTACH;
    }

    public String getRealPath(String path) {
        return path;
    }
}
