// Stand-in for part of the AMoAD ad SDK (not served here), holding only what NativeViewUtil calls.
// Holds the references of views whose impression is pending.
package com.amoad;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

class KeepViewManager {
    private static final List<WeakReference> KEPT = new ArrayList<WeakReference>();

    static synchronized WeakReference keep(WeakReference viewRef) {
        KEPT.add(viewRef);
        return viewRef;
    }
}
