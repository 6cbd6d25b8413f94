// Stand-in for part of the AMoAD ad SDK (not served here), holding only what NativeViewUtil calls.
// There is no ad server here: every request answers Empty with no ad, and no impression is sent.
package com.amoad;

import android.content.Context;
import android.view.View;

import java.lang.ref.WeakReference;

class AMoAdNativeManager {
    private static AMoAdNativeManager instance;

    static synchronized AMoAdNativeManager getInstance(Context context) {
        if (instance == null) {
            instance = new AMoAdNativeManager();
        }
        return instance;
    }

    void requestAd(String sid, OnResponseListener listener) {
        listener.onResponse(sid, AMoAdNativeListener.Result.Empty, null);
    }

    void sendImpressionIfKeepShown(View view, WeakReference keepViewRef, int delayMillis, AMoAdNativeInfo nativeInfo, String tag) {
        // No ad server: nothing is sent.
    }
}
