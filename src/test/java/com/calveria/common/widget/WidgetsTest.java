/*
 * Exercises HeaderBannerView, RatioImageView and LoadingView under Robolectric with native
 * graphics, so the pixels of drawable bitmaps can be read. The banner tests feed it lists built by
 * ads(). They then read the page count, the enabled dot and the click callbacks off its ViewPager
 * and dot container. They also reach into the private auto-scroll thread to see whether it ends on
 * detach. The loading tests pause the Choreographer and step the main looper in 100 ms ticks, so
 * animation frames advance only with the fake clock. They compare the drawable's bitmap tick by
 * tick to detect frame changes.
 */
package com.calveria.common.widget;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calveria.TestEnv;
import com.calveria.common.CommonUiHelper;
import com.calveria.common.R;
import com.calveria.common.bean.ADBean;
import com.calveria.common.widget.banner.HeaderBannerView;
import com.calveria.common.widget.banner.RatioImageView;
import com.calveria.common.widget.bounceloading.LoadingView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Banner, RatioImageView, loading dialog. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetsTest {

    /**
     * JUnit builds one instance per test, so each test gets its own created, started and resumed
     * Activity, and it sets its views as that Activity's content.
     */
    private final Activity a = Robolectric.setupActivity(Activity.class);

    /**
     * Each of the n ads has a picUrl that names the bundled banner drawable by resource id; n = 0
     * gives an empty list.
     */
    private static List<ADBean> ads(int n) {
        List<ADBean> list = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            ADBean ad = new ADBean();
            ad.picUrl = "drawable://" + R.drawable.bg_housing_banner;
            list.add(ad);
        }
        return list;
    }

    @Test
    public void bannerPagesDotsAutoScrollAndClick() {
        HeaderBannerView banner = new HeaderBannerView(a);
        a.setContentView(banner);
        // A single-element array lets the lambda record the clicked index; -1 means no click
        // arrived.
        int[] clicked = {-1};
        banner.setOnClickBannerListener(i -> clicked[0] = i);
        ViewPager vp = banner.findViewById(R.id.vp_ad);
        ViewGroup dots = banner.findViewById(R.id.ll_index_container);
        banner.setList(ads(3));
        assertEquals(3, dots.getChildCount());
        // With three ads the adapter reports a page count far above 3, so page indices run past
        // the list size and are mapped back to an ad by index modulo size. A two-ad list, below,
        // reports exactly its size.
        assertEquals(5000000, vp.getAdapter().getCount());
        // Page 7 with 3 ads maps to ad 7 % 3 = 1, so dot 1 becomes enabled and dot 0 disabled.
        vp.setCurrentItem(7, false);
        assertTrue(dots.getChildAt(1).isEnabled() && !dots.getChildAt(0).isEnabled());
        // Layout must finish before child left edges are compared with the scroll offset.
        TestEnv.settle();
        for (int i = 0; i < vp.getChildCount(); i++) {
            // The page whose left edge equals the pager's scroll offset is the one on screen; its
            // click must report ad index 1, not page 7.
            if (vp.getChildAt(i).getLeft() == vp.getScrollX()) vp.getChildAt(i).performClick();
        }
        assertEquals(1, clicked[0]);

        // A new list rebuilds the adapter and dots: the count drops to 2 and the selection resets
        // to dot 0.
        banner.setList(ads(2));
        assertEquals(2, vp.getAdapter().getCount());
        assertTrue(dots.getChildAt(0).isEnabled() && !dots.getChildAt(1).isEnabled());
        // Auto-scroll advances to page 1 and then wraps back to page 0, and the enabled dot
        // follows each move.
        TestEnv.await(() -> vp.getCurrentItem() == 1 && dots.getChildAt(1).isEnabled());
        TestEnv.await(() -> vp.getCurrentItem() == 0 && dots.getChildAt(0).isEnabled());
        // Stopped here so the scroll thread does not outlive the test.
        banner.stopAutoScroll();
    }

    @Test
    public void bannerWithoutPicturesAndScrollEndsWhenRemoved() throws Exception {
        HeaderBannerView banner = new HeaderBannerView(a);
        a.setContentView(banner);
        ADBean noPic = new ADBean();
        // An ad with an empty picUrl yields no page, so the adapter count is 0 after layout.
        noPic.picUrl = "";
        banner.setList(Collections.singletonList(noPic));
        TestEnv.settle();
        assertEquals(0, ((ViewPager) banner.findViewById(R.id.vp_ad)).getAdapter().getCount());

        banner.setList(ads(2));
        // mThread is private and read by reflection; after setList with two ads it holds the
        // running scroll thread.
        Field f = HeaderBannerView.class.getDeclaredField("mThread");
        f.setAccessible(true);
        Thread t = (Thread) f.get(banner);
        a.setContentView(new View(a)); // removed without stopAutoScroll
        // Allows up to 6 s for the thread to notice that the banner left the window and end. If it
        // still runs, the next assert fails.
        t.join(6000);
        assertFalse(t.isAlive());
        // Reattaching must start scrolling again; the field now holds a live thread, which cannot
        // be t because t has ended.
        a.setContentView(banner);
        assertTrue(((Thread) f.get(banner)).isAlive());
        banner.stopAutoScroll();
    }

    @Test
    public void ratioImageViewHeightFollowsWidth() {
        // Ratio 2 comes from XML. Width is exactly 400 and the height spec is 0 (UNSPECIFIED), so
        // the measured height is 400 / 2 = 200; height is width divided by ratio.
        RatioImageView two = new RatioImageView(a, Robolectric.buildAttributeSet().addAttribute(R.attr.ratio, "2").build());
        two.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY), 0);
        assertEquals(200, two.getMeasuredHeight());
        // Without the attribute, a width of 720 gives a height of 405, which is 720 × 9 / 16.
        RatioImageView plain = new RatioImageView(a);
        plain.measure(MeasureSpec.makeMeasureSpec(720, MeasureSpec.EXACTLY), 0);
        assertEquals(405, plain.getMeasuredHeight());
    }

    @Test
    public void loadingDialogBouncesThroughItsFrames() {
        // The looper is idled in 100 ms steps below, so each step advances the animation by that
        // much fake time.
        ShadowChoreographer.setPaused(true); // the bounce never ends: frames only when the clock moves
        CommonUiHelper.showLoading(a);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals("加载中…", ((TextView) d.findViewById(R.id.promptTV)).getText().toString());
        ImageView shape = d.findViewById(R.id.shapeLoadingView);
        List<Integer> frames = new ArrayList<>();
        // Each 100 ms tick samples pixel (1,1) of the current frame bitmap. A value is kept only
        // if it differs from the last one kept. The loop stops after five values or 50 ticks.
        for (int t = 0; t < 50 && frames.size() < 5; t++) {
            ShadowLooper.idleMainLooper(100, MILLISECONDS);
            int px = ((BitmapDrawable) shape.getDrawable()).getBitmap().getPixel(1, 1);
            if (frames.isEmpty() || frames.get(frames.size() - 1) != px) frames.add(px);
        }
        // Four distinct frames followed by the first one again show that the bounce cycles through
        // its frames in order.
        assertEquals(Arrays.asList(0xFFFF8C00, 0xFF2196F3, 0xFF4CAF50, 0xFFE91E63, 0xFFFF8C00), frames);
        // hideLoading takes no argument and dismisses the same dialog that showLoading opened.
        CommonUiHelper.hideLoading();
        assertFalse(d.isShowing());
    }

    @Test
    public void loadingViewFromCodeBouncesAgainAfterHiddenOrRemoved() {
        ShadowChoreographer.setPaused(true);
        LoadingView lv = new LoadingView(a);
        // Frames are added from code instead of XML; two are enough to see the bitmaps alternate.
        lv.addFrameResources(R.drawable.shape_loading_1, R.drawable.shape_loading_2);
        a.setContentView(lv);
        ImageView shape = lv.findViewById(R.id.shapeLoadingView);
        // Two or more changes over 3 s of ticks mean the bounce is running.
        assertTrue(frameChanges(shape) >= 2);
        // Hiding and showing, and below detaching and reattaching, must each leave the bounce
        // running again afterwards.
        lv.setVisibility(View.GONE);
        lv.setVisibility(View.VISIBLE);
        assertTrue(frameChanges(shape) >= 2);
        a.setContentView(new View(a));
        a.setContentView(lv);
        assertTrue(frameChanges(shape) >= 2);
    }

    /**
     * Counts how often, over 30 ticks of 100 ms, the drawable's bitmap changes by reference; a
     * stopped animation returns 0.
     */
    private static int frameChanges(ImageView shape) {
        int n = 0;
        for (int t = 0; t < 30; t++) {
            Object before = ((BitmapDrawable) shape.getDrawable()).getBitmap();
            ShadowLooper.idleMainLooper(100, MILLISECONDS);
            if (((BitmapDrawable) shape.getDrawable()).getBitmap() != before) n++;
        }
        return n;
    }
}
