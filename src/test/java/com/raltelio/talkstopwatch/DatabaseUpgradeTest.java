/*
 * Checks how MyDatabaseHelper upgrades mydb.db from each schema version 1 to 4. For each version
 * the test builds the file by hand as that version had it, sets the version, and opens it through
 * the helper. A hyouka_table row with flag 1 and count 7 is written every time. Only versions 2
 * and 3 must carry it into the default SharedPreferences. Every version must end with an empty
 * countstart_table and Keep_screen_flg false.
 */
package com.raltelio.talkstopwatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseUpgradeTest {

    @Test
    public void upgradeFromEachOlderVersionMovesTheRatingAddsCountstartAndSetsKeepScreen() {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Expected hyouka_flg per version, indexed by version - 1; version 2 expects flag 1 and
        // count 1 * 7 = 7, version 4 expects 0 and 0.
        int[] movedFlag = {0, 1, 1, 0};
        for (int version = 1; version <= 4; version++) {
            app.deleteDatabase("mydb.db");
            // Preferences are cleared and Keep_screen_flg set to true, so a false afterwards can
            // only come from opening the database.
            prefs.edit().clear().putBoolean("Keep_screen_flg", true).commit();
            SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("mydb.db"), null);
            old.execSQL("CREATE TABLE hyouka_table (_id INTEGER PRIMARY KEY AUTOINCREMENT, hyouka_flg, hyouka_cnt)");
            old.execSQL("insert into hyouka_table (hyouka_flg, hyouka_cnt) values (?, ?)", new Object[]{1, 7});
            // countstart_table exists only from version 3 on; for versions 1 and 2 the helper must
            // create it.
            if (version >= 3) {
                old.execSQL("CREATE TABLE countstart_table (_id INTEGER PRIMARY KEY AUTOINCREMENT, countstart_flg, cs_cal, cs_cal1)");
            }
            // The stored version is what the helper compares against when it opens the file.
            old.setVersion(version);
            old.close();

            SQLiteDatabase db = new MyDatabaseHelper(app).getWritableDatabase();

            assertEquals("version " + version, movedFlag[version - 1], prefs.getInt("hyouka_flg", 0));
            assertEquals("version " + version, movedFlag[version - 1] * 7, prefs.getLong("hyouka_cnt", 0));
            Cursor c = db.rawQuery("select count(*) from countstart_table", null);
            c.moveToFirst();
            assertEquals(0, c.getInt(0));
            c.close();
            assertFalse(prefs.getBoolean("Keep_screen_flg", true));
            db.close();
        }
    }
}
