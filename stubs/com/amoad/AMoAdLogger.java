// Stand-in for part of the AMoAD ad SDK (not served here), holding only what NativeViewUtil calls.
package com.amoad;

import android.util.Log;

class AMoAdLogger {
    private static final AMoAdLogger INSTANCE = new AMoAdLogger();

    static AMoAdLogger getInstance() {
        return INSTANCE;
    }

    void i(String tag, String message) {
        Log.i(tag, message);
    }
}
