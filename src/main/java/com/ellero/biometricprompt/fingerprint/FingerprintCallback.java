package com.ellero.biometricprompt.fingerprint;

/**
 * The outcome of a fingerprint check, one method each.
 */
public interface FingerprintCallback {
    /**
     * The owner's fingerprint matched; the prompt has closed.
     */
    void onSucceeded();

    /** The finger was not recognised, or the check gave up (lockout, timeout). */
    void onFailed();

    /** The user chose the password instead. */
    void onUsepwd();

    /**
     * The prompt was cancelled by the system or dismissed by the user.
     */
    void onCancel();

    /** No fingerprint hardware, or it can't be used now. */
    void onHwUnavailable();

    /** The device has no enrolled fingerprint. */
    void onNoneEnrolled();
}
