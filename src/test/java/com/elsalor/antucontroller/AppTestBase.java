/*
 * Base class for the Robolectric tests: each subclass starts its own server process before its
 * tests and stops it after them, and every test begins with AllConstants reset. The helpers drive
 * the app as a user would: launch MainActivity, register a key through TokenPostActivity using the
 * SMS code read from the server console, feed a QR code to ScanActivity through a shadow camera,
 * and approve the fingerprint prompt. await is the shared wait; it idles the main looper between
 * checks so that UI work, app threads and the server all make progress.
 */
package com.elsalor.antucontroller;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elsalor.model.AuthRecord;
import com.elsalor.utils.AllConstants;
import com.elsalor.utils.FileUtils;
import com.google.gson.Gson;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Runs the app under Robolectric against the stand-in server (stubs/standin), started in its own
 * JVM for each test class.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static final int PORT = Integer.getInteger("standin.port", 18080);
    static final String SITE = "http://127.0.0.1:" + PORT + "/";
    static final String DOMAIN = SITE + "antucontrol/";
    /**
     * Shared between startStandIn and stopStandIn.
     */
    static Process standIn;
    /**
     * A copy-on-write list, because the reader thread appends while test threads stream over it.
     */
    static final List<String> console = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void startStandIn() throws Exception {
        // Starts with no extra JVM options.
        startStandIn(new String[0]);
    }

    /**
     * Runs the test JVM's own java binary with the test classpath; the settings go before -cp, so
     * they act as JVM options such as -Dname=value.
     */
    static void startStandIn(String... settings) throws Exception {
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
                "-Dstandin.port=" + PORT, "-Dstandin.dir=" + System.getProperty("standin.dir")));
        command.addAll(List.of(settings));
        command.addAll(List.of("-cp", System.getProperty("java.class.path"), "standin.AntuServerStandIn"));
        // Drops lines from a previous class's process, so waits only see this one.
        console.clear();
        // Merges stderr into stdout, so errors also reach the console list.
        standIn = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Echoes each output line with a prefix and keeps it; reading ends quietly when the stream
        // closes, for example once the process is destroyed.
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(standIn.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    System.out.println("[stand-in] " + line);
                    console.add(line);
                }
            } catch (Exception ignored) {
            }
        });
        // A daemon thread, so it never keeps the test JVM alive.
        reader.setDaemon(true);
        reader.start();
        long end = System.currentTimeMillis() + 30000;
        // Polls every 50 ms for the exact ready line, and fails early if the process dies or 30 s
        // pass.
        while (!console.contains("stand-in ready")) {
            assertTrue("stand-in did not start", standIn.isAlive() && System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    @AfterClass
    public static void stopStandIn() throws Exception {
        standIn.destroy();
        // Waiting for the exit frees the port before the next class starts its own process.
        standIn.waitFor();
    }

    /** A new start of the app: the statics a new process would have. */
    @Before
    public void freshProcess() {
        // These statics outlive a single test in this JVM, so each test resets them to what a
        // fresh process has.
        AllConstants.mStrPublicKeyContent = "";
        AllConstants.mStrDomain = "";
        AllConstants.mStrPort = "";
        AllConstants.mStrPublicKeyMd5 = "";
        AllConstants.mStrQRCodeUrl = "";
        AllConstants.mPrivateKey = null;
    }

    static MainActivity launch() {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    static MainActivity launch(Intent intent) {
        // setup() runs create, start and resume and makes the activity visible before it is
        // returned.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Runs the main looper until the condition holds, while the app's threads and the stand-in work. */
    static void await(String what, BooleanSupplier condition) {
        // Times out after 20 s; idling runs work posted to the main looper, and the 20 ms sleep
        // lets background threads and the server answer.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static void awaitToast(String text) {
        // Only the latest toast counts, so an earlier toast with this text that has since been
        // replaced does not satisfy it.
        await("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The console line of the stand-in that starts with the prefix. */
    static String awaitConsole(String prefix) {
        // A one-element array, because the lambda cannot assign a local variable.
        String[] found = new String[1];
        await("stand-in: " + prefix, () -> {
            // Takes the first matching line in arrival order.
            console.stream().filter(line -> line.startsWith(prefix)).findFirst().ifPresent(line -> found[0] = line);
            return found[0] != null;
        });
        return found[0];
    }

    /** Registers the app's key with the stand-in through TokenPostActivity, as its user does. */
    static void register() {
        // Sets the domain only when it is empty, so one that was already set stays.
        if (AllConstants.mStrDomain.isEmpty()) {
            AllConstants.mStrDomain = DOMAIN;
        }
        TokenPostActivity token = Robolectric.buildActivity(TokenPostActivity.class).setup().get();
        // Eleven digits starting with 13, which matches the pattern Utils.isPhoneNumber checks.
        token.m_editPhone.setText("13800138000");
        // Cleared before asking for a code, so the lookup below finds this request's SMS and not
        // one from an earlier registration.
        console.clear();
        token.m_btnGetCode.performClick();
        // The code is whatever follows the prefix on that console line.
        token.m_editCode.setText(awaitConsole("SMS to 13800138000: ").substring("SMS to 13800138000: ".length()));
        token.m_btnCommit.performClick();
        await("key registered", () -> "恭喜，提交证书成功".equals(token.m_tvResult.getText().toString()));
    }

    /**
     * Taps the scan icon and shows ScanActivity's camera the QR code that the stand-in's
     * qrcode.php gives for the query; its result goes back to MainActivity. Returns the QR text.
     */
    static String scan(MainActivity activity, String query) throws Exception {
        ReflectionHelpers.setStaticField(MainActivity.class, "scanTime", 0L); // as if the 2 s guard had passed
        activity.findViewById(R.id.iv_scan).performClick();
        Intent intent;
        // Skips other activities the tap started until the intent for ScanActivity turns up; an
        // intent with no component never matches.
        do {
            intent = shadowOf(activity).getNextStartedActivity();
        } while (!ScanActivity.class.getName().equals(intent.getComponent() == null ? null : intent.getComponent().getClassName()));
        // Registers back camera 0, so the view can open a camera under Robolectric.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        // setup() runs onStart, which opens the camera and starts spotting.
        ActivityController<ScanActivity> controller = Robolectric.buildActivity(ScanActivity.class, intent).setup();
        // Advances the main looper's clock by 1.6 s, so work queued by the camera calls runs
        // before the camera is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        // Reads the view's private camera, whose preview size decides the frame size.
        Camera camera = ReflectionHelpers.getField(controller.get().findViewById(R.id.zxingview), "mCamera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        Bitmap qr;
        try (InputStream in = new URL(DOMAIN + "qrcode.php" + query).openStream()) {
            qr = BitmapFactory.decodeStream(in);
        }
        // NV21: the QR code in the middle of a white luminance plane; chroma neutral
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // White luminance everywhere, so only the pasted code shows dark.
        Arrays.fill(frame, 0, size.width * size.height, (byte) 255);
        Arrays.fill(frame, size.width * size.height, frame.length, (byte) 128);
        // Centres the image; for example a 640-wide preview and a 300-wide code give left = 170.
        // The code image must not be larger than the preview.
        int left = (size.width - qr.getWidth()) / 2;
        int top = (size.height - qr.getHeight()) / 2;
        for (int y = 0; y < qr.getHeight(); y++) {
            for (int x = 0; x < qr.getWidth(); x++) {
                // Thresholds the low byte of each ARGB pixel, its blue channel: below 128 becomes
                // black (0), otherwise white (255).
                frame[(top + y) * size.width + left + x] = (byte) ((qr.getPixel(x, y) & 0xFF) < 128 ? 0 : 255);
            }
        }
        // Delivers the frame as the camera's preview callback would.
        shadowOf(camera).invokePreviewCallback(frame);
        // ScanActivity finishes once it has set its result, so this waits for the decode.
        await("scan result", () -> controller.get().isFinishing());
        Intent result = shadowOf(controller.get()).getResultIntent();
        // Passes the result to MainActivity against the intent that started the scan, just as the
        // platform would.
        shadowOf(activity).receiveResult(intent, shadowOf(controller.get()).getResultCode(), result);
        return result.getStringExtra("Qrcode");
    }

    static void fingerprintSucceeds() {
        await("fingerprint prompt", () -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        // Reports success to the callback of the prompt that is currently shown.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
    }

    /** Saves auth.txt as earlier authorisations left it; each record is "ip server_name domain port". */
    static void saveList(String... records) {
        List<AuthRecord> list = new ArrayList<>();
        for (String fields : records) {
            String[] field = fields.split(" ", -1);
            AuthRecord record = new AuthRecord();
            record.setIp(field[0]);
            record.setServer_name(field[1]);
            record.setDomain(field[2]);
            record.setPort(field[3]);
            // UUIDs follow list position: uuid0, uuid1 and so on.
            record.setUuid("uuid" + list.size());
            list.add(record);
        }
        // Overwrites auth.txt in the app's files dir with the list as JSON.
        FileUtils.saveContentToFile(RuntimeEnvironment.getApplication().getFilesDir() + "/auth.txt", new Gson().toJson(list));
    }

    /** The list's row at the position, laid out. */
    static View row(MainActivity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.id_listview);
        // Unspecified specs, then a fixed 1000 by 2000 layout, so the list creates views for the
        // rows that fit; getChildAt gives null past the last of them.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list.getChildAt(position);
    }

    /** The rows the list shows, as "ip server_name". */
    static List<String> rows(MainActivity activity) {
        List<String> rows = new ArrayList<>();
        // Lays the list out again for each index and stops at the first null, so only rows that
        // fit in the 2000 px height are counted.
        for (View row; (row = row(activity, rows.size())) != null; ) {
            rows.add(((TextView) row.findViewById(R.id.tv_ip)).getText() + " " + ((TextView) row.findViewById(R.id.tv_servername)).getText());
        }
        return rows;
    }
}
