/*
 * Checks the config store that constructing Common sets up. On first start it copies the store and
 * a sound file into the app's databases directory and loads the settings into Common's statics. A
 * later start reuses the existing store. A downloaded store found at start replaces it and is
 * deleted. getConfig and saveConfig read and write single rows of the config table.
 */
package com.calvoria.fishingway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

public class ConfigStoreTest extends AppTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The databases directory is the sibling of the files directory.
     */
    private final File databases = new File(app.getFilesDir().getParent(), "databases");

    @Test
    public void firstStartCopiesTheStoreAndItsSettingsLoadAndASecondStartReusesIt() {
        assertFalse(new File(databases, "stage.csmdb").exists());
        // Values the store cannot hold, so the assertions below only pass if loading overwrote
        // them.
        Common.RandomStart = -5;
        Common.Threshold = -5;
        Common.Buzzer = false;
        Common.Vibrate = false;
        new Common(app);
        assertTrue(new File(databases, "stage.csmdb").length() > 0);
        assertTrue(new File(databases, "beep06.wav").length() > 0);
        assertEquals(0, Common.RandomStart);
        assertEquals(0, Common.Threshold);
        assertTrue(Common.Buzzer);
        assertTrue(Common.Vibrate);

        Common.saveConfig("Threshold", "3");
        // A second start must keep the saved 3; if it copied the store again, Threshold would be
        // back to 0.
        new Common(app);
        assertEquals(3, Common.Threshold);
        assertTrue(Common.Buzzer);
    }

    @Test
    public void aDownloadedStoreReplacesTheStoreAtTheNextStartAndIsDeleted() {
        new Common(app);
        // Only read after a Common has been built, since the test relies on that start having set
        // DB_DOWN_PATH.
        File down = new File(MyDatabaseHelper.DB_DOWN_PATH, "stage.csmdb.down");
        down.getParentFile().mkdirs();
        SQLiteDatabase downloaded = SQLiteDatabase.openOrCreateDatabase(down, null);
        downloaded.execSQL("create table config(name text, value text)");
        // Buzzer "0" must load as false and Vibrate "1" as true, the reverse of what a store
        // copied fresh would give for Buzzer.
        for (String[] row : new String[][]{{"RandomStart", "2"}, {"Threshold", "7"}, {"Buzzer", "0"}, {"Vibrate", "1"}}) {
            downloaded.execSQL("insert into config values (?, ?)", row);
        }
        downloaded.close();

        new Common(app);
        assertEquals(2, Common.RandomStart);
        assertEquals(7, Common.Threshold);
        assertFalse(Common.Buzzer);
        assertTrue(Common.Vibrate);
        assertFalse(down.exists());
    }

    @Test
    public void getConfigAddsAMissingNameAndSaveConfigKeepsOneRowWithTheLastValue() {
        new Common(app);
        // A missing name yields "-1" and gets a row added; the second read must neither change the
        // value nor add a second row.
        assertEquals("-1", Common.getConfig("Colour"));
        assertEquals(1, rows("Colour"));
        assertEquals("-1", Common.getConfig("Colour"));

        Common.saveConfig("Speed", "slow");
        Common.saveConfig("Speed", "fast");
        assertEquals(1, rows("Speed"));
        assertEquals("fast", Common.getConfig("Speed"));
    }

    private static int rows(String name) {
        // Reads Common.sdb directly, so a row count shows duplicates that getConfig alone would
        // hide.
        try (Cursor rows = Common.sdb.rawQuery("select value from config where name=?", new String[]{name})) {
            return rows.getCount();
        }
    }
}
