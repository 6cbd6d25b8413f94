/*
 * Speaks a countdown that runs up to the tyo_time point of a running stopwatch. onStartCommand
 * reads the stopwatch start time, base time, target offsets and volume settings from time_table,
 * works out how long remains, and starts TimerHandler, whose handleMessage calls tick and reposts
 * itself after the nextDelay that tick leaves behind. When time allows, tick first speaks the
 * count_mae lead phrase about two seconds before the numbers, then one number per second through
 * announce, which also beeps and vibrates as the preferences say. A second handler, TickHandler,
 * runs stopTimer to end kankakuService and cancel its alarm. A partial wake lock is held while
 * counting and traded for a 20-second one when the ticker stops.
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

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

public class countService extends Service implements TextToSpeech.OnInitListener{
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}


	private TextToSpeech tts;
	/**
	 * -1 before a start; the immediate tick from ticker.start makes it 0 and is skipped, and every
	 * announcing tick leaves it at 1.
	 */
	long tickCount=-1;
	private TimerHandler ticker=new TimerHandler();
	private TickHandler stopHandler=new TickHandler();
    HashMap params = new HashMap();
    private long baseTime;
    private long kanTime;
    private long tyoTime;
    /**
     * Length of the spoken count in ms; together with tyoTime it fixes when counting begins.
     */
    private long countTime;

    Globals appState;
    int sdkVersion; 
    PowerManager powerManager;
    PowerManager.WakeLock wakeLock;

	/**
	 * Count still to speak, in whole seconds as ms; the number spoken is remainingMillis/1000, and
	 * 0 makes the next tick stop the ticker.
	 */
	private long remainingMillis;
	int state;
    Calendar startCal;
	Calendar nowCal;
    /**
     * Each computed nextDelay is cut by 300 ms so every announcement starts that far ahead of its
     * second; the vibration pattern waits offsetMillis-100 = 200 ms.
     */
    int offsetMillis=300;
	int soundLoaded;
	/**
	 * Set to 1 by onInit, or at once in onCreate when tts_engine_flg is 0; tick announces nothing
	 * until it is 1.
	 */
	int ttsReady;
	/**
	 * 1 when onInit fell back to English; tick then speaks appState.countdownLabel in place of the
	 * count_mae preference.
	 */
	int ttsFallback;
	int displaySeconds;
	String countMae;
	long elapsed;
    /**
     * Delay in ms before the next TimerHandler message; tick rewrites it before handleMessage
     * reposts.
     */
    long nextDelay;
	/**
	 * Period of TickHandler, derived once in onStartCommand.
	 */
	long stopDelay;
	/**
	 * Run count for stopTimer; reset to -1 before stopHandler starts so the immediate first run
	 * does nothing.
	 */
	long stopCounter;
	int mode;					// 1:カウントダウン開始前、2:カウントダウン中

	String speechHead;
	String speechMid;
	String speechTail;

    long tyoCount;

	int ttsEngineFlag;

    SharedPreferences prefs;
    boolean playSound;
    boolean vibrate;
    
    SoundPool beepPool;
    int beepId;
    int volume;
    /**
     * Nonzero silences speech and beep in announce, but vibration still runs.
     */
    int volumeMute;
    AudioManager audio;
    /**
     * Music stream volume read below Honeycomb before onStartCommand overwrites it; onDestroy puts
     * it back.
     */
    int savedVolume;
    float beepVolume;
    
    SQLiteDatabase db;
    /**
     * 1 once onDestroy has begun; TimerHandler.stop then skips renewWakeLock.
     */
    int destroyed;

	// TTSの初期化
	@Override
	public void onInit(int status) {
		// Uses the device locale, or English when the language_str resource is english and the
		// device language is not; if that locale is unavailable, English with ttsFallback=1.
		// ttsReady becomes 1 whatever the status, so a failed engine never holds tick back.
		ttsFallback=0;
		if(status == TextToSpeech.SUCCESS) { 
			Locale locale = Locale.getDefault();
			if(getString(R.string.language_str).equals("english")) {
				if(!locale.getLanguage().equals(Locale.ENGLISH.getLanguage())) {
					locale = Locale.ENGLISH;
				}
			}
			if(tts.isLanguageAvailable(locale) >= TextToSpeech.LANG_AVAILABLE) {
				tts.setLanguage(locale);
			} else if(tts.isLanguageAvailable(Locale.ENGLISH) >= TextToSpeech.LANG_AVAILABLE) {
				tts.setLanguage(Locale.ENGLISH);
				ttsFallback=1;
			}
		}
		ttsReady=1;
	}

	@Override
	public void onCreate() {
		appState = ((Globals)this.getApplication());
		appState.initialize();

	    ttsReady=0;

		 tts = new TextToSpeech(this, this);
		 
			//音声合成設定画面で設定された値をセット
		 prefs = PreferenceManager.getDefaultSharedPreferences(this);
		 ttsEngineFlag=prefs.getInt("tts_engine_flg", 0);
		 // With engine flag 0, ticks do not wait for onInit.
		 if(ttsEngineFlag==0){
			 ttsReady=1;
			 }

		 beepPool=new SoundPool(1,AudioManager.STREAM_MUSIC,0);	
		 beepId = beepPool.load(this, R.raw.pi, 1);
		 soundLoaded=0;

		 sdkVersion = Build.VERSION.SDK_INT;
		 // Below API 8 no load listener is registered, so ticks are enabled at once. On API 8+,
		 // tick() stays silent until soundLoaded is set to 1 elsewhere.
		 if(sdkVersion>=Build.VERSION_CODES.FROYO) { 
			 beepPool.setOnLoadCompleteListener(new CountServiceSoundLoadListener(this));
		 } else {
			 soundLoaded=1;
		 }
	}

    @Override
    public int onStartCommand(Intent intent,int flags,int startId) {

   		// A new partial wake lock is taken on every start so the Handler ticks keep running with
   		// the screen off. An earlier start's lock still held is let go first.
   		if(wakeLock!=null&&wakeLock.isHeld()) wakeLock.release();
   		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);             
   		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"MyWakelockTag");    
   		wakeLock.acquire();

		// A repeated start resets the counters; the removeMessages call in each handler's
		// immediate first run drops any message still pending from the earlier start.
		mode=0;
    	tickCount=-1;
		state=0;
		MyDatabaseHelper databaseHelper = new MyDatabaseHelper(getApplicationContext());
		try{
			db = databaseHelper.getWritableDatabase();
			}
			catch(SQLiteException e){
				wakeLock.release();
				// 0 is START_STICKY_COMPATIBILITY; no count runs and the fresh wake lock is
				// released.
				return 0;
				}
			Cursor cursor = db.rawQuery("select * from time_table",null);
			// Each row overwrites these fields, so the last row's values are used.
			if(cursor.moveToFirst()){
				do{
					startCal = Calendar.getInstance();
					startCal.setTimeInMillis(cursor.getLong(cursor.getColumnIndex("cal1")));
					baseTime=cursor.getLong(cursor.getColumnIndex("time"));
					kanTime=cursor.getLong(cursor.getColumnIndex("kan_time"));
					tyoTime=cursor.getLong(cursor.getColumnIndex("tyo_time"));
					countTime=cursor.getLong(cursor.getColumnIndex("count_time"));
					// orZero turns a null or empty tyo_kaisu into "0" before parsing.
					tyoCount=Long.parseLong(orZero(cursor.getString(cursor.getColumnIndex("tyo_kaisu"))));
					volume=cursor.getInt(cursor.getColumnIndex("volume"));
					volumeMute = cursor.getInt(cursor.getColumnIndex("volume_mute"));
				}while(cursor.moveToNext());
			}
			cursor.close();
	
 	        sdkVersion = Build.VERSION.SDK_INT;
 	       if(sdkVersion>=Build.VERSION_CODES.HONEYCOMB) {
 	    	   // volume is taken in hundredths: volume 50 gives dVol 0.5 and beepVolume 0.5;
 	    	   // Float.parseFloat accepts the trailing f. Above 10 and above 20, 0.2 and 0.3 are
 	    	   // added to the beep volume; the same dVol goes to TTS as KEY_PARAM_VOLUME.
 	    	   double dVol=volume/100.0;
 	    	   	if(dVol==0) {
 	     	    	 beepVolume=0f;
 	    	   } else if(dVol<=20) {
 	    		   if(dVol<=10) {
 	     	    			beepVolume=Float.parseFloat(String.valueOf(dVol)+"f");
	    	    	   }else {
 	     	    			beepVolume=Float.parseFloat(String.valueOf(dVol)+"f")+0.2f;
 	    	    	   }
 	    	    	  } else {
 	     	    			beepVolume=Float.parseFloat(String.valueOf(dVol)+"f")+0.3f;
 	    	    		  }
 	    	    params.put(TextToSpeech.Engine.KEY_PARAM_VOLUME, String.valueOf(dVol));
 	       }else {
	    		   // Below Honeycomb TTS has no volume parameter, so the music stream itself is
	    		   // set to volume, the beep plays at full level on it, and speech is routed to
	    		   // that stream.
	    		   audio = (AudioManager)getSystemService(AUDIO_SERVICE);
	    		   savedVolume=audio.getStreamVolume(AudioManager.STREAM_MUSIC);
	    		   audio.setStreamVolume(AudioManager.STREAM_MUSIC,volume,0);
	    		   beepVolume=1f;
	    	     params.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_MUSIC));
 	       }
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

	    	if(sdkVersion>=Build.VERSION_CODES.HONEYCOMB) {
    	        // The speech rate comes from the tts_speed preference string and is only applied
    	        // on Honeycomb and later.
    	        float speed = Float.parseFloat(pref.getString("tts_speed",""));
    			tts.setSpeechRate(speed);
    	    		}		
			
			playSound=pref.getBoolean("notify_sound", false);			
			vibrate=pref.getBoolean("notify_vibe", false);			
			countMae = pref.getString("count_mae",  "");
			
	  		     nowCal = Calendar.getInstance();
			     // elapsed is the stopwatch reading now: stored base plus wall time since
			     // startCal; nextDelay is then ms left until tyoTime, less offsetMillis.
			     elapsed=baseTime+nowCal.getTimeInMillis()-startCal.getTimeInMillis();
		         nextDelay=tyoTime-elapsed-offsetMillis;

		         remainingMillis=countTime;
			     // Too close for a lead phrase: count from the whole seconds left. E.g. tyoTime
			     // 600000, elapsed 590000: nextDelay 9700, under 10000+2000, so remainingMillis
			     // 9000, mode 2, and the first number, 9, comes 700 ms later.
			     if(nextDelay<remainingMillis+2000){
			    	 if(nextDelay<0){
			    		 remainingMillis=0; 
			    	 }else {
			    		 remainingMillis=(long)(Math.floor(nextDelay/1000)*1000);
			    	 }
			    	 mode=2;
			    	 nextDelay=nextDelay-remainingMillis;
			     }else {
			    	 // Far enough ahead: wait until 2 s before the count for the lead phrase. E.g.
			    	 // nextDelay 99700 with countTime 10000 leaves nextDelay 87700 in mode 1.
			    	 mode=1;
			    	 nextDelay=nextDelay-remainingMillis-2000;
			     }

			     if(remainingMillis!=0) {
			    	 ticker.start();		
			    	 // stopHandler's immediate first run only moves stopCounter from -1 to 0.
			    	 // Its second run, stopDelay later (at least 1 ms), does the real stop.
			    	 stopDelay=nextDelay-2000;
			    	 // stopDelay comes from the final nextDelay, so in mode 1 stopTimer acts about
			    	 // 2 s before the lead phrase (87700 gives 85700); in mode 2 it is usually
			    	 // negative and clamped to 1 ms.
			    	 if(stopDelay<=0) {
			    		 stopDelay=1;
			    	 }
			    	 stopCounter=-1;
			    		stopHandler.start();
			     } else {
			    	 // Nothing to count: the database and the open-ended wake lock are let go.
			    	 ticker.stop();
			     }
	    return START_STICKY;
    }

	// 1秒ごとのタイマーイベント
    public void tick() {
       // TimerHandler calls this; the first call from start only moves tickCount to 0 and lets
       // handleMessage post the nextDelay set by onStartCommand.
       tickCount+=1;

       // Announcing needs a tick after the first, time left, and both TTS and the beep ready.
       if(tickCount!=0&&remainingMillis!=0&&ttsReady==1&&soundLoaded==1) {
     		
    	   displaySeconds=(int)(remainingMillis/1000);
     	   // 表示用整形した時間を書き込む
    	   speechHead="";
    	   speechTail="";
    	   speechMid="";

    	   // In the number phase, e.g. remainingMillis 9000 speaks "9".
    	   if(mode==2) {
    		   	speechMid=String.format("%1$01d", displaySeconds);
    	   } else {
    		   // The lead phrase goes in speechHead; after an English fallback the label from
    		   // appState replaces the count_mae preference.
    		   if(ttsFallback==0) {
    			  speechHead=countMae; 
    		   } else {
    	    	  speechHead=appState.countdownLabel;    			   
    		   }
      	   }
    	   
    	   announce();
    	   // Only the number phase counts down; after the lead phrase remainingMillis is
    	   // unchanged, so the first number is remainingMillis/1000.
    	   if(mode==2) {
    	    	 remainingMillis-=1000;
    	    }
    	   
    	     // Recomputed from the wall clock instead of adding 1000, so Handler lateness does not
    	     // build up: the next message fires when time to tyoTime equals remainingMillis plus
    	     // offsetMillis.
    	     nowCal = Calendar.getInstance();
  		     elapsed=baseTime+nowCal.getTimeInMillis()-startCal.getTimeInMillis();
  	         nextDelay=tyoTime-elapsed-offsetMillis;

    	     nextDelay=nextDelay-remainingMillis;

    	     // After the lead phrase, every later announcement is a number.
    	     mode=2;	 
    	   tickCount=1;
       } else {
    	   // Not ready yet: retry in 1 ms, except on the skipped first call, which keeps the delay
    	   // from onStartCommand.
    	   if(remainingMillis>0) {
    	    	 if(tickCount>0) {
    	    		 nextDelay=1;
    	    		 tickCount=1;
    	    	 }
    	   } else {
    		   // Reached on the tick after "1" is spoken (or when nothing was left), so 0 is never
    		   // spoken.
    		   ticker.stop();
       		}
           }
       }
	
	/**
	 * Acts only on the second and later calls after a start. It clears kannkaku_speech_flg, stops
	 * kankakuService, cancels its broadcast alarm and halts stopHandler, so it acts once.
	 */
	public void stopTimer() {
	stopCounter+=1;
	if(stopCounter>=1) {
			prefs = PreferenceManager.getDefaultSharedPreferences(this);
	    	SharedPreferences.Editor edit = prefs.edit();
	    	edit.putBoolean("kannkaku_speech_flg", false);
			edit.commit();

    	Intent i = new Intent(this, kankakuService.class);
    	stopService(i);

	    // AlarmManager.cancel removes alarms whose PendingIntent matches this one: a broadcast to
	    // kankakuReceiver with request code 0.
	    PendingIntent pending = PendingIntent.getBroadcast(this, 0,
	            new Intent(this, kankakuReceiver.class), 0);
	    
	 AlarmManager alarm = (AlarmManager) getSystemService(ALARM_SERVICE);
	 alarm.cancel(pending);

			stopHandler.stop();
		}
	}

    class TimerHandler extends Handler{
        @Override
        public void handleMessage(Message msg){
            // Clearing pending messages first keeps a direct call from start from leaving two
            // ticks queued.
            this.removeMessages(0);
            if(running){
                tick();
                // Uses the nextDelay tick has just set. If tick stopped the ticker, this last
                // message still goes out, finds running false and ends the chain.
                this.sendMessageDelayed(this.obtainMessage(0),nextDelay);
                }
        }
       
        public void start(){
            running = true;
            // Runs handleMessage synchronously, giving the skipped tick with tickCount 0.
            this.handleMessage(new Message());
        }
        
        public void stop(){
            running = false;
            if( destroyed == 0 ){
                renewWakeLock();
              }
        }
       
        private boolean running;
    }

	/**
	 * Ends a count: closes the database and trades the open-ended wake lock for one that lapses by
	 * itself after 20000 ms.
	 */
	private void renewWakeLock(){
	    db.close();
		wakeLock.release();
	    wakeLock.acquire(20000);
    }

    /**
     * Calls stopTimer every stopDelay ms until stopTimer stops it.
     */
    class TickHandler extends Handler{
        @Override
        public void handleMessage(Message msg){
            this.removeMessages(0);
            if(running){
    	        stopTimer();
                // Once stopTimer has called stop, this last message finds running false and the
                // chain ends.
                this.sendMessageDelayed(this.obtainMessage(0),stopDelay);
                }
        }
       
        public void start(){
            running = true;
            this.handleMessage(new Message());
        }
        
        public void stop(){
            running = false;
            }

        private boolean running;
    }

    // 値が空の場合は"0"を返すメソッド
   	public static String orZero(String value) {
   	    // The null check comes first, so length() is never called on null.
   	    if(value==null||value.length()==0||value=="")
   		{
  	        return "0";
   	    }	
    	  return value;
   	}
   	
	   @Override
	   public void onDestroy() {
		   // Set before ticker.stop() so stopping skips renewWakeLock during teardown; a count still
		   // running lets its database and open-ended wake lock go here.
		   destroyed = 1;
		   beepPool.release();
		   if(ticker.running) {
			   db.close();
			   wakeLock.release();
		   }
	    ticker.stop();
	    tts.shutdown();

	   // Only below Honeycomb was the music stream changed, so only then is savedVolume restored.
	   if(sdkVersion<Build.VERSION_CODES.HONEYCOMB&&audio!=null) {
	 		audio.setStreamVolume(AudioManager.STREAM_MUSIC,savedVolume,0);}
	  
	}

    /**
     * QUEUE_FLUSH drops any utterance still playing, so a late number does not overlap the next.
     * The pattern {200,500} waits 200 ms then vibrates 500 ms; repeat -1 plays it once.
     */
    private void announce() {
		if(volumeMute==0) {
	      String announceStr = speechHead+speechMid+speechTail;
	      tts.speak(announceStr, TextToSpeech.QUEUE_FLUSH, params);
		}
	   if(playSound&&volumeMute==0) {			
				beepPool.play(beepId, beepVolume,beepVolume, 0, 0, 1);	
				}
	   if(vibrate) {
		   ((Vibrator)getSystemService(VIBRATOR_SERVICE)).vibrate(
				   new long[]{offsetMillis-100,500},-1);
	   		}
    }
}
