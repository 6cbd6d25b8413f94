// Stand-in for part of the AMoAD ad SDK (not served here), holding only what NativeViewUtil calls.
package com.amoad;

interface OnResponseListener {
    void onResponse(String sid, AMoAdNativeListener.Result result, AMoAdNativeInfo nativeInfo);
}
