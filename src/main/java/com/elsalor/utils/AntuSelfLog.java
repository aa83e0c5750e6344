/*
 * Appends timestamped lines to a file in the app's files dir through one shared instance. Every
 * call opens the file, appends and closes it, so nothing stays open between calls.
 */
package com.elsalor.utils;

import com.elsalor.antucontroller.AppApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The self-authorisation log: each line, with its time, is appended to antuselflog.txt in the
 * app's files dir.
 */
public class AntuSelfLog {
    public static final String FILE_NAME = "antuselflog.txt";
    /**
     * Created eagerly when the class loads, so getInstance needs no locking.
     */
    private static final AntuSelfLog INSTANCE = new AntuSelfLog();

    private AntuSelfLog() {
    }

    public static AntuSelfLog getInstance() {
        return INSTANCE;
    }

    /**
     * synchronized keeps two lines written at the same time in this process from interleaving.
     */
    public synchronized void saveLog(String msg) {
        // Local time to the second; Locale.US keeps the digits ASCII on any device locale.
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()) + " " + msg + "\n";
        // Needs AppApplication.onCreate to have run, because the context comes from its static.
        File file = new File(AppApplication.getContext().getFilesDir(), FILE_NAME);
        // Append mode creates the file when it is missing and never truncates it.
        try (OutputStream out = new FileOutputStream(file, true)) {
            out.write(line.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // A failed write is only printed, and that line is lost.
            e.printStackTrace();
        }
    }
}
