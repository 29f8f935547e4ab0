package com.calveria;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import com.calveria.common.core.prefs.AppPrefs;
import com.calveria.server.StubServer;

import java.util.function.BooleanSupplier;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/** Shared by the tests: the server stand-in on the app's server_url, a signed-in person, waiting for answers. */
public final class TestEnv {

    public static final int PORT = 18080;

    private TestEnv() {
    }

    /** Starts the server stand-in fresh from its seed. */
    public static void startServer() throws Exception {
        StubServer.stop();
        StubServer.start(PORT);
    }

    /** Signs in p1001 (张三, room r3101) as the sign-in stand-in would. */
    public static void signIn() {
        AppPrefs.setPersonId("p1001");
        AppPrefs.setMobile("13800000000");
        AppPrefs.setRoomId("r3101");
    }

    /** Runs the main looper until {@code done} holds (answers come from a background thread). */
    public static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets pending background answers arrive and be handled. */
    public static void settle() {
        long end = System.currentTimeMillis() + 600;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * SystemClock.sleep really sleeps on threads other than the main one (robolectric.properties): Robolectric's
     * own sleep only moves its clock, so the banner's 5 s auto-scroll thread would spin.
     */
    @Implements(value = SystemClock.class, isInAndroidSdk = false)
    public static class RealSleepClock extends ShadowPausedSystemClock {
        @Implementation
        protected static void sleep(long millis) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                ShadowPausedSystemClock.advanceBy(java.time.Duration.ofMillis(millis));
                return;
            }
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
