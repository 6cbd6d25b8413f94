/*
 * Checks the spoken-time and history rules of MainActivity. Most tests launch it with
 * Device.launch(true), fill its fields, press start, pass elapsed times in milliseconds to
 * Device.at, and compare Device.spoken() with the exact phrases expected. The history test reads
 * kankaku_table through MainScreenTest's query helpers, and the last test calls the static
 * field-correction helpers directly.
 */
package com.raltelio.talkstopwatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void spokenTimeIsSingularForOnePluralAboveAndLeavesOutZeroParts() {
        MainActivity activity = Device.launch(true).get();
        activity.kanHourEdit.setText("1");
        activity.kanSecondEdit.setText("1");
        activity.tyoHourEdit.setText("1");
        activity.tyoMinuteEdit.setText("30");
        activity.kaisuEdit.setText("1");
        activity.countCheck.setChecked(false);
        Device.press(activity.startStopButton);

        // 3661000 ms is 1 h 1 min 1 s, the interval, and 7322000 is its second multiple; 5400000
        // ms is the 1 h 30 min after-elapsed target. Each is checked 250 ms early, and the
        // expected text leaves out the zero seconds part of 1 h 30 min.
        Device.at(activity, 3661000 - 250);
        Device.at(activity, 5400000 - 250);
        Device.at(activity, 7322000 - 250);

        assertEquals(Arrays.asList(" 1 hour 1 minute 1 second passed", "just 1 hour 30 minutes ",
                " 2 hours 2 minutes 2 seconds passed"), Device.spoken());
    }

    @Test
    public void intervalSpeaksOnlyInsideItsWindowAndOncePerBoundary() {
        MainActivity activity = Device.launch(true).get();
        Device.press(activity.startStopButton);

        // The expected phrase makes this a one-minute interval: 400 ms before the mark nothing is
        // said, 250 ms before it the phrase comes, and a call 100 ms before must not repeat it.
        Device.at(activity, 59600);
        assertEquals(Collections.emptyList(), Device.spoken());
        Device.at(activity, 59750);
        Device.at(activity, 59900);

        assertEquals(Arrays.asList(" 1 minute passed"), Device.spoken());
    }

    @Test
    public void countdownWithTooLittleTimeLeftStartsAtTheLargestWholeSecondWithoutItsPhrase() {
        MainActivity activity = Device.launch(true).get();
        activity.tyoMinuteEdit.setText("");
        activity.tyoSecondEdit.setText("7");
        Device.press(activity.startStopButton);

        // With a 7 s target, 6.4 s remain at 600 ms and nothing is said; at 800 ms 6.2 s remain,
        // so the countdown begins at 6 with no opening phrase.
        Device.at(activity, 600);
        assertEquals(Collections.emptyList(), Device.spoken());
        Device.at(activity, 800);

        assertEquals(Arrays.asList("6"), Device.spoken());
    }

    @Test
    public void anAfterElapsedTimeAlreadyPastIsDoneAndSaysSo() {
        MainActivity activity = Device.launch(true).get();
        activity.keikagoCheck.setChecked(false);
        Device.press(activity.startStopButton);
        Device.at(activity, 200000);
        // Turning the check on after 200000 ms leaves a target the clock has already passed, so by
        // 239750 ms the status must be DONE, the over_err toast shown and no "just" phrase spoken.
        activity.keikagoCheck.setChecked(true);

        activity.countButton.performClick();
        Device.at(activity, 240000 - 250);

        assertEquals(MainActivity.KEIKAGO_STATUS_DONE, activity.keikagoStatus);
        assertEquals(activity.getString(R.string.over_err), ShadowToast.getTextOfLatestToast());
        assertTrue(Device.spoken().stream().noneMatch(text -> text.contains("just")));
    }

    @Test
    public void eachHistoryKeepsItsNewestHundredEntries() {
        MainActivity activity = Device.launch(true).get();
        // The date's millisecond part grows with i, so the text dates order the rows from 'old 0',
        // the oldest, to 'old 99'.
        for (int i = 0; i < 100; i++) {
            activity.db.execSQL("insert into kankaku_table (hour,minute,second,kankaku_str,date) values (?,?,?,?,?)",
                    new Object[]{"", "", String.valueOf(i), "old " + i, String.format("2000/01/01 00:00:00.%03d", i)});
        }

        activity.kanMinuteEdit.setText("2");
        // Start adds one row to the full table; the count must stay 100 with only 'old 0', the
        // oldest, gone.
        Device.press(activity.startStopButton);

        assertEquals(100, MainScreenTest.rows(activity, "kankaku_table"));
        assertEquals(0, MainScreenTest.cell(activity, "select count(*) from kankaku_table where kankaku_str = 'old 0'"));
        assertEquals(1, MainScreenTest.cell(activity, "select count(*) from kankaku_table where kankaku_str = 'old 1'"));
    }

    @Test
    public void fieldCorrectionsDropOneLeadingZeroAndReadEmptyAsZero() {
        assertEquals("5", MainActivity.stripLeadingZero("05"));
        assertEquals("", MainActivity.stripLeadingZero("0"));
        assertEquals("", MainActivity.stripLeadingZero("00"));
        assertEquals("1", MainActivity.stripLeadingZero("012"));
        assertEquals("12", MainActivity.stripLeadingZero("12"));
        // zeroIfEmpty gives "0" for both empty and null input.
        assertEquals("0", MainActivity.zeroIfEmpty(""));
        assertEquals("0", MainActivity.zeroIfEmpty(null));
    }
}
