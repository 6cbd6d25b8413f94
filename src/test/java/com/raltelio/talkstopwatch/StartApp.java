/*
 * Reads the launched main screen's views without touching them, so the printout shows their launch
 * state: the time text, the four button labels, the interval and after-elapsed fields with their
 * checks and repeat count, the countdown seconds and the volume out of 100.
 */
package com.raltelio.talkstopwatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: opens MainActivity under Robolectric, which plays the device, does the device's part
 * (Device.launch) and prints what the main screen shows. Run by the README's start command; the
 * test run leaves it out, as its name is not a test's.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        MainActivity screen = Device.launch(true).get();
        System.out.println("Talk Stopwatch, main screen");
        System.out.println("  time:            " + screen.timeView.getText());
        System.out.println("  buttons:         [" + screen.startStopButton.getText() + "] [" + screen.resetLapButton.getText()
                + "] [" + screen.countstartButton.getText() + "] [" + screen.volumeButton.getText() + "]");
        System.out.println("  interval:        " + field(screen.kankakuCheck.isChecked(), screen.kanHourEdit.getText(),
                screen.kanMinuteEdit.getText(), screen.kanSecondEdit.getText()));
        System.out.println("  after-elapsed:   " + field(screen.keikagoCheck.isChecked(), screen.tyoHourEdit.getText(),
                screen.tyoMinuteEdit.getText(), screen.tyoSecondEdit.getText()) + " x" + screen.kaisuEdit.getText());
        System.out.println("  countdown:       " + (screen.countCheck.isChecked() ? "[x] " : "[ ] ")
                + screen.countSecondEdit.getText() + " s");
        System.out.println("  volume:          " + screen.volumeSeekBar.getProgress() + "/100");
    }

    private static String field(boolean checked, CharSequence hours, CharSequence minutes, CharSequence seconds) {
        // Empty fields print as blanks: checked with "", "1" and "" gives "[x]  h 1 min  s".
        return (checked ? "[x] " : "[ ] ") + hours + " h " + minutes + " min " + seconds + " s";
    }
}
