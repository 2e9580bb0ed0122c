package com.calvoria.fishingway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import standin.Boat;

/**
 * Each test is a fresh start of the app: the statics a phone's new process would begin with, then
 * MainActivity as Android launches it, closed again after the test. The app's own threads post to
 * the main looper, which runs here only while a test waits in {@link #waitFor}.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Static fields keep their values from one test to the next, so each one a test may change is
     * set back here; a static left out would leak into later tests.
     */
    @Before
    public void newProcess() {
        MyDatabaseHelper.DB_PATH = "";
        ClientThread.APP_CONN = false;
        Common.device_app_code = "";
        Common.device_app_version = "0.00";
        Common.device_mode = "";
        Common.device_app_ota_state = "-1";
        Common.MAX_BATTERY = 100;
        Common.MIN_BATTERY = 0;
    }

    private ActivityController<MainActivity> app;

    MainActivity startApp() {
        app = Robolectric.buildActivity(MainActivity.class).setup();
        return app.get();
    }

    /** A boat stand-in: an FW-NB1 with app 1, version 1.05, customer 7, battery 650, power chip 1. */
    static Boat nb1Boat() throws IOException {
        // 512 * 1024 = 524288 bytes of flash.
        return new Boat("1", "1.05", "FW-NB1", 7, 650, "1", 512 * 1024);
    }

    /** Opens NestBoat as its button on the main screen does. */
    static NestBoat openNestBoat(MainActivity main) {
        main.findViewById(R.id.btNestBoatM).performClick();
        return started(main, NestBoat.class);
    }

    /** The screen that {@code from} just started, which must be {@code screen}, brought up as Android does. */
    static <T extends Activity> T started(Activity from, Class<T> screen) {
        // Robolectric only records the intent, so the screen is built here from it, and its extras
        // reach the new screen.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    @After
    public void closeApp() {
        // This is null when the test never called startApp.
        if (app != null) {
            app.pause().stop().destroy();
            app = null;
        }
    }

    /**
     * This fails after 15000 ms. A condition that is already true returns without running the
     * looper.
     */
    static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            // idle() runs only what is due now; work posted with a delay needs idleFor, as some
            // tests do.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
