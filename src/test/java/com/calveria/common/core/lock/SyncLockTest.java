/*
 * Tests two sync paths against the SimLocks and the store. DoorLockManager.syncPendingKeyboards
 * clears one lock's pending keys according to each key's locktype. JsLockDispatcher.syncLock sends
 * a sheet's command to the td04 lock at MAC and uploads the resulting value. Outcomes of syncLock
 * arrive through callback into results, and sync() waits for exactly one new entry. Uploads the
 * server rejects stay in the request_tracker preferences under sheetId#keyValue, which tracked()
 * checks.
 */
package com.calveria.common.core.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calveria.TestEnv;
import com.calveria.common.bean.JSSyncKey;
import com.calveria.common.bean.LockInfo;
import com.calveria.common.core.lock.js.JsLockDispatcher;
import com.calveria.common.core.lock.js.callback.SyncCallback;
import com.calveria.server.StubServer;
import com.google.gson.JsonParser;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import cn.blelock.sdk.LockClient;

/** Pending keys synced by their lock type; a sync's payload uploaded and tracked until the server accepts it. */
public class SyncLockTest extends LockStage {
    /**
     * MAC of td04's SimLock; every syncLock call here targets it.
     */
    private static final String MAC = "C0:04:00:00:00:01";
    private final List<String> results = new ArrayList<>();
    private final SyncCallback callback = new SyncCallback() {
        public void onSuccess() {
            results.add("ok");
        }

        public void onFailure(String message) {
            results.add(message);
        }
    };

    @Test
    public void syncPendingKeyboardsHandlesEachPendingKeyOfThisLockByItsType() {
        sim("td02").passwords.add("555666");
        sim("td04").passwords.add("444555");
        // Syncing td02 clears only td02's pending key; td04's stays until its own call.
        DoorLockManager.getInstance().syncPendingKeyboards(activity, lock("td02"));
        TestEnv.await(() -> row("pendingKeys", "lockId", "td02") == null && sim("td02").passwords.isEmpty());
        assertNotNull(row("pendingKeys", "lockId", "td04"));
        DoorLockManager.getInstance().syncPendingKeyboards(activity, lock("td04"));
        DoorLockManager.getInstance().syncPendingKeyboards(activity, lock("td06"));
        // td04's key goes through a sheet: it ends accepted with keyValue 343434353535 once 444555
        // is off the lock, and p1002's password row is gone.
        TestEnv.await(() -> row("pendingKeys") == null && row("sheets", "state", "accepted") != null);
        assertTrue(sim("td04").passwords.isEmpty());
        assertEquals("343434353535", row("sheets", "tdId", "td04").get("keyValue").getAsString());
        assertNull(row("passwords", "personId", "p1002"));
    }

    @Test
    public void twoPendingKeysOnOneLockAreEachSynced() {
        // Adds a second pending key to each of td02 and td04, each also put on its lock, so one
        // call must handle two keys.
        StubServer.store().getAsJsonArray("pendingKeys").addAll(JsonParser.parseString("[{lockId:'td02',locktype:'02',customerId:'p1001',keyboardPwd:'246810'},"
                + "{lockId:'td04',locktype:'04',customerId:'p1001',keyboardPwd:'112233'}]").getAsJsonArray());
        sim("td02").passwords.add("555666");
        sim("td02").passwords.add("246810");
        sim("td04").passwords.add("444555");
        sim("td04").passwords.add("112233");
        DoorLockManager.getInstance().syncPendingKeyboards(activity, lock("td02"));
        DoorLockManager.getInstance().syncPendingKeyboards(activity, lock("td04"));
        // A sheet with id 2 and none left waiting show that td04's keys each went through a sheet.
        TestEnv.await(() -> row("pendingKeys", "lockId", "td02") == null && row("sheets", "state", "waiting") == null && row("sheets", "sheetId", "2") != null);
        assertTrue(sim("td02").passwords.isEmpty() && sim("td04").passwords.isEmpty());
        assertEquals("313132323333", row("sheets", "cmd", "02313132323333").get("keyValue").getAsString());
    }

    @Test
    public void syncLockUploadsThePayloadAsHexTrackedUntilAccepted() {
        // Sheet 7 exists and is waiting, so its upload is accepted; sheet 8 has no row, the server
        // answers 404, and that upload stays tracked.
        StubServer.store().getAsJsonArray("sheets").add(JsonParser.parseString("{sheetId:'7',tdId:'td04',state:'waiting'}"));
        // cmd 01313233 leaves 123 on the lock and uploads 313233 as the keyValue, without the
        // leading 01.
        sync("7", "01313233");
        assertEquals("ok", results.get(0));
        assertEquals("313233", row("sheets", "sheetId", "7", "state", "accepted").get("keyValue").getAsString());
        assertTrue(sim("td04").passwords.contains("123"));
        assertFalse(tracked("7#313233"));
        sync("8", "01313233");
        assertEquals("404工单不存在", results.get(1));
        assertTrue(tracked("8#313233"));
    }

    @Test
    public void syncLockFailuresGiveTheirMessages() {
        // Three failures in turn: no lock at MAC, battery 0, and command 09, which the lock
        // refuses.
        LockClient.removeLock(MAC);
        sync("1", "01313233");
        LockClient.addLock(MAC, 0);
        sync("1", "01313233");
        LockClient.addLock(MAC, 80);
        sync("1", "09");
        assertEquals("[门锁无应答: " + MAC + ", 门锁电量耗尽，请联系管家更换电池, 门锁不支持该指令]", results.toString());
    }

    private void sync(String sheetId, String cmd) {
        JSSyncKey key = new JSSyncKey();
        key.setMac(MAC);
        key.setSheetId(sheetId);
        key.setCmd(cmd);
        LockInfo td04 = lock("td04");
        td04.setJsSyncKey(key);
        // Counting from before the call makes each sync wait only for its own result.
        int before = results.size();
        JsLockDispatcher.getInstance().syncLock(activity, td04, callback);
        TestEnv.await(() -> results.size() > before);
    }

    private boolean tracked(String key) {
        return activity.getSharedPreferences("request_tracker", 0).contains(key);
    }
}
