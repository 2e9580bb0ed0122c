/*
 * Drives the OTA screen, opened from the main menu, against a Boat. Most tests first wait for the
 * boat's version so the link is up, grant read access to external storage and place a firmware
 * file there. For an upgrade from the phone the app sends an "Ota-Length" header and then the
 * file's bytes, and the boat answers with a new version or a failure. The tests cover a missing
 * version or app code, a file that is too big or missing, a lost link, storage permission refused
 * and then granted, and an upgrade from the server by typed version.
 */
package com.calvoria.fishingway;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import standin.Boat;

public class OTATest extends AppTest {
    /**
     * The one permission the tests grant, and the one the app is expected to request.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE};

    @Test
    public void withoutTheBoatsVersionOrAKnownAppCodeNothingIsUpgraded() throws Exception {
        MainActivity main = startApp();
        OTA ota = openOta(main);
        assertTrue(info(ota).contains("Can't get the device's app version"));
        // Without a known version, both upgrade buttons stay disabled.
        assertFalse(ota.findViewById(R.id.btnOtaForPhone).isEnabled());
        assertFalse(ota.findViewById(R.id.btnOtaForServer).isEnabled());

        // App code 3 is one the app does not know, so with the version now known the message names
        // the app code instead.
        try (Boat boat = new Boat("3", "1.05", "FW-NB1", 7, 650, "1", 512 * 1024)) {
            waitFor("the boat's version", () -> "1.05".equals(Common.device_app_version));
            assertTrue(info(openOta(main)).contains("Can't get the device's app code"));
        }
    }

    @Test
    public void upgradeFromThePhoneSendsTheHeaderThenTheFileAndEndsWithTheNewVersion() throws Exception {
        try (Boat boat = nb1Boat()) {
            MainActivity main = startAppWithBoat();
            grantStorage();
            byte[] image = new byte[300000];
            // A fixed seed gives the same 300000 bytes on every run, which the boat must return
            // byte for byte.
            new Random(1).nextBytes(image);
            Files.write(firmwareFile().toPath(), image);

            Set<Thread> writers = ConcurrentHashMap.newKeySet();
            // Wraps the app's socket stream to record the thread of every write, so the test can
            // check that sending the file never runs on the UI thread.
            ClientThread.os = new FilterOutputStream(ClientThread.os) {
                @Override
                public void write(byte[] b, int off, int len) throws IOException {
                    writers.add(Thread.currentThread());
                    out.write(b, off, len);
                }
            };

            OTA ota = openOta(main);
            assertTrue(info(ota).contains("Upgrade from \"" + firmwareFile() + "\""));
            upgradeFromPhone(ota);
            // On a full image the boat raises the minor part and keeps its digit count: 1.05
            // becomes 1.06.
            waitFor("the new version", () -> info(ota).contains("new version: 1.06"));
            assertTrue(info(ota).contains("upgrading\r\nUpgrade finished\r\n"));
            assertTrue(boat.received().contains("Ota-Length: 300000"));
            assertArrayEquals(image, boat.firmware());
            assertFalse("written on the UI thread", writers.contains(Looper.getMainLooper().getThread()));
        }
    }

    @Test
    public void phoneUpgradeAnswersAFailedUpdateATooBigOrMissingFileAndNoLink() throws Exception {
        MainActivity main;
        // This boat's flash holds 100000 bytes, so the 200000-byte file is received whole but
        // rejected with "FW~4,0", which the app must report as a failed upgrade.
        try (Boat boat = new Boat("1", "1.05", "FW-NB1", 7, 650, "1", 100000)) {
            main = startAppWithBoat();
            grantStorage();
            Files.write(firmwareFile().toPath(), new byte[200000]);
            OTA failed = openOta(main);
            upgradeFromPhone(failed);
            waitFor("the failure", () -> info(failed).contains("Upgrade failed"));

            // 400 * 1024 + 1 = 409601 bytes, one over 400 KiB. The message is checked right after
            // the click without waiting, so the app must refuse before any bytes go out.
            Files.write(firmwareFile().toPath(), new byte[400 * 1024 + 1]);
            OTA tooBig = openOta(main);
            upgradeFromPhone(tooBig);
            assertTrue(info(tooBig).contains("The firmware file is too big"));

            firmwareFile().delete();
            OTA missing = openOta(main);
            upgradeFromPhone(missing);
            assertTrue(info(missing).contains("The firmware file does not exist"));
        }
        // The link must drop before the check, and only the button is clicked: with no boat the
        // app answers at once, with no confirm dialog.
        waitFor("the link lost", () -> !ClientThread.APP_CONN);
        OTA unlinked = openOta(main);
        unlinked.findViewById(R.id.btnOtaForPhone).performClick();
        assertTrue(info(unlinked).contains("The boat is not connected"));
    }

    @Test
    public void refusedStoragePermissionIsAskedForThenGoesOnOrOpensTheAppsDetails() throws Exception {
        try (Boat boat = nb1Boat()) {
            MainActivity main = startAppWithBoat();
            Files.write(firmwareFile().toPath(), new byte[1000]);
            OTA ota = openOta(main);
            // Storage is not granted in this test, so the click must ask for permission instead of
            // showing the confirm dialog.
            ota.findViewById(R.id.btnOtaForPhone).performClick();
            assertEquals("Permission not ok", ShadowToast.getTextOfLatestToast());
            assertTrue(info(ota).contains("The app needs permission to read the storage"));
            ShadowActivity.PermissionsRequest request = shadowOf(ota).getLastRequestedPermission();
            assertEquals(40, request.requestCode);
            assertArrayEquals(STORAGE, request.requestedPermissions);
            // Discards whatever the OTA screen has started so far, so the intent read after the
            // dialog is the one the dialog opened.
            shadowOf(ota).getNextStartedActivity();

            // A denial must bring up a dialog whose OK opens this app's details page in system
            // settings.
            ota.onRequestPermissionsResult(40, STORAGE, new int[]{PackageManager.PERMISSION_DENIED});
            AlertDialog details = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("The app needs permission to read the storage",
                    ((TextView) details.findViewById(android.R.id.message)).getText().toString());
            details.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Intent settings = shadowOf(ota).getNextStartedActivity();
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
            assertEquals("package:com.calvoria.fishingway", settings.getDataString());

            // A grant must carry on with the upgrade without another click, and the boat must
            // receive all 1000 bytes.
            ota.onRequestPermissionsResult(40, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED});
            waitFor("the new version", () -> info(ota).contains("new version: 1.06"));
            assertEquals(1000, boat.firmware().length);
        }
    }

    @Test
    public void upgradeFromTheServerSendsTheTypedVersionAndEndsWithIt() throws Exception {
        try (Boat boat = nb1Boat()) {
            OTA ota = openOta(startAppWithBoat());
            ((EditText) ota.findViewById(R.id.edtOTAServerIP)).setText("2.00");
            ota.findViewById(R.id.btnOtaForServer).performClick();
            waitFor("the new version", () -> info(ota).contains("Upgrade finished\r\nnew version: 2.00"));
            assertTrue(boat.received().contains("upgrade from server,2.00,test data"));
        }
    }

    private MainActivity startAppWithBoat() throws InterruptedException {
        MainActivity main = startApp();
        // nb1Boat reports 1.05, so this wait returns once the app has read the boat's info over
        // the link.
        waitFor("the boat's version", () -> "1.05".equals(Common.device_app_version));
        return main;
    }

    private static OTA openOta(MainActivity main) {
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_ota));
        return started(main, OTA.class);
    }

    private static void upgradeFromPhone(OTA ota) {
        // The phone button opens a confirm dialog; its OK starts the upgrade, and the looper run
        // lets the click's posted work proceed.
        ota.findViewById(R.id.btnOtaForPhone).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void grantStorage() {
        // Grants at the application level, so checks made by any screen see the permission.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
    }

    private static File firmwareFile() {
        // The app reads firmware from this name in the root of external storage, and the tests
        // write, resize and delete it there.
        return new File(Environment.getExternalStorageDirectory(), "app1.csm1.c05.cmc");
    }

    private static String info(OTA ota) {
        return ((TextView) ota.findViewById(R.id.tvOTAUpgradeInfo)).getText().toString();
    }
}
