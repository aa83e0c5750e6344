/*
 * Building the Builder is what starts the check: build() creates the manager, and its constructor
 * hands authenticate to the activity's UI thread. authenticate shows a BiometricPrompt with a
 * coloured title and a password button. It turns each platform callback into one
 * FingerprintCallback method, and all of them are delivered on the activity's main executor. The
 * manager object keeps no state of its own.
 */
package com.ellero.biometricprompt.fingerprint;

import android.app.Activity;
import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import com.elsalor.antucontroller.R;

import java.util.concurrent.Executor;

/**
 * Checks the owner's fingerprint with the platform's BiometricPrompt and reports the outcome to
 * the callback on the activity's UI thread.
 */
public class FingerprintVerifyManager {

    private FingerprintVerifyManager(Builder builder) {
        // Activity.runOnUiThread runs the check at once when build() is called on the UI thread
        // and posts it otherwise, so the prompt may appear only after build() returns.
        builder.activity.runOnUiThread(() -> authenticate(builder.activity, builder.callback, builder.fingerprintColor));
    }

    private static void authenticate(Activity activity, FingerprintCallback callback, int fingerprintColor) {
        SpannableString title = new SpannableString(activity.getString(R.string.biometricprompt_verify_fingerprint));
        // Spans the whole title, from 0 to its length, so every character takes the colour.
        title.setSpan(new ForegroundColorSpan(fingerprintColor), 0, title.length(), 0);
        // One executor serves both the password button and the authentication callback, so every
        // FingerprintCallback method runs on the main thread.
        Executor executor = activity.getMainExecutor();
        new BiometricPrompt.Builder(activity)
                .setTitle(title)
                .setNegativeButton(activity.getString(R.string.biometricprompt_use_password), executor, (dialog, which) -> callback.onUsepwd())
                .build()
                .authenticate(new CancellationSignal(), executor, new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                        callback.onSucceeded();
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        // The platform calls this for each finger it does not recognise while the
                        // prompt stays open, so onFailed can arrive several times before a final
                        // outcome.
                        callback.onFailed();
                    }

                    @Override
                    public void onAuthenticationError(int errorCode, CharSequence errString) {
                        // An error ends the prompt, and each code is reported as exactly one
                        // callback method.
                        switch (errorCode) {
                            case BiometricPrompt.BIOMETRIC_ERROR_CANCELED:
                            case BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED:
                                callback.onCancel();
                                break;
                            case BiometricPrompt.BIOMETRIC_ERROR_HW_UNAVAILABLE:
                            case BiometricPrompt.BIOMETRIC_ERROR_HW_NOT_PRESENT:
                                callback.onHwUnavailable();
                                break;
                            case BiometricPrompt.BIOMETRIC_ERROR_NO_BIOMETRICS:
                                callback.onNoneEnrolled();
                                break;
                            // Every other code, such as lockout or timeout, counts as a failed
                            // check.
                            default:
                                callback.onFailed();
                        }
                    }
                });
    }

    /**
     * Only the activity is required; callback and colour stay null and 0 unless set.
     */
    public static class Builder {
        private final Activity activity;
        private FingerprintCallback callback;
        private int fingerprintColor;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder callback(FingerprintCallback callback) {
            this.callback = callback;
            return this;
        }

        /** The colour of the prompt's title. */
        public Builder fingerprintColor(int fingerprintColor) {
            this.fingerprintColor = fingerprintColor;
            return this;
        }

        /** Starts the check. */
        public FingerprintVerifyManager build() {
            return new FingerprintVerifyManager(this);
        }
    }
}
