/*
 * Base for lock tests. setUp resets the DoorLockManager singleton, restarts StubServer from its
 * seed and removes every seeded lock's MAC from LockClient. It then signs in, turns Bluetooth on
 * and launches MainActivity; tearDown undoes the activity and the server. The static helpers read
 * the StubServer store as JSON (rows by field values, a lock, an open log's success) and read the
 * shown dialogs' texts, so subclasses can assert on both.
 */
package com.calveria.common.core.lock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calveria.TestEnv;
import com.calveria.common.CommonUiHelper;
import com.calveria.common.bean.LockInfo;
import com.calveria.common.ui.MainActivity;
import com.calveria.common.utils.JsonUtils;
import com.calveria.server.StubServer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import cn.blelock.sdk.LockClient;

/** Lock tests: server stand-in, no lock near, p1001 signed in, Bluetooth on, the launcher running. */
@RunWith(RobolectricTestRunner.class)
public abstract class DoorTestBase {
    ActivityController<MainActivity> controller;
    MainActivity activity;
    DoorLockManager dlm;

    @Before
    public void setUp() throws Exception {
        // Setting the static instance field to null before getInstance keeps a manager from an
        // earlier test from being handed back.
        ReflectionHelpers.setStaticField(DoorLockManager.class, "instance", null);
        dlm = DoorLockManager.getInstance();
        TestEnv.startServer();
        // The server must be started first because the lock list is read from its fresh store.
        for (JsonElement lock : StubServer.store().getAsJsonArray("locks")) {
            LockClient.removeLock(lock.getAsJsonObject().get("mac").getAsString());
        }
        TestEnv.signIn();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // All queued started-activity intents are drained, so started() in a test sees only
        // activities launched after setUp. The loop does all its work in its condition.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // the housing tab's location permission request
        }
    }

    @After
    public void tearDown() {
        // Any loading dialog left by the test is hidden before the activity goes away.
        CommonUiHelper.hideLoading();
        controller.pause().stop().destroy();
        StubServer.stop();
    }

    /** The lock as the server's seed holds it. */
    static LockInfo lock(String tdId) {
        // The row is turned into JSON text so Gson can map it to LockInfo. The tdId must exist in
        // the seed, since a null row cannot be converted.
        return JsonUtils.fromJson(row("locks", "tdId", tdId).toString(), LockInfo.class);
    }

    /** The store's first row of table with these field values, or null. */
    static JsonObject row(String table, String... fieldValues) {
        for (JsonElement e : StubServer.store().getAsJsonArray(table)) {
            boolean match = true;
            // fieldValues alternates names and values and must come in pairs. For example,
            // row("openLogs", "tdId", id) matches the first log whose tdId reads id.
            for (int i = 0; i < fieldValues.length; i += 2) {
                // A row missing the field never matches. Values are compared through getAsString,
                // so a number field 5 matches the argument "5".
                match &= e.getAsJsonObject().has(fieldValues[i]) && fieldValues[i + 1].equals(e.getAsJsonObject().get(fieldValues[i]).getAsString());
            }
            if (match) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }


    /**
     * Gives the success field of the first open log for that lock as JSON text, such as "true". It
     * gives null when no log exists, and "null" when the log has no success field.
     */
    static String success(String tdId) {
        JsonObject log = row("openLogs", "tdId", tdId);
        return log == null ? null : String.valueOf(log.get("success"));
    }

    /** The texts of the dialogs showing. */
    static String shown() {
        StringBuilder sb = new StringBuilder();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // getShownDialogs can include dialogs already dismissed, so isShowing keeps only those
            // still up.
            if (d.isShowing()) {
                texts(d.getWindow().getDecorView(), sb);
            }
        }
        return sb.toString();
    }

    /** Waits for a dialog with that text, closes the dialogs and gives their texts. */
    static String waitFor(String text) {
        // Fails with the await timeout when no showing dialog contains the text within ten
        // seconds.
        TestEnv.await(() -> shown().contains(text));
        String s = shown();
        // Every dialog in the shown list is dismissed, so the next waitFor does not match stale
        // text.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            d.dismiss();
        }
        return s;
    }

    Intent started() {
        Intent[] next = new Intent[1];
        // The one-element array lets the lambda keep the intent it found. Each
        // getNextStartedActivity call consumes an intent, so the next call sees only later starts.
        TestEnv.await(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    private static void texts(View v, StringBuilder sb) {
        // isShown skips text hidden at any level. Each text ends with a bar, so titles A and B
        // give "A|B|".
        if (v instanceof TextView && v.isShown()) {
            sb.append(((TextView) v).getText()).append('|');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }
}
