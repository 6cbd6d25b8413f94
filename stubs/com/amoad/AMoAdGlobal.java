// Stand-in for part of the AMoAD ad SDK (not served here), holding only what NativeViewUtil calls.
package com.amoad;

import android.content.Context;

class AMoAdGlobal {
    private static AMoAdGlobal instance;

    static synchronized AMoAdGlobal getInstance(Context context) {
        if (instance == null) {
            instance = new AMoAdGlobal();
        }
        return instance;
    }

    String getUserAgent() {
        return System.getProperty("http.agent");
    }
}
