/*
 * Plays one test announcement using the saved volume, mute, toast and notification settings.
 * onStartCommand loads those settings from three tables and works out the volume and the prefix
 * and suffix for the mode stored in ttstest_flg. For modes 4 and 5 it then starts CountdownTicker;
 * for other modes it builds a sample elapsed-time phrase and starts ElapsedTicker. Each ticker is
 * a Handler that calls its tick method repeatedly, polling until ttsReady and soundReady are both
 * 1 before speaking. onDestroy frees the speech engine and sound pool, and on old APIs it restores
 * the music volume.
 */
package com.raltelio.talkstopwatch;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.widget.Toast;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

public class testService extends Service implements TextToSpeech.OnInitListener {

	// 音声合成オブジェクト
	private TextToSpeech tts;
	private long intervalTime;
	private long longIntervalTime;
	private long savedTime;
	private ElapsedTicker elapsedTicker = new ElapsedTicker();
	private CountdownTicker countdownTicker = new CountdownTicker();
	/**
	 * The value -1 comes before the first tick; each tick method moves it to 0 on the first call
	 * and to 1 after that, so nothing is spoken on the very first tick.
	 */
	long tickCount = -1;
	HashMap<String, String> speechParams = new HashMap<String, String>();

	PowerManager.WakeLock wakeLock;
	PowerManager powerManager;

	Calendar startCalendar;

	SQLiteDatabase database;
	SharedPreferences prefs;
	Globals globals;

	String speechText, prefixText, suffixText, countPrefix, countSuffix, prefixSpeech, suffixSpeech;
	int lapCount, timerMode, sdkVersion;
	int hours, minutes, seconds, secondsLeft;
	int volumeLevel, originalVolume, vibrateBase = 300;
	/**
	 * tickInterval is ElapsedTicker's delay and tickDelay is CountdownTicker's; remainingMillis
	 * counts the countdown down from 5000 in steps of 1000.
	 */
	long tickInterval, remainingMillis, tickDelay;
	float volume;

	SoundPool soundPool;
	/**
	 * countState drives the countdown: 1 means the mode-4 prefix is due, 2 means numbers are being
	 * read, 0 means the mode-5 suffix is due, and -1 means it has been read.
	 */
	int soundId, countState = 0;
	boolean playSound, vibrate;

	int toastFlag, ttsEngineFlag;
	int ttsReady, soundReady;
	int englishFallback;
	int muteFlag;
	int destroyed;

	AudioManager audioManager;

	/**
	 * Polls every tickInterval until both readiness flags are 1 after the first tick, speaks the
	 * phrase at most once, then stops its ticker.
	 */
	public void tickElapsed() {
		if (tickCount < 1) {
			tickCount++;
		}

		if (tickCount>0 && ttsReady == 1 && soundReady == 1) {
			announceElapsed();
		}

		if (tickCount>0) {
			// 1500 is set only where no load listener exists, so here it stands in for load
			// completion: the sound is marked ready and polling drops to 1 ms.
			if (tickInterval == 1500) {
				soundReady = 1;
			}
			tickInterval=1;
		}

		if (tickCount>0 && ttsReady == 1 && soundReady == 1) {
			elapsedTicker.stop();
		}
	}

