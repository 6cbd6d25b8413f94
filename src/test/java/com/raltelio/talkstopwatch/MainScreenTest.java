/*
 * Robolectric tests of MainActivity's own controls: the launch state, start and stop, laps and
 * reset, the change button, volume and mute, the zero-volume dialog, the time fields and copy.
 * Time is driven through Device.runFor, which moves startCal back, so each reading is a known
 * number of seconds. rows and cell read the database through MyDatabaseHelper and are shared with
 * HistoryScreensTest.
 */
package com.raltelio.talkstopwatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.media.AudioManager;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void launchShowsTheStoppedClockTheDefaultsAndTheTtsSetupWhenTheVoiceIsMissing() {
        // Launched without a voice for the default locale, so the screen must open
        // ttsdialogActivity.
        MainActivity activity = Device.launch(false).get();

        assertEquals("00:00:00.000", activity.timeView.getText().toString());
        assertEquals("Start", activity.startStopButton.getText().toString());
        assertEquals("Reset", activity.resetLapButton.getText().toString());
        assertEquals("1", activity.kanMinuteEdit.getText().toString());
        assertEquals("3", activity.tyoMinuteEdit.getText().toString());
        assertEquals("10", activity.countSecondEdit.getText().toString());
        assertEquals(View.VISIBLE, activity.volumeSeekBar.getVisibility());
        assertEquals(100, activity.volumeSeekBar.getProgress());
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(ttsdialogActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void startStopsAtTheShownTimeAndASecondStartContinuesFromIt() {
        MainActivity activity = Device.launch(true).get();

        Device.press(activity.startStopButton);
        assertEquals("Stop", activity.startStopButton.getText().toString());
        // A 5 s run then a stop; 60 s more while stopped must not move the display, and a restart
        // with 2 s more must read 7, added to the stopped time.
        Device.runFor(activity, 5000);
        Device.press(activity.startStopButton);
        String stoppedAt = activity.timeView.getText().toString();
        assertTrue(stoppedAt, stoppedAt.startsWith("00:00:05."));
        assertEquals("Start", activity.startStopButton.getText().toString());
        assertEquals(View.VISIBLE, activity.copyButton.getVisibility());
        Device.runFor(activity, 60000);
        assertEquals(stoppedAt, activity.timeView.getText().toString());

        Device.press(activity.startStopButton);
        Device.runFor(activity, 2000);
        assertTrue(activity.timeView.getText().toString().startsWith("00:00:07."));
    }

    @Test
    public void lapWhileRunningListsNewestFirstAndResetWhileStoppedClearsAll() {
        MainActivity activity = Device.launch(true).get();
        Device.press(activity.startStopButton);
        // While running, the reset button reads Lap.
        assertEquals("Lap", activity.resetLapButton.getText().toString());

        Device.runFor(activity, 3000);
        // Lap 1 at 3 s and lap 2 after 4 s more: the newest row shows its own 4 s and the 7 s
        // total, the older row 3 s.
        Device.press(activity.resetLapButton);
        Device.runFor(activity, 4000);
        Device.press(activity.resetLapButton);

        assertEquals(2, activity.lapAdapter.getCount());
        String newest = (String) activity.lapAdapter.getItem(0);
        assertTrue(newest, newest.startsWith("    2 LAP00:00:04.") && newest.contains(" - 00:00:07."));
        assertTrue(((String) activity.lapAdapter.getItem(1)).startsWith("    1 LAP00:00:03."));
        assertEquals(2, rows(activity, "lap_table"));

        // Stopping, then pressing the same button again, resets the clock, the laps, lap_table,
        // lapNo to 1 and pausedElapsed to 0.
        Device.press(activity.startStopButton);
        Device.press(activity.resetLapButton);
        assertEquals("00:00:00.000", activity.timeView.getText().toString());
        assertEquals(0, activity.lapAdapter.getCount());
        assertEquals(0, rows(activity, "lap_table"));
        assertEquals(1, activity.lapNo);
        assertEquals(0, activity.pausedElapsed);
    }

    @Test
    public void changeWhileRunningRereadsTheFieldsAndRearmsTheAfterElapsedNotice() {
        MainActivity activity = Device.launch(true).get();
        Device.press(activity.startStopButton);
        assertEquals("Change", activity.countButton.getText().toString());
        // keikagoStatus DONE and a count of 3 are set so that the change must visibly rearm both.
        activity.keikagoStatus = MainActivity.KEIKAGO_STATUS_DONE;
        activity.keikagoCount = 3;
        activity.tyoMinuteEdit.setText("5");

        activity.countButton.performClick();

        assertEquals(MainActivity.KEIKAGO_STATUS_ACTIVE, activity.keikagoStatus);
        assertEquals(0, activity.keikagoCount);
        assertEquals("History", activity.tyoButton.getText().toString());
        // tyo_time is stored in milliseconds: 5 minutes is 300000, divided back to 5.
        assertEquals(5, cell(activity, "select tyo_time from time_table") / 60000);
    }

    @Test
    public void volumeBarToastsTheLevelAndMuteSilencesAndGreysTheCountStart() {
        MainActivity activity = Device.launch(true).get();
        SeekBar bar = activity.volumeSeekBar;
        bar.setProgress(40);
        // The tracking callbacks are called directly, because setProgress alone does not run them.
        shadowOf(bar).getOnSeekBarChangeListener().onStartTrackingTouch(bar);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertEquals("40/100", ShadowToast.getTextOfLatestToast());
        assertEquals(40, activity.volume);

        activity.volumeButton.performClick();

        assertEquals(1, activity.muteFlg);
        assertEquals("Unmute", activity.volumeButton.getText().toString());
        assertEquals(0, bar.getProgress());
        assertEquals(Color.GRAY, activity.countstartButton.getCurrentTextColor());
        assertEquals(0, activity.speechOn);
    }

    @Test
    public void zeroMediaVolumeShowsItsDialogOnEveryOtherCheck() {
        ActivityController<MainActivity> controller = Device.launch(true);
        MainActivity activity = controller.get();
        ((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);

        // The first resume at zero volume shows nothing; the second shows the dialog.
        controller.pause().resume();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        controller.pause().resume();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.music_zero), shadowOf(dialog).getMessage().toString());
        // OK, then an idle, after which volumeDialogShown is back to 0.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, activity.volumeDialogShown);
    }

    @Test
    public void fieldsAdvanceClampAndDropALeadingZeroAndUntickingLocksThem() {
        MainActivity activity = Device.launch(true).get();
        activity.kanMinuteEdit.requestFocus();
        // 75 is above 59 and is clamped to 59; the entry also moves focus on to the seconds field.
        activity.kanMinuteEdit.setText("75");
        assertEquals("59", activity.kanMinuteEdit.getText().toString());
        assertTrue(activity.kanSecondEdit.isFocused());
        // 05 loses its leading zero and becomes 5, and focus moves on to tyoHourEdit.
        activity.kanSecondEdit.setText("05");
        assertTrue(activity.tyoHourEdit.isFocused());
        assertEquals("5", activity.kanSecondEdit.getText().toString());

        // Unticking locks the interval field: it is no longer focusable, it is greyed, and its
        // history button is disabled.
        activity.kankakuCheck.setChecked(false);

        assertFalse(activity.kanMinuteEdit.isFocusable());
        assertEquals(Color.GRAY, activity.kanMinuteEdit.getCurrentTextColor());
        assertFalse(activity.kanButton.isEnabled());
    }

    @Test
    public void copyPutsTheShownTimeAndEveryLapOnTheClipboard() {
        MainActivity activity = Device.launch(true).get();
        Device.press(activity.startStopButton);
        Device.runFor(activity, 2000);
        Device.press(activity.resetLapButton);
        // One lap at 2 s, then a stop; the copy holds the shown time first, then each lap on its
        // own line.
        Device.press(activity.startStopButton);

        activity.copyButton.performClick();

        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        String copied = clipboard.getText().toString();
        assertTrue(copied, copied.startsWith("00:00:02.") && copied.contains("\n    1 LAP00:00:02."));
        assertEquals(copied, ShadowToast.getTextOfLatestToast());
    }

    static int rows(MainActivity activity, String table) {
        // Row count of the table, narrowed to int.
        return (int) cell(activity, "select count(*) from " + table);
    }

    static long cell(MainActivity activity, String sql) {
        // Opens a new helper on each call and reads the first column of the first row as a long,
        // so the query must return at least one row.
        Cursor c = new MyDatabaseHelper(activity).getReadableDatabase().rawQuery(sql, null);
        c.moveToFirst();
        long value = c.getLong(0);
        c.close();
        return value;
    }
}
