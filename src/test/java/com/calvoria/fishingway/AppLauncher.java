package com.calvoria.fishingway;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import standin.Boat;
import standin.TelemetryServer;

/**
 * The app's start command (README), left out of the test run: brings up the boat and telemetry
 * stand-ins on loopback, starts the launcher activity as Android does, runs its loopers for ten
 * seconds, closes the app and prints its log file.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void run() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The boat and the server close only after the activity is destroyed, so the app never
        // sees them go while it runs.
        try (Boat boat = AppTest.nb1Boat(); TelemetryServer server = new TelemetryServer()) {
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> activity = Robolectric.buildActivity(launcher, launch).setup();
            // Each 50 ms of real time moves the main looper's clock on by 50 ms too, so delayed
            // posts from the app's threads run on time.
            for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            }
            activity.pause().stop().destroy();
        }
        // Every dated file in the folder is printed, not only today's.
        for (File log : new File(app.getFilesDir(), "Log").listFiles()) {
            System.out.print(new String(Files.readAllBytes(log.toPath())));
        }
    }
}
