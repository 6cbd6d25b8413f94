// Stand-in for part of the AMoAD ad SDK (not served here), holding only what NativeViewUtil calls.
package com.amoad;

import android.view.View;

public interface AMoAdNativeListener {
    enum Result { Success, Empty, Failure }

    void onReceived(String sid, String tag, View templateView, Result result);

    void onIconReceived(String sid, String tag, View templateView, Result result);

    void onImageReceived(String sid, String tag, View templateView, Result result);

    void onClicked(String sid, String tag, View templateView);
}
