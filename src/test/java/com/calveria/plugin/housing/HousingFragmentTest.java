/*
 * Drives MainActivity's housing tab and card tab against StubServer, which is started before each
 * test and stopped after it. start() and stop() build and tear down the launcher, so a test can
 * relaunch it after changing prefs or location. rooms() and route() read results from the room
 * ListView and from the next intent the activity started. The Geo shadow answers Geocoder lookups
 * with one address whose locality is the static Geo.city, which lets a test choose the city the
 * device is located in.
 */
package com.calveria.plugin.housing;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.calveria.TestEnv;
import com.calveria.common.base.RoomSelector;
import com.calveria.common.bean.CityVo;
import com.calveria.common.core.prefs.AppPrefs;
import com.calveria.common.ui.MainActivity;
import com.calveria.common.utils.PermissionConstants;
import com.calveria.plugin.message.MessageFragment;
import com.calveria.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** The housing tab (and the virtual card tab) of the launcher against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HousingFragmentTest.Geo.class)
public class HousingFragmentTest {

    @Implements(Geocoder.class)
    public static class Geo {
        static String city;

        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            Address a = new Address(Locale.CHINA);
            a.setLocality(city);
            return Collections.singletonList(a);
        }
    }

    /**
     * The launcher's controller, its activity and its room list; start() sets them and replaces
     * them on each relaunch.
     */
    private ActivityController<MainActivity> c;
    private MainActivity a;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        TestEnv.startServer();
    }

    @After
    public void tearDown() {
        stop();
        StubServer.stop();
    }

    private void start() {
        c = Robolectric.buildActivity(MainActivity.class).setup();
        a = c.get();
        list = a.findViewById(R.id.listView);
    }

    private void stop() {
        // c is null when a test never called start(), so teardown then only stops the server.
        if (c != null) {
            c.pause().stop().destroy();
        }
    }

    private int rooms() {
        // Counts data rows only. For example, 4 rooms with one header and one footer give 6 − 1 −
        // 1 = 4.
        return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    private String route() {
        // Consumes the next started intent. A deep link is read from its data URI, and a fragment
        // launch from its fragment extra, which holds a class name.
        Intent i = shadowOf(a).getNextStartedActivity();
        return i.getDataString() != null ? i.getDataString() : i.getStringExtra("fragment");
    }

    @Test
    public void homeSignedOutThenSignedInByTheMessageIcon() {
        start();
        // Signed out, the launcher loads the default city, and the first page holds 4 rooms.
        TestEnv.await(() -> rooms() == 4);
        assertEquals("310100", AppPrefs.getCityId());
        assertEquals("上海", ((TextView) a.findViewById(R.id.city)).getText().toString());
        ViewPager vp = a.findViewById(R.id.vp_ad);
        ViewGroup dots = a.findViewById(R.id.ll_index_container);
        // Signed out, the banner has one page and one dot.
        assertEquals(1, vp.getAdapter().getCount());
        assertEquals(1, dots.getChildCount());
        // Selecting the last row requests the next page, which adds one room.
        list.setSelection(list.getCount() - 1);
        TestEnv.await(() -> rooms() == 5);

        // Position 1 is the first room after the header at 0; tapping it stores that room as
        // selected, then routes to its detail.
        list.performItemClick(null, 1, 0);
        assertEquals("r3101", RoomSelector.getSelected().getId());
        assertEquals("calveria://app/house/detail", route());
        a.findViewById(R.id.ly_youth).performClick();
        assertEquals("calveria://app/house/roomList", route());
        a.findViewById(R.id.morehouses).performClick();
        assertEquals("calveria://app/house/rentList", route());

        View notice = a.findViewById(R.id.notice);
        assertEquals(View.INVISIBLE, notice.getVisibility());
        AppPrefs.setHasUnreadNotice(true);
        // The unread flag takes effect only on resume, so the pause and resume cycle is what shows
        // the badge.
        c.pause().resume();
        assertEquals(View.VISIBLE, notice.getVisibility());

        // Tapping messages while signed out ends signed in, which the test awaits through prefs,
        // and then opens MessageFragment.
        a.findViewById(R.id.ly_msg).performClick();
        TestEnv.await(AppPrefs::isLoggedIn);
        assertEquals(MessageFragment.class.getName(), route());
        // Once signed in, the banner reloads with a second ad and auto-scrolls to it; tapping that
        // page routes to the ad's web address.
        TestEnv.await(() -> vp.getAdapter().getCount() == 2 && dots.getChildCount() == 2);
        TestEnv.await(() -> vp.getCurrentItem() == 1 && dots.getChildAt(1).isEnabled());
        vp.getChildAt(1).performClick();
        assertEquals("http://www.example.com/clean", route());
    }

    @Test
    public void locatedCityPromptAndEmptyCity() {
        // The stored city is the first of the three located cities. Location permission is granted
        // and a GPS fix is simulated so that the launcher queries Geocoder, which Geo answers.
        AppPrefs.setCity(new CityVo("440100", "广州", "113.26", "23.13"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionConstants.LOCATION);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(new Location(LocationManager.GPS_PROVIDER));
        // The launcher is relaunched once per located locality. Each launch finds no rooms in the
        // stored city, so the list shows an empty-state footer at position 1, after the header.
        for (String city : new String[] {"广州市", "深圳市", "北京市"}) {
            Geo.city = city;
            stop();
            start();
            TestEnv.await(() -> list.getFooterViewsCount() == 1);
            assertEquals("暂无房源", ((TextView) list.getAdapter().getView(1, null, list)).getText().toString());
            // Settling lets any prompt appear before the next relaunch.
            TestEnv.settle();
        }
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Only one dialog appeared across the three launches, and it names the last locality. So
        // the matching city and the middle one raised no prompt.
        assertEquals(1, ShadowAlertDialog.getShownDialogs().size());
        assertEquals("当前定位城市是北京，是否切换到北京？", shadowOf(d).getMessage().toString());
        // Accepting switches the stored city id, the city label and the room list, which now holds
        // 2 rooms.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestEnv.await(() -> rooms() == 2);
        assertEquals("110100", AppPrefs.getCityId());
        assertEquals("北京", ((TextView) a.findViewById(R.id.city)).getText().toString());
    }

    @Test
    public void virtualCardTab() {
        start();
        // The card tab commits its fragment under tag tab1; that fragment's view must be on screen
        // and carry its own header title.
        a.findViewById(R.id.tab_card).performClick();
        View card = a.getSupportFragmentManager().findFragmentByTag("tab1").getView();
        assertTrue(card.isShown());
        assertEquals("虚拟卡", ((TextView) card.findViewById(R.id.header_title)).getText().toString());
    }
}
