/*
 * Checks long-press re-authorisation and deletion on rows from a saved auth.txt, and the toasts
 * for a failed QR download, a failed QR decode and failed deletes. Rows are seeded with saveList
 * before launch, and outcomes are checked through the server console, toasts, the shown rows and
 * auth.txt.
 */
package com.elsalor.antucontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.elsalor.utils.FileUtils;

import org.junit.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

public class ListTest extends AppTestBase {
    /**
     * A second record with an empty port, so the row under test sits among others.
     */
    static final String OTHER = "10.9.9.9 other " + DOMAIN + " ";

    /**
     * The first row points at the server's domain; a long press on it, once the key is registered
     * and the fingerprint is approved, sends it for authorisation.
     */
    static MainActivity launchWithGrantedRow() {
        saveList("127.0.0.1 antu-standin " + DOMAIN + " ", OTHER);
        MainActivity activity = launch();
        register();
        row(activity, 0).findViewById(R.id.content).performLongClick();
        fingerprintSucceeds();
        return activity;
    }

    @Test
    public void longPressReauthorisesTheRow() {
        MainActivity activity = launchWithGrantedRow();
        // The server grants access, but the row already exists, so the list keeps both rows in
        // their order.
        awaitConsole("access granted: 127.0.0.1");
        awaitToast("已经在列表中");
        assertEquals(List.of("127.0.0.1 antu-standin", "10.9.9.9 other"), rows(activity));
    }

    @Test
    public void deleteRemovesTheRowAndTheAccess() {
        MainActivity activity = launchWithGrantedRow();
        awaitToast("已经在列表中");
        row(activity, 0).findViewById(R.id.item_tv_delete).performClick();
        // The server records the removal before the row goes away, and auth.txt no longer holds
        // its ip.
        awaitConsole("access removed: 127.0.0.1");
        await("row removed", () -> rows(activity).equals(List.of("10.9.9.9 other")));
        assertFalse(FileUtils.readFile(activity.getFilesDir() + "/auth.txt").contains("\"ip\":\"127.0.0.1\""));
    }

    @Test
    public void errorBranches() throws Exception {
        // Places an image from the app's resources at the path the server serves as
        // blank/qrcode.php, so that row downloads a picture that fails to decode.
        Path blank = Paths.get(System.getProperty("standin.dir"), "www/blank/qrcode.php");
        Files.createDirectories(blank.getParent());
        Files.copy(Paths.get("src/main/res/mipmap-xhdpi/error.png"), blank, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        // Row 0's domain uses port 1, where the download fails, but its record carries the
        // server's port; row 2's domain path is unknown to the server.
        saveList("10.0.0.1 nobody http://127.0.0.1:1/antucontrol/ " + PORT, "10.0.0.2 blank https://updates.example/blank/ ",
                "10.0.0.3 missing " + SITE + "missing/ ");
        MainActivity activity = launch();

        row(activity, 0).findViewById(R.id.content).performLongClick();
        awaitToast("下载二维码图片失败");
        row(activity, 1).findViewById(R.id.content).performLongClick();
        awaitToast("二维码图片识别失败");

        row(activity, 2).findViewById(R.id.item_tv_delete).performClick();
        // A delete answered with 404 leaves its row in place, as the final list shows.
        awaitToast("访问失败，错误码404");
        // deleted through its port: the stand-in answers, and its answer is shown
        row(activity, 0).findViewById(R.id.item_tv_delete).performClick();
        awaitToast("授权失败无权访问");
        // Row 0 is gone even though the server answered its delete with a failure.
        assertEquals(List.of("10.0.0.2 blank", "10.0.0.3 missing"), rows(activity));
    }
}
