/*
 * Starts MainActivity as the launcher does and prints its title and version text, the permissions
 * it asks for, each new toast and dialog, and then the list rows.
 */
package com.elsalor.antucontroller;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/**
 * Not a test: the README's start command (mvn -B test -Dtest=LaunchApp). Starts the stand-in and
 * MainActivity as the launcher does, and prints what the screen shows for its first 5 seconds.
 */
public class LaunchApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        MainActivity activity = launch();
        System.out.println("== " + activity.getTitle() + " " + ((TextView) activity.findViewById(R.id.tv_version)).getText());
        System.out.println("permissions asked: " + Arrays.toString(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        String toast = null;
        int dialogs = 0;
        // Fifty steps, each advancing the looper clock by 100 ms and sleeping 100 ms of real time,
        // give about 5 s.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
            // Prints a toast only when its text differs from the last one printed, so a repeat of
            // the same text is not shown twice.
            if (ShadowToast.getTextOfLatestToast() != null && !ShadowToast.getTextOfLatestToast().equals(toast)) {
                System.out.println("toast: " + (toast = ShadowToast.getTextOfLatestToast()));
            }
            // The counter remembers how many dialogs were already printed, so each one is printed
            // once; every shown dialog is assumed to be an AlertDialog.
            for (List<Dialog> shown = ShadowDialog.getShownDialogs(); dialogs < shown.size(); dialogs++) {
                AlertDialog dialog = (AlertDialog) shown.get(dialogs);
                System.out.println("dialog: " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
            }
        }
        System.out.println("list: " + rows(activity));
    }
}
