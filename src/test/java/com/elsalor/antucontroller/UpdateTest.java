package com.elsalor.antucontroller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

public class UpdateTest extends AppTestBase {

    @Test
    public void newerVersionIsOfferedDownloadedAndHandedToTheInstaller() throws Exception {
        MainActivity activity = launch();
        await("update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("检测到有新版本，是否更新！", shadowOf(dialog).getMessage().toString());

        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(shown -> shown instanceof ProgressDialog));
        Intent[] install = new Intent[1];
        await("installer", () -> {
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null && Intent.ACTION_VIEW.equals(started.getAction())) {
                install[0] = started;
            }
            return install[0] != null;
        });
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        assertTrue(install[0].getData().toString(), install[0].getData().toString().startsWith("content://com.elsalor.antucontroller.provider/"));
        assertArrayEquals(Files.readAllBytes(Paths.get(System.getProperty("standin.dir"), "www/app/upgrade/apk/V1.0.7.apk")),
                Files.readAllBytes(new File(activity.getCacheDir(), "tmpAntu.apk").toPath()));
    }

    @Test
    public void sameVersionShowsNoDialog() throws Exception {
        stopStandIn();
        startStandIn("-Dstandin.version.num=106");
        try {
            launch();
            for (int i = 0; i < 30; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(100);
            }
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
            assertNull(ShadowToast.getTextOfLatestToast());
        } finally {
            stopStandIn();
            startStandIn();
        }
    }

    @Test
    public void unreachableHostSaysTheCheckFailed() throws Exception {
        stopStandIn();
        try {
            launch();
            awaitToast("检测升级失败!");
        } finally {
            startStandIn();
        }
    }
}
