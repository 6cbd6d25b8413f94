/*
 * Speaks one after-elapsed notice per start while the app is in the background. keikagoReceiver
 * starts it from an alarm. onStartCommand takes a wake lock, reads time_table, cm_flg_table and
 * the preferences into fields, and starts TickHandler. The handler's first pass computes the wait
 * to the next notice; the next pass speaks once TTS and the sound are ready. stopLoop then sets
 * the alarm that brings the following repeat. onCreate sets up tts, the SoundPool and the ready
 * flags that these passes wait on.
 */
package com.raltelio.talkstopwatch;

import android.app.AlarmManager;
import android.app.PendingIntent;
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

/**
 * The after-elapsed notice while the app is in the background. Each start reads the timer state,
 * waits for the next notice, speaks the target time once, counts it in keikago_cnt, then sets an
 * alarm ahead of the following repeat until the count in tyo_kaisu is reached.
 */
public class keikagoService extends Service implements TextToSpeech.OnInitListener {

	/**
	 * Time already on the stopwatch at startCal, from the time column.
	 */
	private long baseTime;
	/**
	 * Elapsed time of the first notice, in ms.
	 */
	private long tyoTime;
	private long tyoKaisu;
	/**
	 * Spacing between repeats in ms, converted from the keikago_kankaku seconds.
	 */
	private long keikagoMs;
	/**
	 * Notices spoken so far, shared with MainActivity through keikago_cnt.
	 */
	long keikagoCnt;
	Calendar startCal;
	Calendar nowCal;
	private TextToSpeech tts;
	/**
	 * Set to -1 on each start; tick moves it to 0 and then to 1, and holds it at 1.
	 */
	long tickCount = -1;
	String prefix;
	String suffix;
	String message;
	/**
	 * Wait before the handler's next pass, in ms, set by tick.
	 */
	long delay;
	long elapsed;
	long alarmDelay;
	private TickHandler handler = new TickHandler();
	HashMap ttsParams = new HashMap();
	SharedPreferences pref;
	/**
	 * Each notice is timed this many ms early: the wait ends 300 ms before the target.
	 */
	int lagMs = 300;
	int volumeLevel;
	int volumeMute;
	int hours;
	int minutes;
	int seconds;
	int sdkVersion;
	int savedVolume;
	AudioManager am;
	boolean vibrate;
	boolean notifySound;
	SoundPool sp;
	int soundId;
	float volume;
	int cmFlag;
	/**
	 * Set to 1 in onDestroy; it stops stopLoop from scheduling another alarm.
	 */
	int destroyed;
	int ttsEngineFlag;
	/**
	 * 1 once speech may start: at once when tts_engine_flg is 0, otherwise after onInit.
	 */
	int ttsReady;
	/**
	 * 1 when the engine lacks the wanted language and the English words from Globals are used
	 * instead.
	 */
	int ttsLanguageFallback;
	/** 1 once the notify sound has loaded (KeikagoSoundLoadListener). */
	int soundLoaded;
	PowerManager pm;
	PowerManager.WakeLock wl;
	Globals g;
	SQLiteDatabase db;

	//読み上げタイミング管理用ハンドラ
	class TickHandler extends Handler {

		private boolean running;

		/**
		 * Runs the first pass directly instead of posting it, so the wait is set before
		 * onStartCommand returns.
		 */
		public void startLoop() {
			running = true;
			handleMessage(new Message());
		}

		/**
		 * Ends the loop after one notice or on destroy; the next notice then comes through the
		 * alarm, which starts the service again.
		 */
		public void stopLoop() {
			running = false;
			// An empty or 0 count means no limit.
			if (destroyed == 0 && (tyoKaisu == 0 || keikagoCnt < tyoKaisu)) {
				scheduleAlarm();
			}
		}

		@Override
		public void handleMessage(Message msg) {
			// Drops any queued pass, so a direct call from startLoop and an earlier queued message
			// never both run.
			removeMessages(0);
			if (!running) { return; }
			tick();
			// Re-posts itself with the delay that tick has just set.
			sendMessageDelayed(obtainMessage(0), delay);
		}
	}

