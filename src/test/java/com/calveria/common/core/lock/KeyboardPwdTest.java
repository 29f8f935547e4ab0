package com.calveria.common.core.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.calveria.TestEnv;
import com.calveria.common.bean.LockInfo;
import com.calveria.common.bean.PendKeyboardBean;
import com.calveria.common.core.lock.keyboard.LockOperationDispatcher;
import com.calveria.common.core.lock.listener.LockCallback;
import com.calveria.common.utils.JsonUtils;

import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import cn.blelock.sdk.LockClient;

/** J23: keyboard password flows fetch the key, operate the lock and tell the server, under the 30 s connect timer. */
public class KeyboardPwdTest extends LockStage {
    private final LockOperationDispatcher dispatcher = LockOperationDispatcher.getInstance();
    private final List<String> results = new ArrayList<>();
    private final LockCallback callback = new LockCallback() {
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
        LockInfo td02 = lock("td02");
        dispatcher.addKeyboardPwd(activity, td02, callback);
        TestEnv.await(() -> results.size() == 1);
        assertTrue(sim("td02").passwords.contains(td02.getFixPwd()));
        assertEquals("2030-12-31 23:59:59", row("passwords", "tdId", "td02", "pwd", td02.getFixPwd()).get("limitEndTime").getAsString());

        dispatcher.addKeyboardPwdForPerson(activity, lock("td02"), "p1002", callback);
        TestEnv.await(() -> results.size() == 2);
        assertTrue(sim("td02").log.toString().endsWith("del p1002;"));
        assertNull(pwd("td02"));

        sim("td02").passwords.add("555666");
        PendKeyboardBean.ListPendKeyBean pending = JsonUtils.fromJson(row("pendingKeys", "lockId", "td02").toString(), PendKeyboardBean.ListPendKeyBean.class);
        dispatcher.addPendingKeyboardPwd(activity, lock("td02"), pending, "555666", callback);
        TestEnv.await(() -> results.size() == 3);
        assertEquals("[ok, ok, ok]", results.toString());
        assertFalse(sim("td02").passwords.contains("555666"));
        assertNull(row("pendingKeys", "lockId", "td02"));
        assertNull(row("passwords", "tdId", "td02", "personId", "p1002"));
    }

    @Test
    public void connectTimerStopsWhenTheLockAnswersAndFailsTheFlowWhenItDoesNot() {
        dispatcher.addKeyboardPwd(activity, lock("td02"), callback);
        TestEnv.await(() -> results.size() == 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals("[ok]", results.toString());

        LockClient.SimLock sim = sim("td02");
        synchronized (sim) {
            dispatcher.addKeyboardPwd(activity, lock("td02"), callback);
            TestEnv.await(() -> Thread.getAllStackTraces().keySet().stream()
                    .anyMatch(t -> "ble-lock".equals(t.getName()) && t.getState() == Thread.State.BLOCKED));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
            assertEquals("[ok, 连接超时]", results.toString());
        }
        TestEnv.await(() -> results.size() == 3);
    }
}
