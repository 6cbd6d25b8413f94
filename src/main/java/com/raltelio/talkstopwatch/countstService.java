/*
 * Speaks a countdown to a scheduled stopwatch start and starts the stopwatch at that moment.
 * onStartCommand reads the start and target times from countstart_table and volume settings from
 * time_table, rounds the time to the target down to whole seconds, and starts CountstTimerHandler,
 * which calls tick and reposts itself after the delay tick computes. tick speaks one number per
 * second; after "1" it switches to mode 1, speaks the start phrase, and announceState rewrites
 * countstart_table and marks time_table as started with cal1 set to the target time. A partial
 * wake lock is held while counting and traded for a 20-second one when the ticker stops.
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

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

public class countstService extends Service implements TextToSpeech.OnInitListener{

	private TextToSpeech tts;
	/**
	 * -1 before a start; the immediate tick from ticker.start makes it 0 and is skipped, and every
	 * announcing tick leaves it at 1.
	 */
	long tickCount=-1;

	private CountstTimerHandler ticker=new CountstTimerHandler();
	HashMap params = new HashMap();
    /**
     * Seconds still to speak, as ms; the number spoken is remainingMillis/1000.
     */
    private long remainingMillis;
	/**
	 * Written to countstart_table by saveCountStart; announceState sets it to 0 just before.
	 */
	int countstartFlag;

    Globals appState;
    int sdkVersion; 
    PowerManager powerManager;
    PowerManager.WakeLock wakeLock;

    Calendar startCal;
    /**
     * Target wall-clock time of the start, from cs_cal1; all delays are measured to it, and it
     * becomes cal1 in time_table.
     */
    Calendar countCal;
	Calendar nowCal;
    int offsetMillis=300;
	int ttsReady;
	int ttsFallback;
	int displaySeconds;
	String startPhrase;
	/**
	 * Holds ms from now until countCal, not time passed.
	 */
	long elapsed;
    /**
     * Delay in ms before the next CountstTimerHandler message; tick rewrites it before
     * handleMessage reposts.
     */
    long delay;
    /**
     * 0 until the beep has loaded on API 8 and later; tick announces nothing until it is 1.
     */
    int soundLoaded;
	int mode=0;					// 0:終了、1:開始の読み上げ、2:カウントダウン中

	String speechHead;
	String speechMid;
	String speechTail;

	int ttsEngineFlag;
	int sessionFlag;
	int startStopFlag;

    SharedPreferences prefs;
    boolean playSound;
    boolean vibrate;
    
    SoundPool soundPool;
    int beepId;
    int volume;
    int volumeMute;
    AudioManager audio;
    int savedVolume;
    float beepVolume;

    SQLiteDatabase db;
    /**
     * 1 once onDestroy has begun; CountstTimerHandler.stop then skips renewWakeLock.
     */
    int destroyed;

		@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

		/**
		 * Ends a count: closes the database and trades the open-ended wake lock for one that
		 * lapses by itself after 20000 ms.
		 */
		private void renewWakeLock(){
		    db.close();
			wakeLock.release();
		    wakeLock.acquire(20000);
	    }

	// TTSの初期化
	@Override
	public void onInit(int status) {
		// Uses the device locale, or English when language_str is english and the device language
		// is not; an English fallback sets ttsFallback so tick speaks appState.startLabel.
		// ttsReady becomes 1 whatever the status.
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

		 soundPool=new SoundPool(1,AudioManager.STREAM_MUSIC,0);	
		 beepId = soundPool.load(this, R.raw.pi, 1);
		 soundLoaded=0;

		 sdkVersion = Build.VERSION.SDK_INT;
		 if(sdkVersion>=Build.VERSION_CODES.FROYO) { 
			 soundPool.setOnLoadCompleteListener(new CountstServiceSoundLoadListener(this));
		 } else {
			 soundLoaded=1;
		 }
	}

    @Override
    public int onStartCommand(Intent intent,int flags,int startId) {


   		if(wakeLock!=null&&wakeLock.isHeld()) wakeLock.release();
   		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);             
   		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"MyWakelockTag");    
   		// A new partial wake lock on every start keeps ticks running with the screen off. An
   		// earlier start's lock still held is let go above.
   		wakeLock.acquire();
   		
		// A repeated start resets the counters; the immediate first run of the handler clears any
		// message pending from the earlier start.
		mode=0;
    	tickCount=-1;
		sessionFlag=0;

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
			Cursor cursor = db.rawQuery("select * from countstart_table",null);		

			// Each row overwrites startCal and countCal, so the last row decides.
			if(cursor.moveToFirst()){
				do{
					startCal = Calendar.getInstance();
				startCal.setTimeInMillis(cursor.getLong(cursor.getColumnIndex("cs_cal")));
				countCal = Calendar.getInstance();
				countCal.setTimeInMillis(cursor.getLong(cursor.getColumnIndex("cs_cal1")));
				}while(cursor.moveToNext());
			}
				cursor.close();
				
	        sdkVersion = Build.VERSION.SDK_INT;

			Cursor cursor2 = db.rawQuery("select * from time_table",null);
			// Only the volume settings are read from time_table; the last row wins.
			if(cursor2.moveToFirst()){
				do{
					volume=cursor2.getInt(cursor2.getColumnIndex("volume"));
					volumeMute = cursor2.getInt(cursor2.getColumnIndex("volume_mute"));
				}while(cursor2.moveToNext());
			}
			cursor2.close();
	
 	       if(sdkVersion>=Build.VERSION_CODES.HONEYCOMB) {
 	    	   // volume is taken in hundredths: volume 50 gives dVol 0.5 and beepVolume 0.5;
 	    	   // Float.parseFloat accepts the trailing f. Above 10 and above 20, 0.2 and 0.3 are
 	    	   // added to the beep volume.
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
	    		   // Below Honeycomb the music stream itself is set to volume, its old level kept
	    		   // for onDestroy, and speech is routed to that stream.
	    		   audio = (AudioManager)getSystemService(AUDIO_SERVICE);
	    		   savedVolume=audio.getStreamVolume(AudioManager.STREAM_MUSIC);
	    		   audio.setStreamVolume(AudioManager.STREAM_MUSIC,volume,0);
	    		   beepVolume=1f;
	    	     params.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_MUSIC));
 	       }
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

	    	if(sdkVersion>=Build.VERSION_CODES.HONEYCOMB) {
 	    		   		// Speech rate from the tts_speed preference string, applied only on
 	    		   		// Honeycomb and later.
 	    		   		float speed = Float.parseFloat(pref.getString("tts_speed",""));
					tts.setSpeechRate(speed);
	    	}		
			
			playSound=pref.getBoolean("notify_sound", false);			
			vibrate=pref.getBoolean("notify_vibe", false);			
			startPhrase = pref.getString("countstart_ato",  "");
			
	  		     nowCal = Calendar.getInstance();
	  		   // Ms until countCal, less offsetMillis. E.g. a target 10500 ms ahead gives delay
	  		   // 10200, remainingMillis 10000 and a first wait of 200 ms, so "10" starts 10300 ms
	  		   // before the target.
	  		   elapsed=countCal.getTimeInMillis()-nowCal.getTimeInMillis();
		         delay=elapsed-offsetMillis;
		         
		         if(delay<0){
		        	 remainingMillis=0;
		         } else {
		        	 remainingMillis=(long)(Math.floor(delay/1000)*1000);
		         }
		         // No lead phrase here: the count always opens with a number.
		         mode=2;
		         delay=delay-remainingMillis;

		         // If under a second is left, the ticker never starts. No start phrase is spoken
		         // and time_table is not updated; the database and the wake lock are let go.
		         if(remainingMillis!=0) {
		        	 ticker.start();
		         } else {
		        	 ticker.stop();
		         }
	    return START_STICKY;
    }

	// 1秒ごとのタイマーイベント
    public void tick() {
       tickCount+=1;

       // mode 1 lets the start-phrase tick run even though remainingMillis is already 0.
       if(tickCount!=0&&(remainingMillis!=0||mode==1)&&ttsReady==1&&soundLoaded==1  ) {
     		
    		   displaySeconds=(int)(remainingMillis/1000);
    	   speechHead="";
    	   speechTail="";
    	   speechMid="";

    	   // In mode 2 the number goes in speechMid; in mode 1 the start phrase goes in speechTail
    	   // instead.
    	   if(mode==2) {
    		   	speechMid=String.format("%1$01d", displaySeconds);
    	   } else {
    		   // After an English fallback, appState.startLabel replaces the countstart_ato
    		   // preference.
    		   if(ttsFallback==0) {
    			  speechTail=startPhrase; 
    		   } else {
    	    	  speechTail=appState.startLabel;    			   
    		   }
      	   }
    	
    	   announceState();
    	   // Mode 1 lasts a single tick: once the start phrase is out, mode 0 makes the next tick
    	   // stop the ticker.
    	   if(mode==1) {
    		   mode=0;
    	   } else {
   	    	 remainingMillis-=1000;
    	    	 // After "1" is spoken remainingMillis is 0 and mode turns to 1, so the start
    	    	 // phrase comes about a second later and 0 is never spoken.
    	    	 if(mode==2&&remainingMillis<1000) {
    	    		 mode=1;
    	    	 }
    	    }
    	   
    	     // Taken from the clock, as in onStartCommand, so Handler lateness does not build up;
    	     // after the start phrase the result is usually at or below 0, which Handler treats as
    	     // 0, so the stopping tick follows at once.
    	     nowCal = Calendar.getInstance();
  		     elapsed=countCal.getTimeInMillis()-nowCal.getTimeInMillis();
  	         delay=elapsed-offsetMillis;

    	     delay=delay-remainingMillis;

    	   tickCount=1;
    	   } else {
    		   // Not ready yet: retry in 1 ms, except on the skipped first call, which keeps the
    		   // delay from onStartCommand.
    		   if(mode!=0) {
    	    	 if(tickCount>0) {
    	    		 delay=1;
    	    		 tickCount=1;
    	    	 }
    	   } else {
    		   ticker.stop();
       		}
           }
       }
	
	/**
	 * In mode 1 it first writes the start to the database; then on every call it re-reads volume,
	 * mute, speed and the notification preferences, so changes made during the count apply to this
	 * announcement, before speaking, beeping and vibrating.
	 */
	private void announceState() {
    	if(mode==1) {
    		countstartFlag=0;
      	   saveCountStart();
      	   startStopFlag=1;
     	    // Only rows with start_stop_flg 0 change; cal1 gets countCal, the scheduled moment
     	    // rather than the wall time now, and countService reads cal1 as its startCal.
     	    String sqlStatement ="update time_table set start_stop_flg = "+ startStopFlag +", cal1 = "+ countCal.getTimeInMillis() + " where start_stop_flg = 0";
     		db.execSQL(sqlStatement);
    	}
 		Cursor cursor = db.rawQuery("select * from time_table",null);
 			if(cursor.moveToFirst()){
 				do{
 					volume=cursor.getInt(cursor.getColumnIndex("volume"));
 					volumeMute = cursor.getInt(cursor.getColumnIndex("volume_mute"));
 				}while(cursor.moveToNext());
 			}
 			cursor.close();
 	
 	       if(sdkVersion>=Build.VERSION_CODES.HONEYCOMB) {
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
	    		   audio = (AudioManager)getSystemService(AUDIO_SERVICE);
	    		   savedVolume=audio.getStreamVolume(AudioManager.STREAM_MUSIC);
	    		   audio.setStreamVolume(AudioManager.STREAM_MUSIC,volume,0);
	    		   beepVolume=1f;
	    	     params.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_MUSIC));
 	       }
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

	    	if(sdkVersion>=Build.VERSION_CODES.HONEYCOMB) {
 	    		   		float speed = Float.parseFloat(pref.getString("tts_speed",""));
					tts.setSpeechRate(speed);
	    	}		
			
			playSound=pref.getBoolean("notify_sound", false);			
			vibrate=pref.getBoolean("notify_vibe", false);			
			startPhrase = pref.getString("countstart_ato",  "");
			
	    	// Nonzero volumeMute silences speech and beep; QUEUE_FLUSH drops any utterance still
	    	// playing.
	    	if(volumeMute==0) {
	    	      String announceStr = speechHead+speechMid+speechTail;
	    	      tts.speak(announceStr, TextToSpeech.QUEUE_FLUSH, params);
	    	}
	    if(playSound&&volumeMute==0) {			
	    	soundPool.play(beepId, beepVolume,beepVolume, 0, 0, 1);	
	    }
	    // The pattern {200,500} waits 200 ms then vibrates 500 ms; repeat -1 plays it once, and
	    // mute does not stop it.
	    if(vibrate) {
	    	((Vibrator)getSystemService(VIBRATOR_SERVICE)).vibrate(
	    			new long[]{offsetMillis-100,500},-1);
	    	}
	    }
	
	private void saveCountStart() {
		 // Delete then insert leaves countstart_table holding exactly this one row.
		 db.execSQL("delete from countstart_table");
		 String sqlStatement = "insert into countstart_table (countstart_flg,cs_cal,cs_cal1) values ("+
				 countstartFlag +","+ startCal.getTimeInMillis() + ","+ countCal.getTimeInMillis()+")";
	   	 db.execSQL(sqlStatement);
	}

	class CountstTimerHandler extends Handler{
        @Override
        public void handleMessage(Message msg){
            // Clearing pending messages first keeps a direct call from start from leaving two
            // ticks queued.
            this.removeMessages(0);
            if(running){
            	countstService.this.tick();
                // Uses the delay tick has just set. If tick stopped the ticker, this last message
                // still goes out, finds running false and ends the chain.
                this.sendMessageDelayed(this.obtainMessage(0),delay);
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
            	countstService.this.renewWakeLock();
              }
        }
       
        private boolean running;
    }

	   @Override
	   public void onDestroy() {
		   // Set before ticker.stop() so stopping skips renewWakeLock during teardown; a count still
		   // running lets its database and open-ended wake lock go here.
		   destroyed = 1;
		   soundPool.release();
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
}