	/**
	 * The first pass sets the wait; later passes speak once TTS and the sound are ready. The next
	 * notice falls keikagoMs after the last one, as announceKeikago times it: notice n+1 at
	 * tyoTime + keikagoMs × n, or the next such step when that time has already gone by.
	 */
	public void tick() {
		// tickCount stops at 1, so every pass after the first goes to the speaking branch.
		if (tickCount < 1) {
			tickCount++;
		}
		if (tickCount == 0) {
			nowCal = Calendar.getInstance();
			elapsed = baseTime + nowCal.getTimeInMillis() - startCal.getTimeInMillis();
			// Example with tyoTime 180000, keikagoMs 3000, keikagoCnt 2 and elapsed 186500: next
			// is 186000, already past, so it becomes 186500 + 3000 - 6500 % 3000 = 189000, and
			// delay is 189000 - 186500 - 300 = 2200.
			long next = tyoTime + keikagoMs * keikagoCnt;
			if (keikagoCnt > 0 && next < elapsed) {
				next = elapsed + keikagoMs - (elapsed - tyoTime) % keikagoMs;
			}
			// delay can be negative when the target is less than lagMs away; the handler then runs
			// the next pass at once.
			delay = next - elapsed - lagMs;
		} else if (ttsReady == 1 && soundLoaded == 1) {
			speak();
			handler.stopLoop();
		} else {
			// Retries every millisecond until TTS and the sound are ready.
			delay = 1;
		}
	}

