package com.raltelio.talkstopwatch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

/**
 * On each broadcast, takes a partial wake lock to keep the CPU running until countService holds its
 * own, then starts countService.
 */
public class countReceiver extends BroadcastReceiver {

    private static PowerManager.WakeLock mWakeLock;

    @Override
    public void onReceive(Context context, Intent intent) {
        // WakeLock を取得
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // The static field holds the newest lock. Each broadcast creates and acquires a new one,
        // which lets go by itself after 20 s.
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "BarReceiver");
        mWakeLock.acquire(20000);

        // サービスを開始
        Intent serviceIntent = new Intent(context, countService.class);
        context.startService(serviceIntent);

    }
}
