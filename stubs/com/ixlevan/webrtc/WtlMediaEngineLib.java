package com.ixlevan.webrtc;

import android.content.Context;

import com.ixlevan.wtl.sdp.MediaInfo;
import com.ixlevan.wtl.sdp.SecureInfo;

/**
 * STAND-IN for the native media engine "wtl_media_engine" (a JNI library that does not exist here).
 * It is a plain stand-in: no audio is captured, coded, sent or played. NativeWebRtcContextRegistry
 * and MediaEngine hand their former native methods on to it. It keeps the engine's state (context
 * registered, stream created, bound to which local and remote media, started, muted, the DTMF
 * sent and the processing modes set) and answers the queries from that state, so the calling code
 * runs its whole path: a stream is only bound once created, only starts once bound, and DTMF
 * only goes out on a running stream.
 */
public final class WtlMediaEngineLib {

    private static boolean sLoaded;
    private static Context sRegisteredContext;

    private WtlMediaEngineLib() {
    }

    /** Stands for System.loadLibrary of the native library. */
    public static void loadLibrary(String name) {
        sLoaded = "wtl_media_engine".equals(name);
    }

    public static boolean isLoaded() {
        return sLoaded;
    }

    static void register(Context context) {
        sRegisteredContext = context;
    }

    static void unRegister() {
        sRegisteredContext = null;
    }

    public static Context getRegisteredContext() {
        return sRegisteredContext;
    }

    static SecureInfo defaultSecure() {
        return new SecureInfo(new byte[30], 1, "AES_CM_128_HMAC_SHA1_80");
    }

    /** The state of one MediaEngine. */
    public static final class Engine {
        private boolean created;
        private boolean streamCreated;
        private MediaInfo local;
        private MediaInfo remote;
        private boolean secure;
        private boolean started;
        private boolean muted;
        private boolean highpassFilter;
        private int nearEndDelay;
        private final StringBuilder dtmf = new StringBuilder();
        private final int[] modes = new int[7];
        private final boolean[] modesOn = new boolean[7];
        private int agcCompressionGain;

        void create() {
            created = true;
        }

        void dispose() {
            created = false;
        }

        void createMediaStream() {
            streamCreated = created;
        }

        void disposeMediaStream() {
            started = false;
            local = null;
            remote = null;
            streamCreated = false;
        }

        void bindMediaStream(MediaInfo local, MediaInfo remote, boolean secure) {
            if (!streamCreated) {
                return;
            }
            this.local = local;
            this.remote = remote;
            this.secure = secure;
        }

        /** 0 when bound, as the native engine answers. */
        int isBoundMediaStream() {
            return remote != null ? 0 : 1;
        }

        void unbindMediaStream() {
            started = false;
            local = null;
            remote = null;
        }

        void startMediaStream() {
            started = remote != null;
        }

        void stopMediaStream() {
            started = false;
        }

        /** 0 when the stream runs and can be stopped. */
        int canStopMediaStream() {
            return started ? 0 : 1;
        }

        void sendDtmf(String digits) {
            if (started) {
                dtmf.append(digits);
            }
        }

        /** Level 3 (perfect) while the stream runs, -1 (failed) otherwise; HD for wideband codecs. */
        void getVoiceQuality(int[] level, boolean[] hd) {
            level[0] = started ? 3 : -1;
            hd[0] = started && local != null && local.getCodecDescription().getRate() >= 16000;
        }

        String getSendCodec() {
            return local != null ? local.getCodecDescription().getMimeName() : null;
        }

        int getVoicePlayerRef() {
            return started ? 1 : 0;
        }

        void setMute(boolean muted) {
            this.muted = muted;
        }

        void setNearEndDelay(int delay) {
            nearEndDelay = delay;
        }

        void setHighpassFilter(boolean enable) {
            highpassFilter = enable;
        }

        /** Kinds: 0 AGC, 1 Rx AGC, 2 NS, 3 Rx NS, 4 EC, 5 AECM (on means comfort noise), 6 AGC target. */
        void setMode(int kind, boolean on, int mode) {
            modesOn[kind] = on;
            modes[kind] = mode;
        }

        /** The AGC target level (kept as kind 6), digital compression gain and limiter. */
        void setAgcConfig(int targetLevelDbOv, int digitalCompressionGaindB, boolean limiterEnable) {
            setMode(6, limiterEnable, targetLevelDbOv);
            agcCompressionGain = digitalCompressionGaindB;
        }

        public boolean isStarted() {
            return started;
        }

        public boolean isMuted() {
            return muted;
        }

        public boolean isSecure() {
            return secure;
        }

        public String getDtmfSent() {
            return dtmf.toString();
        }
    }
}
