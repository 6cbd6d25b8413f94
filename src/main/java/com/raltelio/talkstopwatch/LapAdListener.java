/*
 * Ends lapActivity once a shown interstitial ad is closed, so the screen finishes only after the
 * ad.
 */
package com.raltelio.talkstopwatch;

import com.google.android.gms.ads.AdListener;

class LapAdListener extends AdListener {

    final lapActivity activity;

    LapAdListener(lapActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAdClosed() {
        //CMが閉じたら終了
        activity.finish();
    }
}
