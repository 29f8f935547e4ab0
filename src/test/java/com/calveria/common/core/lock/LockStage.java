package com.calveria.common.core.lock;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;

import com.calveria.common.core.prefs.AppPrefs;
import com.calveria.common.utils.DateUtils;
import com.calveria.server.StubServer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;

import cn.blelock.sdk.LockClient;

/** Part B lock tests: both stand-ins, p1001 signed in within the fingerprint grace, Bluetooth on, the launcher. */
abstract class LockStage extends DoorTestBase {

    /** Every seed lock near at 80 %, and a fingerprint checked just now. */
    @Before
    public void stage() {
        AppPrefs.saveVerifyTime("p1001", DateUtils.format(new Date()));
        for (JsonElement lock : StubServer.store().getAsJsonArray("locks")) {
            LockClient.addLock(lock.getAsJsonObject().get("mac").getAsString(), 80);
        }
    }

    static LockClient.SimLock sim(String tdId) {
        return LockClient.getLock(lock(tdId).getMac());
    }

    /** The latest alert's message ("" when none). */
    static String alert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? "" : String.valueOf(shadowOf(dialog).getMessage());
    }

    /** Whether a dialog that is not an alert (the loading dialog) still shows. */
    static boolean loading() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && !(dialog instanceof AlertDialog)) {
                return true;
            }
        }
        return false;
    }

    /** p1001's password on the lock in the store, or null. */
    static String pwd(String tdId) {
        JsonObject row = row("passwords", "tdId", tdId, "personId", "p1001");
        return row == null ? null : row.get("pwd").getAsString();
    }
}
