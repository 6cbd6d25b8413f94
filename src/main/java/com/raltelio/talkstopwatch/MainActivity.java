/*
 * Runs a talking stopwatch screen. A handler redraws elapsed time and the lap line on every tick,
 * then three checks decide whether to speak a countdown, a target-time announcement with optional
 * repeats, or a repeating time announcement, using TextToSpeech plus a tone and vibration. The
 * running time is pausedElapsed plus now minus startCal; the announce methods share scratch fields
 * such as nowCal, remainMs and hours, so they must run after updateDisplay sets nowCal.
 * updateButtons turns the edit fields into millisecond intervals and stores state in SQLite tables
 * and SharedPreferences. onPause saves that state and arms AlarmManager broadcasts ahead of
 * pending announcements; onResume cancels them and restores the screen from the tables.
 */
package com.raltelio.talkstopwatch;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class MainActivity extends AppCompatActivity implements TextToSpeech.OnInitListener {
    // region Field Declarations
    Button countstartButton;
    Button startStopButton;
    Button resetLapButton;
    Button lapViewButton, copyButton;
    Button kanButton, tyoButton, countButton;
    Button volumeButton;
    Button hyoukaButton, atodeButton, fuguButton, missButton, noButton;
    TextView countNameView;
    EditText countSecondEdit;
    EditText kanHourEdit, tyoHourEdit, kanMinuteEdit, tyoMinuteEdit, kanSecondEdit, tyoSecondEdit;
    EditText kaisuEdit;
    CheckBox kankakuCheck, keikagoCheck, countCheck;
    TextView timeView, lapTimeView, lapCountView, lapTitleView;
    /**
     * Drives updateDisplay; started from updateButtons once the clock is running and stopped in
     * onPause.
     */
    DisplayHandler displayHandler = new DisplayHandler();
    /**
     * Runs onKankakuTick twice: once at once from start() and once after countstartRemain ms. The
     * second tick ends the count-start wait and starts the clock.
     */
    KankakuHandler kankakuHandler = new KankakuHandler();
    LinearLayout countstartLayout;
    TextView hyoukaMsgView;
    int countdownSec;
    /**
     * Each flag holds 0 or 1. startStopFlg 1 means the clock is running, and countstartFlg 1 means
     * a count-start wait is under way before it runs. The flags with a sub-screen meaning are
     * stored in preferences so onResume can reopen those screens.
     */
    int startStopFlg, muteFlg, lapFlg, kankakuFlg, keikagoFlg, settingFlg, countFlg, laptimeFlg, countstartFlg;
    int volume, maxVolume;
    long lapNo;
    long lapCount;
    /**
     * startCal is the base instant of the current run. Time is counted from it and added to
     * pausedElapsed, so pausing only needs pausedElapsed to grow and startCal to be reset when the
     * clock runs again.
     */
    Calendar startCal, nowCal;
    Calendar saveCal;
    Calendar countstartStartCal, countstartEndCal;
    /**
     * Countdown length in ms: the count-second field times 1000, or 0 when its box is unchecked,
     * which turns the countdown off.
     */
    private long countInterval;
    int restartFlg;
    /**
     * Repeat period in ms built from the three kan fields by saveTimeState; 0 disables the
     * repeating announcement and its alarm.
     */
    private long kankakuInterval;
    /**
     * Target time in ms from the three tyo fields; 0 disables both the target announcement and the
     * countdown that leads into it.
     */
    private long keikagoInterval;
    long kankakuRemain;
    /**
     * Scratch value shared by announceCount, announceKeikago and scheduleAlarms; each one
     * overwrites it before use, so its value has no meaning between calls.
     */
    long remainMs;
    long elapsedMs;
    long countstartRemain;
    /**
     * The countdown's next number in ms. It is set to countInterval at phase 0, rounded down to
     * whole seconds when the countdown starts late, and lowered by 1000 after each number is
     * spoken.
     */
    private long countRemainBase;
    /**
     * Delay between display ticks in ms. onCreate sets it to 1, so the display is reposted almost
     * at once and the time text refreshes as fast as the message queue allows.
     */
    int tickDelay;
    String announceText;
    String announcePrefix, announceSuffix;
    String lapHistoryText;
    String lapPadding;
    private long prevLapTime;
    private long keikagoIntervalSnapshot = 0;
    /**
     * Elapsed time from the latest display tick; recordLap stores it as the new lap base.
     */
    private long totalElapsed;
    /**
     * Time in ms gathered before the current run. It is saved as the time column and read back in
     * onResume.
     */
    long pausedElapsed;
    ListView lapListView;
    ArrayAdapter lapAdapter;
    String hhText, mmssText, mssText, kankakuBefore, kankakuAfter, keikagoBefore, keikagoAfter, keikagoTyoBefore, keikagoTyoAfter, countBefore, countstartAfter;
    String kankakuStr, keikagoStr, countStr;
    SharedPreferences prefs;
    private static int TTS_CHECK_REQUEST = 1;
    private TextToSpeech tts;
    /**
     * latencyMs (300) is taken off every remaining time, so speech starts that early and ends near
     * the real boundary. announcePhase 0, 1 and 2 track the countdown: not yet placed, waiting for
     * the opening phrase, and speaking numbers.
     */
    int ttsEngineFlg, ttsEnglishFlg, ttsDialogFlg, ttsReady, ttsEnglishMode,
    	latencyMs = 300, keikagoStatus = KEIKAGO_STATUS_ACTIVE, displayStarted = 0, soundLoaded, resumedFlag, announcePhase, volumeDialogShown, hyoukaReady, hyoukaFlag;
    /**
     * keikagoStatus goes from ACTIVE, before the first target announcement, to SPEAKING once one
     * has been spoken and repeats may follow, and to DONE when the repeat count is reached or the
     * target has already passed.
     */
    static final int KEIKAGO_STATUS_ACTIVE = 0;
    static final int KEIKAGO_STATUS_SPEAKING = 1;
    static final int KEIKAGO_STATUS_DONE = 2;
    long hyoukaCount = 0;
    SQLiteDatabase db;
    /**
     * Fixed-width fields ordered from year down to millisecond, so comparing two dates as text
     * matches their time order. The history trimming in saveInputsToDb relies on this for its
     * "date <" deletes.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy'/'MM'/'dd' 'HH':'mm':'ss'.'SSS");
    /**
     * Scratch time parts rewritten by updateDisplay and by both announce builders within one tick;
     * each writer sets all four parts it reads before using them.
     */
    int hours, minutes, seconds, millis;
    /**
     * Parameters passed to every speak call; updateButtons fills in the volume or stream key to
     * match the API level.
     */
    HashMap ttsParams = new HashMap();
    int sdkVersion;
    SeekBar volumeSeekBar;
    boolean notifyVibe, buttonVibe, notifySound;
    SoundPool soundPool;
    int soundId;
    float soundVolume;
    AudioManager audioManager;
    int savedVolume;
    int countstartState;
    long countstartInterval;
    long countstartCount;
    PowerManager powerManager;
    PowerManager.WakeLock wakeLock;
    boolean keepScreenOn;
    /**
     * The hour, minute and second of the last repeating announcement, kept so that later ticks
     * within the same second stay silent.
     */
    int lastAnnounceH, lastAnnounceM, lastAnnounceS;
    long keikagoCount;
    long keikagoCountCalc;
    /**
     * Spacing between target repeats in ms, made by appending "000" to the keikago_kankaku
     * preference, so "4" becomes 4000. It is used as a divisor in announceKeikago.
     */
    int keikagoIntervalMs;
    int debugFlg;
    /**
     * Count kept in preferences; onKankakuTick raises it by one per started run and caps it at
     * 100.
     */
    long rirekiCount;
    AdView adView;
    Globals globals;
    /**
     * Counts kankakuHandler ticks since the count-start wait was restored; the clock starts on the
     * second tick.
     */
    int countstartTicks;
    int countstartSuu;
    int speechOn;
    boolean countstartOn;
    int initDone = 0;
    // endregion
    static public String zeroIfEmpty( String inputStr ) {
        // 入力文字列がnull/空 の場合は"0"を返す
        // inputStr:入力文字列
        // 戻り値:処理後の文字列
        if( inputStr == null ) {
            // nullの場合
            return "0" ;
        } else if( inputStr.length() == 0 ) {
            // 文字がない場合
            return "0" ;
        } else if( inputStr == "" ) {
            // 空の場合
            return "0" ;
        }
        // Non-empty text is returned unchanged, so callers that pass the result to Long.parseLong
        // are covered only for the empty or missing field case.
        return inputStr;
    }
    /**
     * For text starting with "0", only its second character is kept. "05" gives "5", while "0" and
     * "00" give an empty string. Text not starting with "0", such as "12", is returned as it is.
     */
    static public String stripLeadingZero( String inputStr ) {
        // 先頭が"0" の場合は、1文字を削って返す
        // inputStr:入力文字列
        // 戻り値:処理後の文字列
        if( inputStr.length() >= 1 ) {
            // 1文字以上の場合
            if( inputStr.substring(0,1).equals("0") ) {
                // 0で始まっている場合
                if( inputStr.length() == 1 ) {
                    // 1文字の場合
                    inputStr = "" ;
                } else {
                    inputStr = inputStr.substring(1,2) ;
                    // A second zero also clears the result, so a field that holds only zeros ends
                    // up empty.
                    if( inputStr.substring(0,1).equals("0") ) {
                        inputStr = "" ;
                    }
                }
            }
        }
        return inputStr;
    }
    // region Main Display / Timing Handlers
    class DisplayHandler extends Handler {
        /**
         * Cleared by stop(); the next queued tick then does nothing and does not repost, which
         * ends the chain.
         */
        private boolean active;

        /**
         * Calls handleMessage directly, so the first update runs at once on the calling thread
         * before any delayed repost.
         */
        public void start() {
            active = true;
            this.handleMessage(new Message());
        }

        public void stop() {
            active = false;
        }

        @Override
        public void handleMessage(Message msg) {
            // Drops any queued tick first, so calling start() while a tick is pending still leaves
            // a single repeating chain.
            removeMessages(0);

            if (active) {
                updateDisplay();
                sendMessageDelayed(obtainMessage(0), tickDelay);
            }
        }
    }
    /**
     * Splits the elapsed ms into parts by division and modulo, and hours are not wrapped. Example:
     * 3725042 ms gives hours 1, minutes 62 mod 60 = 2, seconds 3725 mod 60 = 5 and millis 42,
     * shown as 01:02:05.042. The hh, mmss and mss strings are kept because saveTimeState stores
     * them and onResume redraws the frozen time from them.
     */
    public void updateDisplay() {
        nowCal = Calendar.getInstance();
        hours = (int) ( (pausedElapsed + nowCal.getTimeInMillis() - startCal.getTimeInMillis()) / 1000L / 60L / 60L);
        minutes = (int) ( (pausedElapsed + nowCal.getTimeInMillis() - startCal.getTimeInMillis()) / 1000L / 60L % 60L);
        seconds = (int) ( (pausedElapsed + nowCal.getTimeInMillis() - startCal.getTimeInMillis()) / 1000L % 60L);
        millis = (int) ( (pausedElapsed + nowCal.getTimeInMillis() - startCal.getTimeInMillis()) % 1000L);
        totalElapsed = pausedElapsed + nowCal.getTimeInMillis() - startCal.getTimeInMillis();

        String formattedstr =
                "<small>" + String.format("%1$02d", hours) + "</small>" +
                        ":" + String.format("%1$02d", minutes) +
                        ":" + String.format("%1$02d", seconds) +
                        "." + "<small>" + String.format("%1$03d", millis) + "</small>";
        hhText = String.format("%1$02d", hours);
        mmssText = ":" + String.format("%1$02d", minutes) + ":" + String.format("%1$02d", seconds) + ".";
        mssText = String.format("%1$03d", millis);
        Spanned formattedtext = Html.fromHtml(formattedstr);
        this.timeView.setText(formattedtext);

        // With laps on, the lap line shows time since prevLapTime in the same format, labelled
        // with the lap number that recordLap will use next.
        if (lapFlg == 1) {
            hours = (int) ((totalElapsed - prevLapTime) / 1000L / 60L / 60L);
            minutes = (int) ((totalElapsed - prevLapTime) / 1000L / 60L % 60L);
            seconds = (int) ((totalElapsed - prevLapTime) / 1000L % 60L);
            millis = (int) ((totalElapsed - prevLapTime) % 1000L);
            lapCountView.setText(String.valueOf(lapNo) + " ");
            lapTitleView.setText(getString(R.string.laptitle));
            formattedstr =
                    "<small>" + String.format("%1$02d", hours) + "</small>" +
                            ":" + String.format("%1$02d", minutes) +
                            ":" + String.format("%1$02d", seconds) +
                            "." + "<small>" + String.format("%1$03d", millis) + "</small>";
            formattedtext = Html.fromHtml(formattedstr);
            lapTimeView.setText(formattedtext);
        }

        // Order matters: announceKankaku reads announcePhase and keikagoStatus as the first two
        // checks left them on this tick, so it stays quiet while countdown numbers are pending or
        // a target announcement is active.
        announceCount();
        announceKeikago();
        announceKankaku();
    }
    /**
     * Needs both a countdown and a target, status ACTIVE, and either vibration on or a nonzero,
     * unmuted volume. Trace with target 180000, countInterval 10000 and latency 300: at 167700
     * elapsed, phase 1 reaches 0 and speaks the opening phrase. At 169700 it speaks 10, and then
     * each second down to 1 at 178700, after which the base is 0 and nothing more is said.
     */
    public void announceCount() {
        if (keikagoStatus == KEIKAGO_STATUS_ACTIVE) {
            if (countInterval != 0L && keikagoInterval != 0L) {
                if (notifyVibe
                        || (volume != 0 && muteFlg == 0)
                        ) {

                    if (keikagoStatus == KEIKAGO_STATUS_ACTIVE) {
                        // 経過時間(ms)
                        elapsedMs = pausedElapsed + nowCal.getTimeInMillis()
                                - startCal.getTimeInMillis();
                        // Time left until the target, in ms, with the latency taken off on the
                        // next line.
                        remainMs = keikagoInterval - this.elapsedMs;
                        // 遅延を差し引く
                        remainMs = remainMs - latencyMs;

                        // Phase 0 appears on the first check after a start or resume, because
                        // onKankakuTick and onResume reset it.
                        if (announcePhase == 0) {
                            countRemainBase = countInterval;
                        }
                        if (announcePhase == 0 && countRemainBase == countInterval) {
                            // Too little time is left for the opening phrase plus the full count
                            // (countInterval + 2000 ms), so the count begins at the current whole
                            // second and skips the phrase.
                            if (remainMs < countRemainBase + 2000) {
                                if (remainMs < 0) {
                                    countRemainBase = 0L;
                                } else {
                                    // Rounds down to whole seconds: 5700 ms left gives a base of
                                    // 5000, and the remaining 700 ms is waited before 5 is spoken.
                                    countRemainBase = (long) (Math.floor(remainMs / 1000) * (1000));
                                }
                                announcePhase = 2; // 最後の秒読み
                                remainMs = remainMs - countRemainBase;
                            } else {
                                // Enough time remains; remainMs now measures the time until the
                                // opening phrase, 2000 ms ahead of the first number.
                                announcePhase = 1;
                                remainMs = remainMs - countRemainBase - 2000;
                            }
                        } else if (announcePhase == 1) {
                            remainMs = remainMs - countRemainBase - 2000;
                        } else {
                            remainMs = remainMs - countRemainBase;
                        }
                    }
                    // Nothing is spoken once the base reaches 0. Speech waits for both TTS and the
                    // tone to be ready, and a missed tick simply fires on a later one.
                    if (remainMs <= 0 && countRemainBase > 0) {
                        if (ttsReady == 1 && soundLoaded == 1) {

                            countdownSec = (int) (countRemainBase / 1000L);
                            this.announcePrefix = "";
                            this.announceSuffix = "";
                            this.announceText = "";

                            // Phase 2 speaks only the number, and phase 1 speaks only the prefix,
                            // which comes from preferences or, in English fallback mode, from
                            // globals.
                            if (announcePhase == 2) {
                                this.announceText = String.format("%1$01d", countdownSec);
                            } else {
                                if (ttsEnglishMode == 0) {
                                    this.announcePrefix = countBefore;
                                } else {
                                    this.announcePrefix = globals.countdownLabel;
                                }
                            }
                            this.speakCountAnnounce();
                            // 次のアナウンスで使うため、1秒減らす
                            if (announcePhase == 2) {
                                // Readies the next number one second lower, so the next tick waits
                                // until 1000 ms less remain.
                                countRemainBase = countRemainBase - 1000;
                            }
                            // After the opening phrase the count goes straight to numbers,
                            // starting from the full countInterval base.
                            announcePhase = 2;
                        }
                    }
                }
            }
        }
    }
    /**
     * Runs until status is DONE. The first announcement comes latencyMs before the target; later
     * ones follow every keikagoIntervalMs. Each one speaks the target time itself, not the current
     * time, and adds a suffix saying the target has passed.
     */
    public void announceKeikago() {
        if (keikagoStatus != KEIKAGO_STATUS_DONE) {
            if (keikagoInterval != 0L) {
            if (notifyVibe
                    || (volume != 0 && muteFlg == 0)
                    ) {

                // Before the first announcement, the remaining time is simply the target minus
                // elapsed time.
                if (keikagoStatus == KEIKAGO_STATUS_ACTIVE) {
                    // 経過時間(ms)
                    elapsedMs = pausedElapsed + nowCal.getTimeInMillis()
                            - startCal.getTimeInMillis();
                    remainMs = keikagoInterval - this.elapsedMs;
                    // 遅延を差し引く
                    remainMs = remainMs - latencyMs;
                } else {
                    // A repeat is due only after elapsed time passes keikagoInterval +
                    // keikagoIntervalMs × (keikagoCount − 1). Before that remainMs is forced
                    // to 1, which keeps a second announcement out of the same window while the
                    // modulo remainder is still at or below 0.
                    if ( keikagoInterval + (keikagoIntervalMs * (keikagoCount-1)) <= pausedElapsed + nowCal.getTimeInMillis() - startCal.getTimeInMillis() ) {
                        // Example with target 180000 and spacing 4000 after one announcement: at
                        // 183700 elapsed the remainder 3700 gives 300 - 300 = 0, so the second one
                        // speaks. The gate then moves to 184000, and the third comes at 187700.
                        elapsedMs = (pausedElapsed + nowCal.getTimeInMillis() - startCal.getTimeInMillis() - keikagoInterval) % keikagoIntervalMs;
                        remainMs = keikagoIntervalMs - this.elapsedMs;
                        // 遅延を差し引く
                        remainMs = remainMs - latencyMs;
                    } else {
                        remainMs = 1;
                    }
                }
                // The status and count change only when speech is ready, so a tick without TTS
                // leaves the announcement pending for the next tick.
                if (remainMs <= 0) {
                    if (ttsReady == 1 && soundLoaded == 1) {
                        // SPEAKING also silences announceKankaku from now until status becomes
                        // DONE.
                        keikagoStatus = KEIKAGO_STATUS_SPEAKING;
                        keikagoCount++;

                        // The parts come from the target itself. For 3723000 ms they are 1 hour, 2
                        // minutes and 3 seconds, and zero parts are left out of the spoken text.
                        hours = (int) ( keikagoInterval / 1000L / 60L / 60L);
                        minutes = (int) ( keikagoInterval / 1000L / 60L % 60L);
                        seconds = (int) ( keikagoInterval / 1000L % 60L);
                        announcePrefix = "";
                        announceSuffix = "";
                        announceText = "";
                        if (hours != 0) {
                            if (ttsEnglishMode == 0) {
                                announceText = String.format("%1$01d", hours) + getString(R.string.jikan);
                                // fukusuu_flg "2" picks one of three resource suffixes: one for
                                // exactly 1, one for 2 to 4, and one for 5 and up (so 21 takes the
                                // last). "1" adds a single plural suffix above 1, and any other
                                // value adds none. The minute and second parts and announceKankaku
                                // follow the same rule.
                                if ( getString(R.string.fukusuu_flg).equals("2") ) {
                                    if ( hours == 1 ) {
                                        announceText += getString(R.string.jikan1);
                                    } else if ( hours >= 2 && hours <= 4 ) {
                                        announceText += getString(R.string.jikan2);
                                    } else {
                                        announceText += getString(R.string.jikan5);
                                    }
                                } else if ( getString(R.string.fukusuu_flg).equals("1") ) {
                                    if ( hours > 1 ) {
                                        announceText += getString(R.string.fukusu);
                                    }
                                }
                            } else {
                                announceText = String.format("%1$01d", hours) + globals.hourSuffix;
                                if (hours > 1) {
                                    announceText += globals.pluralS;
                                }
                            }
                        }
                        if (minutes != 0) {
                            if (announceText != "") {
                                announceText = announceText + " ";
                            }
                            if (ttsEnglishMode == 0) {
                                announceText += String.format("%1$01d", minutes) + getString(R.string.fun);
                                if ( getString(R.string.fukusuu_flg).equals("2") ) {
                                    if ( minutes == 1 ) {
                                        announceText += getString(R.string.fun1);
                                    } else if ( minutes >= 2 && minutes <= 4 ) {
                                        announceText += getString(R.string.fun2);
                                    } else {
                                        announceText += getString(R.string.fun5);
                                    }
                                } else if ( getString(R.string.fukusuu_flg).equals("1") ) {
                                    if ( minutes > 1 ) {
                                        announceText += getString(R.string.fukusu);
                                    }
                                }
                            } else {
                                announceText += String.format("%1$01d", minutes) + globals.minuteSuffix;
                                if (minutes > 1) {
                                    announceText += globals.pluralS;
                                }
                            }
                        }
                        if (seconds != 0) {
                            if (announceText != "") {
                                announceText = announceText + " ";
                            }
                            if (ttsEnglishMode == 0) {
                                announceText += String.format("%1$01d", seconds) + getString(R.string.byou);
                                if ( getString(R.string.fukusuu_flg).equals("2") ) {
                                    if ( seconds == 1 ) {
                                        announceText += getString(R.string.byou1);
                                    } else if ( seconds >= 2 && seconds <= 4 ) {
                                        announceText += getString(R.string.byou2);
                                    } else {
                                        announceText += getString(R.string.byou5);
                                    }
                                } else if ( getString(R.string.fukusuu_flg).equals("1") ) {
                                    if ( seconds > 1 ) {
                                        announceText += getString(R.string.fukusu);
                                    }
                                }
                            } else {
                                announceText += String.format("%1$01d", seconds) + globals.secondSuffix;
                                if (seconds > 1) {
                                    announceText += globals.pluralS;
                                }
                            }
                        }
                        // From the second announcement on, the over-time phrases or the English
                        // exceeded word are used; the first one uses the plain target phrases or
                        // the English just word.
                        if ( keikagoCount >= 2 ) {
                            if (ttsEnglishMode == 0) {
                                announcePrefix = keikagoTyoBefore;
                                announceSuffix = keikagoTyoAfter;
                            } else {
                                announceSuffix = globals.exceededWord;
                            }
                        } else {
                            // Only the first announcement relabels the button to its stop label.
                            tyoButton.setText(getString(R.string.notify_stop));
                            if (ttsEnglishMode == 0) {
                                announcePrefix = keikagoBefore;
                                announceSuffix = keikagoAfter;
                            } else {
                                announcePrefix = globals.justWord;
                            }
                        }

                        this.speakKeikagoAnnounce();

                        // The count field is read on each announcement, and empty or 0 means no
                        // limit. With 3 in the field, status becomes DONE right after the third
                        // announcement and the button label changes.
                        if (Long.parseLong(zeroIfEmpty(kaisuEdit.getText().toString())) != 0
                                && keikagoCount >= Long.parseLong(zeroIfEmpty(kaisuEdit.getText().toString())) ) {
                            keikagoStatus = KEIKAGO_STATUS_DONE;
                            tyoButton.setText(getString(R.string.rireki));	//ボタンの表記を変更する
                        }
                    }
                }
            }
        }
    }
    }
    /**
     * Skipped while countdown numbers are still due (phase 2 with a positive base) or while a
     * target announcement is active. It speaks in the last latencyMs before each multiple of
     * kankakuInterval.
     */
    public void announceKankaku() {
        if ( (announcePhase != 2 || (announcePhase == 2 && countRemainBase <= 0)) && keikagoStatus != KEIKAGO_STATUS_SPEAKING ) {
            if (kankakuInterval != 0L) {
                if (notifyVibe
                        || (volume != 0 && muteFlg == 0)
                        ) {
                    // 経過時間(ms)
                    elapsedMs = (pausedElapsed + nowCal.getTimeInMillis()
                            - startCal.getTimeInMillis()) % kankakuInterval;
                    // Time left to the next multiple. Example with 60000: at 119700 elapsed the
                    // remainder is 59700, so 300 - 300 = 0 and the announcement fires.
                    kankakuRemain = kankakuInterval - this.elapsedMs;
                    // 遅延を差し引く
                    kankakuRemain = kankakuRemain - latencyMs;
                    // The spoken time is taken 200 + latencyMs ahead. At 119700 that gives 120200,
                    // which reads as 2 minutes 0 seconds, the boundary about to be reached, rather
                    // than 1:59.
                    hours = (int) ((pausedElapsed + nowCal.getTimeInMillis() + 200L + latencyMs - startCal.getTimeInMillis()) / 1000L / 60L / 60L);
                    minutes = (int) ((pausedElapsed + nowCal.getTimeInMillis() + 200L + latencyMs - startCal.getTimeInMillis()) / 1000L / 60L % 60L);
                    seconds = (int) ((pausedElapsed + nowCal.getTimeInMillis() + 200L + latencyMs - startCal.getTimeInMillis()) / 1000L % 60L);
                    // 前回アナウンスした時刻と同じ秒の場合は読み上げない
                    if (!(lastAnnounceH == hours && lastAnnounceM == minutes && lastAnnounceS == seconds)) {
                        if ((kankakuRemain <= 0) ) {
                            if ( ttsReady == 1 && soundLoaded == 1 ) {
                                // The spoken second is remembered. kankakuRemain stays at or below
                                // 0 for about latencyMs while the display ticks every tickDelay
                                // ms, and the check above lets only the first of those ticks speak.
                                lastAnnounceH = hours;
                                lastAnnounceM = minutes;
                                lastAnnounceS = seconds;
                                // Zero parts are left out, so the example above speaks only the
                                // minutes.
                                this.announceText = "";
                                if (hours != 0) {
                                    if (this.ttsEnglishMode == 0) {
                                        this.announceText = String.format("%1$01d", hours) + getString(R.string.jikan);
                                        if ( getString(R.string.fukusuu_flg).equals("2") ) {
                                            if ( hours == 1 ) {
                                                announceText += getString(R.string.jikan1);
                                            } else if ( hours >= 2 && hours <= 4 ) {
                                                announceText += getString(R.string.jikan2);
                                            } else {
                                                announceText += getString(R.string.jikan5);
                                            }
                                        } else if ( getString(R.string.fukusuu_flg).equals("1") ) {
                                            if ( hours > 1 ) {
                                                announceText += getString(R.string.fukusu);
                                            }
                                        }
                                    } else {
                                        this.announceText = String.format("%1$01d", hours) + globals.hourSuffix;
                                        if (hours > 1) {
                                            this.announceText += globals.pluralS;
                                        }
                                    }
                                }
                                if (minutes != 0) {
                                    if (this.announceText != "") {
                                        this.announceText = this.announceText + " ";
                                    }
                                    if (this.ttsEnglishMode == 0) {
                                        this.announceText += String.format("%1$01d", minutes) + getString(R.string.fun);
                                        if ( getString(R.string.fukusuu_flg).equals("2") ) {
                                            if ( minutes == 1 ) {
                                                announceText += getString(R.string.fun1);
                                            } else if ( minutes >= 2 && minutes <= 4 ) {
                                                announceText += getString(R.string.fun2);
                                            } else {
                                                announceText += getString(R.string.fun5);
                                            }
                                        } else if ( getString(R.string.fukusuu_flg).equals("1") ) {
                                            if ( minutes > 1 ) {
                                                announceText += getString(R.string.fukusu);
                                            }
                                        }
                                    } else {
                                        this.announceText += String.format("%1$01d", minutes) + globals.minuteSuffix;
                                        if (minutes > 1) {
                                            this.announceText += globals.pluralS;
                                        }
                                    }
                                }
                                if (seconds != 0) {
                                    if (this.announceText != "") {
                                        this.announceText = this.announceText + " ";
                                    }
                                    if (this.ttsEnglishMode == 0) {
                                        this.announceText += String.format("%1$01d", seconds) + getString(R.string.byou);
                                        if ( getString(R.string.fukusuu_flg).equals("2") ) {
                                            if ( seconds == 1 ) {
                                                announceText += getString(R.string.byou1);
                                            } else if ( seconds >= 2 && seconds <= 4 ) {
                                                announceText += getString(R.string.byou2);
                                            } else {
                                                announceText += getString(R.string.byou5);
                                            }
                                        } else if ( getString(R.string.fukusuu_flg).equals("1") ) {
                                            if ( seconds > 1 ) {
                                                announceText += getString(R.string.fukusu);
                                            }
                                        }
                                    } else {
                                        this.announceText += String.format("%1$01d", seconds) + globals.secondSuffix;
                                        if (seconds > 1) {
                                            this.announceText += globals.pluralS;
                                        }
                                    }
                                }
                                // Japanese-mode text is wrapped in the stored prefix and suffix;
                                // English fallback appends a word from globals.
                                if (this.ttsEnglishMode == 0) {
                                    this.announceText = kankakuBefore + " " + this.announceText + " " + kankakuAfter;
                                } else {
                                    this.announceText += globals.emptyText;
                                }
                                this.speakAnnounce();
                            }
                        }
                    }
                }
            }
        }
    }
    // endregion
    public void onKankakuTick() {
        // Called by kankakuHandler. The first call, from start(), only raises the tick count; the
        // second, after countstartRemain ms, ends the count-start wait and starts the clock.
        countstartTicks++;
        if (countstartTicks >= 2 ) {
            startCal.setTimeInMillis(countstartEndCal.getTimeInMillis());
            // The run is based on this moment, so time added during the count-start wait is not
            // counted; pausedElapsed carries what came before.
            startCal = Calendar.getInstance();
            startStopFlg = 1;

            countstartFlg = 0;

            // Resets the countdown so announceCount places it against the new run.
            announcePhase = 0;
            rirekiCount++;
            if (rirekiCount > 100) {
                rirekiCount = 100;
            }
            saveRirekiCount();

            // Repeat counting starts again for the new run unless the target is already finished.
            if ( keikagoStatus != KEIKAGO_STATUS_DONE ) {
                keikagoCount = 0;
            }

            // checkOverTime saves the parsed intervals and may mark the target DONE before
            // updateButtons chooses the button labels and the notification and starts the display.
            checkOverTime();
            updateButtons();

            // Stops this handler, so no third tick follows.
            kankakuHandler.stop();
        }
    }
    // region Countstart / Timing Handlers
    private CountstartHandler countstartHandler = new CountstartHandler();

    /**
     * Same self-reposting pattern as DisplayHandler, but it calls onCountstartTick every
     * countstartInterval ms until that method stops it.
     */
    class CountstartHandler extends Handler {
        private boolean active;

        public void start() {
            active = true;
            this.handleMessage(new Message());
        }

        public void stop() {
            active = false;
        }

        @Override
        public void handleMessage(Message msg) {
            removeMessages(0);

            if (active) {
                onCountstartTick();
                sendMessageDelayed(obtainMessage(0), countstartInterval);
            }
        }
    }

    /**
     * countstartCount starts at -1 in onCreate. The first tick, run at once by start(), brings it
     * to 0; the next, after 4000 or 8000 ms, brings it to 1, which enables the button and stops
     * the handler. By then onResume has set countstartSuu for the label.
     */
    public void onCountstartTick() {
        countstartCount += 1;
        if (countstartCount >= 1 ) {

            countstartState = 1;		// スタート状態

            countstartButton.setEnabled(true);
            // The text is white only when the media stream, the app volume and the mute state all
            // allow speech; otherwise it is gray.
            countstartButton.setText(String.valueOf(countstartSuu) + getString(R.string.countstart));
            if ( ((AudioManager) getSystemService(Context.AUDIO_SERVICE))
                    .getStreamVolume(AudioManager.STREAM_MUSIC) != 0
                    && volume != 0
                    && muteFlg != 1 ) {
                countstartButton.setTextColor( Color.WHITE ) ;
            } else {
                countstartButton.setTextColor( Color.GRAY ) ;
            }

            countstartHandler.stop();
        }
    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Sets up views, default preferences, listeners, the tone and the TTS check. The database
        // is opened and closed here; onResume opens it again.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        debugFlg = 0;

        // The application object also holds the English words the announcements use in fallback
        // mode.
        globals = (Globals) getApplication();

        globals.initialize();

        adView = (AdView) this.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        // 開発版（デバッグ用）はCM非表示
        if ( debugFlg == 1) {
            adView.setVisibility(View.GONE);
            View v = findViewById(R.id.cm_layout);
            v.setVisibility(View.GONE);
        }

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        // 初起動時に初期値を設定する
        if( prefs.getString("tts_speed", "") == "" ) {
            // An empty tts_speed marks a first launch. It seeds the speech speed that every speak
            // method parses, turns the tone on and leaves keep-screen off.
            editor.putString("tts_speed", getString(R.string.tts_speed_entv3)).commit() ;
            editor.putBoolean("notify_sound", true).commit() ;
            editor.putBoolean("Keep_screen_flg", false).commit() ;
        }
        // Missing prefixes and suffixes are seeded from string resources; updateButtons reads all
        // of them again before any announcement runs.
        kankakuBefore = prefs.getString("kankaku_mae", "null");
        if( kankakuBefore == "null" ) {
            editor.putString("kankaku_mae", getString(R.string.kankaku_mae_def)).commit() ;
        }
        kankakuAfter= prefs.getString("kankaku_ato", "null");
        if( kankakuAfter == "null" ) {
            editor.putString("kankaku_ato", getString(R.string.kankaku_ato_def)).commit() ;
        }
        keikagoBefore = prefs.getString("keikago_mae", "null");
        if( keikagoBefore == "null" ) {
            editor.putString("keikago_mae", getString(R.string.keikago_mae_def)).commit() ;
        }
        keikagoAfter= prefs.getString("keikago_ato", "null");
        if( keikagoAfter == "null" ) {
            editor.putString("keikago_ato", getString(R.string.keikago_ato_def)).commit() ;
        }
        keikagoTyoBefore = prefs.getString("keikago_tyo_mae", "null");
        if( keikagoTyoBefore == "null" ) {
            editor.putString("keikago_tyo_mae", getString(R.string.keikago_tyo_mae_def)).commit() ;
        }
        keikagoTyoAfter= prefs.getString("keikago_tyo_ato", "null");
        if( keikagoTyoAfter == "null" ) {
            editor.putString("keikago_tyo_ato", getString(R.string.keikago_tyo_ato_def)).commit() ;
        }
        // 計号間隔
        String keikagoKankaku = prefs.getString("keikago_kankaku", "null");
        // Repeat spacing defaults to 4 seconds. "0" is raised to "1" because keikagoIntervalMs is
        // used as a modulo divisor in announceKeikago, and a zero divisor would throw.
        if( keikagoKankaku == "null" ) {
            editor.putString("keikago_kankaku", "4").commit() ;	// 4秒間隔
        } else if( keikagoKankaku.equals("0") ){	// 0は無いので
            editor.putString("keikago_kankaku", "1").commit() ;
        }
        // カウントダウンメッセージ前
        countBefore = prefs.getString("count_mae", "null");
        if( countBefore == "null" ) {
            editor.putString("count_mae", getString(R.string.countdown)).commit() ;
        }
        // The count-start number defaults to 10 with the feature on; "0" is raised to "1".
        if( prefs.getString("countstart_suu", "null") == "null" ) {
            editor.putString("countstart_suu", "10").commit() ;
            editor.putBoolean("countstart_on", true).commit() ;
        } else if( prefs.getString("countstart_suu", "null").equals("0") ){
            editor.putString("countstart_suu", "1").commit() ;
        }
        // カウントスタートメッセージ後
        countstartAfter= prefs.getString("countstart_ato", "null");
        if( countstartAfter == "null" ) {
            editor.putString("countstart_ato", getString(R.string.countstart_ato_def)).commit() ;
        }
        // These two are read again in updateButtons and onResume, so later changes in settings
        // take effect there.
        notifySound = prefs.getBoolean("notify_sound", false);
        notifyVibe =  prefs.getBoolean("notify_vibe", false);
        buttonVibe =  prefs.getBoolean("button_vibe", false);
        ttsEngineFlg = 1;
        restartFlg = 0;
        startStopFlg = 0;
        countstartFlg = 0;
        muteFlg = 0;
        kankakuFlg = 0;
        keikagoFlg = 0;
        settingFlg = 0;
        lapFlg = 0;
        lapNo = 1;
        totalElapsed = 0;
        prevLapTime = 0;

        pausedElapsed = 0L;
        // The clock starts stopped with nothing accumulated; the delay of 1 makes the display
        // refresh almost continuously.
        tickDelay = 1;
        rirekiCount = 0;

        // Gives startCal a value so updateDisplay and saveTimeState can read it before any run has
        // started.
        startCal = Calendar.getInstance();
        timeView = (TextView) findViewById(R.id.t_hhmmssmss);
        lapTimeView = (TextView) findViewById(R.id.t_lap_hhmmssmss);
        lapCountView = (TextView) findViewById(R.id.t_lap_suu);
        lapTitleView = (TextView) findViewById(R.id.t_lap_lap);
        lapViewButton = (Button)findViewById(R.id.lap_view_button);
        copyButton = (Button)findViewById(R.id.copy_button);

        kankakuCheck = (CheckBox) findViewById(R.id.kankaku_checkbox);
        keikagoCheck = (CheckBox) findViewById(R.id.keikago_checkbox);
        countCheck = (CheckBox) findViewById(R.id.count_checkbox);
        kanHourEdit = (EditText) findViewById(R.id.e_hh_kan);
        kanMinuteEdit = (EditText) findViewById(R.id.e_mm_kan);
        kanSecondEdit = (EditText) findViewById(R.id.e_ss_kan);
        tyoHourEdit = (EditText) findViewById(R.id.e_hh_tyo);
        tyoMinuteEdit = (EditText) findViewById(R.id.e_mm_tyo);
        tyoSecondEdit = (EditText) findViewById(R.id.e_ss_tyo);
        kaisuEdit = (EditText) findViewById(R.id.e_kaisu_tyo);
        countNameView = (TextView)findViewById(R.id.count_name);
        if ( getString(R.string.language_str).equals("spanish")) {
            countNameView.setTextSize(12f);
        }
        countSecondEdit = (EditText) findViewById(R.id.e_ss_count);
        kanButton = (Button) findViewById(R.id.kan_button);
        tyoButton = (Button) findViewById(R.id.tyo_button);
        countButton = (Button) findViewById(R.id.count_button);
        startStopButton = (Button) findViewById(R.id.start_stop_button);
        countstartButton = (Button) findViewById(R.id.countstart_button);
        countstartState = 0;
        countstartButton.setEnabled(false);
        countstartButton.setTextColor(Color.GRAY);
        // A resource picks 4000 or 8000 ms before the count-start button becomes usable; see
        // onCountstartTick.
        if ( getString(R.string.speech_jun).equals("0")) {
            countstartInterval = 4000;
        } else {
            countstartInterval = 8000;
        }
        // -1 means the immediate first tick only reaches 0, so the button waits one full interval.
        countstartCount = -1;
        countstartHandler.start();

        countstartLayout = (LinearLayout) findViewById(R.id.countstart_space);
        resetLapButton = (Button) findViewById(R.id.reset_lap_button);
        volumeButton = (Button) findViewById(R.id.volume_button);
        volumeSeekBar = (SeekBar) findViewById(R.id.volume_seekBar);

        lapTimeView.setVisibility( View.GONE ) ;
        lapCountView.setVisibility( View.GONE ) ;
        lapTitleView.setVisibility( View.GONE ) ;

        lapViewButton.setVisibility( View.GONE ) ;
        copyButton.setVisibility( View.GONE ) ;

        // API Level 判定
        sdkVersion = Build.VERSION.SDK_INT;

        // 画面サイズの取得
        Display disp = getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        disp.getMetrics(metrics);
        int outWidthPixels = metrics.widthPixels;

        // Screens at least 720 pixels wide get larger time text and a larger list row layout.
        if( outWidthPixels >= 720) {
            timeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40.0f);
            lapTimeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24.0f);
            lapCountView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24.0f);
            lapTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24.0f);
        }

        lapListView = (ListView) findViewById(R.id.lv_lap_split);
        if( outWidthPixels >= 720) {
            lapAdapter = new ArrayAdapter<String>(this, R.layout.list_item2);
        } else {
            lapAdapter = new ArrayAdapter<String>(this, R.layout.list_item);
        }
        lapListView.setAdapter(lapAdapter);

        String hhStr = "<small>" + getString(R.string.hh) + "</small>";
        hhStr += getString(R.string.mmss);
        hhStr += "<small>" + getString(R.string.mss) + "</small>";
        this.hhText = getString(R.string.hh);
        this.mmssText = getString(R.string.mmss);
        this.mssText = getString(R.string.mss);
        Spanned hhtext = Html.fromHtml(hhStr);
        timeView.setText(hhtext);
        // Default durations: 1 minute for the repeat, 3 minutes for the target and 10 seconds for
        // the countdown. onResume replaces them with the newest history rows if any exist.
        kanMinuteEdit.setText("1");
        tyoMinuteEdit.setText("3");
        countSecondEdit.setText("10");
        // The same asset font is loaded for each time view; the lap title uses it only when the
        // lap_moji_flg resource is "0".
        timeView.setTypeface(Typeface.createFromAsset(this.getAssets(), "DSEG7ClassicMini-Light.ttf"));
        lapTimeView.setTypeface(Typeface.createFromAsset(this.getAssets(), "DSEG7ClassicMini-Light.ttf"));
        lapCountView.setTypeface(Typeface.createFromAsset(this.getAssets(), "DSEG7ClassicMini-Light.ttf"));
        if ( getString(R.string.lap_moji_flg).equals("0")) {
            lapTitleView.setTypeface(Typeface.createFromAsset(this.getAssets(), "DSEG7ClassicMini-Light.ttf"));
        }

        // Before Honeycomb the spacer views are hidden and the edit fields get plain white
        // backgrounds.
        if ( sdkVersion < Build.VERSION_CODES.HONEYCOMB ) {
            View v;
            v = findViewById(R.id.yohaku1);
            v.setVisibility(View.GONE);
            v = findViewById(R.id.yohaku2);
            v.setVisibility(View.GONE);
            v = findViewById(R.id.yohaku3);
            v.setVisibility(View.GONE);
            kanHourEdit.setBackgroundColor(Color.WHITE);
            kanMinuteEdit.setBackgroundColor(Color.WHITE);
            kanSecondEdit.setBackgroundColor(Color.WHITE);
            tyoHourEdit.setBackgroundColor(Color.WHITE);
            tyoMinuteEdit.setBackgroundColor(Color.WHITE);
            tyoSecondEdit.setBackgroundColor(Color.WHITE);
            kaisuEdit.setBackgroundColor(Color.WHITE);
            countSecondEdit.setBackgroundColor(Color.WHITE);
        }

        // Volume scale: before Honeycomb it is in music stream steps and is written straight to
        // the stream; later it is 0 to 100 and becomes a ratio for TTS and the tone. A stream
        // level from 1 to 5 brings up a warning toast.
        if ( sdkVersion < Build.VERSION_CODES.HONEYCOMB ) {
            AudioManager audioManage =
                    (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            maxVolume = audioManage.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            volumeSeekBar.setMax(maxVolume) ;
        } else {
            maxVolume = 100 ;
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
            AudioManager audioManage =
                    (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            int curVolume = audioManage.getStreamVolume(AudioManager.STREAM_MUSIC) ;
            if( curVolume != 0 && curVolume <= 5 ) {
                Toast toast = Toast.makeText(this, getString(R.string.music_min), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }
        // The app volume starts at the top of its scale and the seek bar matches it.
        volume = maxVolume;

        volumeSeekBar.setProgress(volume);

        MyDatabaseHelper helper = new MyDatabaseHelper(
                getApplicationContext());
        // If the database cannot be opened, creation stops here, before TTS, the tone and all
        // listeners are set up.
        try {
            db = helper.getWritableDatabase();
        } catch (SQLiteException e) {
            return ;
        }

        // Each sub-screen flag is cleared and stored, because onResume reopens any screen whose
        // stored flag is 1.
        kankakuFlg = 0;
        saveKankakuFlag() ;

        keikagoFlg = 0;
        saveKeikagoFlag() ;

        countFlg = 0;
        saveCountFlag() ;

        laptimeFlg = 0;
        saveLapFlag() ;

        settingFlg = 0;
        saveSettingFlag() ;
        ttsDialogFlg = 0;

        // If several rows exist, the last one read decides ttsDialogFlg.
        Cursor c = db.rawQuery("select * from ttsdialog_table" , null);
        if (c.moveToFirst()) {
            do {
                ttsDialogFlg = c.getInt(c.getColumnIndex("ttsdialog_flg"));
            } while (c.moveToNext());
        }
        c.close();

        // The handle is closed here and opened again in onResume, which runs next.
        db.close();

        // The engine's data check replies in onActivityResult, which creates the TTS object. If no
        // activity handles the check, TTS is created here instead, marked as not usable for the
        // normal engine, and the notice is offered.
        Intent intent = new Intent();
        intent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
        try {
            startActivityForResult(intent, TTS_CHECK_REQUEST);
        } catch (ActivityNotFoundException e) {
            tts = new TextToSpeech(this, this);
            ttsEngineFlg = 0;
            ttsEnglishFlg = 0;
            showTtsDialog();
            ttsReady = 1;
        }

        // One stream at a time for the tone. Each announce method waits until soundLoaded is 1.
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        soundId = soundPool.load(this, R.raw.pi, 1);
        soundLoaded = 0;
        sdkVersion = Build.VERSION.SDK_INT;

        // Before Froyo there is no load callback, so the tone counts as loaded at once.
        if( sdkVersion >= Build.VERSION_CODES.FROYO) {
            soundPool.setOnLoadCompleteListener(new MainSoundLoadListener(this));
        } else {
            soundLoaded = 1;        	// 読み込み完了とする
        }

        // Each listener gets this activity and works on its fields and methods.
        startStopButton.setOnTouchListener(
                new StopwatchTouchListener(this));
        countstartButton.setOnTouchListener(
                new CountStartTouchListener( this)) ;
        resetLapButton.setOnTouchListener(
                new MainStartStopTouchListener( this)) ;

        kanButton.setOnClickListener(
                new MainKankakuClickListener( this ));
        tyoButton.setOnClickListener(
                new MainKeikagoClickListener( this ));
        countButton.setOnClickListener(
                new MainCountClickListener( this ));

        lapViewButton.setOnClickListener(
                new MainLapClickListener( this ));
        copyButton.setOnClickListener(
                new MainCopyTimeClickListener( this ));

        volumeButton.setOnClickListener(
                new MuteButtonListener( this ));
        volumeSeekBar.setOnSeekBarChangeListener(
                new MainSeekBarListener( this )
        );

        kanHourEdit.addTextChangedListener(
                new FirstFieldWatcher( this )
        );
        kanMinuteEdit.addTextChangedListener(
                new SecondFieldWatcher( this )
        );
        kanSecondEdit.addTextChangedListener(
                new ThirdFieldWatcher( this )
        );
        tyoHourEdit.addTextChangedListener(
                new FourthFieldWatcher( this )
        );
        tyoMinuteEdit.addTextChangedListener(
                new FifthFieldWatcher( this )
        );
        tyoSecondEdit.addTextChangedListener(
                new SixthFieldWatcher( this )
        );
        kaisuEdit.addTextChangedListener(
                new FocusAdvanceWatcher( this )
        );
        countSecondEdit.addTextChangedListener(
                new ClearFocusWatcher( this )
        );

        kanHourEdit.setOnFocusChangeListener(
                new FirstFieldFocusListener( this )
        );
        kanMinuteEdit.setOnFocusChangeListener(
                new SecondFieldFocusListener( this)
        );
        kanSecondEdit.setOnFocusChangeListener(
                new ThirdFieldFocusListener( this )
        );
        tyoHourEdit.setOnFocusChangeListener(
                new FourthFieldFocusListener( this )
        );
        tyoMinuteEdit.setOnFocusChangeListener(
                new FifthFieldFocusListener( this )
        );
        tyoSecondEdit.setOnFocusChangeListener(
                new SixthFieldFocusListener( this )
        );
        kaisuEdit.setOnFocusChangeListener(
                new SeventhFieldFocusListener( this )
        );
        countSecondEdit.setOnFocusChangeListener(
                new EighthFieldFocusListener( this)
        );

        // Checkbox listeners are added last, after the edits have their starting values.
        kankakuCheck.setOnCheckedChangeListener(
                new PrimaryToggleListener( this ));
        keikagoCheck.setOnCheckedChangeListener(
                new SecondaryToggleListener( this ));
        countCheck.setOnCheckedChangeListener(
                new TertiaryToggleListener( this ));

    }
    // region Text-to-Speech Initialization & Callbacks
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both outcomes create the TTS object, whose onInit finishes the setup.
        if (requestCode == TTS_CHECK_REQUEST) {
            // A failed voice data check clears the engine and English flags, may show the notice,
            // and marks speech ready before init completes.
            if (resultCode != TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
                ttsEngineFlg = 0;
                ttsEnglishFlg = 0;
                showTtsDialog();
                ttsReady = 1;
                tts = new TextToSpeech(this, this);
            } else {
                tts = new TextToSpeech(this, this);
            }
        }
    }
    // Implements TextToSpeech.OnInitListener.
    @Override
    public void onInit(int status) {
        // status can be either TextToSpeech.SUCCESS or TextToSpeech.ERROR.
        if (status == TextToSpeech.SUCCESS) {
            // Starts from the device locale and uses it when the engine supports it.
            Locale ttsLocale = Locale.getDefault();

            // 英語版の場合は英語で読み上げる
            if ( getString(R.string.language_str).equals("english")
                    && !ttsLocale.getLanguage().equals(Locale.ENGLISH.getLanguage()) ) {
                // The English build speaks English even when the device language is something
                // else.
                ttsLocale = Locale.ENGLISH;
            }

            // isLanguageAvailable returns 0 or more for a supported language, country or variant,
            // and a negative value when the language is missing or unsupported.
            int available = tts.isLanguageAvailable(ttsLocale);
            if (available >= 0) {
                tts.setLanguage(ttsLocale);
            } else {
                // Falls back to English. ttsEnglishMode 1 makes every announce builder use the
                // words from globals instead of the string resources.
                Locale englishLocale = Locale.ENGLISH;
                if (tts.isLanguageAvailable(englishLocale) >= TextToSpeech.LANG_AVAILABLE ) {
                    tts.setLanguage(englishLocale) ;
                    ttsEnglishMode = 1;
                    ttsEnglishFlg = 1 ;
                } else {
                    ttsEnglishFlg = 0 ;
                }
                ttsEngineFlg = 0 ;
                showTtsDialog() ;

            }
        }
        // Set whatever the status, so the announce methods go ahead even after an init error.
        ttsReady = 1;
    }
    /**
     * Does nothing once ttsDialogFlg is nonzero. The TTS flags are written to preferences before
     * the notice screen is started.
     */
    private void showTtsDialog() {
        if ( ttsDialogFlg == 0 ) {
            saveTtsFlags();
            Intent intent = new Intent();
            intent.setClassName("com.raltelio.talkstopwatch", "com.raltelio.talkstopwatch.ttsdialogActivity");
            startActivity(intent);
        }
    }

    /**
     * Speaks announceText for the repeating announcement, then plays the tone and vibrates, each
     * according to its own setting.
     */
    private void speakAnnounce() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String speedText;
        float speed;
        // From Honeycomb on, the rate comes from the tts_speed preference, which onCreate seeds on
        // first launch; an empty value would make parseFloat throw.
        if( sdkVersion >= Build.VERSION_CODES.HONEYCOMB ) {
            speedText = prefs.getString("tts_speed", "");
            speed = Float.parseFloat(speedText);
            tts.setSpeechRate(speed);
        }
        // QUEUE_FLUSH cuts off anything still being spoken, so a new announcement replaces an
        // unfinished one.
        if( muteFlg == 0 )
            tts.speak(announceText,
                    TextToSpeech.QUEUE_FLUSH, ttsParams );
        // play(sound, left, right, priority, loop 0 = once, rate 1 = normal speed) at the volume
        // worked out in updateButtons.
        if (notifySound
                && muteFlg == 0
                ) {
            soundPool.play(
                    soundId,
                    soundVolume,
                    soundVolume,
                    0,
                    0,
                    1);
        }
        if (notifyVibe) {
            Vibrator vibrator =
                    (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
            // Waits latencyMs - 100 = 200 ms, then buzzes 500, pauses 100 and buzzes 500; -1 means
            // no repeat. Target announcements buzz three times and countdown steps once, so each
            // kind can be told apart by feel.
            long[] pattern = { latencyMs -100, 500, 100, 500};
            vibrator.vibrate(pattern,-1);
        }
        if ( debugFlg == 1 ) {
            Toast.makeText( MainActivity.this,  this.announceText, Toast.LENGTH_LONG).show();	// 間隔調整チェックのため
        }
    }
    /**
     * Same output path as speakAnnounce, with prefix, text and suffix joined by spaces.
     */
    private void speakKeikagoAnnounce() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String speedText;
        float speed;
        if( sdkVersion >= Build.VERSION_CODES.HONEYCOMB ) {
            speedText = prefs.getString("tts_speed", "");
            speed = Float.parseFloat(speedText);
            tts.setSpeechRate(speed);
        }
        // Muting silences speech and the tone; vibration follows only its own setting.
        if( muteFlg == 0 )
            tts.speak(announcePrefix + " " + announceText + " " + announceSuffix,
                    TextToSpeech.QUEUE_FLUSH, ttsParams );
        if (notifySound
                && muteFlg == 0
                ) {
            soundPool.play(
                    soundId,
                    soundVolume,
                    soundVolume,
                    0,
                    0,
                    1);
        }
        if (notifyVibe) {
            Vibrator vibrator =
                    (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
            // Three buzzes mark a target announcement.
            long[] pattern = { latencyMs -100, 500, 100, 500
                    , 100, 500
            };
            vibrator.vibrate(pattern,-1);
        }
        if ( debugFlg == 1 ) {
            Toast.makeText( MainActivity.this,  this.announcePrefix + " " + this.announceText + " " + this.announceSuffix, Toast.LENGTH_LONG).show();	// 間隔調整チェックのため
        }
    }
    /**
     * Joins without spaces; in each countdown phase only one of prefix and text holds anything.
     */
    private void speakCountAnnounce() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        float speed;
        String speedText ;
        if( sdkVersion >= Build.VERSION_CODES.HONEYCOMB ) {
            speedText = prefs.getString("tts_speed", "");
            speed = Float.parseFloat(speedText);
            tts.setSpeechRate(speed);
        }
        // A single buzz per countdown step.
        if( muteFlg == 0 )
            tts.speak(announcePrefix + announceText + announceSuffix,
                    TextToSpeech.QUEUE_FLUSH, ttsParams );
        if (notifySound
                && muteFlg == 0
                ) {
            soundPool.play(
                    soundId,
                    soundVolume,
                    soundVolume,
                    0,
                    0,
                    1);
        }
        if (notifyVibe) {
            Vibrator vibrator =
                    (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
            long[] pattern = { latencyMs -100, 500
            };
            vibrator.vibrate(pattern,-1);
        }
    }
    // endregion
    // region Edit Field Navigation
    final void commitEdits() {
        // 各入力エディットからフォーカスを外す
        kanHourEdit.clearFocus();
        // Takes focus from every duration field, so each ends without focus before the values are
        // parsed.
        kanMinuteEdit.clearFocus();
        kanSecondEdit.clearFocus();
        tyoHourEdit.clearFocus();
        tyoMinuteEdit.clearFocus();
        tyoSecondEdit.clearFocus();
        kaisuEdit.clearFocus();
        // Focus is moved to the last field and then cleared, so no field keeps it.
        countSecondEdit.requestFocus();
        countSecondEdit.clearFocus();
        // resumedFlag is 1 from onResume until updateButtons resets it; only outside that window
        // is the keyboard hidden.
        if ( resumedFlag != 1 ) {
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(countSecondEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
    // endregion
    // region Time Updates & Announcements
    final void updateButtons() {
        // Applies the current settings after a start, a count-start or a restore. It parses and
        // stores the intervals, records history, sets volumes, reloads the spoken phrases, picks
        // the notification and starts the display when running.
        lapViewButton.setVisibility( View.GONE ) ;
        copyButton.setVisibility( View.GONE ) ;
        if ( lapFlg == 1 ) {
            lapTimeView.setVisibility( View.VISIBLE ) ;
            lapCountView.setVisibility( View.VISIBLE ) ;
            lapTitleView.setVisibility( View.VISIBLE ) ;
        }
        // スタートストップボタンは（中止）の表示にする
        startStopButton.setText( getString(R.string.stop) );
        // スタート状態の場合
        if ( startStopFlg == 1 ) {
            // While running, the second button records laps and the count button is enabled.
            resetLapButton.setText( getString(R.string.lap) );
            countButton.setText( getString(R.string.henkou) );
            if ( getString(R.string.language_str).equals("russian")) {
                countButton.setTextSize(11f);
            }
            countButton.setEnabled(true);
            countButton.setTextColor( Color.WHITE ) ;
        }
        // The button label follows the target status restored or reached so far.
        if ( keikagoStatus == KEIKAGO_STATUS_SPEAKING
        ) {
            tyoButton.setText(getString(R.string.notify_stop));	//ボタンの表記を変更する
        } else {
            tyoButton.setText(getString(R.string.rireki));	//ボタンの表記を変更する
        }
        // saveTimeState parses the edit fields into the three intervals that every announce check
        // reads, so it must run before the display starts.
        keikagoIntervalSnapshot = keikagoInterval;
        saveTimeState();

        // Each start moves the current settings to the top of their history tables.
        saveInputsToDb() ;


        // 効果音と読み上げの音量を設定する
        sdkVersion = Build.VERSION.SDK_INT;
        // From Honeycomb on, the 0 to 100 volume becomes a 0 to 1 ratio for both the tone and
        // speech. Example: volume 50 gives 0.5 for the tone and the string "0.5" for speech.
        if( sdkVersion >= Build.VERSION_CODES.HONEYCOMB ) {
            double volumeRatio = volume/100.0;
            if ( volumeRatio == 0 ) {
                this.soundVolume = 0f;
            } else if ( volumeRatio <= 20.0) {
                if ( volumeRatio <= 10.0) {
                    // Float.parseFloat accepts a trailing f, so "0.5f" parses as 0.5.
                    this.soundVolume = Float.parseFloat( String.valueOf(volumeRatio)+"f");
                } else {
                    this.soundVolume = Float.parseFloat( String.valueOf(volumeRatio)+"f") + 0.2f;
                }
            }else {
                this.soundVolume = Float.parseFloat( String.valueOf(volumeRatio)+"f") + 0.3f;
            }
            String volumeStr = String.valueOf(volumeRatio);
            // KEY_PARAM_VOLUME takes a 0–1 value, passed to every speak call.
            ttsParams.put(TextToSpeech.Engine.KEY_PARAM_VOLUME, volumeStr);
        } else {
            // Before Honeycomb the music stream level is saved in savedVolume and then set to the
            // app volume; onPause writes the saved level back.
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            this.soundVolume = 1.0f;
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
            ttsParams.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_MUSIC));
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        notifySound = prefs.getBoolean("notify_sound", false);
        notifyVibe = prefs.getBoolean("notify_vibe", false);
        kankakuBefore = prefs.getString("kankaku_mae", "");
        kankakuAfter = prefs.getString("kankaku_ato", "");
        keikagoBefore = prefs.getString("keikago_mae", "");
        keikagoAfter = prefs.getString("keikago_ato", "");
        keikagoTyoBefore = prefs.getString("keikago_tyo_mae", "");
        keikagoTyoAfter = prefs.getString("keikago_tyo_ato", "");
        countBefore = prefs.getString("count_mae", "");
        // Appending "000" turns a seconds setting into ms: "4" becomes 4000. "3" is the fallback
        // when the key is missing.
        keikagoIntervalMs = Integer.parseInt( prefs.getString( "keikago_kankaku", "3") + "000" );

        resumedFlag = 0;
        // The ongoing notification shows only while something can be heard or felt and an
        // announcement is still pending: a repeat period is set, or a target is set and not DONE.
        if ( (notifyVibe
        ) || ( volume != 0 && muteFlg == 0)
        ) {
            if ( kankakuInterval == 0 && ( keikagoInterval == 0 || keikagoStatus == KEIKAGO_STATUS_DONE) ) {
                cancelNotification();
            } else {
                showNotification();
            }
        } else {
            cancelNotification();
        }

        // displayStarted stops repeat calls from restarting the handler; onPause clears it.
        if ( startStopFlg == 1 ) {
            if ( displayStarted == 0 ) {
                displayHandler.start();
            }
            displayStarted = 1;
        }
    }
    /**
     * Commits the edits, stores the intervals and then checks whether the target is already behind
     * the clock. Example: a target of 60000 with 90000 elapsed gives 60000 <= 89700, so the status
     * becomes DONE and a toast explains it.
     */
    final void checkOverTime() {
        // 各入力エディットからフォーカスを外す
        commitEdits() ;

        saveTimeState() ;
        nowCal = Calendar.getInstance();
        elapsedMs = pausedElapsed + nowCal.getTimeInMillis()
                - startCal.getTimeInMillis() ;
        // During the count-start wait, time is counted from the count-start's own start instead of
        // startCal.
        if( countstartFlg == 1 ) {
            elapsedMs = (pausedElapsed + nowCal.getTimeInMillis()
                    - countstartStartCal.getTimeInMillis()) ;
        }

        // 経過時間がすでに計号時間を超えている場合は、計号アナウンスを終了扱いにする
        if ( keikagoInterval != 0 ) {
            if ( keikagoInterval <= this.elapsedMs - latencyMs) {
                keikagoStatus = KEIKAGO_STATUS_DONE;
                if ( notifyVibe
                        || (volume != 0 && muteFlg == 0)
                        ) {
                    Toast.makeText( MainActivity.this, getString( R.string.over_err ), Toast.LENGTH_LONG).show();
                    tyoButton.setText(getString(R.string.rireki));	//ボタンの表記を変更する
                }
            }
        }
    }
    // endregion
    // region Alarm Scheduling
    private void scheduleAlarms() {
        // Runs from onPause. While the clock runs or a count-start is pending, and output is
        // possible, it re-arms up to three RTC_WAKEUP alarms, each 15000 ms before its event.
        // Otherwise it cancels them, except once right after onResume restored a running clock
        // (restartFlg 1).
        if ( ( startStopFlg == 1 || countstartFlg == 1 )
                &&
                (
                        notifyVibe
                                || (volume != 0 && muteFlg == 0)
                )

                ) {
            // Clears all three alarms and services first, so only the alarms armed below remain.
            cancelAlarms() ; // 先に解除してから、下で登録しなおす
            // No repeat alarm is armed while a target announcement is active, matching the check
            // in announceKankaku.
            if (kankakuInterval != 0L && keikagoStatus != KEIKAGO_STATUS_SPEAKING ) {
                Intent intent = new Intent(this, kankakuReceiver.class);
                nowCal = Calendar.getInstance();
                // Position within the current repeat period. Example: period 60000 with 130000
                // elapsed gives 10000, so 50000 - 15000 = 35000 ms until the alarm.
                elapsedMs = (pausedElapsed + nowCal.getTimeInMillis() -
                        startCal.getTimeInMillis()) % kankakuInterval;

                if( countstartFlg == 1 ) {
                    elapsedMs = pausedElapsed % kankakuInterval ;
                }
                // Less than 15 s to go fires the alarm at once.
                kankakuRemain = kankakuInterval - elapsedMs - 15000;
                if ( kankakuRemain < 0 ) {
                    kankakuRemain = 0;
                }
                // カウントスタート中の場合、カウントスタートの終了時刻を基準にする
                if ( countstartFlg == 1
                        && kankakuRemain > 0
                        ) {
                    // During the count-start wait the delay also covers the time until the
                    // count-start ends.
                    kankakuRemain = kankakuRemain + countstartEndCal.getTimeInMillis() - nowCal.getTimeInMillis();
                }

                prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("kannkaku_speech_flg", true).commit();

                // Request code 0, the receiver class and flags 0 identify the alarm, so
                // cancelAlarms can rebuild an equal PendingIntent and cancel it.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, 0);
                AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                alarmManager.cancel(pendingIntent);
                stopService( new Intent(this, kankakuService.class) );
                // KitKat以上は正確なアラームを使う
                if (sdkVersion < Build.VERSION_CODES.KITKAT) {
                    // From KitKat on, set() may be delayed by the system, so setExact keeps the
                    // announcement timing.
                    alarmManager.set(AlarmManager.RTC_WAKEUP, nowCal.getTimeInMillis() +  kankakuRemain , pendingIntent);
                } else {
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, nowCal.getTimeInMillis() +  kankakuRemain , pendingIntent);
                }
            }
            // A countdown alarm is armed only while the target has not been announced yet.
            if (countInterval != 0
                    && keikagoInterval != 0
                    && keikagoStatus == KEIKAGO_STATUS_ACTIVE
            ) {
                // カウントダウン有効な場合
                Intent intent = new Intent(this, countReceiver.class);
                nowCal = Calendar.getInstance(); // 再度取得
                elapsedMs = pausedElapsed + nowCal.getTimeInMillis() - startCal.getTimeInMillis();
                if( countstartFlg == 1 ) {
                    elapsedMs = pausedElapsed ;
                }
                // The due time is the start of the opening phrase: the target minus latency,
                // countInterval and 2000 ms, as in announceCount. Example: target 180000,
                // elapsed 60000 and countInterval 10000 give 107700, or 92700 after the 15000
                // lead.
                remainMs = keikagoInterval - elapsedMs - latencyMs;
                remainMs = remainMs - countInterval - 2000 ;
                // カウントスタート中の場合、カウントスタートの終了時刻を基準にする
                if ( countstartFlg == 1 ) {
                    // During the count-start wait, the time until it ends is added, since elapsed
                    // time then counts only pausedElapsed.
                    remainMs = remainMs + countstartEndCal.getTimeInMillis() - nowCal.getTimeInMillis();
                }
                // The alarm leads the event by 15000 ms; anything closer fires at once.
                if ( remainMs >= 15000 ) {
                    remainMs =  remainMs - 15000 ;
                } else {
                    remainMs = 0 ;
                }
                PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, 0);
                AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                alarmManager.cancel(pendingIntent);
                stopService( new Intent(this, countService.class) );
                // KitKat以上は正確なアラームを使う
                if (sdkVersion < Build.VERSION_CODES.KITKAT) {
                    alarmManager.set(AlarmManager.RTC_WAKEUP, nowCal.getTimeInMillis() +  remainMs, pendingIntent);
                } else {
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, nowCal.getTimeInMillis() +  remainMs, pendingIntent);
                }
            }
            // Arms the next target announcement, first or repeat, until the status is DONE.
            if ( keikagoInterval != 0 && keikagoStatus != KEIKAGO_STATUS_DONE ) {
                // 回数指定の場合
                Intent intent = new Intent(this, keikagoReceiver.class);

                nowCal = Calendar.getInstance(); // 再度取得
                elapsedMs = pausedElapsed + nowCal.getTimeInMillis() - startCal.getTimeInMillis();
                if( countstartFlg == 1 ) {
                    elapsedMs = pausedElapsed ;
                }
                // With no announcement yet, the formula gives the target itself.
                if ( keikagoCount == 0 ) {
                    keikagoCountCalc = 1 ;
                } else {
                    keikagoCountCalc = keikagoCount ;
                }
                // Due time of the next announcement. Example: target 180000, two spoken, spacing
                // 4000 and 150000 elapsed give 34000, and 19000 after the 15000 ms lead.
                remainMs = keikagoInterval + (keikagoIntervalMs * (keikagoCountCalc-1)) - elapsedMs;
                // カウントスタート中の場合、カウントスタートの終了時刻を基準にする
                if ( countstartFlg == 1 ) {
                    remainMs = remainMs + countstartEndCal.getTimeInMillis() - nowCal.getTimeInMillis();
                }
                if ( remainMs >= 15000 ) {
                    remainMs =  remainMs - 15000 ;
                } else {
                    remainMs = 0 ;
                }
                PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, 0);
                AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                alarmManager.cancel(pendingIntent);
                stopService( new Intent(this, keikagoService.class) );
                // KitKat以上は正確なアラームを使う
                if (sdkVersion < Build.VERSION_CODES.KITKAT) {
                    alarmManager.set(AlarmManager.RTC_WAKEUP, nowCal.getTimeInMillis() +  remainMs, pendingIntent);
                } else {
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, nowCal.getTimeInMillis() +  remainMs, pendingIntent);
                }
            }
        } else {
            // restartFlg is used up by a single skip, so the next pause without output cancels the
            // alarms.
            if ( restartFlg == 0) {
                cancelAlarms() ;
            } else {
                restartFlg = 0;
            }
        }
    }
    /**
     * Rebuilds the same three PendingIntents used when arming and cancels each, then stops the
     * matching services.
     */
    final void cancelAlarms() {
        // アラームの解除
        PendingIntent pendingIntent =
                PendingIntent.getBroadcast( this, 0,
                        new Intent(this, countReceiver.class),
                        0);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        stopService( new Intent(this, countService.class) );
        PendingIntent pendingIntent2 =
                PendingIntent.getBroadcast( this, 0,
                        new Intent(this, keikagoReceiver.class),
                        0);
        AlarmManager alarmManager2 = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmManager2.cancel(pendingIntent2);
        stopService( new Intent(this, keikagoService.class) );
        PendingIntent pendingIntent3 =
                PendingIntent.getBroadcast( this, 0,
                        new Intent(this, kankakuReceiver.class),
                        0);
        AlarmManager alarmManager3 = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmManager3.cancel(pendingIntent3);
        stopService( new Intent(this, kankakuService.class) );
    }
    // endregion
    // region Database Persistence
    private void saveInputsToDb() {
        // Keeps three most-recent-first history tables. The row with the same values is deleted
        // and the current values are inserted with a new timestamp, so repeated settings move to
        // the top instead of being stored twice. Each table is then trimmed to its 100 newest
        // rows.
        String sql;
        Cursor c;
        String deleteSql =
                "delete from kankaku_table" +
                        " where hour = ? and  minute = ? and  second = ?";

        db.execSQL(deleteSql, new Object[]{
                kanHourEdit.getText().toString(),
                kanMinuteEdit.getText().toString(),
                kanSecondEdit.getText().toString() });

        // Japanese labels join only the filled fields with unit resources, and an empty result
        // becomes the unset label. Other languages always give HH:MM:SS, such as 00:01:00.
        kankakuStr = "";
        if ( getString(R.string.language_str).equals("japanese") ) {
            if ( kanHourEdit.getText().toString().length() != 0) {
                kankakuStr += kanHourEdit.getText().toString() + getString(R.string.kan_ji);
            }
            if ( kanMinuteEdit.getText().toString().length() != 0) {
                kankakuStr += kanMinuteEdit.getText().toString() + getString(R.string.kan_fun);
            }
            if ( kanSecondEdit.getText().toString().length() != 0) {
                kankakuStr += kanSecondEdit.getText().toString() + getString(R.string.kan_byo);
            }
            if ( kankakuStr.length() == 0 ) {
                kankakuStr = getString(R.string.kan_misetei);
            }
        } else {
            // Empty fields count as 0 here, so the label always has all three parts.
            kankakuStr = String.format("%1$02d", Long.parseLong(zeroIfEmpty(kanHourEdit.getText().toString())))
                    + ":"
                    + String.format("%1$02d", Long.parseLong(zeroIfEmpty(kanMinuteEdit.getText().toString())))
                    + ":"
                    + String.format("%1$02d", Long.parseLong(zeroIfEmpty(kanSecondEdit.getText().toString())));
        }

        // The raw field text is stored so onResume can put it back exactly as typed.
        sql =
                "insert into kankaku_table (hour,minute,second,kankaku_str,date)"
                        + " values (?,?,?,?,?)";
        db.execSQL(sql, new Object[]{
                kanHourEdit.getText().toString(),
                kanMinuteEdit.getText().toString(),
                kanSecondEdit.getText().toString(),
                kankakuStr,
                dateFormat.format( new Date() ) });

        // select date
        c = db.rawQuery("select date from kankaku_table ORDER by date desc limit 100", null);
        // 100件に達した場合は、それより古い分を削除する
        if ( c.getCount() == 100 ) {
            // With 100 rows returned newest first, the last one's date is the cutoff; every
            // strictly older row is deleted. The fixed-width date format makes the text comparison
            // follow time order.
            String date = null;
            if (c.moveToLast()) {
                date = c.getString(c.getColumnIndex("date"));
            }
            if ( date != null ) {
                String deleteSql2 =
                        "delete from kankaku_table where date < '" + date + "'";
                db.execSQL(deleteSql2);
            }
        }
        c.close();

        deleteSql =
                "delete from keikago_table" +
                        " where hour = ? and  minute = ? and  second = ? and  kaisu = ?";
        db.execSQL(deleteSql, new Object[]{
                tyoHourEdit.getText().toString(),
                tyoMinuteEdit.getText().toString(),
                tyoSecondEdit.getText().toString(),
                kaisuEdit.getText().toString() });

        // Same pattern as the kankaku label, with the repeat count added after the time.
        keikagoStr = "";
        if ( getString(R.string.language_str).equals("japanese") ) {
            if ( tyoHourEdit.getText().toString().length() != 0) {
                keikagoStr += tyoHourEdit.getText().toString() + getString(R.string.kan_ji);
            }
            if ( tyoMinuteEdit.getText().toString().length() != 0) {
                keikagoStr += tyoMinuteEdit.getText().toString() + getString(R.string.kan_fun);
            }
            if ( tyoSecondEdit.getText().toString().length() != 0) {
                keikagoStr += tyoSecondEdit.getText().toString() + getString(R.string.kan_byo);
            }
        } else {
            // The trailing space separates the time from the count text added below.
            keikagoStr = String.format("%1$02d", Long.parseLong(zeroIfEmpty(tyoHourEdit.getText().toString()))) + ":"
                    + String.format("%1$02d", Long.parseLong(zeroIfEmpty(tyoMinuteEdit.getText().toString()))) + ":"
                    + String.format("%1$02d", Long.parseLong(zeroIfEmpty(tyoSecondEdit.getText().toString()))) + " ";
        }
        // With fukusuu_flg "2", a count of 1, 2 to 4, or 5 and up each gets its own resource;
        // otherwise one count resource is used.
        if ( kaisuEdit.getText().toString().length() != 0) {
            if ( getString(R.string.fukusuu_flg).equals("2") ) {
                if ( Long.parseLong(zeroIfEmpty(kaisuEdit.getText().toString())) == 1 ) {
                    keikagoStr += kaisuEdit.getText().toString() + getString(R.string.kaisu1);
                } else if ( Long.parseLong(zeroIfEmpty(kaisuEdit.getText().toString())) >= 2
                        && Long.parseLong(zeroIfEmpty(kaisuEdit.getText().toString())) <= 4 ) {
                    keikagoStr += kaisuEdit.getText().toString() + getString(R.string.kaisu2);
                } else {
                    keikagoStr += kaisuEdit.getText().toString() + getString(R.string.kaisu5);
                }
            } else {
                keikagoStr += kaisuEdit.getText().toString() + getString(R.string.kaisu);
            }
        }
        // Only the Japanese path can leave this empty, when all four fields are empty.
        if ( keikagoStr.length() == 0 ) {
            keikagoStr = getString(R.string.kan_misetei);
        }

        sql =
                "insert into keikago_table (hour,minute,second,kaisu,keikago_str,date)"
                        + " values (?,?,?,?,?,?)";
        db.execSQL(sql, new Object[]{
                tyoHourEdit.getText().toString(),
                tyoMinuteEdit.getText().toString(),
                tyoSecondEdit.getText().toString(),
                kaisuEdit.getText().toString(),
                keikagoStr,
                dateFormat.format( new Date() ) });

        // select date
        c = db.rawQuery("select date from keikago_table ORDER by date desc limit 100", null);
        // 100件に達した場合は、それより古い分を削除する
        if ( c.getCount() == 100 ) {
            String date = null;
            if (c.moveToLast()) {
                date = c.getString(c.getColumnIndex("date"));
            }
            if ( date != null ) {
                String deleteSql2 =
                        "delete from keikago_table where date < '" + date + "'";
                db.execSQL(deleteSql2);
            }
        }
        c.close();

        // The countdown history uses one value, so the duplicate delete matches on the second
        // field alone.
        deleteSql =
                "delete from count_table" +
                        " where second = ?";
        db.execSQL(deleteSql, new Object[]{ countSecondEdit.getText().toString() });

        // A plural suffix is added above 1 only when fukusuu_flg is "1".
        countStr = "";
        if ( countSecondEdit.getText().toString().length() != 0) {
            countStr += countSecondEdit.getText().toString() + getString(R.string.byou);

            if ( getString(R.string.fukusuu_flg).equals("1") ) {
                if ( Long.parseLong(zeroIfEmpty(countSecondEdit.getText().toString())) > 1 ) {
                    countStr += getString(R.string.fukusu);
                }
            }
        }
        if ( countStr.length() == 0 ) {
            countStr = getString(R.string.kan_misetei);
        }

        sql =
                "insert into count_table (second,count_str,date)"
                        + " values (?,?,?)";
        db.execSQL(sql, new Object[]{
                countSecondEdit.getText().toString(),
                countStr,
                dateFormat.format( new Date() ) });
        // select date
        c = db.rawQuery("select date from count_table ORDER by date desc limit 100", null);
        // 100件に達した場合は、それより古い分を削除する
        if ( c.getCount() == 100 ) {
            String date = null;
            if (c.moveToLast()) {
                date = c.getString(c.getColumnIndex("date"));
            }
            if ( date != null ) {
                String deleteSql2 =
                        "delete from count_table where date < '" + date + "'";
                db.execSQL(deleteSql2);
            }
        }
        c.close();
    }
    /**
     * Parses the checked fields into ms, with unchecked ones as 0. Example: 0 h, 1 m, 30 s gives
     * 90000. time_table keeps one row, replaced on each call; the repeat count is bound as a
     * parameter and the other values are written into the statement text.
     */
    final void saveTimeState() {
        String sql;
        if ( kankakuCheck.isChecked() ) {
            kankakuInterval = Long.parseLong( zeroIfEmpty( kanHourEdit.getText().toString() ) ) * 60L * 60L * 1000L
                    + Long.parseLong( zeroIfEmpty( kanMinuteEdit.getText().toString() ) ) * 60L * 1000L
                    + Long.parseLong( zeroIfEmpty( kanSecondEdit.getText().toString() ) ) * 1000L;
        } else {
            kankakuInterval = 0;
        }
        if ( keikagoCheck.isChecked() ) {
            keikagoInterval = Long.parseLong( zeroIfEmpty( tyoHourEdit.getText().toString() ) ) * 60L * 60L * 1000L
                    + Long.parseLong( zeroIfEmpty( tyoMinuteEdit.getText().toString() ) ) * 60L * 1000L
                    + Long.parseLong( zeroIfEmpty( tyoSecondEdit.getText().toString() ) ) * 1000L;
        } else {
            keikagoInterval = 0;
        }
        if ( countCheck.isChecked() ) {
            countInterval = Long.parseLong( zeroIfEmpty( countSecondEdit.getText().toString() ) ) * 1000L;
        } else {
            countInterval = 0;
        }

        // During the count-start wait, the stored base is the count-start's end, which is where
        // the clock will start; onResume loads this value into startCal.
        saveCal = Calendar.getInstance();
        if( countstartFlg == 1 ) {
            saveCal.setTimeInMillis(countstartEndCal.getTimeInMillis());
        } else {
            saveCal.setTimeInMillis(startCal.getTimeInMillis());
        }
        // Clears the table so onResume, which reads every row, finds only this state.
        db.execSQL("delete from time_table");
        sql =
                "insert into time_table (start_stop_flg,hh,mmss,mss,cal1,"
                        + "time,kan_time,tyo_time,tyo_kaisu,count_time,volume,volume_mute,lap_flg,keikago_syori_flg,kankaku_chk_flg,keikago_chk_flg,count_chk_flg,"
                        + "zen_lap_time,lap_no)"
                        + " values ("
                        + startStopFlg + ",'"
                        + hhText + "','"
                        + mmssText + "','"
                        + mssText + "',"
                        + saveCal.getTimeInMillis() + ","
                        + pausedElapsed + ","
                        + kankakuInterval + ","
                        + keikagoInterval + ","
                        + "?,"
                        + countInterval + "," + volume + "," + muteFlg + "," + lapFlg + "," + keikagoStatus + ",'"
                        + String.valueOf(kankakuCheck.isChecked()) + "','" + String.valueOf(keikagoCheck.isChecked())+ "','" + String.valueOf(countCheck.isChecked())+ "',"
                        + prevLapTime + ","
                        + lapNo
                        + ")";
        // The checkbox states are stored as the text "true" or "false" and read back with
        // Boolean.valueOf.
        db.execSQL(sql, new Object[]{ kaisuEdit.getText().toString() });
    }
    /**
     * onResume reads this back, so the repeat count survives leaving the screen.
     */
    private void saveKeikagoCount() {
        // 各状態をPreferencesに保存する（フラグ系）
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("keikago_cnt", keikagoCount).commit() ;
    }
    /**
     * This and the three setters below store the flags onResume uses to reopen sub-screens.
     */
    final void saveKankakuFlag() {
        // 各状態をPreferencesに保存する（フラグ系）
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("kankaku_flg", kankakuFlg);
        editor.commit();
    }
    final void saveKeikagoFlag() {
        // 各状態をPreferencesに保存する（フラグ系）
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("keikago_flg", keikagoFlg);
        editor.commit();
    }
    final void saveCountFlag() {
        // 各状態をPreferencesに保存する（フラグ系）
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("count_flg", countFlg);
        editor.commit();
    }
    final void saveLapFlag() {
        // 各状態をPreferencesに保存する（フラグ系）
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("laptime_flg", laptimeFlg);
        editor.commit();
    }
    private void saveSettingFlag() {
        // 設定フラグをPreferencesに保存する（フラグ系）
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("setting_flg", settingFlg);
        editor.commit();
    }
    /**
     * A one-row table: cleared, then rewritten with the current debugFlg.
     */
    private void saveCmFlag() {
        // フラグを保存する
        db.execSQL("delete from cm_flg_table");
        String sql;
        sql =
                "insert into cm_flg_table (cm_flg)"
                        + " values ("
                        + debugFlg
                        + ")";
        db.execSQL(sql);
    }
    /**
     * A one-row table holding the count-start flag and both of its instants; both calendars must
     * already be set, or the call throws.
     */
    final void saveCountstartState() {
        // DB の各状態をクリアする
        db.execSQL("delete from countstart_table");
        String sql;
        sql =
                "insert into countstart_table (countstart_flg,cs_cal,cs_cal1)"
                        + " values ("
                        + countstartFlg
                        + "," + countstartStartCal.getTimeInMillis()
                        + "," + countstartEndCal.getTimeInMillis()
                        + ")";
        db.execSQL(sql);
    }
    /**
     * Saved so the capped count from onKankakuTick outlasts the activity.
     */
    final void saveRirekiCount() {
        // 各状態をPreferencesに保存する（フラグ系）
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("rireki_cmcnt", rirekiCount).commit() ;
    }
    /**
     * Holds the flags showTtsDialog saves before opening its notice screen.
     */
    private void saveTtsFlags() {
        // 各状態をPreferencesに保存する（フラグ系）
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("tts_english_flg", ttsEnglishFlg).commit();
        editor.putInt("tts_engine_flg", ttsEngineFlg).commit();
    }
    // endregion
    // region Lap Recording
    final void recordLap() {
        // ラップタイムを表示して、その上にそのラップタイムを追加する
        lapTimeView.setVisibility( View.VISIBLE ) ;
        // prevLapTime takes the time from the last display tick, so the new lap is measured from
        // that tick.
        lapCountView.setVisibility( View.VISIBLE ) ;
        lapTitleView.setVisibility( View.VISIBLE ) ;
        // From here on updateDisplay draws the lap line from this base.
        prevLapTime = this.totalElapsed ;
        lapFlg = 1 ;
        lapPadding = "" ;
        // Lap 1 has no earlier lap line, so the labels are filled here and the lap time equals the
        // total time. Laps under 10 get four spaces, 10 to 99 get two, and 100 or more get none.
        if ( lapNo == 1 ) {
            lapPadding = "    " ;
            lapCountView.setText(String.valueOf(lapNo) + " ");
            lapTitleView.setText(getString(R.string.laptitle));
            lapTimeView.setText(timeView.getText());
        } else if ( lapNo < 10 ) {
            lapPadding = "    " ;
        } else if ( lapNo < 100 ) {
            lapPadding = "  " ;
        }
        // The line reads: padding, lap number, title, lap time, " - ", total time. For laps after
        // the first, the lap parts come from the display's last tick.
        String lapText = lapPadding
                + lapCountView.getText()
                + lapTitleView.getText()
                + lapTimeView.getText()
                + " - "
                + this.timeView.getText();
        // Inserted at position 0, so the newest lap sits at the top.
        lapAdapter.insert( lapText, 0 ) ;
        lapListView.setAdapter(lapAdapter);

        // ラップタイムをDBに保存する
        String sql = "insert into lap_table (lap_split,date)"
                + " values (?,?)";
        // lapNo is raised only after the line and its database row are written.
        db.execSQL(sql, new Object[]{ lapText, dateFormat.format( new Date() ) });
        lapNo++ ;
    }
    // endregion
    // region Notifications & Vibration
    private void showNotification() {
        // An ongoing notification that reopens this screen when tapped. Its id, the app_name
        // resource, is the one cancelNotification uses.
        CharSequence contextTitle = getString(R.string.app_name);
        CharSequence contextSummary = getString(R.string.notify_summary);
        Intent contextIntent = new Intent(this, MainActivity.class);
        PendingIntent contextPending = PendingIntent.getActivity(this, 0, contextIntent, 0);
        Bitmap large = BitmapFactory.decodeResource(getResources(), R.mipmap.talkstopwatch);
        NotificationCompat.Builder builder = new NotificationCompat.Builder( this.getApplicationContext());
        builder.setContentIntent(contextPending);
        builder.setContentTitle(contextTitle);
        if( sdkVersion < Build.VERSION_CODES.HONEYCOMB ) {
            builder.setSmallIcon(R.mipmap.talkstopwatch);
        } else {
            builder.setSmallIcon(R.mipmap.sb_talkstopwatch);
        }
        builder.setTicker(contextTitle);
        builder.setContentText(contextSummary);
        builder.setLargeIcon(large);
        builder.setWhen(System.currentTimeMillis());
        Notification notice = builder.build();
        // The ongoing flag keeps the notice in place while announcements are pending.
        notice.flags = Notification.FLAG_ONGOING_EVENT;
        // ステータスバーへの通知
        NotificationManager nm =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        nm.notify(R.string.app_name, notice);
    }
    /**
     * Removes the notice posted under the same id by showNotification.
     */
    final void cancelNotification() {
        NotificationManager nm =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        nm.cancel(R.string.app_name);
    }
    /**
     * Calls alternate. A call that finds the flag 0, with the volume on and not muted, sets it to
     * 1 and checks the stream; the next call sets it back to 0 and returns early. A non-cancelable
     * dialog appears only when the media stream is at 0.
     */
    final void checkVolumeZero() {
        // メディア音量が0の場合は、一度だけ確認ダイアログを出す
        if (volumeDialogShown == 0 && muteFlg == 0 && volume != 0) {
            volumeDialogShown = 1;
        } else {
            volumeDialogShown = 0;
            return;
        }
        if (((AudioManager) getSystemService(Context.AUDIO_SERVICE))
                .getStreamVolume(AudioManager.STREAM_MUSIC) == 0 ) {
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
            new AlertDialog.Builder(this)
                    .setTitle( R.string.music_zero_t )
                    // メッセージを設定
                    .setMessage( R.string.music_zero )
                    // OKの設定
                    .setPositiveButton(R.string.ok,
                            new ResetCountListener( this )
                    )
                    .setCancelable(false)
                    .show();
        }
    }
    /**
     * A short 25 ms buzz when button vibration is on.
     */
    final void vibrateButton() {
        if ( buttonVibe ) {
            Vibrator vibrator =
                    (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            long[] pattern = { 0, 25 };
            vibrator.vibrate( pattern, -1 );
        }
    }
    // endregion
    // region Application Lifecycle: OnResume/OnPause/OnRestart/OnBackPressed/etc.
    // Build Menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }
    // Handle Menu Selections
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The settings flag is stored before opening settings, and onResume opens settings again
        // while that stored flag stays 1.
        int id = item.getItemId();
        Uri uri;
        if (id == R.id.action_settings) {
            settingFlg = 1;
            saveSettingFlag();
            startActivity(new Intent(this, settingActivity.class));
            return true;
        } else if (id == R.id.app_hyouka ) {
            // Opening the store link stores hyoukaFlag 1, which ends the back-press counting in
            // onBackPressed.
            uri = Uri.parse( globals.storeUrl ) ;
            Intent intentStore = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intentStore);
            hyoukaFlag = 1;
            saveHyoukaState();
            return true;
        }
        return super.onOptionsItemSelected(item);

    }
    /**
     * Adds each saved lap, newest first, after a line break. lapHistoryText must be set first;
     * concatenating onto null would begin the text with the word null.
     */
    final void loadLapHistory() {
        // 保存されたラップタイムを新しい順に連結する
        Cursor c = db.rawQuery("select * from lap_table ORDER by date desc ", null);

        if (c.moveToFirst()) {
            do {
                String str = c.getString(c.getColumnIndex("lap_split"));
                lapHistoryText += "\n" + str ;
            } while (c.moveToNext());
        }
        c.close();
    }
    /**
     * Shows or hides the count-start button and its space together, by preference.
     */
    final void updateCountstartVisibility() {
        if ( countstartOn ) {
            countstartButton.setVisibility( View.VISIBLE ) ;	// カウントスタートボタンを表示する
            countstartLayout.setVisibility( View.VISIBLE ) ;
        } else {
            countstartButton.setVisibility( View.GONE ) ;	// カウントスタートボタンを隠す
            countstartLayout.setVisibility( View.GONE ) ;
        }
    }
    /**
     * Updates only the lap fields of the single time_table row, leaving the running base
     * untouched. onPause uses it while the clock runs.
     */
    private void refreshTimeRow() {
        long _id = 0;
        Cursor c = db.rawQuery("select * from time_table", null);
        if (c.moveToFirst()) {
            do {
                // _id of the last row read, which is the only row kept by saveTimeState.
                _id = c.getInt(c.getColumnIndex("_id"));
            } while (c.moveToNext());
        }
        c.close();
        String sql = "update time_table" +
                " set lap_flg = " + lapFlg +
                ", zen_lap_time = " + prevLapTime +
                ", lap_no = " + lapNo +
                " where _id = " + _id;
        db.execSQL(sql);
    }
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        // Gives the lap list whatever height the other parts leave. Example: main 1800 minus times
        // 200 and 100, spaces 20 and 20, table 600, button 150 and ad 150 leaves 560.
        super.onWindowFocusChanged(hasFocus);
        int main = findViewById(R.id.main_layout).getHeight() ;
        int timeh1 = findViewById(R.id.t_hhmmssmss).getHeight();
        int timesp = findViewById(R.id.t_space).getHeight();
        int timeh2 = findViewById(R.id.t_lap_hhmmssmss).getHeight();
        int timesp2 = findViewById(R.id.t_space2).getHeight();
        int tableh = findViewById(R.id.table_layout).getHeight();
        int cmh = findViewById(R.id.cm_layout).getHeight();
        int buttonh = findViewById(R.id.start_stop_button).getHeight();
        int h = main - timeh1 - timeh2 - timesp - timesp2 - tableh - buttonh - cmh;
        findViewById(R.id.lv_height).getLayoutParams().height = h;
        findViewById(R.id.lv_height).requestLayout();
    }
    @Override
    public void onResume() {
        // Reopens the database and rebuilds all state from it: the edit fields from history, the
        // clock from time_table, the count-start from its table, and then the lap list. It then
        // reopens any sub-screen whose stored flag is 1.
        super.onResume();

        // 0 while restoring, set to 1 at the end.
        initDone = 0;

        MyDatabaseHelper helper = new MyDatabaseHelper(
                getApplicationContext());
        // Without a database the restore is skipped entirely.
        try {
            db = helper.getWritableDatabase();
        } catch (SQLiteException e) {
            return ;
        }

        // When keep-screen is on, a bright wake lock is held; onPause releases it if the same
        // preference is still on.
        powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);	// 電源管理
        keepScreenOn = prefs.getBoolean("Keep_screen_flg", false);
        if( keepScreenOn ) {
            wakeLock = powerManager.newWakeLock( PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "MyWakelockTag");	// スリープ画面にしない
            wakeLock.acquire();
        }

        adView.resume();

        // Keeps commitEdits from hiding the keyboard until updateButtons clears the flag.
        resumedFlag = 1 ;
        // The countdown is placed again against the current remaining time.
        announcePhase = 0 ;
        if ( sdkVersion < Build.VERSION_CODES.HONEYCOMB ) {
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        }

        // Alarms armed in onPause are cleared, since the screen now announces for itself.
        cancelAlarms() ;	// 各アラームを無効にする
        cancelAlarms() ;	// 各アラームを無効にする
        cancelAlarms() ;	// 各アラームを無効にする
        cancelAlarms() ;	// 各アラームを無効にする

        // Reloaded here because the settings screen may have changed them.
        notifyVibe = prefs.getBoolean("notify_vibe", false);
        buttonVibe = prefs.getBoolean("button_vibe", false);
        countstartOn = prefs.getBoolean("countstart_on",true);
        countstartSuu = Integer.parseInt( prefs.getString("countstart_suu", "10")) ;
        // The label waits for onCountstartTick to set state 1 and show the number.
        if ( countstartState == 0 ) {
            countstartButton.setText( getString(R.string.countstart_jun));
        } else {
            countstartButton.setText( String.valueOf(countstartSuu) + getString(R.string.countstart) ) ;
        }

        /// 各フラグの読込///////////////////////

        this.prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Saved in onPause; the status below is rebuilt from it.
        keikagoCount = prefs.getLong("keikago_cnt", 0);

        // 最新のエディット状態を履歴から読み込む//////////////////////
        Cursor c = db.rawQuery("select * from kankaku_table ORDER by date desc limit 1" , null);

        // Only the newest history row is read, so the fields show the settings used last.
        if (c.moveToFirst()) {
            do {
                kanHourEdit.setText( c.getString(c.getColumnIndex("hour")) );
                kanMinuteEdit.setText( c.getString(c.getColumnIndex("minute")) );
                kanSecondEdit.setText( c.getString(c.getColumnIndex("second")) );
            } while (c.moveToNext());
        }
        c.close();

        c = db.rawQuery("select * from keikago_table ORDER by date desc limit 1" , null);

        if (c.moveToFirst()) {
            do {
                tyoHourEdit.setText( c.getString(c.getColumnIndex("hour")) );
                tyoMinuteEdit.setText( c.getString(c.getColumnIndex("minute")) );
                tyoSecondEdit.setText( c.getString(c.getColumnIndex("second")) );
                kaisuEdit.setText( c.getString(c.getColumnIndex("kaisu")) );
            } while (c.moveToNext());
        }
        c.close();

        c = db.rawQuery("select * from count_table ORDER by date desc limit 1" , null);

        if (c.moveToFirst()) {
            do {
                countSecondEdit.setText( c.getString(c.getColumnIndex("second")) );
            } while (c.moveToNext());
        }
        c.close();

        // 時間状態読込////////////////////////////////////////////////
        c = db.rawQuery("select * from time_table" , null);

        // Restores the frozen time text, the base, pausedElapsed, volume, mute, laps and the
        // checkboxes. The other intervals are parsed again from the fields by saveTimeState when
        // updateButtons runs.
        if (c.moveToFirst()) {
            do {
                startStopFlg = c.getInt(c.getColumnIndex("start_stop_flg"));
                hhText = c.getString(c.getColumnIndex("hh"));
                mmssText = c.getString(c.getColumnIndex("mmss"));
                mssText = c.getString(c.getColumnIndex("mss"));
                String formattedstr =
                        "<small>" + hhText + "</small>" +
                                mmssText +
                                "<small>" + mssText + "</small>";
                Spanned formattedtext = Html.fromHtml(formattedstr);
                timeView.setText(formattedtext);
                // startCal holds whatever was saved as cal1: the run base, or the count-start end
                // during a wait.
                startCal.setTimeInMillis( c.getLong(c.getColumnIndex("cal1")) );
                pausedElapsed = c.getLong(c.getColumnIndex("time"));
                // The target is read directly, so the status check below can use it before the
                // fields are parsed again.
                this.keikagoInterval = c.getLong(c.getColumnIndex("tyo_time"));
                volume = c.getInt(c.getColumnIndex("volume"));
                muteFlg = c.getInt(c.getColumnIndex("volume_mute"));
                lapFlg = c.getInt(c.getColumnIndex("lap_flg"));
                keikagoStatus = c.getInt(c.getColumnIndex("keikago_syori_flg"));

                kankakuCheck.setChecked( Boolean.valueOf( c.getString(c.getColumnIndex("kankaku_chk_flg")) ) );
                keikagoCheck.setChecked( Boolean.valueOf( c.getString(c.getColumnIndex("keikago_chk_flg")) ) );
                countCheck.setChecked( Boolean.valueOf( c.getString(c.getColumnIndex("count_chk_flg")) ) );

                prevLapTime = c.getLong(c.getColumnIndex("zen_lap_time"));
                lapNo = c.getLong(c.getColumnIndex("lap_no"));

                // When muted the seek bar shows 0 and the stored volume is left unchanged.
                if( muteFlg == 1 ) {
                    volumeButton.setText( getString(R.string.mute_kai) );
                    volumeSeekBar.setProgress( 0 ) ;
                } else {
                    volumeSeekBar.setProgress( volume ) ;
                }
                // The status is rebuilt from the repeat count. Example: 3 in the count field with
                // 3 spoken gives DONE; 1 spoken gives SPEAKING.
                if ( keikagoStatus != KEIKAGO_STATUS_DONE ) {
                    if ( Long.parseLong( zeroIfEmpty( kaisuEdit.getText().toString() ) ) != 0
                            && keikagoCount >= Long.parseLong( zeroIfEmpty( kaisuEdit.getText().toString() ) ) ) {
                        keikagoStatus = KEIKAGO_STATUS_DONE;
                    } else if ( keikagoCount > 0 ) {
                        keikagoStatus = KEIKAGO_STATUS_SPEAKING;
                    }
                }

                // A running clock resumes at once; restartFlg 1 lets the next scheduleAlarms call
                // skip one cancel.
                if ( startStopFlg == 1 ) {
                    countstartButton.setVisibility( View.GONE ) ;	// カウントスタートボタンを隠す
                    countstartLayout.setVisibility( View.GONE ) ;
                    restartFlg = 1 ;
                    updateButtons();
                } else {
                    // A stopped clock with time on it offers copying; lap viewing needs recorded
                    // laps.
                    if ( pausedElapsed != 0 ) {
                        lapViewButton.setVisibility( View.INVISIBLE ) ;
                        copyButton.setVisibility( View.VISIBLE ) ;
                    }
                    if ( lapFlg == 1 ) {
                        lapViewButton.setVisibility( View.VISIBLE ) ;
                    }
                }
            } while (c.moveToNext());
        }
        c.close();

        // カウントスタート状態読込////////////////////////////////////////////////
        c = db.rawQuery("select * from countstart_table" , null);

        // If a count-start wait was pending, the time left is measured from now and kankakuHandler
        // starts the clock after it. A negative value fires at once, because Handler treats a
        // negative delay as 0.
        if (c.moveToFirst()) {
            do {
                countstartFlg = c.getInt(c.getColumnIndex("countstart_flg"));
                countstartStartCal = Calendar.getInstance();
                countstartStartCal.setTimeInMillis( c.getLong(c.getColumnIndex("cs_cal")) );
                countstartEndCal = Calendar.getInstance();
                countstartEndCal.setTimeInMillis( c.getLong(c.getColumnIndex("cs_cal1")) );
                // The first handler tick runs during start(), the second after countstartRemain
                // ms.
                if( countstartFlg == 1 ) {
                    countstartButton.setVisibility( View.GONE ) ;	// カウントスタートボタンを隠す
                    countstartLayout.setVisibility( View.GONE ) ;
                    // カウントスタート終了までの残り時間(ms)
                    nowCal = Calendar.getInstance();
                    // Time until the saved count-start end; it is negative if that end has already
                    // passed.
                    countstartRemain = countstartEndCal.getTimeInMillis() - nowCal.getTimeInMillis();
                    countstartTicks = 0 ;
                    // updateButtons below then applies the settings during the wait.
                    kankakuHandler.start();
                    updateButtons();
                } else if ( startStopFlg == 1 ) {
                    countstartButton.setVisibility( View.GONE ) ;	// カウントスタートボタンを隠す
                    countstartLayout.setVisibility( View.GONE ) ;
                } else {
                    updateCountstartVisibility() ;	// 設定上の表示を行う
                }
            } while (c.moveToNext());
        }
        c.close();

        updateCountstartColor();

        // ラップタイム読込//////////////////////
        lapAdapter.clear();
        lapListView.setAdapter(lapAdapter);
        // Rows are read oldest first and each is inserted at the top, which leaves the newest lap
        // first.
        c = db.rawQuery("select * from lap_table ORDER by date asc ", null);

        if (c.moveToFirst()) {
            do {
                String str = c.getString(c.getColumnIndex("lap_split"));
                // Position 0 puts each later row above the earlier ones.
                lapAdapter.insert( str, 0 ) ;
            } while (c.moveToNext());
            lapListView.setAdapter(lapAdapter);
        }
        c.close();

        // 各フラグの設定復帰///////////////////////

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Each sub-screen whose flag is still 1 is opened again, so the user returns to the screen
        // they left.
        kankakuFlg = prefs.getInt("kankaku_flg", 0);
        if( kankakuFlg == 1 ) {
            Intent intent = new Intent();
            intent.setClassName("com.raltelio.talkstopwatch", "com.raltelio.talkstopwatch.kankakuActivity");
            startActivity(intent);
        }
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        keikagoFlg = prefs.getInt("keikago_flg", 0);
        if( keikagoFlg == 1 ) {
            Intent intent = new Intent();
            intent.setClassName("com.raltelio.talkstopwatch", "com.raltelio.talkstopwatch.keikagoActivity");
            startActivity(intent);
        }
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        countFlg = prefs.getInt("count_flg", 0);
        if( countFlg == 1 ) {
            Intent intent = new Intent();
            intent.setClassName("com.raltelio.talkstopwatch", "com.raltelio.talkstopwatch.countActivity");
            startActivity(intent);
        }
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        laptimeFlg = prefs.getInt("laptime_flg", 0);
        if( laptimeFlg == 1 ) {
            Intent intent = new Intent();
            intent.setClassName("com.raltelio.talkstopwatch", "com.raltelio.talkstopwatch.lapActivity");
            startActivity(intent);
        }
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        settingFlg = prefs.getInt("setting_flg", 0);
        if( settingFlg == 1 ) {
            startActivity(new Intent(this, settingActivity.class));
        }

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Restores the count that onKankakuTick raises and caps at 100.
        rirekiCount = prefs.getLong("rireki_cmcnt", 0);

        // May ask about a silent media stream; see checkVolumeZero for the alternating rule.
        checkVolumeZero();

        // Restore finished.
        initDone = 1;
    }
    @Override
    public void onRestart() {
        super.onRestart();
    }
    @Override
    public void onPause() {
        // Saves state while the database is open, stops the display and count-start handlers, arms
        // alarms for pending announcements, then closes the database, so every save must come
        // before the close.
        super.onPause();

        adView.pause();
        // Puts back the music stream level saved before updateButtons changed it.
        if ( sdkVersion < Build.VERSION_CODES.HONEYCOMB ) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
        }

        // CM表示フラグを保存する
        saveCmFlag() ;

        // Stores the TTS flags in preferences.
        saveTtsFlags();

        // A stopped clock saves its full state and history.
        if( startStopFlg == 0 ){
            // ポーズ状態の場合は、データを保存する
            saveTimeState();
            saveInputsToDb();	// 各エディットをDBに保存する

        } else if ( lapFlg != 0) {
            // A running clock with laps only updates its lap fields, since the run base was
            // already saved at start.
            refreshTimeRow() ;	// 変更されたラップ情報を更新
        }
        // Count-start progress is not kept in the handler; onResume rebuilds it from
        // countstart_table.
        kankakuHandler.stop();

        // 表示更新を止める
        displayStarted = 0 ;
        // The display is stopped and displayStarted cleared, so updateButtons can start it again
        // after resume.
        displayHandler.stop() ;
        // A stopped clock needs no alarms.
        if( startStopFlg == 0 ){
            cancelAlarms();	// 目覚ましを全解除する
            cancelAlarms();
        }

        // The repeat count is stored before alarms are armed from it.
        saveKeikagoCount() ;

        // 目覚ましをセットする
        scheduleAlarms();

        // Closed here; onResume opens it again.
        db.close();

        // Releases the wake lock only if keep-screen is still on, matching the acquire in
        // onResume.
        keepScreenOn = prefs.getBoolean("Keep_screen_flg", false);
        if( keepScreenOn ) {
            wakeLock.release();
        }
    }
    @Override
    public void onStop() {

        super.onStop();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        adView.destroy();
        // Either may be null: onCreate stops early without a database, and TTS waits for its check.
        if (tts != null) tts.shutdown();
        if (soundPool != null) soundPool.release();
    }
    @Override
    public void onBackPressed() {
        // While stopped and with hyoukaReady 1, each back press that has not yet led to a rating
        // is counted. The 15th shows the rating dialog instead of closing; earlier ones store the
        // count and finish.
        if ( startStopFlg == 0
                && hyoukaReady == 1) {
            prefs = PreferenceManager.getDefaultSharedPreferences(this);
            hyoukaFlag = prefs.getInt("hyouka_flg", 0);
            hyoukaCount = prefs.getLong("hyouka_cnt", 0);
            if (hyoukaFlag == 0) {
                hyoukaCount++;
                // The count is stored by the dialog's buttons or a later back press, not here.
                if (hyoukaCount >= 15) {
                    showHyoukaDialog();
                } else {
                    saveHyoukaState();
                    this.finish();
                }
            } else {
                this.finish();
            }
        } else {
            this.finish();
        }
    }
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Volume keys refresh the count-start button colour; the default key handling still runs.
        if ((event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP) ||
                (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN) ||
                (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_MUTE)){
            updateCountstartColor();
        }
        return super.dispatchKeyEvent(event);
    }
    /**
     * White needs the media stream, the app volume and no mute, and only once count-start is ready
     * (state 1). speechOn records whether speech can be heard.
     */
    final void updateCountstartColor() {
        // 端末の音量調整時に発生する
        if (
                ((AudioManager) getSystemService(Context.AUDIO_SERVICE))
                        .getStreamVolume(AudioManager.STREAM_MUSIC) != 0
                        && volume != 0
                        && muteFlg != 1 ) {
            // Before the ready tick the button keeps the gray set in onCreate.
            if ( countstartState == 1 ) {
                countstartButton.setTextColor( Color.WHITE ) ;
            }
            speechOn = 1 ;
        } else {
            countstartButton.setTextColor( Color.GRAY ) ;
            speechOn = 0 ;
        }
    }
    // endregion

    final void saveHyoukaState() {
        // 各状態をPreferencesに保存する（フラグ系）
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Stores the rating flag and back-press count read by onBackPressed.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("hyouka_flg", hyoukaFlag).commit() ;
        editor.putLong("hyouka_cnt", hyoukaCount).commit() ;
    }

    /**
     * Builds the rating dialog from its layout with five choices. Back key handling goes through
     * its own listener, and the dialog cannot be cancelled by touching outside.
     */
    private void showHyoukaDialog() {
        View layout = ((LayoutInflater)this.getSystemService(LAYOUT_INFLATER_SERVICE)).
                inflate(R.layout.hyouka_dialog,
                        (ViewGroup)findViewById(R.id.hyouka_layout));
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this);

        builder.setTitle( getString(R.string.hyouka_title) ) ;
        builder.setCancelable(false);
        builder.setView(layout) ;
        builder.setOnKeyListener(
                new MainBackKeyListener( this ));

        // The buttons come from the inflated dialog layout, not from the activity's view tree.
        hyoukaMsgView = (TextView) layout.findViewById(R.id.hyouka_msg1) ;
        hyoukaButton = (Button) layout.findViewById(R.id.hyouka_button) ;
        atodeButton = (Button) layout.findViewById(R.id.atode_button) ;
        fuguButton = (Button) layout.findViewById(R.id.fugu_button) ;
        missButton = (Button) layout.findViewById(R.id.miss_button) ;
        noButton = (Button) layout.findViewById(R.id.no_button) ;

        // 画面サイズの取得
        Display disp = getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        disp.getMetrics(metrics);
        int outWidthPixels = metrics.widthPixels;
        // Narrow screens use smaller message text.
        if( outWidthPixels < 720) {
            hyoukaMsgView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f);
        }

        // Listeners are attached after show(); the buttons are the same inflated views, so this
        // works.
        builder.create().show();
        hyoukaButton.setOnClickListener(
                new MainStoreLinkClickListener( this) );
        atodeButton.setOnClickListener(
                new MainResetExitClickListener( this) );
        noButton.setOnClickListener(
                new MainFinishClickListener( this) );
        missButton.setOnClickListener(
                new MainMissFeedbackClickListener( this) );
        fuguButton.setOnClickListener(
                new MainFuguFeedbackClickListener( this) );

    }

    /**
     * Same self-reposting pattern as the other handlers, with countstartRemain as the delay; it
     * stops after onKankakuTick's second tick or in onPause.
     */
    class KankakuHandler extends Handler {
        private boolean active;

        public void start() {
            active = true;
            this.handleMessage(new Message());
        }

        public void stop() {
            active = false;
        }

        @Override
        public void handleMessage(Message msg) {
            // Drops any pending tick so a restart from onResume keeps a single chain.
            removeMessages(0);

            if (active) {
                onKankakuTick();
                // Set in onResume before start(), so the second tick lands when the saved
                // count-start ends.
                sendMessageDelayed(obtainMessage(0), countstartRemain);
            }
        }
    }
}
