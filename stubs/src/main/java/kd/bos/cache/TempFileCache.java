/*
 * Stand-in for the host platform's TempFileCache: saves a stream as a temporary file under the
 * host stand-in's file folder and gives its full URL (a file: URL here).
 */
package kd.bos.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import host.Host;

public class TempFileCache {
    public String saveAsFullUrl(String name, InputStream in, int timeoutSeconds) {
        try (InputStream source = in) {
            Path target = Host.get().file("tempfile/" + UUID.randomUUID() + "/" + name);
            Files.createDirectories(target.getParent());
            Files.copy(source, target);
            return target.toUri().toString();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
