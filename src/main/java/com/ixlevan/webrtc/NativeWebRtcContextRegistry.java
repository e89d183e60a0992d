package com.ixlevan.webrtc;

import android.content.Context;

@SuppressWarnings("WeakerAccess")
public class NativeWebRtcContextRegistry {
    static {
        System.loadLibrary("wtl_media_engine");
    }

    public native void register(Context ctx);

    public native void unRegister();
}
