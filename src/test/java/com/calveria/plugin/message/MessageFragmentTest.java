/*
 * Checks the launcher's message tab for a signed-in person against StubServer, whose JSON store
 * the tests extend directly. open() launches MainActivity, switches to the message tab and keeps
 * its list; row() builds an adapter row for inspection. add() appends messages to the store and
 * then posts the new-message event on the default EventBus, which makes the open list reload. A
 * separate test traces DateUtils.getFriendlyTime through its time ranges, whose labels also appear
 * in the rows.
 */
package com.calveria.plugin.message;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calveria.TestEnv;
import com.calveria.common.bean.Event;
import com.calveria.common.core.prefs.AppPrefs;
import com.calveria.common.ui.MainActivity;
import com.calveria.common.utils.DateUtils;
import com.calveria.common.utils.PrefUtils;
import com.calveria.plugin.order.OrderTabActivity;
import com.calveria.server.StubServer;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The message tab of the launcher against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MessageFragmentTest {

    private ActivityController<MainActivity> c;
    private MainActivity a;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        TestEnv.startServer();
        // Signing in happens before the launcher is built, so the message tab opens with a person
        // id in place.
        TestEnv.signIn();
    }

    @After
    public void tearDown() {
        // c is null when a test never called open().
        if (c != null) c.pause().stop().destroy();
        StubServer.stop();
    }

    private void open() {
        c = Robolectric.buildActivity(MainActivity.class).setup();
        a = c.get();
        a.findViewById(R.id.tab_message).performClick();
        // The tab fragment is looked up by tag tab2 after the click has committed it.
        list = a.getSupportFragmentManager().findFragmentByTag("tab2").getView().findViewById(R.id.listView);
    }

    private View row(int i) {
        // Builds a fresh row view for position i instead of reading a laid-out child, so rows that
        // are off screen can be checked too.
        return list.getAdapter().getView(i, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Each added message has the same type and content and a send time of now, so it shows as just
     * now. The list does not reload until the event is posted.
     */
    private static void add(String person, int n) {
        JsonArray msgs = StubServer.store().getAsJsonArray("messages");
        for (int i = 0; i < n; i++) {
            JsonObject m = new JsonObject();
            m.addProperty("customerId", person);
            m.addProperty("messageType", "1019001");
            m.addProperty("content", "新消息");
            m.addProperty("sendTime", System.currentTimeMillis());
            msgs.add(m);
        }
        EventBus.getDefault().post(new Event.ANewsHasCommingInEvent());
    }

    @Test
    public void messagesOfTheSignedInPerson() {
        open();
        // p1001 starts with three messages in the store.
        TestEnv.await(() -> list.getCount() == 3);
        View pay = row(0);
        assertEquals("账单提醒", text(pay, R.id.title));
        assertEquals("您有一笔房租账单待支付，请及时缴纳。", text(pay, R.id.content));
        assertEquals("2024-06-01", text(pay, R.id.time));
        // Only the bill-reminder row offers the pay button; the system-message row hides it.
        assertEquals(View.GONE, row(1).findViewById(R.id.go2pay).getVisibility());
        assertEquals("系统消息", text(row(1), R.id.title));
        pay.findViewById(R.id.go2pay).performClick();
        assertEquals(OrderTabActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // One new message for the signed-in person appears as the fourth row, stamped just now.
        add("p1001", 1);
        TestEnv.await(() -> list.getCount() == 4);
        assertEquals("刚刚", text(row(3), R.id.time));

        AppPrefs.setMessageCenterShowing(true);
        // Pausing clears the message-center-showing pref even though it was just set. Reading it
        // with a default of true makes a missing key fail as well.
        c.pause();
        assertFalse(PrefUtils.prefs().getBoolean("messageCenterShowing", true));
    }

    @Test
    public void emptyThenPagesOfTwenty() {
        // p9 has no messages, so the list holds only an empty-state footer at position 0.
        AppPrefs.setPersonId("p9");
        open();
        TestEnv.await(() -> list.getFooterViewsCount() == 1);
        assertEquals("暂无消息", ((TextView) row(0)).getText().toString());
        // The 21 messages load in pages of 20; selecting row 19, the last one loaded, fetches the
        // 21st.
        add("p9", 21);
        TestEnv.await(() -> list.getCount() == 20);
        list.setSelection(19);
        TestEnv.await(() -> list.getCount() == 21);
    }

    @Test
    public void friendlyTime() {
        long now = System.currentTimeMillis(), min = 60000;
        // Traces each range: 5 s ago reads as just now, 5 min 1 s as 5 minutes ago, 180 min 1 s as
        // 3 hours ago, and 30 h as yesterday. An old fixed timestamp prints as a date.
        assertEquals("刚刚", DateUtils.getFriendlyTime(now - 5000));
        assertEquals("5分钟前", DateUtils.getFriendlyTime(now - 5 * min - 1000));
        assertEquals("3小时前", DateUtils.getFriendlyTime(now - 180 * min - 1000));
        assertEquals("昨天", DateUtils.getFriendlyTime(now - 30 * 60 * min));
        assertEquals("2024-06-01", DateUtils.getFriendlyTime(1717207200000L));
    }
}
