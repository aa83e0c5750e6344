package com.elsalor.antucontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.elsalor.utils.AntuSelfLog;
import com.elsalor.utils.FileUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowBiometricPrompt;

import java.util.List;

public class BrowserLinkTest extends AppTestBase {

    static MainActivity launchLink(String url) {
        // The target url is encoded so that its own query survives as the single url parameter.
        return launch(new Intent(Intent.ACTION_VIEW, Uri.parse("antucontroller://auth?url=" + Uri.encode(url))));
    }

    static String selfLog(MainActivity activity) {
        return FileUtils.readFile(activity.getFilesDir() + "/" + AntuSelfLog.FILE_NAME);
    }

    @Test
    public void linkAuthorisesItsSiteAndMovesTheAppToTheBack() {
        launch();
        register();
        // A link to the site root; the log check below shows the app turning it into DOMAIN's
        // qrcode.php.
        MainActivity activity = launchLink("http://127.0.0.1:" + PORT + "?from=browser");
        fingerprintSucceeds();
        await("row", () -> rows(activity).equals(List.of("127.0.0.1 antu-standin")));
        assertTrue(selfLog(activity), selfLog(activity).contains("self auth start, url is " + DOMAIN + "qrcode.php")
                && selfLog(activity).contains("qrcode info is"));
        // Not yet moved back when the row appears; the move happens later.
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        await("moved to back", () -> shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void emptyUrlIsOnlyLogged() {
        // No launch() or register() first, so the app has no key and no saved rows.
        MainActivity activity = launchLink("");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(selfLog(activity), selfLog(activity).contains("self auth start, url is null"));
        assertNull(ShadowBiometricPrompt.getCurrentPrompt());
        assertEquals(List.of(), rows(activity));
    }
}
