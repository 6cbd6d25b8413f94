/*
 * Tests the three history screens, the lap list, and how the history, lap and settings screens
 * finish. Entries are typed on MainActivity, which saves the field on each pause. The history
 * screen built afterwards reads them back. usesHistory runs one script for the interval,
 * after-elapsed and countdown histories, with the field, list id and table passed in.
 */
package com.raltelio.talkstopwatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

@RunWith(RobolectricTestRunner.class)
public class HistoryScreensTest {

    @Test
    public void intervalHistoryListsEarlierIntervalsReusesATapAndDeletesOnALongPress() {
        // Entries 1, 2 then 5: the list holds 00:02:00 above 00:01:00, and the tap on index 1
        // brings 1 back into the field.
        usesHistory(kankakuActivity.class, R.id.lv_kankaku, a -> a.kanMinuteEdit, "kankaku_table",
                new String[]{"1", "2", "5"}, new String[]{"00:02:00", "00:01:00"});
    }

    @Test
    public void afterElapsedHistoryListsEarlierEntriesReusesATapAndDeletesOnALongPress() {
        // After-elapsed rows end in a space, unlike the interval rows.
        usesHistory(keikagoActivity.class, R.id.lv_keikago, a -> a.tyoMinuteEdit, "keikago_table",
                new String[]{"3", "4", "6"}, new String[]{"00:04:00 ", "00:03:00 "});
    }

    @Test
    public void countdownHistoryListsEarlierSecondsReusesATapAndDeletesOnALongPress() {
        // Seconds take the singular for 1: the list shows 1 second above 10 seconds.
        usesHistory(countActivity.class, R.id.lv_count, a -> a.countSecondEdit, "count_table",
                new String[]{"10", "1", "30"}, new String[]{"1 second", "10 seconds"});
    }

    @Test
    public void lapHistoryListsTheStoredLapsNewestFirst() {
        MainActivity main = Device.launch(true).get();
        // Two one-second laps and a stop, so lap_table holds two rows when the lap screen opens.
        Device.press(main.startStopButton);
        Device.runFor(main, 1000);
        Device.press(main.resetLapButton);
        Device.runFor(main, 1000);
        Device.press(main.resetLapButton);
        Device.press(main.startStopButton);

        Activity laps = Robolectric.buildActivity(lapActivity.class).setup().get();

        List<String> listed = items(laps, R.id.lv_lap);
        assertEquals(2, listed.size());
        // Only the prefix is checked; the rest of each row holds times that depend on the clock.
        assertTrue(listed.get(0).startsWith("    2 LAP") && listed.get(1).startsWith("    1 LAP"));
    }

    @Test
    public void lapScreenWhoseDatabaseWillNotOpenStillPauses() {
        // A folder where the database file belongs keeps it from opening.
        RuntimeEnvironment.getApplication().getDatabasePath("mydb.db").mkdirs();

        // pause() after setup must not throw even though the database never opened; the list is
        // then empty.
        Activity laps = Robolectric.buildActivity(lapActivity.class).setup().pause().get();

        assertEquals(0, items(laps, R.id.lv_lap).size());
    }

    @Test
    public void historyLapAndSettingsScreensShowAnInterstitialWhenTheirCountersSaySoThenFinish() {
        ActivityController<MainActivity> main = Device.launch(true);
        // The first pause saves the default interval, so once 2 is saved the history list has one
        // earlier row to tap.
        main.pause().resume();
        main.get().kanMinuteEdit.setText("2");
        main.pause();
        // With rireki_cmcnt at 5, a tap must reset it to 0 (the -1 default would show it missing)
        // and still finish the screen.
        PreferenceManager.getDefaultSharedPreferences(main.get()).edit().putLong("rireki_cmcnt", 5).commit();
        Activity history = Robolectric.buildActivity(kankakuActivity.class).setup().get();

        ListView list = history.findViewById(R.id.lv_kankaku);
        list.performItemClick(null, 0, 0);

        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(history).getLong("rireki_cmcnt", -1));
        assertTrue(history.isFinishing());
        Activity laps = Robolectric.buildActivity(lapActivity.class).setup().get();
        // Back on the lap and settings screens must finish them too.
        laps.onBackPressed();
        assertTrue(laps.isFinishing());
        Activity settings = Robolectric.buildActivity(settingActivity.class).setup().get();
        settings.onBackPressed();
        assertTrue(settings.isFinishing());
    }

    /**
     * Saves three entries from the main screen, then on the history screen: the two earlier ones are
     * listed newest first; a tap makes one the newest, which the main screen shows on return; a long
     * press asks, and Yes deletes the entry from the list and the table.
     */
    private static void usesHistory(Class<? extends Activity> screen, int listId, Function<MainActivity, EditText> field,
            String table, String[] entries, String[] listed) {
        ActivityController<MainActivity> main = Device.launch(true);
        for (String entry : entries) {
            field.apply(main.get()).setText(entry);
            // pause() saves the field; resume() brings the screen back for the next entry.
            main.pause().resume();
        }
        main.pause();

        Activity history = Robolectric.buildActivity(screen).setup().get();
        assertEquals(Arrays.asList(listed), items(history, listId));
        ((ListView) history.findViewById(listId)).performItemClick(null, 1, 0);
        assertTrue(history.isFinishing());
        main.resume();
        assertEquals(entries[0], field.apply(main.get()).getText().toString());
        main.pause();

        history = Robolectric.buildActivity(screen).setup().get();
        ListView list = history.findViewById(listId);
        // Long press on index 0, the newer listed row, then Yes; idling the looper lets work
        // posted by the dialog run.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, items(history, listId).size());
        // Three rows saved and one deleted leaves two in the table.
        assertEquals(2, MainScreenTest.rows(main.get(), table));
    }

    private static List<String> items(Activity screen, int listId) {
        // Reads the adapter's items from top to bottom; the cast assumes every item is a String.
        ListAdapter adapter = ((ListView) screen.findViewById(listId)).getAdapter();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            items.add((String) adapter.getItem(i));
        }
        return items;
    }
}
