/*
 * Runs fingerprint identification through the system FingerprintManager and relays its four
 * callbacks to an IdentifyListener. startIdentify cancels any running attempt and keeps a fresh
 * CancellationSignal, which cancelIdentify later fires and drops. The two availability checks
 * return false when the system service is missing. startIdentify needs a non-null manager, so
 * callers check isHardwareEnabled and hasEnrolledFingerprints first.
 */
package com.calveria.lib.fingerprint;

import android.app.Activity;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;

/**
 * 基于系统 FingerprintManager 的指纹识别。
 */
public class FingerprintIdentifier extends FingerprintBase {
    private final FingerprintManager manager;
    private CancellationSignal cancellationSignal;

    public FingerprintIdentifier(Activity activity) {
        manager = (FingerprintManager) activity.getSystemService(Context.FINGERPRINT_SERVICE);
    }

    public boolean isHardwareEnabled() {
        return manager != null && manager.isHardwareDetected();
    }

    public boolean hasEnrolledFingerprints() {
        return manager != null && manager.hasEnrolledFingerprints();
    }

    public void startIdentify(final IdentifyListener listener) {
        // Cancelling first means at most one authenticate call is live per instance.
        cancelIdentify();
        cancellationSignal = new CancellationSignal();
        manager.authenticate(null, cancellationSignal, 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                listener.onSucceed();
            }

            @Override
            public void onAuthenticationFailed() {
                listener.onNotMatch(0);
            }

            @Override
            public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                listener.onNotMatch(helpCode);
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                // An error with the canceled code is not reported, since it is what cancelIdentify
                // produces. Any other error, lockout included, ends the attempt with onFailed.
                if (errorCode != FingerprintManager.FINGERPRINT_ERROR_CANCELED) {
                    listener.onFailed();
                }
            }
        }, null);
    }

    public void cancelIdentify() {
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }
}
