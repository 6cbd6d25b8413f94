// Stand-in for part of the AMoAD ad SDK (not served here), holding only what NativeViewUtil calls.
package com.amoad;

public class AMoAdResult {
    public enum Result { Success, Empty, Failure }
}
