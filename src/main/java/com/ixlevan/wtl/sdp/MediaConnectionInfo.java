/*
 * Immutable holder of an IP string, a port and a SecureInfo for one media endpoint. The
 * constructor stores its arguments unchecked, so nulls or any port number pass through.
 */
package com.ixlevan.wtl.sdp;

/**
 * The address and crypto parameters of one side of a media stream, as the SIP stack reports them.
 */
public class MediaConnectionInfo {
    private final String ip;
    private final int port;
    private final SecureInfo secure;

    public MediaConnectionInfo(String ip, int port, SecureInfo secure) {
        this.ip = ip;
        this.port = port;
        this.secure = secure;
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    public SecureInfo getSecure() {
        return secure;
    }
}
