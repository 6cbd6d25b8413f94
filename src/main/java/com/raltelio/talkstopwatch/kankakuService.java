/*
 * Speaks the time elapsed on a running count when it reaches the next multiple of kanTime. It then
 * sets an exact wake-up alarm so kankakuReceiver starts it again 15 seconds before the following
 * multiple. onStartCommand holds a wake lock, reads the start time, baseTime, kanTime, volume and
 * flags from the database and preferences, and starts TickHandler. The handler's first pass builds
 * the text and sets the delay; the timed pass rebuilds the text and speaks once text-to-speech and
 * the sound are ready, after which stopLoop calls scheduleAlarm. tickCount, speechSpoken, ttsReady
 * and soundLoadDone carry the state between passes.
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

public class kankakuService extends Service implements TextToSpeech.OnInitListener {
	
	private long baseTime;
	private long kanTime;
	private long tyoTime;
	Calendar startCal;
	Calendar nowCal;
	/******音声読み上げ用変数*********/
	private TextToSpeech tts;
	/**
	 * Starts at -1. buildMessage raises it to 0 on the start pass and to 1 on the timed pass, and
	 * onStartCommand resets it to -1.
	 */
	long tickCount = -1;
	/*********TTS関連変数*********/
	String suffix;
	String prefix;
	boolean speechEnabled;
	String message;
	long delay;
	long elapsed;
	long alarmDelay;
	private TickHandler handler = new TickHandler();
	HashMap ttsParams = new HashMap();
	SharedPreferences pref;
	/**
	 * Ticks fire this many milliseconds before each boundary. The spoken time adds it back, plus
	 * 200 ms, so that rounded-down seconds land on the boundary.
	 */
	int lagMs = 300;
	int volumeLevel;
	int volumeMute;
	// 経過時分秒を格納
	int hours;
	int minutes;
	int seconds;
	int countStartFlag = 0;
	int sdkVersion;
	int savedVolume;
	AudioManager am;
	/**
	 * Once set to 1, the next delay becomes 1000000 ms and the loop stops.
	 */
	int speechSpoken;
	boolean vibrate;
	boolean notifySound;
	SoundPool sp;
	int soundId;
	float volume;
	int cmFlag;
	int destroyed;
	int ttsEngineFlag;
	/**
	 * ttsReady and soundLoadDone must both be 1 before speaking; until then the loop polls every
	 * millisecond.
	 */
	int ttsReady;
	int ttsLanguageFallback;
	int soundLoadDone;
	PowerManager pm;
	PowerManager.WakeLock wl;
	Globals g;
	SQLiteDatabase db;
	
	//読み上げタイミング管理用ハンドラ
	class TickHandler extends Handler{

		private boolean running;

		public void startLoop(){
			running = true;
			// Runs the first pass at once on the calling thread instead of posting it.
			handleMessage(new Message());
		}

		public void stopLoop(){
			running = false;

			// Reached both after speaking and from onDestroy. Only the former schedules the next
			// alarm, and only while kannkaku_speech_flg is true.
			if(destroyed == 0){
				//定期アラーム作成
				pref = PreferenceManager.getDefaultSharedPreferences(kankakuService.this);
				speechEnabled = pref.getBoolean("kannkaku_speech_flg", true);
				if(speechEnabled){
					scheduleAlarm();
				}
			}
		}

		@Override
		public void handleMessage(Message msg) {
			// Drops any queued tick so that at most one is pending when startLoop calls this
			// directly.
			removeMessages(0);
			if(!running){ return; }
			buildMessage();
			//次の時間チェックメッセージ生成
			sendMessageDelayed(obtainMessage(0), delay);
		}
	}
	//読み上げメッセージ作成
	public void buildMessage(){
		// The text is rebuilt only while tickCount is below 1, which covers the start pass and the
		// timed pass; later polling passes reuse it.
		if(tickCount < 1){
			tickCount++;

			// Example: kanTime 60000, baseTime 0, start at 10:00:00.000, and the timed pass fires
			// at 10:00:59.700. Then 59700 + 200 + 300 = 60200 ms, which gives hours 0, minutes 1
			// and seconds 0.
			nowCal = Calendar.getInstance();

			//時間を算出
			hours = (int) ((baseTime + nowCal.getTimeInMillis() + 200 + lagMs - startCal.getTimeInMillis()) / 1000 / 60 / 60);
			//分を算出
			minutes = (int) (((baseTime + nowCal.getTimeInMillis() + 200 + lagMs - startCal.getTimeInMillis()) / 1000 / 60) % 60);
			//秒を算出
			seconds  = (int) (((baseTime + nowCal.getTimeInMillis() + 200 +lagMs - startCal.getTimeInMillis())/ 1000) % 60);

			//時間をセット
			message = "";
			
			//時
			if(hours != 0){
				if(ttsLanguageFallback == 0){
					message = String.format("%1$01d", hours) + getString(R.string.jikan);
					// fukusuu_flg 2 chooses among three unit forms (1, 2 to 4, other), so 3 hours
					// uses jikan2. With fukusuu_flg 1, fukusu is appended to counts above 1.
					if (getString(R.string.fukusuu_flg).equals("2")) {
						if (hours == 1) { message += getString(R.string.jikan1);  }
						else if (hours >= 2 && hours <= 4) { message += getString(R.string.jikan2); }
						else { message += getString(R.string.jikan5); }
					}else if( getString(R.string.fukusuu_flg).equals("1") && hours > 1){
						message += getString(R.string.fukusu); 
					}
				}else{
					message = String.format("%1$01d", hours) + g.hourSuffix;
					if(hours > 1){ message += g.pluralS; }
				}
			}

			//分
			if(minutes != 0){
				if(message != ""){ message = message + " "; }
				if(ttsLanguageFallback == 0){
					message  = message + String.format("%1$01d", minutes) + getString(R.string.fun);
					if (getString(R.string.fukusuu_flg).equals("2")) {
						if (minutes == 1) { message += getString(R.string.fun1);  }
						else if (minutes >= 2 && minutes <= 4) { message += getString(R.string.fun2); }
						else { message+= getString(R.string.fun5); }
					}else if( getString(R.string.fukusuu_flg).equals("1") && minutes > 1){
						message += getString(R.string.fukusu); 
					}
				}else{
					message = message + String.format("%1$01d", minutes) + g.minuteSuffix;
					if(minutes > 1){ message += g.pluralS; }
				}
			}

			//秒
			if(seconds != 0){
				if(message != ""){ message = message + " "; }
				if(ttsLanguageFallback == 0){
					message = message + String.format("%1$01d", seconds) + getString(R.string.byou);
					if (getString(R.string.fukusuu_flg).equals("2")) {
						if (seconds == 1) { message += getString(R.string.byou1);  }
						else if (seconds >= 2 && seconds <= 4) { message += getString(R.string.byou2); }
						else { message += getString(R.string.byou5); }
					}else if( getString(R.string.fukusuu_flg).equals("1") && seconds > 1){
						message += getString(R.string.fukusu); 
					}
				}else{
					message  = message + String.format("%1$01d", seconds) + g.secondSuffix;
					if(seconds > 1){ message += g.pluralS; }
				}
			}

			//表示メッセージとTTSメッセージを作成
			if(ttsLanguageFallback == 0){
				// Native wording wraps the time in the kankaku_mae and kankaku_ato preference
				// texts; the English fallback uses the Globals wording instead.
				message = prefix + " " + message + " " + suffix;
			}else{
				message = message + g.emptyText;
			}
		}
		// speechSpoken is set even when the preference turns speech off, so the run still ends.
		if(tickCount > 0 && ttsReady == 1 && soundLoadDone == 1){
			//読み上げフラグを読み込む。
			pref = PreferenceManager.getDefaultSharedPreferences(this);
			speechEnabled = pref.getBoolean("kannkaku_speech_flg", true);

			if(speechEnabled && speechSpoken == 0){ speak(); }
			speechSpoken = 1;
		}

		//次回コール時間設定
		if(speechSpoken == 1){
			delay = 1000000;
		}else if(tickCount < 1){
			// Waits until lagMs before the next multiple of kanTime. With 45000 ms elapsed of
			// 60000, the delay is 60000 - 45000 - 300 = 14700.
			elapsed = (baseTime + nowCal.getTimeInMillis() - startCal.getTimeInMillis())  % kanTime;
			delay = kanTime -  elapsed - lagMs;
			// Here the phase comes from baseTime alone and the gap from now to startCal is added.
			// With startCal 5000 ms ahead and baseTime 0, the delay is 60000 - 0 - 300 + 5000 =
			// 64700.
			if(countStartFlag == 1){
				elapsed = baseTime % kanTime;
				delay = kanTime - elapsed - lagMs;
				delay = delay + startCal.getTimeInMillis() -  nowCal.getTimeInMillis();
			}
		}else{
			// Keeps polling until the engine and the sound are ready.
			delay = 1;
		}

		if(speechSpoken == 1 && tickCount > 0 && ttsReady == 1 && soundLoadDone == 1){
			handler.stopLoop();
		}
	}

	//定期アラーム時間を算出
	private void scheduleAlarm(){
		// Adding 450 ms pushes a time just short of a boundary into the next period. At 59700 ms
		// elapsed of 60000, elapsed becomes 150 and alarmDelay becomes 44850, rather than a
		// negative value.
		nowCal = Calendar.getInstance();
		//経過時間を算出 
		elapsed = (baseTime + nowCal.getTimeInMillis()  + lagMs + (lagMs / 2) 
		- startCal.getTimeInMillis()) %  kanTime;
		//アラームが発生するまでの時間を算出

		alarmDelay = kanTime -  elapsed - 15000; //15秒前にアラームを発生させる
		// With under 15 seconds left, the alarm fires 450 ms from now instead.
		if(alarmDelay < 0){
			alarmDelay = lagMs + (lagMs / 2);
		}

		//読み上げフラグを真にする。
		pref = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean("kannkaku_speech_flg", true);
		editor.commit();

		// 定期アラーム作成
		PendingIntent sender = PendingIntent.getBroadcast(this, 0, new Intent(this, kankakuReceiver.class), 0);
		//AlarmManagerクラスの取得
		AlarmManager alarmManagerRTC = (AlarmManager)getSystemService(ALARM_SERVICE);
		// Cancelling the same PendingIntent first leaves at most one alarm pending.
		alarmManagerRTC.cancel(sender);
		//アラーム発生
		if(sdkVersion < Build.VERSION_CODES.KITKAT){
			alarmManagerRTC.set(AlarmManager.RTC_WAKEUP, nowCal.getTimeInMillis() + alarmDelay, sender);
		}else{
			alarmManagerRTC.setExact(AlarmManager.RTC_WAKEUP, nowCal.getTimeInMillis() + alarmDelay, sender);
		}
	}
	@Override
	public void onInit(int status) {

        ttsLanguageFallback = 0;
		if(status == TextToSpeech.SUCCESS){
			Locale locale = Locale.getDefault();
			// An english build forces English when the device language differs. If a locale is
			// unavailable, English is used and ttsLanguageFallback is set, which switches
			// buildMessage to the Globals wording.
			if(getString(com.raltelio.talkstopwatch.R.string.language_str).equals("english")){
				if(!locale.getLanguage().equals(Locale.ENGLISH.getLanguage())){
					locale = Locale.ENGLISH;
				}
			}
			
			if (tts.isLanguageAvailable(locale) >= TextToSpeech.LANG_AVAILABLE) {
				tts.setLanguage(locale);
			}
			else 
			{
				locale = Locale.ENGLISH;
				if (tts.isLanguageAvailable(locale) >= TextToSpeech.LANG_AVAILABLE) {
					tts.setLanguage(locale);
					ttsLanguageFallback = 1;
				}
			}
		}
		// Set on failure too, so a failed init does not leave the loop polling.
		ttsReady = 1;
	}

	//メッセージを読み上げ
	private void speak(){
		// volumeMute silences the speech and the sound, but not the vibration or the toast.
		if(volumeMute == 0){
			tts.speak(message, TextToSpeech.QUEUE_FLUSH, ttsParams);
		}

		// 終了通知音を鳴らす
		if(notifySound && volumeMute == 0){
			sp.play(soundId, volume, volume, 0, 0, 1.0F);
		}

		// 振動を行う
		if(vibrate){
			Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			// The pattern waits 200 ms (lagMs - 100), vibrates 500, pauses 100 and vibrates 500;
			// -1 means it does not repeat.
			vibrator.vibrate(new long[]{lagMs - 100,500,100,500} , -1);
		}
		
		//パネルに表示する
		if(cmFlag == 1){
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onCreate() {
		g = (Globals) this.getApplication();
        g.initialize();
        ttsReady = 0;
		//TTSエンジン
		tts= new TextToSpeech(this, this);
		pref = PreferenceManager.getDefaultSharedPreferences(this);

		// With tts_engine_flg 0, speaking does not wait for onInit.
		ttsEngineFlag =  pref.getInt("tts_engine_flg",0);
		//フラグがオフの場合は即座に読み上げOK
		if(ttsEngineFlag == 0){
			ttsReady = 1;
		}
		sp = new SoundPool(1, AudioManager.STREAM_MUSIC, 0); 
		soundId = sp.load(this, R.raw.pi, 1);
		soundLoadDone = 0;
		sdkVersion = android.os.Build.VERSION.SDK_INT;
		// The load-complete listener exists only from Froyo, so older versions count the sound as
		// loaded at once.
		if(sdkVersion >= Build.VERSION_CODES.FROYO){
			sp.setOnLoadCompleteListener(new KankakuSoundLoadListener(this));
		}else{
			soundLoadDone = 1;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		//スリープの解除
		pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// This lock outlasts both the receiver's 20 second lock and the 15 second alarm lead.
		wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakelockTag");
		//35秒保持
		wl.acquire(35000);

		speechSpoken = 0;	
		tickCount = -1;
		//データベースインスタンス作成＆オープン
		MyDatabaseHelper databaseHelper = new MyDatabaseHelper(getApplicationContext());
		try{
			db = databaseHelper.getWritableDatabase();
		}catch(SQLiteException sqle){
			// If the database cannot be opened, no loop starts and no alarm is scheduled.
			return 0;
		}
		//設定値読み込み
		String sql = "select * from time_table";
		Cursor cursor = db.rawQuery(sql, null);

		// Only the last row of each table is kept.
		if (cursor.moveToFirst()) {
			do {
				startCal= Calendar.getInstance();
				startCal.setTimeInMillis(cursor.getLong(cursor.getColumnIndex("cal1")));
				baseTime = cursor.getLong(cursor.getColumnIndex("time"));
				kanTime =  cursor.getLong(cursor.getColumnIndex("kan_time"));
				tyoTime =  cursor.getLong(cursor.getColumnIndex("tyo_time"));
				volumeLevel =  cursor.getInt(cursor.getColumnIndex("volume"));
				volumeMute =  cursor.getInt(cursor.getColumnIndex("volume_mute"));
			} while (cursor.moveToNext()); // 次のレコードがあるか
		}
		cursor.close();
		String sql2= "select * from countstart_table";
		Cursor cursor2= db.rawQuery(sql2, null);

		if (cursor2.moveToFirst()) {
			do {
				countStartFlag = cursor2.getInt(cursor2.getColumnIndex("countstart_flg"));
			} while (cursor2.moveToNext());
		}
		cursor2.close();

		String sqlCm= "select * from cm_flg_table";
		Cursor cursorCm= db.rawQuery(sqlCm, null);
		if (cursorCm.moveToFirst()) {
			do {
				cmFlag = cursorCm.getInt(cursorCm.getColumnIndex("cm_flg"));
			} while (cursorCm.moveToNext());
		}
		cursorCm.close();
		//データベースクローズ
		db.close();
		sdkVersion = android.os.Build.VERSION.SDK_INT;
		if(sdkVersion >= Build.VERSION_CODES.HONEYCOMB){
			double volumeTts;
			// volumeLevel is divided by 100, so 50 gives 0.5 both for the engine's volume
			// parameter and for the sound.
			volumeTts = volumeLevel / 100.0;
			if (volumeTts == 0.0){ volume = 0;}
			else if(volumeTts <= 20.0){
				if(volumeTts <= 10.0){ volume = Float.parseFloat(String.valueOf(volumeTts) + "f"); }
				else{ volume = Float.parseFloat(String.valueOf(volumeTts) + "f") + 0.2f; }
			}
			else{volume = Float.parseFloat(String.valueOf(volumeTts) + "f") + 0.3f; }
			ttsParams.put(TextToSpeech.Engine.KEY_PARAM_VOLUME, String.valueOf(volumeTts));
		}else{
			// Before Honeycomb, the music stream volume itself is set to volumeLevel, and
			// savedVolume is restored in onDestroy.
			am = (AudioManager)getSystemService(AUDIO_SERVICE);
			savedVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
			am.setStreamVolume(AudioManager.STREAM_MUSIC, volumeLevel, 0);
			ttsParams.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_MUSIC));
			volume = 1.0F;
		}

		// SharedPreferencesからデータを取得
		SharedPreferences pref =  PreferenceManager.getDefaultSharedPreferences(this);
		if(sdkVersion >= Build.VERSION_CODES.HONEYCOMB){
			float speed = Float.parseFloat(pref.getString("tts_speed", ""));
			tts.setSpeechRate(speed);
		}
		notifySound = pref.getBoolean("notify_sound", false);
		vibrate = pref.getBoolean("notify_vibe", false);

		prefix = pref.getString("kankaku_mae", "");
		suffix  = pref.getString("kankaku_ato", "");

		//初回呼び出し時間を算出
		nowCal = Calendar.getInstance();
		elapsed = (baseTime + nowCal.getTimeInMillis() - startCal.getTimeInMillis())  % kanTime;
		delay = kanTime -  elapsed;
		if(countStartFlag == 1){
			elapsed = baseTime % kanTime;
			delay =  kanTime - elapsed;
			delay = delay  + startCal.getTimeInMillis() -  nowCal.getTimeInMillis();
		}

		// START_STICKY asks the system to recreate the service if it is killed.
		handler.startLoop();
		return Service.START_STICKY;
	}

	@Override
	public void onDestroy() {
		// Set before stopLoop so that shutting down schedules no further alarm.
		destroyed = 1;
		sp.release();
		handler.stopLoop();
		tts.shutdown();
		if(sdkVersion < Build.VERSION_CODES.HONEYCOMB && am != null){
			am.setStreamVolume(AudioManager.STREAM_MUSIC,  savedVolume, 0);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
