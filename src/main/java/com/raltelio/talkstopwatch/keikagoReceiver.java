package com.raltelio.talkstopwatch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

public class keikagoReceiver extends BroadcastReceiver{
	
	private static PowerManager.WakeLock bw = null;
	
	@Override
	public void onReceive(Context context, Intent intent) {
        //PowerManagerよりWakeLockオブジェクトを取得
		bw = ((PowerManager)context.getSystemService(Context.POWER_SERVICE))
        .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "BarReceiver");
		//WakeLock取得
	    bw.acquire(20000);
	    //読み上げサービス起動
	    context.startService(new Intent(context, keikagoService.class));
	}
}
