package com.dornera.timbappnfc_b;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TabHost;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the screen tests share: opening a screen the way the app does, and waiting for its tasks. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppTest.RealTabHost.class, AppTest.RealTabSpec.class})
public abstract class AppTest {

    /** Robolectric's own TabHost shadow keeps the tabs to itself; these let the real one run. */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {}

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {}

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The intent the previous screen sends: "time" is its chronometer base as a decimal string. */
    static Intent screen(Class<? extends Activity> cls) {
        return new Intent(app(), cls).putExtra("time", "" + SystemClock.elapsedRealtime());
    }

    static <T extends Activity> T open(Class<T> cls) {
        return open(screen(cls), cls);
    }

    static <T extends Activity> T open(Intent intent, Class<T> cls) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        idle();
        return c.get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the background tasks have done what is asked, 10 s at most. */
    static void waitFor(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (done.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out waiting for " + what, done.getAsBoolean());
    }

    /** Runs the main looper for a while, for answers that arrive after a request was seen. */
    static void pause(long ms) {
        long end = System.currentTimeMillis() + ms;
        waitFor("a pause", () -> System.currentTimeMillis() >= end);
    }

    static Intent nextStarted() {
        return shadowOf(app()).getNextStartedActivity();
    }
}
