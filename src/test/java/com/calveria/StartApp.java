/*
 * Starts StubServer and launches MainActivity, then waits until the list view has more than two
 * rows or there is no list or adapter to wait on. After letting pending answers settle, it
 * measures and lays out the window at 1080 by 1920 by hand. It writes the non-empty text of every
 * visible view, depth first, to screen.txt and draws the window to screen.png with native
 * graphics. Last it destroys the activity and stops the server.
 */
package com.calveria;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.calveria.common.ui.MainActivity;
import com.calveria.server.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;

/**
 * The start (README): runs the launcher under Robolectric with the server stand-in running and writes
 * what the screen shows to target/start/screen.txt and target/start/screen.png. Not a test.
 * Run: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1080dp-h1920dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        TestEnv.startServer();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ListView list = activity.findViewById(com.calveria.common.R.id.listView);
        // The wait also ends when the screen has no listView or no adapter, so a layout without
        // the list does not time out.
        TestEnv.await(() -> list == null || list.getAdapter() == null || list.getAdapter().getCount() > 2);
        TestEnv.settle();

        View root = activity.getWindow().getDecorView();
        // Measuring and laying out the decor view by hand gives every view a real size before
        // drawing. Without it the bitmap could be drawn from zero-sized views.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        File dir = new File("target/start");
        dir.mkdirs();
        try (PrintWriter out = new PrintWriter(new File(dir, "screen.txt"), "UTF-8")) {
            writeTexts(root, out);
        }
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream png = new FileOutputStream(new File(dir, "screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("wrote " + new File(dir, "screen.png").getAbsolutePath());
        // The activity is torn down before the server stops, so its teardown runs while the server
        // still answers.
        controller.pause().stop().destroy();
        StubServer.stop();
    }

    private static void writeTexts(View view, PrintWriter out) {
        // A view that is not VISIBLE ends the walk for its whole subtree, so hidden parents hide
        // their children's text too.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                writeTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
