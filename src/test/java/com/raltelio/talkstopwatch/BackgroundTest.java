/*
 * Robolectric tests of what happens while the main screen is left with the stopwatch running.
 * Leaving sets three alarms, each receiver starts its service, and the services speak, set their
 * next alarms and let go of what they hold. Each test starts a run through Device, moves the
 * stored start (cal1 in time_table) back so the clock sits just before a spoken moment, and pauses
 * the screen. leftRunningAt then clears the alarms set on leaving, so only alarms set by a service
 * are read afterwards. Speech and beep readiness come from Device.ready, and time passes by idling
 * the main looper or by advancing the system clock.
 */
package com.raltelio.talkstopwatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

    @Test
    public void leavingWhileRunningSetsTheAlarmsTheirReceiversStartTheServicesAndReturningCancels() {
        ActivityController<MainActivity> main = Device.launch(true);
        // The run must be going when the screen pauses, or leaving sets no alarms.
        Device.press(main.get().startStopButton);

        main.pause();

        List<String> receivers = new ArrayList<>();
        for (ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            // Each alarm's PendingIntent is read back through its shadow to the class of the
            // receiver it targets.
            receivers.add(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        }
        // One alarm per receiver kind; only membership is checked below, not order.
        assertEquals(3, receivers.size());
        BroadcastReceiver[] wakers = {new kankakuReceiver(), new countReceiver(), new keikagoReceiver()};
        Class<?>[] services = {kankakuService.class, countService.class, keikagoService.class};
        Application app = RuntimeEnvironment.getApplication();
        List<PowerManager.WakeLock> locks = new ArrayList<>();
        // Receivers are called directly with an empty Intent, in the same order as services. Each
        // call must leave a new wake lock and start the service at the same index, which
        // getNextStartedService takes off the started queue in order.
        for (int i = 0; i < wakers.length; i++) {
            assertTrue(receivers.contains(wakers[i].getClass().getName()));
            wakers[i].onReceive(app, new Intent());
            locks.add(ShadowPowerManager.getLatestWakeLock());
            assertEquals(services[i].getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        }
        // A receiver's wake lock only bridges the start of its service, which holds its own.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(21));
        for (PowerManager.WakeLock lock : locks) {
            assertFalse(lock.isHeld());
        }
        // Returning to the screen must cancel all three alarms.
        main.resume();
        assertEquals(0, alarms().getScheduledAlarms().size());
    }

    @Test
    public void intervalServiceSpeaksAtTheBoundaryAndSetsItsNextAlarm() {
        // Clock left at 59750 ms, 250 ms short of the first mark of the default one-minute
        // interval.
        leftRunningAt(59750);

        kankakuService service = Robolectric.buildService(kankakuService.class).create().startCommand(0, 1).get();
        // Device.ready takes service.sp and reports the newest speech engine, the one this service
        // made, initialised.
        Device.ready(service.sp);
        // On a slow machine the boundary may pass while the screen is left; the service then waits
        // out the rest of the minute.
        ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);

        assertEquals(Arrays.asList(" 1 minute passed"), Device.spoken());
        // The service's own next alarm must again target kankakuReceiver; ahead is the gap from
        // the clock after the idle to its trigger time.
        ScheduledAlarm next = alarms().getNextScheduledAlarm();
        assertEquals(kankakuReceiver.class.getName(), shadowOf(next.operation).getSavedIntent().getComponent().getClassName());
        long ahead = next.triggerAtTime - System.currentTimeMillis();
        assertTrue(ahead > 40000 && ahead <= 45500);
    }

    @Test
    public void countdownServiceSpeaksItsPhraseThenTheSecondsToTheTarget() {
        // Clock left at 165900 ms, 14100 ms short of the three-minute default, so the 14
        // one-second steps below run past the mark.
        leftRunningAt(180000 - 12300 - 1800);

        countService service = Robolectric.buildService(countService.class).create().startCommand(0, 1).get();
        Device.ready(service.beepPool);
        for (int second = 0; second < 14; second++) {
            // The service times the count on the real clock: its start moves a second back.
            service.startCal.setTimeInMillis(service.startCal.getTimeInMillis() - 1000);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }

        // The default count of 10 gives the phrase followed by ten numbers; nothing is spoken for
        // 0.
        assertEquals(Arrays.asList("Countdown", "10", "9", "8", "7", "6", "5", "4", "3", "2", "1"), Device.spoken());
    }

    @Test
    public void countdownServiceLetsGoOfItsWakeLockDatabaseAndVoice() {
        // Clock left at 167200 ms, 12800 ms short of the three-minute mark.
        leftRunningAt(180000 - 12300 - 500);
        ServiceController<countService> counting = Robolectric.buildService(countService.class).create().startCommand(0, 1);
        // Read right after the first start, so this is the lock that start took.
        PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();

        // A second start on the same service must release the first start's lock.
        counting.startCommand(0, 2);
        assertFalse(first.isHeld());
        // For the next start the target has already passed.
        counting.get().db.execSQL("update time_table set cal1 = ?", new Object[]{System.currentTimeMillis() - 200000});
        // Destroying the service mid-count is the path that assertLetGo checks.
        counting.destroy();
        assertLetGo(counting.get().db);

        // A fresh service reads the updated row, finds its target already passed, and must still
        // release its lock and close its database.
        countService late = Robolectric.buildService(countService.class).create().startCommand(0, 1).get();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(21));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertFalse(late.db.isOpen());
    }

    @Test
    public void countdownServiceWhoseDatabaseWillNotOpenLetsItsWakeLockGo() {
        // A folder where the database file belongs keeps it from opening.
        RuntimeEnvironment.getApplication().getDatabasePath("mydb.db").mkdirs();

        // Only creation and the first start run; the database fails to open inside them, and the
        // lock must not be left held.
        Robolectric.buildService(countService.class).create().startCommand(0, 1);

        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void countStartServiceLetsGoOfItsWakeLockDatabaseAndVoice() {
        MainActivity activity = Device.launch(true).get();
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        Device.press(activity.countstartButton);
        ServiceController<countstService> counting = Robolectric.buildService(countstService.class).create().startCommand(0, 1);
        PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();

        counting.startCommand(0, 2);
        assertFalse(first.isHeld());
        // For the next start under a second is left.
        counting.get().db.execSQL("update countstart_table set cs_cal1 = ?", new Object[]{System.currentTimeMillis() + 500});
        counting.destroy();
        assertLetGo(counting.get().db);

        countstService late = Robolectric.buildService(countstService.class).create().startCommand(0, 1).get();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(21));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertFalse(late.db.isOpen());
    }

    /** After a service destroyed mid-count: its wake lock, database and voice are let go. */
    private static void assertLetGo(SQLiteDatabase db) {
        // All three checks read the newest wake lock and speech engine, so this must run right
        // after the destroy, before anything else makes new ones.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertFalse(db.isOpen());
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isShutdown());
    }

    @Test
    public void afterElapsedServiceSpeaksTheNoticeAndItsRepeatsUpToTheCount() {
        ActivityController<MainActivity> main = Device.launch(true);
        MainActivity activity = main.get();
        activity.kaisuEdit.setText("2");
        // kaisuEdit set to 2 before the screen is left, so the notice is given at most twice; the
        // clock is left 100 ms before three minutes.
        leftRunningAt(main, 180000 - 100);

        keikagoService service = Robolectric.buildService(keikagoService.class).create().startCommand(0, 1).get();
        Device.ready(service.sp);
        // A millisecond of idle crosses the three-minute mark, so the first notice is given and
        // keikago_cnt becomes 1.
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(activity).getLong("keikago_cnt", 0));
        ScheduledAlarm repeat = alarms().getNextScheduledAlarm();
        assertEquals(keikagoReceiver.class.getName(), shadowOf(repeat.operation).getSavedIntent().getComponent().getClassName());

        // Second start, with id 2; startCal then moves four seconds back and four seconds are
        // idled, so the repeat falls due.
        service.onStartCommand(new Intent(), 0, 2);
        service.startCal.setTimeInMillis(service.startCal.getTimeInMillis() - 4000);
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);

        // The first phrase is the notice at the mark, the second its repeat; with the count of 2
        // reached, keikago_cnt stays at 2 and no further alarm is set.
        assertEquals(Arrays.asList("just 3 minutes ", " 3 minutes was exceeded"), Device.spoken());
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(activity).getLong("keikago_cnt", 0));
        assertEquals(0, alarms().getScheduledAlarms().size());
    }

    /** Starts a run, leaves the screen with the clock at the given time. */
    private static void leftRunningAt(long millis) {
        leftRunningAt(Device.launch(true), millis);
    }

    private static void leftRunningAt(ActivityController<MainActivity> main, long millis) {
        // Pressing start writes the run to time_table; cal1 is then set millis before now, so the
        // stored run reads millis, and the pause sets the alarms.
        Device.press(main.get().startStopButton);
        main.get().db.execSQL("update time_table set cal1 = ?", new Object[]{System.currentTimeMillis() - millis});
        main.pause();
        // The alarms set on leaving are taken off: the services' own alarms are read after.
        while (alarms().getNextScheduledAlarm() != null) {
        }
    }

    private static ShadowAlarmManager alarms() {
        // Shadow of the application's AlarmManager, fetched fresh on each call.
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    }
}
