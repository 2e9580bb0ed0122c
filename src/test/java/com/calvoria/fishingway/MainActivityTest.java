/*
 * Starts MainActivity as the launcher does and checks what the main screen offers: its buttons,
 * its menu entries to Help, the exit dialog, the log file that LogcatHelper writes and the phone's
 * report to a TelemetryServer. Tests that need the log wait on today's file and read it with read,
 * which treats a missing file as empty.
 */
package com.calvoria.fishingway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.util.Log;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import standin.TelemetryServer;

public class MainActivityTest extends AppTest {

    @Test
    public void launcherOpensTheMainScreenAndTheLogFileGetsTheAppsLog() throws Exception {
        // The launcher intent must resolve to MainActivity, the screen startApp builds directly.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.calvoria.fishingway");
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        MainActivity main = startApp();
        assertNotNull(main.getSupportActionBar());
        assertNotNull(((ImageView) main.findViewById(R.id.ivMainM)).getDrawable());
        assertEquals("Nest boat", ((Button) main.findViewById(R.id.btNestBoatM)).getText().toString());
        assertEquals("Fish finder", ((Button) main.findViewById(R.id.btFishFinderM)).getText().toString());
        assertEquals("Float", ((Button) main.findViewById(R.id.btFloatM)).getText().toString());

        File log = logFile(main);
        Log.e("CSM_DEBUG", "main screen shown");
        // The file may not exist yet, so the wait keeps polling until the line has been copied
        // into it.
        waitFor("the app's log in " + log, () -> read(log).contains("main screen shown"));
    }

    @Test
    public void nestBoatButtonOpensNestBoatAndItsBackAreaClosesIt() {
        NestBoat nestBoat = openNestBoat(startApp());
        assertEquals("Nest boat", ((TextView) nestBoat.findViewById(R.id.tvTitle_title)).getText().toString());
        assertEquals(100, ((ProgressBar) nestBoat.findViewById(R.id.pbBattery)).getMax());
        assertNotNull(((ImageView) nestBoat.findViewById(R.id.ivWifiConn)).getDrawable());
        assertNotNull(((ImageView) nestBoat.findViewById(R.id.ivMainNB)).getDrawable());
        nestBoat.findViewById(R.id.clBack_title).performClick();
        assertTrue(nestBoat.isFinishing());
    }

    @Test
    public void fishFinderAndFloatAreComingSoon() {
        MainActivity main = startApp();
        main.findViewById(R.id.btFishFinderM).performClick();
        assertEquals("Coming soon", ShadowToast.getTextOfLatestToast());
        main.findViewById(R.id.btFloatM).performClick();
        assertEquals("Coming soon", ShadowToast.getTextOfLatestToast());
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void aboutOpensHelpAndItsBackAreaClosesIt() {
        MainActivity main = startApp();
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_about));
        Help help = started(main, Help.class);
        assertEquals("Help", ((TextView) help.findViewById(R.id.tvTitle_title)).getText().toString());
        help.findViewById(R.id.clBack_title).performClick();
        assertTrue(help.isFinishing());
    }

    @Test
    public void backAsksToExitCancelStaysAndOkStopsTheLogAndEndsTheApp() throws Exception {
        MainActivity main = startApp();
        File log = logFile(main);
        Log.e("CSM_DEBUG", "before exit");
        waitFor("the app's log", () -> read(log).contains("before exit"));

        main.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Cancel must only close the dialog and leave the activity running.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(main.isFinishing());

        main.onBackPressed();
        dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        SecurityManager system = System.getSecurityManager();
        // System.exit would end the test JVM. This manager turns exit into an exception carrying
        // its status and lets every other permission check pass, including setting the manager
        // back.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // Reached only if OK returned without calling System.exit.
            fail("the app did not exit");
        } catch (SecurityException e) {
            // The app must exit with status 0.
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(system);
        }
        // After OK the log is stopped, so a line logged now must still be missing from the file
        // after 1.5 s.
        Log.e("CSM_DEBUG", "after exit");
        Thread.sleep(1500);
        assertFalse(read(log).contains("after exit"));
    }

    @Test
    public void startReportsThePhoneToTheServer() throws Exception {
        try (TelemetryServer server = new TelemetryServer()) {
            MainActivity main = startApp();
            waitFor("the phone's report", () -> !server.reports().isEmpty());
            Map<String, String> report = server.reports().get(0);
            // The report's keys s1, s3, s7 and s8 must carry the phone's MAC, the device mode, the
            // phone model and "1.0".
            assertEquals(Common.getMAC(main), report.get("s1"));
            assertEquals(Common.device_mode, report.get("s3"));
            assertEquals(Build.MODEL, report.get("s7"));
            assertEquals("1.0", report.get("s8"));
        }
    }

    /** Today's file of LogcatHelper. */
    private static File logFile(MainActivity main) {
        // Must follow LogcatHelper's directory name and date pattern, or the tests wait on a file
        // that never appears.
        return new File(main.getFilesDir(), "Log/" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".log");
    }

    static String read(File file) {
        try {
            // A missing file reads as empty, so waitFor keeps polling instead of failing at once.
            return file.exists() ? new String(Files.readAllBytes(file.toPath())) : "";
        } catch (Exception e) {
            // Any read error fails the test outright.
            throw new AssertionError(e);
        }
    }
}
