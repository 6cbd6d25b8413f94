// Stand-in for part of the AMoAD ad SDK (not served here), holding only what NativeViewUtil calls.
package com.amoad;

public interface AMoAdNativeViewCoder {
    enum TouchType { SingleTap, DoubleTap }

    TouchType getTouchType();
}
