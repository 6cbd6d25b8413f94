/*
 * Alarm target set by keikagoService: it holds a partial wake lock for at most 20 seconds and
 * starts keikagoService to speak the next after-elapsed notice.
 */
package com.raltelio.talkstopwatch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

public class keikagoReceiver extends BroadcastReceiver{
	
	private static PowerManager.WakeLock wakeLock = null;
	
	@Override
	public void onReceive(Context context, Intent intent) {
        //PowerManagerよりWakeLockオブジェクトを取得
		wakeLock = ((PowerManager)context.getSystemService(Context.POWER_SERVICE))
        .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "BarReceiver");
		//WakeLock取得
	    wakeLock.acquire(20000);
	    //読み上げサービス起動
	    context.startService(new Intent(context, keikagoService.class));
	}
}