	/** The target time itself is spoken, as announceKeikago does, then the notice is counted. */
	private void speak() {
		keikagoCnt++;
		// Example: tyoTime 3725000 gives 1 hour, 2 minutes and 5 seconds; a unit that is zero is
		// left out, so 180000 says only minutes.
		hours = (int) (tyoTime / 1000L / 60L / 60L);
		minutes = (int) (tyoTime / 1000L / 60L % 60L);
		seconds = (int) (tyoTime / 1000L % 60L);
		message = "";
		if (hours != 0) {
			message = timePart(hours, R.string.jikan, R.string.jikan1, R.string.jikan2, R.string.jikan5, g.hourSuffix);
		}
		if (minutes != 0) {
			if (message.length() != 0) { message = message + " "; }
			message += timePart(minutes, R.string.fun, R.string.fun1, R.string.fun2, R.string.fun5, g.minuteSuffix);
		}
		if (seconds != 0) {
			if (message.length() != 0) { message = message + " "; }
			message += timePart(seconds, R.string.byou, R.string.byou1, R.string.byou2, R.string.byou5, g.secondSuffix);
		}
		// The first notice uses keikago_mae/ato ("just" in English); repeats keikago_tyo_mae/ato.
		if (keikagoCnt >= 2) {
			prefix = ttsLanguageFallback == 0 ? pref.getString("keikago_tyo_mae", "") : "";
			suffix = ttsLanguageFallback == 0 ? pref.getString("keikago_tyo_ato", "") : g.exceededWord;
		} else {
			prefix = ttsLanguageFallback == 0 ? pref.getString("keikago_mae", "") : g.justWord;
			suffix = ttsLanguageFallback == 0 ? pref.getString("keikago_ato", "") : "";
		}
		// Prefix and suffix are joined with spaces even when empty, so the text may start or end
		// with a space.
		message = prefix + " " + message + " " + suffix;

		if (volumeMute == 0) {
			// QUEUE_FLUSH drops any speech still queued.
			tts.speak(message, TextToSpeech.QUEUE_FLUSH, ttsParams);
		}
		if (notifySound && volumeMute == 0) {
			sp.play(soundId, volume, volume, 0, 0, 1.0F);
		}
		if (vibrate) {
			// Three buzzes, as for the after-elapsed notice on the main screen.
			Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			// Waits lagMs - 100 = 200 ms, then gives three 500 ms buzzes 100 ms apart; -1 means
			// the pattern does not repeat.
			vibrator.vibrate(new long[]{lagMs - 100, 500, 100, 500, 100, 500}, -1);
		}
		if (cmFlag == 1) {
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
		// MainActivity reads the count back on return.
		pref.edit().putLong("keikago_cnt", keikagoCnt).commit();
	}

	/** One unit of the spoken time, with the plural rule of fukusuu_flg or the English words. */
	private String timePart(int value, int unit, int one, int few, int many, String englishUnit) {
		// The format prints the plain number with no padding, e.g. 7 stays 7.
		String part = String.format("%1$01d", value);
		if (ttsLanguageFallback != 0) {
			// English words: 1 stays singular, and anything above 1 gets pluralS.
			return part + englishUnit + (value > 1 ? g.pluralS : "");
		}
		part += getString(unit);
		if (getString(R.string.fukusuu_flg).equals("2")) {
			// With flag 2, a value of 1 takes the one form, 2 to 4 the few form and anything else
			// the many form; e.g. 3 minutes uses fun2.
			part += getString(value == 1 ? one : (value >= 2 && value <= 4 ? few : many));
		} else if (getString(R.string.fukusuu_flg).equals("1") && value > 1) {
			part += getString(R.string.fukusu);
		}
		return part;
	}

	// 次の通知の15秒前にアラームをセット（残りが少なければ即時）
	private void scheduleAlarm() {
		nowCal = Calendar.getInstance();
		elapsed = baseTime + nowCal.getTimeInMillis() - startCal.getTimeInMillis();
		// Aims 15 s before the next notice. Example: tyoTime 180000, keikagoMs 3000, keikagoCnt 1,
		// elapsed 181000: the notice is 2000 ms away, so the value is negative, is clamped to 0
		// and the alarm fires at once.
		alarmDelay = tyoTime + keikagoMs * keikagoCnt - elapsed - 15000;
		if (alarmDelay < 0) {
			alarmDelay = 0;
		}
		// The same request code and intent every time, so cancel removes any earlier pending alarm
		// before the new one is set.
		PendingIntent sender = PendingIntent.getBroadcast(this, 0, new Intent(this, keikagoReceiver.class), 0);
		AlarmManager alarmManagerRTC = (AlarmManager) getSystemService(ALARM_SERVICE);
		alarmManagerRTC.cancel(sender);
		// From KITKAT on, setExact is used, because plain set may be delivered late there.
		if (sdkVersion < Build.VERSION_CODES.KITKAT) {
			alarmManagerRTC.set(AlarmManager.RTC_WAKEUP, nowCal.getTimeInMillis() + alarmDelay, sender);
		} else {
			alarmManagerRTC.setExact(AlarmManager.RTC_WAKEUP, nowCal.getTimeInMillis() + alarmDelay, sender);
		}
	}

	@Override
	public void onInit(int status) {
		ttsLanguageFallback = 0;
		if (status == TextToSpeech.SUCCESS) {
			Locale locale = Locale.getDefault();
			// With the English resources on a device whose default language is not English,
			// English is requested instead.
			if (getString(R.string.language_str).equals("english")
					&& !locale.getLanguage().equals(Locale.ENGLISH.getLanguage())) {
				locale = Locale.ENGLISH;
			}
			// Falls back to English when the chosen locale is missing; if neither is available,
			// the engine keeps its current language and ttsLanguageFallback stays 0.
			if (tts.isLanguageAvailable(locale) >= TextToSpeech.LANG_AVAILABLE) {
				tts.setLanguage(locale);
			} else if (tts.isLanguageAvailable(Locale.ENGLISH) >= TextToSpeech.LANG_AVAILABLE) {
				tts.setLanguage(Locale.ENGLISH);
				ttsLanguageFallback = 1;
			}
		}
		// Set even when initialisation fails so the loop never waits forever.
		ttsReady = 1;
	}

	@Override
	public void onCreate() {
		g = (Globals) this.getApplication();
		g.initialize();
		ttsReady = 0;
		tts = new TextToSpeech(this, this);
		pref = PreferenceManager.getDefaultSharedPreferences(this);
		// With flag 0 speech does not wait for onInit.
		ttsEngineFlag = pref.getInt("tts_engine_flg", 0);
		if (ttsEngineFlag == 0) {
			ttsReady = 1;
		}
		sp = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		soundId = sp.load(this, R.raw.pi, 1);
		soundLoaded = 0;
		sdkVersion = android.os.Build.VERSION.SDK_INT;
		// Before FROYO no load-complete listener can be set, so the sound counts as loaded at
		// once.
		if (sdkVersion >= Build.VERSION_CODES.FROYO) {
			sp.setOnLoadCompleteListener(new KeikagoSoundLoadListener(this));
		} else {
			soundLoaded = 1;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		//スリープの解除
		pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakelockTag");
		// Timed lock that releases itself after 35 seconds.
		wl.acquire(35000);

		// Reset so each start runs the wait-then-speak cycle from the beginning.
		tickCount = -1;
		MyDatabaseHelper databaseHelper = new MyDatabaseHelper(getApplicationContext());
		try {
			db = databaseHelper.getWritableDatabase();
		} catch (SQLiteException sqle) {
			// If the database cannot be opened, the method returns here without starting the loop.
			return 0;
		}
		// While a count start runs, cal1 already holds its end, the point the stopwatch starts from.
		Cursor cursor = db.rawQuery("select * from time_table", null);
		if (cursor.moveToFirst()) {
			do {
				startCal = Calendar.getInstance();
				startCal.setTimeInMillis(cursor.getLong(cursor.getColumnIndex("cal1")));
				baseTime = cursor.getLong(cursor.getColumnIndex("time"));
				tyoTime = cursor.getLong(cursor.getColumnIndex("tyo_time"));
				tyoKaisu = Long.parseLong(MainActivity.zeroIfEmpty(cursor.getString(cursor.getColumnIndex("tyo_kaisu"))));
				volumeLevel = cursor.getInt(cursor.getColumnIndex("volume"));
				volumeMute = cursor.getInt(cursor.getColumnIndex("volume_mute"));
			} while (cursor.moveToNext());
		}
		cursor.close();
		Cursor cursorCm = db.rawQuery("select * from cm_flg_table", null);
		if (cursorCm.moveToFirst()) {
			do {
				cmFlag = cursorCm.getInt(cursorCm.getColumnIndex("cm_flg"));
			} while (cursorCm.moveToNext());
		}
		cursorCm.close();
		db.close();

		if (sdkVersion >= Build.VERSION_CODES.HONEYCOMB) {
			// From HONEYCOMB on, the 0–100 volume column scales speech and sound on each call (60
			// gives 0.6); earlier releases set the music stream volume itself and restore it in
			// onDestroy.
			double volumeTts = volumeLevel / 100.0;
			volume = (float) volumeTts;
			ttsParams.put(TextToSpeech.Engine.KEY_PARAM_VOLUME, String.valueOf(volumeTts));
		} else {
			am = (AudioManager) getSystemService(AUDIO_SERVICE);
			savedVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
			am.setStreamVolume(AudioManager.STREAM_MUSIC, volumeLevel, 0);
			ttsParams.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_MUSIC));
			volume = 1.0F;
		}

		pref = PreferenceManager.getDefaultSharedPreferences(this);
		if (sdkVersion >= Build.VERSION_CODES.HONEYCOMB) {
			// tts_speed has no usable default here, so it must already be stored as a number.
			tts.setSpeechRate(Float.parseFloat(pref.getString("tts_speed", "")));
		}
		notifySound = pref.getBoolean("notify_sound", false);
		vibrate = pref.getBoolean("notify_vibe", false);
		// keikago_kankaku is in seconds, defaulting to 3, which gives 3000 ms.
		keikagoMs = Long.parseLong(pref.getString("keikago_kankaku", "3")) * 1000L;
		keikagoCnt = pref.getLong("keikago_cnt", 0);

		// The loop starts only after every field above is read, because the first pass uses them.
		handler.startLoop();
		// START_STICKY lets the system restart the service after killing it.
		return Service.START_STICKY;
	}

	@Override
	public void onDestroy() {
		// Set before stopLoop so no new alarm is scheduled.
		destroyed = 1;
		sp.release();
		handler.stopLoop();
		tts.shutdown();
		// Restores the music volume that onStartCommand saved on older releases.
		if (sdkVersion < Build.VERSION_CODES.HONEYCOMB && am != null) {
			am.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
