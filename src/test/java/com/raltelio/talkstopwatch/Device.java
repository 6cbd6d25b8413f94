/*
 * Test helper shared by every screen test. launch builds MainActivity, answers its voice-data
 * check with a pass and, if asked, makes the default locale available; ready then reports the
 * speech engine initialised and the beep loaded. press, runFor and at drive the screen. runFor and
 * at move startCal instead of waiting, and each lets one looper millisecond run so the display
 * updates.
 */
package com.raltelio.talkstopwatch;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * The device's part, which Robolectric does not play by itself: the answer to the TTS data check,
 * the TTS engine's init and the beep's load. Also a finger on the buttons.
 */
final class Device {
    /**
     * Static helpers only; never instantiated.
     */
    private Device() {
    }

    /** Starts MainActivity as the launcher does; with a voice for the language or without. */
    static ActivityController<MainActivity> launch(boolean voiceInstalled) {
        // Robolectric's media volume starts at 0; a phone in use has it up.
        ((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE))
                .setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        // setup() runs create through resume, so the voice-data check has already been started for
        // a result.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ShadowActivity screen = shadowOf(activity);
        Intent check = screen.getNextStartedActivityForResult().intent;
        // The check is answered with CHECK_VOICE_DATA_PASS and an empty data Intent.
        screen.receiveResult(check, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, new Intent());
        // Availability is added before ready, so it is in place when the init callback runs;
        // without it the screen opens ttsdialogActivity, as MainScreenTest checks.
        if (voiceInstalled) {
            ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        }
        ready(activity.soundPool);
        return controller;
    }

    /** Reports the newest TTS engine initialised and the beep loaded into the given pool. */
    static void ready(SoundPool beep) {
        // Uses the newest TextToSpeech instance, so this must follow the creation of the engine
        // meant; the beep is reported loaded for R.raw.pi with success.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        shadowOf(beep).notifyResourceLoaded(R.raw.pi, true);
    }

    /** Everything the newest TTS engine (the newest screen's or service's) has spoken. */
    static List<String> spoken() {
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
    }

    /** Presses a button that acts on touch. */
    static void press(View button) {
        // A down event then an up event at (0, 0) with times 0, because these buttons react to
        // touch events rather than to clicks.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    /** Moves the running clock forward by moving its start back, then lets one display tick run. */
    static void runFor(MainActivity activity, long millis) {
        // Moving startCal back by millis makes the run millis longer without waiting; the 1 ms
        // idle lets a display tick draw it.
        activity.startCal.setTimeInMillis(activity.startCal.getTimeInMillis() - millis);
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
    }

    /** Sets the running clock to show the given time, then lets one display tick run. */
    static void at(MainActivity activity, long millis) {
        // startCal is set so that the time since it plus pausedElapsed equals millis: with
        // pausedElapsed 5000 and millis 7000 it lands 2000 ms before now.
        activity.startCal.setTimeInMillis(System.currentTimeMillis() + activity.pausedElapsed - millis);
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
    }

}
