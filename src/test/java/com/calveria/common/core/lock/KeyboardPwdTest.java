/*
 * Drives LockOperationDispatcher's keyboard-password flows against the SimLocks and the StubServer
 * store that LockStage seeds, checking both sides: the passwords on the lock and the rows in the
 * store. Each flow reports once through the shared LockCallback, which appends "ok" or the failure
 * message to results, so tests wait on its size and compare the whole list. Holding a SimLock's
 * monitor leaves the thread named ble-lock BLOCKED partway through a flow. While it waits, a test
 * can let the connect timer run out or change the store. The main looper is idled by hand to move
 * that timer forward.
 */
package com.calveria.common.core.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.calveria.TestEnv;
import com.calveria.common.bean.Event;
import com.calveria.common.bean.LockInfo;
import com.calveria.common.bean.PendKeyboardBean;
import com.calveria.common.core.lock.keyboard.LockOperationDispatcher;
import com.calveria.common.core.lock.listener.LockCallback;
import com.calveria.common.utils.JsonUtils;
import com.calveria.common.utils.PrefUtils;
import com.calveria.server.StubServer;
import com.google.gson.JsonObject;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import cn.blelock.sdk.LockClient;

/** Keyboard password flows fetch the key, operate the lock and tell the server, under the 30 s connect timer. */
public class KeyboardPwdTest extends LockStage {
    private final LockOperationDispatcher dispatcher = LockOperationDispatcher.getInstance();
    /**
     * Outcomes in callback order; its size is what every await counts.
     */
    private final List<String> results = new ArrayList<>();
    private final LockCallback callback = new LockCallback() {
        // onStart is ignored, so only the final outcome of each flow is recorded.
        public void onStart() {
        }

        public void onSuccess() {
            results.add("ok");
        }

        public void onFailure(String message) {
            results.add(message);
        }
    };

    @Test
    public void flowsFetchTheKeyOperateTheLockAndTellTheServer() {
        // The same LockInfo object receives the fixed password, which the test then finds both on
        // the lock and in the store's passwords row.
        LockInfo td02 = lock("td02");
        dispatcher.addKeyboardPwd(activity, td02, callback);
        TestEnv.await(() -> results.size() == 1);
        assertTrue(sim("td02").passwords.contains(td02.getFixPwd()));
        assertEquals("2030-12-31 23:59:59", row("passwords", "tdId", "td02", "pwd", td02.getFixPwd()).get("limitEndTime").getAsString());

        // For person p1002 the flow ends with a delete on the lock, and p1001 is left with no
        // password row on td02.
        dispatcher.addKeyboardPwdForPerson(activity, lock("td02"), "p1002", callback);
        TestEnv.await(() -> results.size() == 2);
        assertTrue(sim("td02").log.toString().endsWith("del p1002;"));
        assertNull(pwd("td02"));

        // Put on the lock first, so the pending flow has a password to remove.
        sim("td02").passwords.add("555666");
        // The pending key is built from the store's own row, so its fields match what the server
        // holds.
        PendKeyboardBean.ListPendKeyBean pending = JsonUtils.fromJson(row("pendingKeys", "lockId", "td02").toString(), PendKeyboardBean.ListPendKeyBean.class);
        dispatcher.addPendingKeyboardPwd(activity, lock("td02"), pending, "555666", callback);
        TestEnv.await(() -> results.size() == 3);
        assertEquals("[ok, ok, ok]", results.toString());
        // After the pending flow, 555666 is off the lock, and both the pending row and p1002's
        // password row are gone from the store.
        assertFalse(sim("td02").passwords.contains("555666"));
        assertNull(row("pendingKeys", "lockId", "td02"));
        assertNull(row("passwords", "tdId", "td02", "personId", "p1002"));
    }

    @Test
    public void connectTimerStopsWhenTheLockAnswersAndFailsTheFlowWhenItDoesNot() {
        dispatcher.addKeyboardPwd(activity, lock("td02"), callback);
        TestEnv.await(() -> results.size() == 1);
        // 31 s is just past the timer; the flow already finished, so no extra result appears and
        // no StopTimer subscriber remains.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals("[ok]", results.toString());
        assertFalse(EventBus.getDefault().hasSubscriberForEvent(Event.StopTimer.class));

        LockClient.SimLock sim = sim("td02");
        // The monitor blocks ble-lock inside the lock step, so the lock cannot answer before the
        // timer fires.
        synchronized (sim) {
            dispatcher.addKeyboardPwd(activity, lock("td02"), callback);
            TestEnv.await(() -> Thread.getAllStackTraces().keySet().stream()
                    .anyMatch(t -> "ble-lock".equals(t.getName()) && t.getState() == Thread.State.BLOCKED));
            // This time the timer expires first and fails the flow with the connect-timeout
            // message.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
            assertEquals("[ok, 连接超时]", results.toString());
            assertFalse(EventBus.getDefault().hasSubscriberForEvent(Event.StopTimer.class));
        }
        // Once the monitor is released the blocked lock step still completes and adds a third
        // result.
        TestEnv.await(() -> results.size() == 3);
    }

    @Test
    public void serverRefusalsFailTheFlowAndSyncOnlyEndsItWithSuccess() {
        // With syncOnly set, the person flow still ends in success, and p1001's password on td02
        // stays 246810.
        PrefUtils.prefs().edit().putBoolean("syncOnly", true).apply();
        dispatcher.addKeyboardPwdForPerson(activity, lock("td02"), "p1002", callback);
        TestEnv.await(() -> results.size() == 1);
        assertEquals("246810", pwd("td02"));

        JsonObject pendingRow = row("pendingKeys", "lockId", "td02");
        // The pending row is removed before the flow starts, so the server refuses it with the
        // 待处理密码不存在 message.
        StubServer.store().getAsJsonArray("pendingKeys").remove(pendingRow);
        dispatcher.addPendingKeyboardPwd(activity, lock("td02"), JsonUtils.fromJson(pendingRow.toString(), PendKeyboardBean.ListPendKeyBean.class), "555666", callback);
        TestEnv.await(() -> results.size() == 2);

        LockInfo td02 = lock("td02");
        LockClient.SimLock sim = sim("td02");
        synchronized (sim) {
            dispatcher.addKeyboardPwd(activity, td02, callback);
            TestEnv.await(() -> Thread.getAllStackTraces().keySet().stream()
                    .anyMatch(t -> "ble-lock".equals(t.getName()) && t.getState() == Thread.State.BLOCKED));
            // The lock row is deleted while the flow waits on the SimLock, so the server step
            // after the lock step fails with 门锁不存在 and nothing is saved under longTimePwd.
            StubServer.store().getAsJsonArray("locks").remove(row("locks", "tdId", "td02"));
        }
        TestEnv.await(() -> results.size() == 3);
        assertEquals("", PrefUtils.prefs().getString("longTimePwd", ""));

        // Without leaseEnd, td04 is refused with 门锁没有租期 and no password reaches its lock.
        row("locks", "tdId", "td04").remove("leaseEnd");
        dispatcher.addKeyboardPwd(activity, lock("td04"), callback);
        TestEnv.await(() -> results.size() == 4);
        assertTrue(sim("td04").passwords.isEmpty());
        assertEquals("[ok, 待处理密码不存在, 门锁不存在, 门锁没有租期]", results.toString());
    }
}
