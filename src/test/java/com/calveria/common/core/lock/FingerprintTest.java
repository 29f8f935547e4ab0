/*
 * Drives dlm's fingerprint gate under Robolectric, where the activity's FingerprintManager is a
 * shadow whose pending prompt each test ends by hand and then checks the dialog text, the next
 * started activity and preferences. A check for p1001 is saved as a formatted verify time, and
 * verifiedAgo back-dates it to probe how long it is trusted. @Before grants USE_FINGERPRINT and
 * enrols one finger so a prompt appears by default. Individual tests remove enrolment or hardware
 * to reach the fallbacks. Events posted to the default EventBus are collected through onEvent only
 * while a test has registered this instance.
 */
package com.calveria.common.core.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.hardware.fingerprint.FingerprintManager;

import com.calveria.TestEnv;
import com.calveria.common.bean.Event;
import com.calveria.common.core.prefs.AppPrefs;
import com.calveria.common.utils.DateUtils;
import com.calveria.common.utils.PrefUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** The fingerprint check before lock work, and opening by mobile. */
public class FingerprintTest extends DoorTestBase {
    /**
     * Shadow of the activity's FingerprintManager; calling authenticationSucceeds or
     * authenticationFails on it finishes the prompt that dlm has open.
     */
    private ShadowFingerprintManager fingerprint;
    /**
     * Every event received while registered, in arrival order; only the mobile-unlock test
     * registers, so the list stays empty in the others.
     */
    private final List<Object> events = new ArrayList<>();

    @Before
    public void enrolFinger() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        fingerprint = Shadow.extract(activity.getSystemService(FingerprintManager.class));
        fingerprint.setIsHardwareDetected(true);
        // One enrolled finger lets dlm show the prompt; the fallback test later calls
        // setHasEnrolledFingerprints(false) to skip it.
        fingerprint.setDefaultFingerprints(1);
    }

    /**
     * Back-dates p1001's saved verify time by millis: 0 marks a check made just now, while 5 *
     * 60000 puts it at five minutes, which the first test shows is no longer trusted.
     */
    private static void verifiedAgo(long millis) {
        AppPrefs.saveVerifyTime("p1001", DateUtils.format(new Date(System.currentTimeMillis() - millis)));
    }

    /**
     * The stored last-open time; 0 is the default when nothing has been recorded yet.
     */
    private static int lastOpen() {
        return PrefUtils.prefs().getInt("lastOpenDoorSucessTime", 0);
    }

    @Test
    public void fingerprintOpensKeyPageAndIsTrustedFiveMinutes() {
        // No verify time is saved yet, so the prompt shows; the expected text has the title and
        // the message each followed by '|'.
        dlm.verifyAndOpenKeyPage(activity, "p1001");
        assertTrue(shown().contains("指纹验证|请按压指纹传感器|"));
        // A failed match keeps the prompt open with a retry message and starts no activity.
        fingerprint.authenticationFails();
        assertTrue(shown().contains("指纹不匹配，请重试"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Success opens the key page by its deep link and closes the prompt, leaving no dialog
        // text.
        fingerprint.authenticationSucceeds();
        assertEquals("calveria://app/lock/keyPage", started().getDataString());
        assertEquals("", shown());

        // The check made a moment ago is still trusted, so recording an open writes
        // lastOpenDoorSucessTime without showing a prompt.
        dlm.verifyAndRecordOpen(activity, "p1001");
        assertNotEquals(0, lastOpen());
        assertEquals("", shown());
        // At five minutes old the trust has lapsed, so the prompt returns.
        verifiedAgo(5 * 60000);
        dlm.verifyAndOpenKeyPage(activity, "p1001");
        assertTrue(shown().contains("指纹验证"));
    }

    @Test
    public void errorPasswordAndNoFingerprintGoToTheDoorCheck() {
        dlm.verifyAndRecordOpen(activity, "p1001");
        // The shadow keeps the open prompt's callback in a private static field; reading it lets
        // the test deliver an error code, here a lockout, instead of a plain fail or success.
        FingerprintManager.AuthenticationCallback identify = ReflectionHelpers.getStaticField(ShadowFingerprintManager.class, "pendingCallback");
        identify.onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_LOCKOUT, "");
        assertTrue(shown().contains("指纹识别失败，请稍后再试或使用密码开门"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog's positive button falls back to the key page without recording an open.
        assertEquals("calveria://app/lock/keyPage", started().getDataString());
        assertEquals(0, lastOpen());
        // the password page reports the person verified
        dlm.recordVerified("p1001");
        // recordVerified both writes the open time and saves a non-empty verify time.
        assertNotEquals(0, lastOpen());
        assertFalse(AppPrefs.getVerifyTime("p1001").isEmpty());

        // Six minutes old is past the trust, and with no enrolled finger the prompt is skipped and
        // the key page opens directly.
        verifiedAgo(6 * 60000);
        fingerprint.setHasEnrolledFingerprints(false);
        dlm.verifyAndOpenKeyPage(activity, "p1001");
        assertEquals("calveria://app/lock/keyPage", started().getDataString());
        // With no hardware and a stored door QR code for p1001, the unlock page opens instead,
        // still without any dialog.
        fingerprint.setIsHardwareDetected(false);
        PrefUtils.prefs().edit().putString("doorQrcode_p1001", "qr").apply();
        dlm.verifyAndOpenKeyPage(activity, "p1001");
        assertEquals("calveria://app/lock/unlockPage", started().getDataString());
        assertEquals("", shown());
    }

    @Test
    public void mobileUnlockAlwaysAsksTheFingerprint() {
        // Unregistered in finally, so a failing assertion does not leave this instance subscribed
        // to the default bus.
        EventBus.getDefault().register(this);
        try {
            // A check made just now still does not skip the prompt for a mobile unlock.
            verifiedAgo(0);
            dlm.unlockByMobile(activity, "p1001");
            assertTrue(shown().contains("指纹验证"));
            fingerprint.authenticationSucceeds();
            // The events arrive asynchronously, so the test waits for both before checking that
            // the widget update comes before the room refresh.
            TestEnv.await(() -> events.size() == 2);
            assertTrue(events.get(0) instanceof Event.UpdateUnlockingWidget && events.get(1) instanceof Event.RefreshRoomEevent);
            assertEquals("1", PrefUtils.prefs().getString("openState", ""));
            assertTrue(PrefUtils.prefs().getBoolean("doorOpened", false));
            assertEquals("true", success("td02"));

            // After this mobile number is set, the second unlock ends with openState "0" and posts
            // no new events, so the count stays at 2.
            AppPrefs.setMobile("13900000000");
            dlm.unlockByMobile(activity, "p1001");
            fingerprint.authenticationSucceeds();
            TestEnv.await(() -> "0".equals(PrefUtils.prefs().getString("openState", "")));
            assertEquals(2, events.size());
        } finally {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Subscribing to Object makes this method receive every event type posted while registered.
     */
    @Subscribe
    public void onEvent(Object event) {
        events.add(event);
    }
}
