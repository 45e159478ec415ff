/*
 * Stand-in for the platform's OCR and face-detection service, a device-like service: what it
 * "recognises" in an image is read from the JSON file beside the image (<image>.json) in the host
 * stand-in's file folder, so the result is computed from the input a run supplies. An image with
 * no such file is not recognised (null).
 */
package kd.bos.ai;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import host.Host;

public class OcrServiceHelper {
    /** The fields the template reads from the image, or null. */
    public static Map<String, Object> recognize(String templateNumber, String imageUrl) {
        Host.get().print("ocr " + templateNumber + " " + imageUrl);
        return read(imageUrl);
    }

    /** The faces found in the image ("face_number"), or null. */
    public static Map<String, Object> detectFace(String imageUrl) {
        Host.get().print("face detection " + imageUrl);
        return read(imageUrl);
    }

    private static Map<String, Object> read(String imageUrl) {
        Path image = imageUrl.startsWith("file:") ? Path.of(URI.create(imageUrl)) : Host.get().file(imageUrl);
        Path json = image.resolveSibling(image.getFileName() + ".json");
        try {
            return Files.exists(json) ? JSON.parseObject(Files.readString(json, StandardCharsets.UTF_8)) : null;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
