package com.elsalor.utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class FileUtils {
    /**
     * The whole file as UTF-8 text; an empty string when it is missing or unreadable.
     */
    public static String readFile(String path) {
        File file = new File(path);
        // A missing path and a directory give the same empty string as an empty file.
        if (!file.isFile()) {
            return "";
        }
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Replaces the file's content with the text.
     */
    public static boolean saveContentToFile(String path, String content) {
        try {
            // Creates the file or truncates it; the parent directory must exist. Failures return
            // false rather than throw.
            Files.write(new File(path).toPath(), content.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
