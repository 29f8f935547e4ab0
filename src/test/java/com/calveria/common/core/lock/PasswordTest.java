/*
 * Covers dlm's password calls per lock model on the stage LockStage sets up: sendPassword,
 * createLongPassword, deleteLongPassword and fetchKeyPassword. Results are read from the latest
 * alert message, toasts, whether the loading dialog still shows, the SimLock password sets, and
 * the store's passwords and sheets rows. Success and failure callbacks append to calls, so their
 * order and count can be asserted. The work finishes asynchronously, so each flow is awaited until
 * its outcome and the closing of its loading dialog are both visible.
 */
package com.calveria.common.core.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;

import com.calveria.TestEnv;
import com.calveria.common.bean.LockInfo;
import com.calveria.common.utils.JsonUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The temporary password, long passwords made and deleted per model, the key password. */
public class PasswordTest extends LockStage {

    /**
     * Callbacks append here, and tests compare the whole string to check order and that each
     * callback fired once.
     */
    private final StringBuilder calls = new StringBuilder();

    @Test
    public void sendPasswordShowsItAnd04SyncsItToTheLockFirst() {
        // For td05 the alert shows p1001's stored password together with that row's limitEndTime.
        dlm.sendPassword(activity, lock("td05"), true);
        TestEnv.await(() -> alert().startsWith("密码："));
        String end = row("passwords", "tdId", "td05").get("limitEndTime").getAsString();
        assertEquals("密码：" + pwd("td05") + "\n有效期至：" + end, alert());
        assertFalse(loading());

        LockInfo td04 = lock("td04");
        // For td04 the fixed password is written to the lock, a sheet ends accepted, and the alert
        // says it will be delivered later.
        dlm.sendPassword(activity, td04, true);
        TestEnv.await(() -> String.valueOf(td04.getFixPwd()).equals(pwd("td04")) && !loading());
        assertTrue(sim("td04").passwords.contains(td04.getFixPwd()));
        TestEnv.await(() -> row("sheets", "tdId", "td04", "state", "accepted") != null);
        assertEquals("长效密码将下发到门锁，请稍后查看", alert());
    }

    @Test
    public void createLongPasswordPerModel() {
        LockInfo td04 = lock("td04");
        LockInfo td06 = lock("td06");
        for (LockInfo lock : new LockInfo[]{lock("td02"), td04, td06}) {
            // Each lock is awaited before the next, so the success callbacks append in the order
            // td02, td04, td06.
            dlm.createLongPassword(activity, lock, () -> calls.append(lock.getTdId()), () -> calls.append("fail"));
            TestEnv.await(() -> calls.indexOf(lock.getTdId()) >= 0);
        }
        TestEnv.await(() -> td04.getFixPwd().equals(pwd("td04")));
        assertEquals("td02td04td06", calls.toString());
        // td02's password is replaced and is no longer the seeded 246810.
        assertNotEquals("246810", pwd("td02"));
        assertTrue(sim("td04").passwords.contains(td04.getFixPwd()));
        TestEnv.await(() -> td06.getFixPwd().equals(pwd("td06")));
    }

    @Test
    public void deleteLongPasswordAsksThenDeletesOnLockAndServerPerModel() {
        // Put on the locks first so the deletes have something to remove; td06 gets none.
        sim("td02").passwords.add("246810");
        sim("td04").passwords.add("112233");
        for (String tdId : new String[]{"td02", "td04", "td06"}) {
            dlm.deleteLongPassword(activity, lock(tdId));
            assertEquals("确定删除长效密码吗？", alert());
            // Confirming the dialog starts the delete, which ends once p1001's row is gone and
            // loading has closed.
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            TestEnv.await(() -> pwd(tdId) == null && !loading());
        }
        assertTrue(sim("td02").passwords.isEmpty() && sim("td04").passwords.isEmpty());
        assertTrue(ShadowToast.showedToast("长效密码已删除"));
        assertEquals("长效密码已删除", alert());
    }

    @Test
    public void fetchKeyPasswordGivesItOrTheFrozenNotice() {
        // td05 yields 864200, six characters, so the second await waits for more than six to see
        // td07's fail.
        dlm.fetchKeyPassword(activity, lock("td05"), calls::append, () -> calls.append("fail"));
        TestEnv.await(() -> calls.length() > 0);
        dlm.fetchKeyPassword(activity, lock("td07"), calls::append, () -> calls.append("fail"));
        TestEnv.await(() -> calls.length() > 6);
        assertEquals("864200fail", calls.toString());
        assertEquals("门锁已冻结，请联系管家", alert());
    }

    @Test
    public void failedPasswordFlowsEndWithTheirNoticeAndNoLoading() {
        // Each failure closes loading and shows its notice: frozen td07, td05 with no long
        // password, unknown td99, and Bluetooth off for td04.
        dlm.sendPassword(activity, lock("td07"), true);
        TestEnv.await(() -> alert().equals("门锁已冻结，请联系管家"));
        assertFalse(loading());
        dlm.deleteLongPassword(activity, lock("td05"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestEnv.await(() -> alert().equals("没有长效密码"));
        assertFalse(loading());
        LockInfo gone = JsonUtils.fromJson("{tdId:'td99',lockModel:'02',personId:'p1001'}", LockInfo.class);
        dlm.createLongPassword(activity, gone, () -> calls.append("ok"), () -> calls.append("fail"));
        TestEnv.await(() -> calls.length() > 0);
        assertEquals("fail", calls.toString());
        assertTrue(ShadowToast.showedToast("门锁不存在"));

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        dlm.sendPassword(activity, lock("td04"), true);
        TestEnv.await(() -> ShadowToast.showedToast("请先打开手机蓝牙"));
        assertFalse(loading());
    }
}
