/*
 * Checks the link between the app and a Boat on loopback, as seen through Common's statics and the
 * NestBoat screen. Each test starts the app fresh, opens a Boat and then polls with waitFor, which
 * runs the main looper, until the app's threads have posted the expected state. Closing a Boat
 * drops its links, so the tests also see how the app reacts to a lost boat.
 */
package com.calvoria.fishingway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;
import java.util.List;

import standin.Boat;

public class BoatLinkTest extends AppTest {

    @Test
    public void boatRepliesReachTheAppAndALostLinkIsBuiltAgain() throws Exception {
        MainActivity main = startApp();
        try (Boat boat = nb1Boat()) {
            // The boat's first line carries app code 1, version 1.05, model FW-NB1 and customer 7,
            // and device_mode is the value waited on before the rest are read.
            waitFor("the boat's device info", () -> "FW-NB1".equals(Common.device_mode));
            assertEquals("1", Common.device_app_code);
            assertEquals("1.05", Common.device_app_version);
            assertEquals(7, Common.customer_id);
            assertEquals("FW-NB1", Common.getConfig("device_mode"));
            // For reading 650 with chip state 1 the bounds are 650+100 and 650-150. The second
            // boat below, reading 400 with state 0, expects 400+30 and 400-70, so the offsets are
            // not the same for both boats.
            assertEquals(750, Common.MAX_BATTERY);
            assertEquals(500, Common.MIN_BATTERY);
            assertEquals("1", Common.device_tp65233_state);

            ProgressBar battery = openNestBoat(main).findViewById(R.id.pbBattery);
            // The bar spans the bounds: 750 - 500 = 250.
            assertEquals(250, battery.getMax());
            // The progress is the reading above the lower bound: 650 - 500 = 150.
            waitFor("the battery bar", () -> battery.getProgress() == 150);
        }
        // The first boat is closed by now, and this one binds the same port, so the app must
        // connect again by itself to see the new model.
        try (Boat boat = new Boat("2", "2.01", "FW-NB2", 9, 400, "0", 512 * 1024)) {
            waitFor("the link built again", () -> "FW-NB2".equals(Common.device_mode));
            assertEquals(430, Common.MAX_BATTERY);
            assertEquals(330, Common.MIN_BATTERY);
            assertEquals("0", Common.device_tp65233_state);
        }
    }

    @Test
    public void wifiIconFollowsTheSignalWhileConnectedAndShowsALostLink() throws Exception {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        // The signal is set before NestBoat opens, and the icon assertions below change only its
        // RSSI, not the connection info.
        WifiInfo signal = ShadowWifiInfo.newInstance();
        shadowOf(signal).setRssi(-40);
        shadowOf(wifi).setConnectionInfo(signal);
        NestBoat nestBoat = openNestBoat(startApp());
        ImageView icon = nestBoat.findViewById(R.id.ivWifiConn);
        TextView hint = nestBoat.findViewById(R.id.tvHintNB);
        TextView signalHint = nestBoat.findViewById(R.id.tvHintPlusNB);
        try (Boat boat = nb1Boat()) {
            waitFor("the best signal icon", () -> shown(icon) == R.drawable.wifi_t);
            assertEquals(View.GONE, hint.getVisibility());

            shadowOf(signal).setRssi(-80);
            // At -80 the app must drop from the best icon to wifi_1.
            waitFor("the normal signal icon", () -> shown(icon) == R.drawable.wifi_1);

            shadowOf(signal).setRssi(-95);
            waitFor("the weakest signal icon", () -> shown(icon) == R.drawable.wifi_0);
            int red = nestBoat.getResources().getColor(R.color.holo_red_dark);
            int gray = nestBoat.getResources().getColor(R.color.holo_gray_bright);
            // The hint is awaited first in red and then in gray, so it has to switch colours while
            // the signal stays weak, not just appear once.
            waitFor("the low-signal hint in red", () -> isShown(signalHint, "WiFi signal is very weak", red));
            waitFor("the low-signal hint in gray", () -> isShown(signalHint, "WiFi signal is very weak", gray));
        }
        // Once the boat is closed, the screen must show the off icon and the not-connected hint
        // and reset the battery bar to 0.
        waitFor("the off icon", () -> shown(icon) == R.drawable.wifi_f);
        assertEquals(View.VISIBLE, hint.getVisibility());
        assertEquals(0, ((ProgressBar) nestBoat.findViewById(R.id.pbBattery)).getProgress());

        closeApp();
        // With the app closed, device_mode is set by hand. After 1.5 s and a looper run it must be
        // unchanged, so no periodic check still running after the main screen closes may overwrite
        // it.
        Common.device_mode = "FW-NB1";
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("the check ended with the main screen", "FW-NB1", Common.device_mode);
    }

