/*
 * Robolectric tests of the spoken notices from MainActivity and countstService, driven through the
 * Device helper. Device launches the activity, presses buttons, moves to a given elapsed time and
 * collects what was spoken. Most times passed to Device.at fall a few hundred milliseconds before
 * a whole second or minute, e.g. 59750. Spoken text is checked in the English wording, including
 * the spaces left by empty prefixes and suffixes.
 */
package com.raltelio.talkstopwatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AnnouncementTest {

    @Test
    public void eachIntervalSpeaksTheElapsedTimeWithTheSettingsWords() {
        MainActivity activity = started();

        // 59750 and 119750 are 250 ms short of 1 and 2 minutes, and each yields one interval
        // notice.
        Device.at(activity, 59750);
        Device.at(activity, 119750);

        assertEquals(Arrays.asList(" 1 minute passed", " 2 minutes passed"), Device.spoken());
    }

    @Test
    public void afterElapsedSpeaksTheTargetThenRepeatsUpToTheCount() {
        MainActivity activity = Device.launch(true).get();
        // Interval notices are turned off and the repeat count is set to 2, so the notice at 3
        // minutes is followed by one repeat and then stops.
        activity.countCheck.setChecked(false);
        activity.kaisuEdit.setText("2");
        Device.press(activity.startStopButton);

        Device.at(activity, 179750);
        // While notices are ahead, the button offers to stop them; once the count is reached it
        // reads History again.
        assertEquals("Stop notice", activity.tyoButton.getText().toString());
        Device.at(activity, 181000);
        Device.at(activity, 183750);
        // The step to 187750 confirms that nothing more is spoken after the second notice.
        Device.at(activity, 187750);

        assertEquals(Arrays.asList("just 3 minutes ", " 3 minutes was exceeded"), Device.spoken());
        assertEquals("History", activity.tyoButton.getText().toString());
    }

    @Test
    public void pressingStopNoticeEndsTheRepeats() {
        MainActivity activity = Device.launch(true).get();
        activity.countCheck.setChecked(false);
        Device.press(activity.startStopButton);
        Device.at(activity, 179750);

        // Pressing Stop notice after the first notice ends the series, so nothing is spoken at
        // 183750.
        activity.tyoButton.performClick();
        Device.at(activity, 183750);

        assertEquals(Arrays.asList("just 3 minutes "), Device.spoken());
        assertEquals("History", activity.tyoButton.getText().toString());
    }

    @Test
    public void countdownSpeaksItsPhraseThenTheSecondsToTheTarget() {
        MainActivity activity = started();
        Device.at(activity, 100000);

        // 167750 is 12250 ms before the 180000 target and gives the countdown phrase; each later
        // step is 50 ms after the point that lies n seconds plus 300 ms before the target, e.g.
        // 169750 for 10.
        Device.at(activity, 167750);
        for (int n = 10; n >= 1; n--) {
            Device.at(activity, 180000 - 300 - n * 1000 + 50);
        }

        assertEquals(Arrays.asList("Countdown", "10", "9", "8", "7", "6", "5", "4", "3", "2", "1"), Device.spoken());
    }

    @Test
    public void countStartCountsDownSpeaksTheStartPhraseAndStartsTheStopwatch() {
        MainActivity activity = Device.launch(true).get();
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertEquals("10 sec count start", activity.countstartButton.getText().toString());

        Device.press(activity.countstartButton);

        assertEquals(View.GONE, activity.countstartButton.getVisibility());
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(countstService.class.getName(), started.getComponent().getClassName());
        countstService service = Robolectric.buildService(countstService.class, started).create().startCommand(0, 1).get();
        Device.ready(service.soundPool);
        // Thirteen one-second steps, more than the ten counts plus the start phrase need.
        for (int second = 0; second < 13; second++) {
            // The service times its count on the real clock: its end moves a second closer.
            service.countCal.setTimeInMillis(service.countCal.getTimeInMillis() - 1000);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        assertEquals(Arrays.asList("10", "9", "8", "7", "6", "5", "4", "3", "2", "1", "Start"), Device.spoken());
        assertEquals(1, activity.startStopFlg);
        assertEquals("Stop", activity.startStopButton.getText().toString());
    }

    @Test
    public void countStartWithTheMediaVolumeAtZeroOnlySaysSo() {
        MainActivity activity = Device.launch(true).get();
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        ((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        // With the media volume at 0, the press only shows the music_zero_countstart dialog; no
        // service starts and countstartFlg stays 0.
        activity.updateCountstartColor();

        Device.press(activity.countstartButton);

        assertEquals(activity.getString(R.string.music_zero_countstart),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(activity).getNextStartedService());
        assertEquals(0, activity.countstartFlg);
    }

    @Test
    public void theOngoingNotificationStaysWhileAnAnnouncementIsAhead() {
        MainActivity activity = started();
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(notifications).getNotification(R.string.app_name));

        // Turning off both the interval and the after-elapsed notices removes the ongoing
        // notification.
        activity.kankakuCheck.setChecked(false);
        activity.keikagoCheck.setChecked(false);

        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void soundVibrationButtonVibrationAndKeepScreenOnFollowTheSettings() {
        PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit()
                .putString("tts_speed", "1.0").putBoolean("notify_sound", false).putBoolean("notify_vibe", true)
                .putBoolean("button_vibe", true).putBoolean("Keep_screen_flg", true).commit();
        MainActivity activity = Device.launch(true).get();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);

        Device.press(activity.startStopButton);
        // A button press gives a single 25 ms buzz with no wait.
        assertTrue(Arrays.equals(new long[]{0, 25}, shadowOf(vibrator).getPattern()));
        Device.at(activity, 59750);

        // The interval notice waits 200 ms, then buzzes twice for 500 ms each.
        assertTrue(Arrays.equals(new long[]{200, 500, 100, 500}, shadowOf(vibrator).getPattern()));
        assertEquals(Arrays.asList(" 1 minute passed"), Device.spoken());
        // With notify_sound false, the sound pool never plays pi.
        assertEquals(false, shadowOf(activity.soundPool).wasResourcePlayed(R.raw.pi));
    }

    private static MainActivity started() {
        MainActivity activity = Device.launch(true).get();
        Device.press(activity.startStopButton);
        return activity;
    }
}
