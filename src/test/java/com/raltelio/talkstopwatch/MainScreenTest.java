package com.raltelio.talkstopwatch;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void launchShowsTheStoppedClockTheDefaultsAndTheTtsSetupWhenTheVoiceIsMissing() {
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
}