    @Test
    public void draggingTheJoystickSendsMotorTargetsAndLettingGoStopsTheBoat() throws Exception {
        try (Boat boat = nb1Boat()) {
            NestBoat nestBoat = openNestBoat(startApp());
            waitFor("the link", () -> ClientThread.APP_CONN);
            View knob = nestBoat.findViewById(R.id.ivRockerBtnNB);
            // The coordinates are in the knob's own frame. Going from 500,500 up 100 px gives -400
            // on both motors, and then 100 px right gives -1000,-400.
            touch(knob, MotionEvent.ACTION_DOWN, 500, 500);
            touch(knob, MotionEvent.ACTION_MOVE, 500, 400);
            touch(knob, MotionEvent.ACTION_MOVE, 600, 400);
            touch(knob, MotionEvent.ACTION_UP, 600, 400);
            // waitFor runs only looper tasks that are already due and does not move the looper
            // clock, so no stop can arrive during this wait.
            waitFor("ahead, then right", () -> boat.received().equals(
                    List.of("FW~0,0,0,-400,-400", "FW~0,0,0,-1000,-400")));

            touch(knob, MotionEvent.ACTION_DOWN, 500, 500);
            touch(knob, MotionEvent.ACTION_MOVE, 500, 600);
            // Holding still for 500 ms of looper time must add no message; only the next move
            // sends 800,800 (200 px down).
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            touch(knob, MotionEvent.ACTION_MOVE, 500, 700);
            touch(knob, MotionEvent.ACTION_UP, 500, 700);
            // The expected list has no stop between the two drags, so the new touch-down must keep
            // the first release's stop from being sent.
            waitFor("back, faster, with no stop while held again", () -> boat.received().equals(List.of(
                    "FW~0,0,0,-400,-400", "FW~0,0,0,-1000,-400", "FW~0,0,0,400,400", "FW~0,0,0,800,800")));

            // The stop appears only once the looper clock moves on after the release, and it must
            // be the fifth and last line.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            waitFor("the stop", () -> boat.received().size() == 5);
            assertEquals("FW~0,0,0,0,0", boat.received().get(4));
        }
    }

    @Test
    public void nestAndIconButtonsSendTheirTargets() throws Exception {
        try (Boat boat = nb1Boat()) {
            NestBoat nestBoat = openNestBoat(startApp());
            waitFor("the link", () -> ClientThread.APP_CONN);
            nestBoat.findViewById(R.id.ivNestNB).performClick();
            // The nest's target must be followed by 0,0 once 500 ms of looper time pass; the
            // icon's stop is not expected, because waitFor does not move the clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            nestBoat.findViewById(R.id.imIconNB).performClick();
            waitFor("the nest's and the icon's targets", () -> boat.received().equals(
                    List.of("FW~0,0,0,-1000,1000", "FW~0,0,0,0,0", "FW~0,0,0,-1000,-1000")));
        }
    }

    @Test
    public void wifiIconAndNotConnectedHintOpenWifiSettings() {
        NestBoat nestBoat = openNestBoat(startApp());
        nestBoat.findViewById(R.id.ivWifiConn).performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(nestBoat).getNextStartedActivity().getAction());
        nestBoat.findViewById(R.id.tvHintNB).performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(nestBoat).getNextStartedActivity().getAction());
    }

    private static int shown(ImageView view) {
        // Compares by the resource id Robolectric recorded for the drawable, not by drawable
        // instance.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private static boolean isShown(TextView view, String text, int color) {
        // The background must be a ColorDrawable, or the cast fails and the poll throws instead of
        // returning false.
        return view.getText().toString().equals(text) && ((ColorDrawable) view.getBackground()).getColor() == color;
    }

    private static void touch(View view, int action, float x, float y) {
        // Down time and event time are both now, and meta state is 0, which is all the joystick
        // reads here.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }
}
