package com.elsalor.antucontroller;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Looper;

import com.elsalor.utils.FileUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;

public class ScanAuthTest extends AppTestBase {

    @Test
    public void scannedServerIsAuthorisedAndListed() throws Exception {
        MainActivity activity = launch();
        register();
        scan(activity, "?ip=10.1.1.1");
        fingerprintSucceeds();

        await("row", () -> rows(activity).equals(List.of("10.1.1.1 antu-standin")));
        awaitConsole("access granted: 10.1.1.1");
        String saved = FileUtils.readFile(new File(activity.getFilesDir(), "auth.txt").getPath());
        assertTrue(saved, saved.contains("\"ip\":\"10.1.1.1\"") && saved.contains("\"server_name\":\"antu-standin\""));
    }

    @Test
    public void repeatedQrIsKeptOnceAndAnotherIpReplacesTheOlderRow() throws Exception {
        MainActivity activity = launch();
        register();
        String qr = scan(activity, "?ip=10.1.1.1");
        fingerprintSucceeds();
        await("row", () -> rows(activity).size() == 1);

        activity.onActivityResult(100, 101, new Intent().putExtra("Qrcode", qr));
        fingerprintSucceeds();
        awaitToast("已经在列表中");

        scan(activity, "?ip=10.1.1.2");
        fingerprintSucceeds();
        awaitToast("10.1.1.1将被删除");
        await("replaced row", () -> rows(activity).equals(List.of("10.1.1.2 antu-standin")));
    }

    @Test
    public void unknownKeyOpensTheRegistration() throws Exception {
        MainActivity activity = launch();
        scan(activity, "");
        fingerprintSucceeds();
        await("registration", () -> {
            Intent started = shadowOf(activity).getNextStartedActivity();
            return started != null && started.getComponent() != null
                    && TokenPostActivity.class.getName().equals(started.getComponent().getClassName());
        });
        assertTrue(rows(activity).isEmpty());
    }

    @Test
    public void fingerprintOutcomesOtherThanSuccess() {
        MainActivity activity = launch();
        Intent qr = new Intent().putExtra("Qrcode", "{}");

        activity.onActivityResult(100, 101, qr);
        ShadowBiometricPrompt.failCurrentSessionOnce();
        awaitToast("指纹验证失败");

        activity.onActivityResult(100, 101, qr);
        Object negative = ReflectionHelpers.getField(ShadowBiometricPrompt.getCurrentPrompt(), "mNegativeButtonInfo");
        ReflectionHelpers.<DialogInterface.OnClickListener>getField(negative, "listener").onClick(null, DialogInterface.BUTTON_NEGATIVE);
        awaitToast("请使用密码验证");

        activity.onActivityResult(100, 101, qr);
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "cancel");
        awaitToast("已取消指纹验证");

        activity.onActivityResult(100, 101, qr);
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_HW_NOT_PRESENT, "none");
        awaitToast("设备不支持指纹识别");

        activity.onActivityResult(100, 101, qr);
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_NO_BIOMETRICS, "none");
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getShownDialogs().stream().filter(shown -> shown instanceof AlertDialog
                && "您还没有录入指纹，请先添加指纹".equals(String.valueOf(shadowOf((AlertDialog) shown).getMessage()))).findFirst().orElseThrow();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent enrol;
        do {
            enrol = shadowOf(activity).getNextStartedActivity();
        } while (!"android.settings.FINGERPRINT_ENROLL".equals(enrol.getAction()));
    }
}
