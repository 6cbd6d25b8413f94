// Stand-in for part of the AMoAD ad SDK (not served here), holding only what NativeViewUtil calls.
package com.amoad;

import android.view.View;

class ImageLoadInfo {
    final View view;
    final String url;
    final AMoAdNativeInfo.ImageLoadListener listener;

    ImageLoadInfo(View view, String url, AMoAdNativeInfo.ImageLoadListener listener) {
        this.view = view;
        this.url = url;
        this.listener = listener;
    }
}