	/**
	 * Mode 4 reads the prefix, waits 2 s, then says 5 down to 1 a second apart; mode 5 says 5 to 1
	 * and then the suffix. Traced for mode 5: after "1", remainingMillis reaches 0 and countState
	 * becomes 0, so one more tick reads the suffix and sets -1, and the tick after that stops.
	 */
	public void tickCountdown() {
		tickCount++;

		// Speaks only when this is not the first tick, when time remains or the suffix is due
		// (countState 0), and when speech and sound are both ready.
		if (tickCount!=0 && (remainingMillis != 0 || countState == 0) && ttsReady == 1 && soundReady == 1) {
			secondsLeft = (int) (remainingMillis/1000);

			prefixSpeech = "";
			suffixSpeech = "";
			speechText="";

			if (countState == 2) {
				speechText = String.format("%1$01d", secondsLeft);
			} else if (timerMode == 4) {
				if (englishFallback == 0) {
					prefixSpeech = countPrefix;
				} else {
					prefixSpeech = globals.countdownLabel;
				}
			} else {
				if (englishFallback == 0) {
					suffixSpeech = countSuffix;
				} else {
					suffixSpeech = globals.startLabel; 
				}
			}

			announceCountdown();

			if (timerMode == 4) {
				if (countState == 2) remainingMillis-=1000;
				if (countState == 1) {
					tickDelay=2000;
				} else {
					tickDelay=1000;
				}

				countState = 2;
				tickCount = 1;
			}       
			else {
				tickDelay = 1000;
				// countState 0 here means the suffix was just read; -1 makes the next tick fall
				// through to stop.
				if (countState == 0) {
					countState = -1;
				} else {
					remainingMillis-=1000;
					if (countState == 2 && remainingMillis < 1000) countState = 0;
				}
			}
			tickCount = 1;
		}
		else if (remainingMillis > 0) {
			if (tickCount > 0) {
				tickDelay = 1;
				tickCount = 1;
			}
		} else {
			// Reached once remainingMillis is 0 and the condition above fails, which ends the
			// countdown.
			countdownTicker.stop();
		}
	}

	@Override
	public void onInit(int status) {
		// englishFallback 1 tells the rest of the service to use the English words from Globals
		// instead of preference text.
		englishFallback = 0;
		if (status == TextToSpeech.SUCCESS) {
			Locale locale = Locale.getDefault();
			if (getString(R.string.language_str).equals("english") &&
					!locale.getLanguage().equals(Locale.ENGLISH.getLanguage())) {
				// 強制英語のとき かつ 言語情報のプライマリが英語以外の場合は英語指定
				locale = Locale.ENGLISH;
			}
			if (tts.isLanguageAvailable(locale) >= TextToSpeech.LANG_AVAILABLE) {
				tts.setLanguage(locale);
			} else {
				if (tts.isLanguageAvailable(Locale.ENGLISH) >= TextToSpeech.LANG_AVAILABLE) {
					tts.setLanguage(Locale.ENGLISH);
					englishFallback = 1;
				}
			}
		}
		// Set for every status, including failure, so the tickers never wait forever for
		// initialisation.
		ttsReady = 1;
	}

