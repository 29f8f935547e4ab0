/*
 * Starts MainActivity under Robolectric against a running StubServer with a signed-in user, then
 * checks that the housing tab fills from the server and that each bottom tab switches screens.
 * Setup starts the server, signs in and then builds the activity. Teardown takes the activity
 * through pause, stop and destroy before stopping the server. hasText walks the view tree for a
 * shown TextView holding exactly the given text.
 */
package com.calveria.common.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calveria.TestEnv;
import com.calveria.common.R;
import com.calveria.plugin.order.OrderTabActivity;
import com.calveria.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The app starts on the housing tab filled from the server, and each tab opens its screen. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        TestEnv.startServer();
        TestEnv.signIn();
        // setup() runs the activity through create, start, resume and visible, so the tabs can be
        // clicked right away.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        StubServer.stop();
    }

    @Test
    public void startsOnHousingAndEachTabOpensItsScreen() {
        MainActivity activity = controller.get();
        ListView rooms = activity.findViewById(R.id.listView);
        // the saved city is empty, so CityDao's city is saved and its recommended rooms load, 4 a page
        TestEnv.await(() -> rooms.getAdapter().getCount() >= 4);
        assertEquals("上海", ((TextView) activity.findViewById(R.id.city)).getText().toString());
        assertTrue(hasText(rooms, "静安寺 精装一室户"));

        activity.findViewById(R.id.tab_card).performClick();
        assertTrue(hasText(activity.getWindow().getDecorView(), "虚拟卡"));

        activity.findViewById(R.id.tab_message).performClick();
        TestEnv.await(() -> hasText(activity.getWindow().getDecorView(), "消息中心"));
        // The housing fragment tagged tab0 still has a view but is GONE while the message tab
        // shows.
        assertEquals(View.GONE, activity.getSupportFragmentManager().findFragmentByTag("tab0").getView().getVisibility());

        activity.findViewById(R.id.tab_order).performClick();
        // The order tab starts OrderTabActivity rather than showing a fragment in this activity.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(OrderTabActivity.class.getName(), next.getComponent().getClassName());
    }

    /**
     * Depth-first search; isShown skips views under a GONE parent, so text in a hidden tab does
     * not match.
     */
    private static boolean hasText(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                if (hasText(((android.view.ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
