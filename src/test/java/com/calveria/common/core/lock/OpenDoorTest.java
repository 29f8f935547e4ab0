/*
 * Exercises dlm's door-opening calls for lock models 02, 04, 05, 06 and 07 and the remote path,
 * with unlockType set to 1 before each test. Tests register SimLocks by MAC with a battery level,
 * start an open and wait for the result text. They then check the SimLock's open count and the
 * store rows that the open uploads afterwards: success flags, open logs, pending keys and power.
 * trustFingerprint saves a fresh verify time for the paths that go through the fingerprint gate.
 */
package com.calveria.common.core.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.calveria.TestEnv;
import com.calveria.common.R;
import com.calveria.common.bean.LockInfo;
import com.calveria.common.core.lock.dialog.LockOpeningDialog;
import com.calveria.common.core.prefs.AppPrefs;
import com.calveria.common.utils.DateUtils;
import com.calveria.common.utils.JsonUtils;
import com.calveria.common.utils.PrefUtils;
import com.calveria.server.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

import cn.blelock.sdk.LockClient;

/** Opening the door per lock model, and remote opening. */
public class OpenDoorTest extends DoorTestBase {

    @Before
    public void unlockByApp() {
        PrefUtils.prefs().edit().putInt("unlockType", 1).apply();
    }

    /**
     * A verify time of now keeps fingerprint-gated opens from stopping at a prompt.
     */
    private static void trustFingerprint() {
        AppPrefs.saveVerifyTime("p1001", DateUtils.format(new Date()));
    }

    @Test
    public void opens02ByBluetoothThenLogsUploadsStateAndSyncsPendingKeys() {
        // Battery 25 is low enough that the success text carries the low-battery line.
        LockClient.SimLock sim = LockClient.addLock("C0:02:00:00:00:01", 25);
        dlm.openDoor(activity, lock("td02"));
        String s = waitFor("开门成功");
        assertTrue(s, s.contains("门锁电量：25%|门锁电量低|"));
        assertEquals(1, sim.opened);
        // the low-battery entry shown for 30 or less opens its dialog
        LockOpeningDialog.of(activity).findViewById(R.id.lock_low_power).performClick();
        assertTrue(waitFor("门锁电量不足").contains("门锁电量低"));
        // The follow-up uploads are asynchronous: the success flag, removal of td02's pending key
        // and the reported power of 25 all land in the store later.
        TestEnv.await(() -> "true".equals(success("td02")) && row("pendingKeys", "lockId", "td02") == null
                && row("locks", "tdId", "td02").get("power").getAsInt() == 25);
        assertEquals("open;", row("locks", "tdId", "td02").get("log").getAsString());
        // Syncing the pending key deletes its password 555666 from the lock.
        assertTrue(sim.log.toString().contains("del 555666;"));
    }

    @Test
    public void eachModelOpensItsOwnWay() {
        trustFingerprint();
        LockClient.SimLock sim = LockClient.addLock("C0:04:00:00:00:01", 60);
        dlm.openDoorWithLoading(activity, lock("td04"));
        waitFor("开门成功");
        TestEnv.await(() -> "true".equals(success("td04")) && row("locks", "tdId", "td04").has("log"));
        // opened again with the key kept on the phone, no new server log
        dlm.openDoorWithLoading(activity, lock("td04"));
        waitFor("开门成功");
        assertEquals(2, sim.opened);
        // Only the first open made an openLogs row, and td04's pending key is still there.
        assertEquals(1, StubServer.store().getAsJsonArray("openLogs").size());
        assertTrue(row("pendingKeys", "lockId", "td04") != null);

        // td06 opens with no battery line in its text and clears its pending key.
        dlm.openDoor(activity, lock("td06"));
        assertFalse(waitFor("开门成功").contains("门锁电量"));
        TestEnv.await(() -> "true".equals(success("td06")) && row("pendingKeys", "lockId", "td06") == null);

        dlm.openDoor(activity, lock("td05"));
        waitFor("开门成功");
        assertEquals("true", success("td05"));

        // For td05, openDoorIfEffective shows a text with td05's stored password and an end date.
        dlm.openDoorIfEffective(activity, lock("td05"));
        String s = waitFor("有效期至");
        assertTrue(s, s.contains("密码：" + row("passwords", "tdId", "td05").get("pwd").getAsString()));

        // A lock marked isEffective false gets the expired notice.
        dlm.openDoorIfEffective(activity, JsonUtils.fromJson("{tdId:td02,lockModel:'02',isEffective:false}", LockInfo.class));
        waitFor("门锁已失效，请联系管家");
    }

    @Test
    public void failuresTakeTheErrorPath() {
        // With Bluetooth off, a td02 open shows a toast, asks to enable Bluetooth and logs
        // nothing, yet td05 still opens.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        dlm.openDoor(activity, lock("td02"));
        assertEquals("请先打开手机蓝牙", ShadowToast.getTextOfLatestToast());
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, started().getAction());
        assertNull(row("openLogs", "tdId", "td02"));
        dlm.openDoor(activity, lock("td05"));
        waitFor("开门成功");

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Bluetooth is on, but no SimLock was added for td02's MAC in this class, so connecting
        // fails, the success flag becomes "false" and the pending key stays.
        dlm.openDoor(activity, lock("td02"));
        String s = waitFor("开门失败");
        assertTrue(s, s.contains("未连接到门锁，请在门锁附近重试\n请确认手机蓝牙已打开"));
        TestEnv.await(() -> "false".equals(success("td02")));
        assertTrue(row("pendingKeys", "lockId", "td02") != null);

        // Battery 0 gives the exhausted-battery failure.
        LockClient.addLock("C0:04:00:00:00:01", 0);
        dlm.openDoor(activity, lock("td04"));
        assertTrue(waitFor("开门失败").contains("门锁电量耗尽"));

        dlm.openDoor(activity, lock("td07"));
        waitFor("门锁已冻结，请联系管家");

        // td99 has no row in the store, so the server answers 门锁不存在.
        dlm.openDoor(activity, JsonUtils.fromJson("{tdId:td99,lockModel:'05',personId:p1001}", LockInfo.class));
        assertTrue(waitFor("开门失败").contains("门锁不存在"));
    }

    @Test
    public void opensOnlyGatewayLocksRemotely() {
        trustFingerprint();
        // td06 opens remotely, while td05 gets the not-supported toast and no openLogs row.
        dlm.openDoorRemote(activity, lock("td06"));
        TestEnv.await(() -> "true".equals(success("td06")));
        dlm.openDoorRemote(activity, lock("td05"));
        TestEnv.await(() -> "该门锁不支持远程开门".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(row("openLogs", "tdId", "td05"));
    }
}