	private void announceElapsed() {
		// 音声を再生
		if (muteFlag == 0) {	
			tts.speak(speechText, TextToSpeech.QUEUE_FLUSH, speechParams);
		}

		// 効果音
		if (playSound) {
			if (muteFlag == 0) {
				soundPool.play(soundId, volume, volume, 0, 0, 1.0f);
			}
		}

		// バイブレーション
		if (vibrate) {
			// Mode 1 vibrates twice and other modes three times, each pulse 500 ms with 100 ms
			// gaps, after a 200 ms delay.
			if (timerMode == 1) {
				((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(new long[] { vibrateBase-100, 500,100,500 }, -1);
			} else {
				((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(new long[] { vibrateBase-100, 500,100,500,100,500 }, -1);
			}
		}

		if (toastFlag == 1) {
			Toast.makeText(this, speechText, Toast.LENGTH_LONG).show();
		}
	}

	private void announceCountdown() {
		// 音声を再生
		if (muteFlag == 0) {
			// Only one of prefixSpeech, speechText and suffixSpeech is non-empty per tick, so this
			// reads a single number or word.
			String outputText = prefixSpeech + speechText + suffixSpeech;
			tts.speak(outputText, TextToSpeech.QUEUE_FLUSH, speechParams);
		}

		// 効果音
		if (playSound) {
			if (muteFlag == 0) {
				soundPool.play(soundId, volume, volume, 0, 0, 1.0f);
			}
		}

		// バイブレーション
		if (vibrate) {
			((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(new long[] { vibrateBase-100, 500 }, -1);
		}
	}

	@Override
	public void onCreate() {
		globals = (Globals)this.getApplication();
		globals.initialize();
		ttsReady = 0;

		// 音声合成オブジェクトを作成
		tts = new TextToSpeech(this, this);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		ttsEngineFlag = prefs.getInt("tts_engine_flg", 0);

		// With tts_engine_flg 0 the tickers do not wait for onInit.
		if (ttsEngineFlag == 0) {
			ttsReady = 1;
		}

		// 効果音
		soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		soundId = soundPool.load(this, R.raw.pi, 1);
		soundReady = 0;	

		sdkVersion = Build.VERSION.SDK_INT;
		tickInterval = 1;


		// API LEVEL 8 以降のみ対応
		if (sdkVersion >= Build.VERSION_CODES.FROYO) {
			soundPool.setOnLoadCompleteListener(new TestSoundLoadListener(this));
		} else {
			// Without a load listener, soundReady stays 0 until the first elapsed tick has waited
			// 1500 ms, which tickElapsed treats as load completion.
			tickInterval = 1500;
		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakelockTag");
		// The partial wake lock times out after 20 s, so it needs no explicit release.
		wakeLock.acquire(20000);

		tickCount = -1;
		lapCount = 0;


		String sql;
		MyDatabaseHelper helper = new MyDatabaseHelper(getApplicationContext());

		try {
			database = helper.getWritableDatabase();
			// 以下、主な例外キャッチとその考えられるエラー
			// SQLiteFullException データベースへの空き容量 が足り無い
			// SQLiteDiskIOException ストレージにアクセス出来無い
			// SQLiteDatabaseCorruptException データベースが壊れている
		}
		catch ( SQLiteException e) {
			// 0 is START_STICKY_COMPATIBILITY; in this case the service starts no ticker.
			return 0;
		}

		// データベーステーブル"time_table"からデータを取り出す
		sql = "select * from time_table";
		Cursor time_table_Cursor = database.rawQuery(sql, null);

		// Each row overwrites the fields, so the last row wins; an empty table leaves them at
		// their defaults, for example muteFlag 0.
		if (time_table_Cursor.moveToFirst()) {
			do {
				startCalendar = Calendar.getInstance();
				startCalendar.setTimeInMillis(time_table_Cursor.getLong(time_table_Cursor.getColumnIndex("cal1")));
				savedTime = time_table_Cursor.getLong(time_table_Cursor.getColumnIndex("time"));
				intervalTime = time_table_Cursor.getLong(time_table_Cursor.getColumnIndex("kan_time"));
				longIntervalTime = time_table_Cursor.getLong(time_table_Cursor.getColumnIndex("tyo_time"));
				volumeLevel = time_table_Cursor.getInt(time_table_Cursor.getColumnIndex("volume"));
				muteFlag = time_table_Cursor.getInt(time_table_Cursor.getColumnIndex("volume_mute"));
			} while (time_table_Cursor.moveToNext());	
		}
		// カーソルを閉じる
		time_table_Cursor.close();

		// データベーステーブル"cm_flg_table"からデータを取り出す
		sql = "select * from cm_flg_table";
		Cursor cm_flg_table_Cursor = database.rawQuery(sql, null);

		if (cm_flg_table_Cursor.moveToFirst()) {
			do {
				toastFlag = cm_flg_table_Cursor.getInt(cm_flg_table_Cursor.getColumnIndex("cm_flg"));
			} while (cm_flg_table_Cursor.moveToNext());	
		}
		// カーソルを閉じる
		cm_flg_table_Cursor.close();

		// データベーステーブル"ttstest_table"からデータを取り出す
		sql = "select * from ttstest_table";
		Cursor ttstest_table_Cursor = database.rawQuery(sql, null);

		if (ttstest_table_Cursor.moveToFirst()) {
			do {
				timerMode = ttstest_table_Cursor.getInt(ttstest_table_Cursor.getColumnIndex("ttstest_flg"));
			} while (ttstest_table_Cursor.moveToNext());	
		}
		// カーソルを閉じる
		ttstest_table_Cursor.close();


		// データベースを閉じる
		database.close();

		// 音量
		sdkVersion = Build.VERSION.SDK_INT;
		if(sdkVersion >= Build.VERSION_CODES.HONEYCOMB) {

			// A volumeLevel of 50 gives volumeOut 0.5, a sound-pool volume of 0.5f and a speech
			// volume of "0.5"; the +0.2 and +0.3 branches apply only above 1000.
			double volumeOut = volumeLevel / 100.0;

			if (volumeOut == 0) {
				volume = 0f;
			} else if (volumeOut <= 20.0){
				if (volumeOut <= 10.0) {
					// parseFloat accepts the trailing f, so "0.5f" parses as 0.5.
					volume = Float.parseFloat(String.valueOf(volumeOut) + "f");
				} else {
					volume = Float.parseFloat(String.valueOf(volumeOut) + "f") + 0.2f ;
				}
			}
			else {
				volume = Float.parseFloat(String.valueOf(volumeOut) + "f") + 0.3f ;
			}

			// 音量設定
			speechParams.put(TextToSpeech.Engine.KEY_PARAM_VOLUME, String.valueOf(volumeOut));
		} else {
			audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
			// The original level is kept so onDestroy can restore it; the stream is set to
			// volumeLevel and the sound pool plays at full scale.
			originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC); // 変更前の音量を取得
			volume=1f;
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumeLevel, 0);

			speechParams.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_MUSIC));
		}


		if(sdkVersion >= Build.VERSION_CODES.HONEYCOMB) {
			prefs = PreferenceManager.getDefaultSharedPreferences(this);
			// The rate comes from the tts_speed string preference and is applied only from
			// Honeycomb on.
			float speed = Float.parseFloat(prefs.getString("tts_speed", ""));
			tts.setSpeechRate(speed);
		}

		// 通知を取得
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// 通知音情報更新
		playSound = prefs.getBoolean("notify_sound", false);

		// バイブレーション情報更新
		vibrate = prefs.getBoolean("notify_vibe", false);

		// 接頭辞・接尾辞 初期化
		if ( timerMode == 1) {
			// In English fallback the Globals words replace the user's prefix and suffix; mode 1
			// uses only a suffix, mode 2 only a prefix and mode 3 only a suffix.
			if (englishFallback == 0) {
				prefixText = prefs.getString("kankaku_mae", "") ;
				suffixText = prefs.getString("kankaku_ato", "") ;
			} else {
				prefixText = "";
				suffixText = globals.emptyText;
			}
		} else if (timerMode == 2) {
			if (englishFallback == 0) {
				prefixText = prefs.getString("keikago_mae", "") ;
				suffixText = prefs.getString("keikago_ato", "") ;
			} else {
				prefixText = globals.justWord;
				suffixText = "";
			}
		} else if (timerMode == 3) {
			if (englishFallback == 0) {
				prefixText = prefs.getString("keikago_tyo_mae", "") ;
				suffixText = prefs.getString("keikago_tyo_ato", "") ;
			} else {
				prefixText = "";
				suffixText = globals.exceededWord;
			}
		} else if (timerMode == 4) {
			// Countdown modes start 5 s out with a 1 ms first delay; mode 4 begins in countState 1
			// for its prefix, and the other branch begins in 2 so numbers are read at once.
			remainingMillis = 5000;
			tickDelay = 1;
			countState = 1;
			countPrefix = prefs.getString("count_mae", "");
		} else {
			remainingMillis=5000;
			tickDelay = 1;
			countState = 2;
			countSuffix =  prefs.getString("countstart_ato", "");
		}

		if (timerMode ==4 || timerMode == 5) {
			countdownTicker.start();
		} else {

			// A fixed sample time of 12:34:56 is read so that every unit is heard.
			hours = 12;
			minutes = 34;
			seconds = 56;


			// 経過時間を音声として発声する
			speechText = "";
			if (hours != 0) {
				if (englishFallback == 0) {
					speechText = String.format("%1$01d", hours) + getString(R.string.jikan);
					// fukusuu_flg "2" picks one of three unit forms by value (1, 2 to 4, other)
					// and "1" adds a plural ending above 1; for 12 hours, rule "2" picks jikan5.
					if (getString(R.string.fukusuu_flg).equals("2")) {
						if (hours == 1) {
							speechText += getString(R.string.jikan1);
						} else if ((hours >= 2) && (hours <= 4)) {
							speechText += getString(R.string.jikan2);
						} else {
							speechText += getString(R.string.jikan5);
						}
					} else if (getString(R.string.fukusuu_flg).equals("1")) {
						if (hours > 1) {
							speechText += getString(R.string.fukusu);
						}
					}
				} else {
					speechText = String.format("%1$01d", hours) + globals.hourSuffix;
					if (hours > 1) {
						speechText += globals.pluralS;
					}
				}
			}
			if ( minutes != 0 ) {
				// This compares by reference, which works because speechText still holds the
				// literal "" when nothing has been appended.
				if (speechText != "" ) {
					speechText += " ";
				}
				if (englishFallback == 0) {
					speechText += String.format("%1$01d", minutes) + getString(R.string.fun);
					if (getString(R.string.fukusuu_flg).equals("2")) {
						if (minutes == 1) {
							speechText += getString(R.string.fun1);
						} else if ((minutes >= 2) && (minutes <= 4)) {
							speechText += getString(R.string.fun2);
						} else {
							speechText += getString(R.string.fun5);
						}
					} else if (getString(R.string.fukusuu_flg).equals("1")) {
						if (minutes > 1) {
							speechText += getString(R.string.fukusu);
						}
					}
				} else {
					speechText += String.format("%1$01d", minutes) + globals.minuteSuffix;
					if (minutes > 1) {
						speechText += globals.pluralS;
					}
				}
			}
			if ( seconds != 0 ) { 
				if (speechText != "" ) {
					speechText += " ";
				}
				if (englishFallback == 0) {
					speechText += String.format("%1$01d", seconds) + getString(R.string.byou);
					if (getString(R.string.fukusuu_flg).equals("2")) {
						if (seconds == 1) {
							speechText += getString(R.string.byou1);
						} else if ((seconds >= 2) && (seconds <= 4)) {
							speechText += getString(R.string.byou2);
						} else {
							speechText += getString(R.string.byou5);
						}
					} else if (getString(R.string.fukusuu_flg).equals("1")) {
						if (seconds > 1) {
							speechText += getString(R.string.fukusu);
						}
					}
				} else {
					speechText += String.format("%1$01d", seconds) + globals.secondSuffix;
					if (seconds > 1) {
						speechText += globals.pluralS;
					}
				}
			}

			speechText = prefixText + " " + speechText + " " + suffixText;
			elapsedTicker.start();
		}

		return START_STICKY;
	}


	@Override
	public void onDestroy() {
		destroyed = 1;
		soundPool.release();
		tts.shutdown();

		// Volume is restored only where onStartCommand changed it, that is, before Honeycomb and
		// after the database opened.
		if(sdkVersion < Build.VERSION_CODES.HONEYCOMB && audioManager != null) {
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
		}

	}

	/**
	 * start() runs the first tick synchronously; each tick removes any pending message 0 before
	 * reposting after tickInterval, so at most one is queued, and stop() lets the next delivered
	 * message end the chain.
	 */
	class ElapsedTicker extends Handler {
		private boolean running;

		public void start() {
			running = true;
			handleMessage(new Message());
		}
		public void stop() {
			running = false;
		}
		@Override
		public void handleMessage(Message msg) {
			removeMessages(0);
			if (running) {
				tickElapsed();
				sendMessageDelayed(obtainMessage(0), tickInterval);
			}
		}
	}

	/**
	 * Uses the same scheme as ElapsedTicker, but the delay is tickDelay, which tickCountdown
	 * switches between 1, 1000 and 2000 ms.
	 */
	class CountdownTicker extends Handler {
		private boolean running;

		public void start() {
			running = true;
			handleMessage(new Message());
		}
		public void stop() {
			running = false;
		}
		@Override
		public void handleMessage(Message msg) {
			removeMessages(0);
			if (running) {
				tickCountdown();
				sendMessageDelayed(obtainMessage(0), tickDelay);
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}


}
