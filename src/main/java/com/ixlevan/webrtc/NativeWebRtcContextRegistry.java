/*
 * Loads the wtl_media_engine library once, when the class initializes, and forwards Android
 * context registration and its removal to WtlMediaEngineLib.
 */
package com.ixlevan.webrtc;

import android.content.Context;

@SuppressWarnings("WeakerAccess")
public class NativeWebRtcContextRegistry {
    static {
        WtlMediaEngineLib.loadLibrary("wtl_media_engine"); // stand-in in stubs/
    }

    public void register(Context ctx) { WtlMediaEngineLib.register(ctx); }

    public void unRegister() { WtlMediaEngineLib.unRegister(); }
}
