/*
 * Drives settingActivity, testService and ttsdialogActivity under Robolectric. Values are seeded
 * into the application's default SharedPreferences before open() builds the screen, click() runs a
 * preference's click listener directly, and the Intents it starts are read back in order from the
 * activity's shadow. For the test buttons, the recorded intent builds testService, Device.ready
 * gets its soundPool, and the main looper is idled so queued speech runs before Device.spoken() is
 * compared. The dialog test reads the stored flag back from ttsdialog_table through
 * MyDatabaseHelper.
 */
package com.raltelio.talkstopwatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void summariesFollowTheValuesAndTheSecondsAreCorrected() {
        // Seeded before open() so the screen reads them: "05" comes back as "5" and "0" as "1",
        // and both summaries add the unit, singular for 1.
        prefs().edit().putString("keikago_kankaku", "05").putString("countstart_suu", "0").commit();
        settingActivity settings = open();

        assertEquals("5", text(settings, "keikago_kankaku"));
        assertEquals("5 seconds", settings.findPreference("keikago_kankaku").getSummary().toString());
        assertEquals("1", text(settings, "countstart_suu"));
        assertEquals("1 second", settings.findPreference("countstart_suu").getSummary().toString());
        assertEquals("1.2.5", settings.findPreference("version").getSummary().toString());

        ((EditTextPreference) settings.findPreference("keikago_kankaku")).setText("");
        ((EditTextPreference) settings.findPreference("kankaku_mae")).setText("Now");

        // Clearing keikago_kankaku stores "1" rather than an empty value, while a plain text
        // preference such as kankaku_mae shows its text as the summary.
        assertEquals("1", prefs().getString("keikago_kankaku", null));
        assertEquals("1 second", settings.findPreference("keikago_kankaku").getSummary().toString());
        assertEquals("Now", settings.findPreference("kankaku_mae").getSummary().toString());
    }

    @Test
    public void testButtonsSpeakTheSamplesThroughTestService() {
        settingActivity settings = open();
        String time = "12 hours 34 minutes 56 seconds";
        List<List<String>> samples = Arrays.asList(
                Arrays.asList(" " + time + " passed"),
                Arrays.asList("just " + time + " "),
                Arrays.asList(" " + time + " was exceeded"),
                Arrays.asList("Countdown", "5", "4", "3", "2", "1"),
                Arrays.asList("5", "4", "3", "2", "1", "Start"));
        // keys[i] pairs with samples.get(i): the five buttons speak the interval, after-elapsed,
        // exceeded, countdown and count-to-start samples, all built on the same time text.
        String[] keys = {"kankaku_test", "keikago_test", "keikago_tyo_test", "count_test", "countstart_test"};
        for (int i = 0; i < keys.length; i++) {
            click(settings, keys[i]);
            Intent started = shadowOf(settings).getNextStartedService();

            // startCommand(0, 1) passes no flags and start id 1; idling 10 s of looper time then
            // lets every queued phrase of the sample play out.
            testService service = Robolectric.buildService(testService.class, started).create().startCommand(0, 1).get();
            Device.ready(service.soundPool);
            ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);

            assertEquals(samples.get(i), Device.spoken());
        }
    }

    @Test
    public void countdownTestWaitsTwoSecondsAfterItsPhrase() {
        settingActivity settings = open();
        click(settings, "count_test");
        testService service = Robolectric.buildService(testService.class, shadowOf(settings).getNextStartedService())
                .create().startCommand(0, 1).get();
        Device.ready(service.soundPool);

        // Only the phrase is heard after 1.5 s, and by 2.5 s the first number follows, which
        // places the first count between those two marks.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertEquals(Arrays.asList("Countdown"), Device.spoken());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(Arrays.asList("Countdown", "5"), Device.spoken());
    }

    @Test
    public void linksOpenTheTtsSetupTheStorePageAndTheMails() {
        settingActivity settings = open();

        // getNextStartedActivity takes intents off a queue, so each check must directly follow its
        // click.
        click(settings, "ttsdialog_open");
        assertEquals(ttsdialogActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        click(settings, "app_hyouka_open");
        assertEquals("https://play.google.com/store/apps/details?id=com.raltelio.talkstopwatch",
                shadowOf(settings).getNextStartedActivity().getDataString());
        // Opening the store page also sets hyouka_flg to 1 in the default preferences.
        assertEquals(1, prefs().getInt("hyouka_flg", 0));
        click(settings, "hyouka_miss_open");
        assertMail(shadowOf(settings).getNextStartedActivity(), "Typo report Talk Stopwatch");
        click(settings, "hyouka_fugu_open");
        assertMail(shadowOf(settings).getNextStartedActivity(), "Bug report Talk Stopwatch");
    }

    @Test
    public void ttsDialogShowsItsLinkOpensSettingsStoresDoNotShowAgainAndClosesOnBack() {
        ttsdialogActivity screen = Robolectric.buildActivity(ttsdialogActivity.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();

        TextView link = dialog.findViewById(R.id.tts_msg3);
        URLSpan[] urls = ((Spanned) link.getText()).getSpans(0, link.length(), URLSpan.class);
        assertEquals("https://play.google.com/store/apps/details?id=com.google.android.tts", urls[0].getURL());
        assertEquals("1. Install a speech engine that supports it:", ((TextView) dialog.findViewById(R.id.tts_msg2)).getText().toString());
        dialog.findViewById(R.id.tts_msg7).performClick();
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
        ((CheckBox) dialog.findViewById(R.id.tts_checkbox)).setChecked(true);
        // The do-not-show box is ticked before the negative button, and the looper is idled so the
        // dialog's handlers finish before the activity and the database are checked.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(screen.isFinishing());
        Cursor c = new MyDatabaseHelper(screen).getReadableDatabase().rawQuery("select ttsdialog_flg from ttsdialog_table", null);
        assertTrue(c.moveToFirst());
        assertEquals(1, c.getInt(0));
        c.close();

        ttsdialogActivity again = Robolectric.buildActivity(ttsdialogActivity.class).setup().get();
        // A second launch must show the box already ticked, and the back key must then finish the
        // activity.
        assertTrue(((CheckBox) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tts_checkbox)).isChecked());
        ShadowAlertDialog.getLatestAlertDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(again.isFinishing());
    }

    private static void assertMail(Intent mail, String subject) {
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:feedback@mail.example", mail.getDataString());
        assertEquals(subject, mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    private static settingActivity open() {
        // setup() runs the activity through create, start and resume, so preferences are loaded
        // and listeners set before a test looks at them.
        return Robolectric.buildActivity(settingActivity.class).setup().get();
    }

    private static void click(settingActivity settings, String key) {
        // Calls the listener rather than clicking a view, so no layout is needed; a key with no
        // click listener throws NullPointerException here.
        Preference preference = settings.findPreference(key);
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
    }

    private static String text(settingActivity settings, String key) {
        return ((EditTextPreference) settings.findPreference(key)).getText();
    }

    private static SharedPreferences prefs() {
        // The store the first test seeds before open() and reads back after the edits.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }
}
