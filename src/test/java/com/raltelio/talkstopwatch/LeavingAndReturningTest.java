/*
 * Tests what MainActivity restores when it is destroyed and launched again, and the exits it
 * counts. A running stopwatch, a lap, the mute state, an unticked box and a field value must come
 * back on the new instance. A history flag that is still set must reopen its screen on resume. The
 * back-exit tests count exits in hyouka_cnt and expect the rating prompt on the fifteenth. Each of
 * the prompt's five buttons starts its intent, sets or leaves hyouka_flg, and finishes the screen.
 */
package com.raltelio.talkstopwatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LeavingAndReturningTest {

    @Test
    public void aRunLapsBoxesMuteAndTheNewestEntriesSurviveLeavingAndReturning() {
        ActivityController<MainActivity> first = Device.launch(true);
        MainActivity activity = first.get();
        activity.tyoMinuteEdit.setText("7");
        activity.countCheck.setChecked(false);
        Device.press(activity.startStopButton);
        Device.press(activity.resetLapButton);
        activity.volumeButton.performClick();
        // cal1 is moved 5000 ms back, so the run restored after relaunch has at least five seconds
        // on it.
        activity.db.execSQL("update time_table set cal1 = cal1 - 5000");
        // Full teardown, so the next launch is a new instance that must restore everything from
        // storage.
        first.pause().stop().destroy();

        MainActivity back = Device.launch(true).get();

        assertEquals("Stop", back.startStopButton.getText().toString());
        // Characters 6 and 7 of HH:MM:SS.mmm are the seconds; the upper bound of 15 leaves room
        // for clock time spent in setup.
        int seconds = Integer.parseInt(back.timeView.getText().toString().substring(6, 8));
        assertTrue(seconds >= 5 && seconds < 15);
        assertEquals(1, back.lapAdapter.getCount());
        assertFalse(back.countCheck.isChecked());
        assertEquals("Unmute", back.volumeButton.getText().toString());
        assertEquals("7", back.tyoMinuteEdit.getText().toString());
    }

    @Test
    public void aHistoryScreenWhoseFlagIsStillSetReopens() {
        ActivityController<MainActivity> controller = Device.launch(true);
        MainActivity activity = controller.get();
        activity.kanButton.performClick();
        // Reading the started activity takes it off the queue, so the next read sees only what
        // resume starts.
        assertEquals(kankakuActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // kankakuActivity never ran, so its flag stays set and resume must start it again.
        controller.pause().resume();

        assertEquals(kankakuActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void menuOpensSettingsAndRateOpensTheStorePageAndMarksTheAppRated() {
        MainActivity activity = Device.launch(true).get();

        shadowOf(activity).clickMenuItem(R.id.action_settings);
        assertEquals(settingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Opening settings also sets setting_flg to 1.
        assertEquals(1, prefs(activity).getInt("setting_flg", 0));

        shadowOf(activity).clickMenuItem(R.id.app_hyouka);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.raltelio.talkstopwatch", store.getDataString());
        // Choosing rate sets hyouka_flg to 1 at once.
        assertEquals(1, prefs(activity).getInt("hyouka_flg", 0));
    }

    @Test
    public void backExitsAreCountedAndTheFifteenthAfterARunShowsTheRatingPrompt() {
        // With 13 earlier exits this is the fourteenth, which only counts and finishes.
        MainActivity activity = stoppedAfterARun(13);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(14, prefs(activity).getLong("hyouka_cnt", 0));

        // With 14 stored, the fifteenth back exit shows the prompt and keeps the screen open.
        MainActivity next = stoppedAfterARun(14);
        next.onBackPressed();
        assertFalse(next.isFinishing());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void eachRatingPromptButtonDoesItsPartAndClosesTheApp() {
        // Per button, in the order of the array below: the action it must start (null for none),
        // the mail subject for the two mail buttons, and the hyouka_flg it must leave. Only the
        // second button leaves the flag at 0.
        String[] opens = {Intent.ACTION_VIEW, null, null, Intent.ACTION_SENDTO, Intent.ACTION_SENDTO};
        String[] subjects = {null, null, null, "Typo report Talk Stopwatch", "Bug report Talk Stopwatch"};
        int[] rated = {1, 0, 1, 1, 1};
        for (int i = 0; i < opens.length; i++) {
            MainActivity activity = stoppedAfterARun(14);
            activity.onBackPressed();
            Button[] buttons = {activity.hyoukaButton, activity.atodeButton, activity.noButton, activity.missButton, activity.fuguButton};

            buttons[i].performClick();

            Intent opened = shadowOf(activity).getNextStartedActivity();
            // A button that starts nothing reads as a null action.
            assertEquals(opens[i], opened == null ? null : opened.getAction());
            if (subjects[i] != null) {
                assertEquals("mailto:feedback@mail.example", opened.getDataString());
                assertEquals(subjects[i], opened.getStringExtra(Intent.EXTRA_SUBJECT));
            }
            assertEquals(rated[i], prefs(activity).getInt("hyouka_flg", 0));
            assertTrue(activity.isFinishing());
        }
    }

    /** A screen with a finished run behind it, after the given number of back-exits. */
    private static MainActivity stoppedAfterARun(long backExits) {
        MainActivity activity = Device.launch(true).get();
        // Count and flag are stored before the run, so the back exit sees exactly these values.
        prefs(activity).edit().putLong("hyouka_cnt", backExits).putInt("hyouka_flg", 0).commit();
        // Start, then stop, so the back exit comes after a finished run.
        Device.press(activity.startStopButton);
        Device.press(activity.startStopButton);
        // Drops activities started at launch, so getNextStartedActivity later sees only what the
        // prompt starts.
        shadowOf(activity).clearNextStartedActivities();
        return activity;
    }

    private static SharedPreferences prefs(MainActivity activity) {
        return PreferenceManager.getDefaultSharedPreferences(activity);
    }
}
