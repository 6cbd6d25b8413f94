package com.raltelio.talkstopwatch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

/**
 * On each broadcast, takes a partial wake lock to keep the CPU running, then starts countService.
 */
public class countReceiver extends BroadcastReceiver {

    private static PowerManager.WakeLock mWakeLock;

    @Override
    public void onReceive(Context context, Intent intent) {
        // WakeLock を取得
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // The static field holds the newest lock. Each broadcast creates and acquires a new one.
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "BarReceiver");
        mWakeLock.acquire();

        // サービスを開始
        Intent serviceIntent = new Intent(context, countService.class);
        context.startService(serviceIntent);

    }
}
