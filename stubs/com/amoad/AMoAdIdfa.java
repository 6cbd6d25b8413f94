// Stand-in for part of the AMoAD ad SDK (not served here), holding only what NativeViewUtil calls.
// The advertising id of the device and its kind.
package com.amoad;

class AMoAdIdfa {
    private final String uid;
    private final String type;

    AMoAdIdfa(String uid, String type) {
        this.uid = uid;
        this.type = type;
    }

    String getUid() {
        return uid;
    }

    String getType() {
        return type;
    }
}
