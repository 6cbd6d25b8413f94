// Stand-in for part of the AMoAD ad SDK (not served here), holding only what NativeViewUtil calls.
package com.amoad;

import android.view.View;

public interface AMoAdNativeFailureListener {
    void onFailure(String sid, String tag, View templateView);
}
