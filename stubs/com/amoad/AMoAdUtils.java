// Stand-in for part of the AMoAD ad SDK (not served here), holding only what NativeViewUtil calls.
// There is no ad server here: a click call sends nothing.
package com.amoad;

import android.content.Context;
import android.content.res.Configuration;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

class AMoAdUtils {
    static String encode(String value, String charset) {
        if (value == null) {
            return null;
        }
        try {
            return URLEncoder.encode(value, charset);
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    static void startClickCall(String url, String userAgent) {
        AMoAdLogger.getInstance().i("AMoAdUtils", "click call not sent (no ad server): " + url);
    }

    static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    static boolean isLandScape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    static int dpiToPixel(int dp, float density) {
        return (int) (dp * density + 0.5f);
    }
}
