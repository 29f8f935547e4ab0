package com.calveria.common.core.lock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;

import com.calveria.TestEnv;
import com.calveria.common.bean.LockInfo;
import com.calveria.common.core.prefs.AppPrefs;
import com.calveria.common.ui.MainActivity;
import com.calveria.common.utils.DateUtils;
import com.calveria.common.utils.JsonUtils;
import com.calveria.server.StubServer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;

import cn.blelock.sdk.LockClient;

/** Part B lock tests: both stand-ins, p1001 signed in within the fingerprint grace, Bluetooth on, the launcher. */
abstract class LockStage {
    ActivityController<MainActivity> controller;
    Activity activity;

    @Before
    public void setUp() throws Exception {
        TestEnv.startServer();
        TestEnv.signIn();
        AppPrefs.saveVerifyTime("p1001", DateUtils.format(new Date()));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        for (JsonElement lock : StubServer.store().getAsJsonArray("locks")) {
            LockClient.addLock(mac(lock), 80);
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        for (JsonElement lock : StubServer.store().getAsJsonArray("locks")) {
            LockClient.removeLock(mac(lock));
        }
        StubServer.stop();
    }

    private static String mac(JsonElement lock) {
        return lock.getAsJsonObject().get("mac").getAsString();
    }

    static LockInfo lock(String tdId) {
        return JsonUtils.fromJson(row("locks", "tdId", tdId).toString(), LockInfo.class);
    }

    static LockClient.SimLock sim(String tdId) {
        return LockClient.getLock(lock(tdId).getMac());
    }

    /** The store's first row of table with these field values, or null. */
    static JsonObject row(String table, String... fieldValues) {
        for (JsonElement e : StubServer.store().getAsJsonArray(table)) {
            boolean match = true;
            for (int i = 0; i < fieldValues.length; i += 2) {
                match &= e.getAsJsonObject().has(fieldValues[i]) && fieldValues[i + 1].equals(e.getAsJsonObject().get(fieldValues[i]).getAsString());
            }
            if (match) {
                return e.getAsJsonObject();
            }
        }
        return null;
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
