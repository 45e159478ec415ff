/*
 * Stand-in for the host platform's FileService: files kept by path in the host stand-in's file
 * folder (a temporary folder; the runner's "file" verb puts files there).
 */
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import host.Host;

public class FileService {
    public InputStream getInputStream(String path) {
        try {
            return Files.newInputStream(Host.get().file(path));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
