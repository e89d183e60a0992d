/*
 * Pairs a codec description with its connection details and renders both as one line of text.
 */
package com.ixlevan.wtl.sdp;

public class MediaInfo {
    private CodecDescription codecDescription;
    private MediaConnectionInfo connection;

    public MediaInfo(CodecDescription codec, MediaConnectionInfo connection) {
        this.codecDescription = codec;
        this.connection = connection;
    }

    public MediaConnectionInfo getConnection() {
        return connection;
    }

    public void setConnection(MediaConnectionInfo connection) {
        this.connection = connection;
    }

    public CodecDescription getCodecDescription() {
        return codecDescription;
    }

    public void setCodecDescription(CodecDescription codecDescription) {
        this.codecDescription = codecDescription;
    }

    @Override
    public String toString() {
        // Builds "ip:port mime secure-text" from the connection, the codec and the secure info's
        // own toString. The connection, its secure info and the codec must all be non-null, or
        // this throws NullPointerException.
        return String.format("%s:%d %s %s", connection.getIp(), connection.getPort(), codecDescription.getMimeName(),
                connection.getSecure().toString());
    }
}
