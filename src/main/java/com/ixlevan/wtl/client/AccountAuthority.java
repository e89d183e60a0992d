/*
 * Carries SIP account credentials and connection settings (user, password, auth id, host, proxy,
 * transport, media mode) and makes them Parcelable. The six-argument constructor can split a
 * transport override out of the proxy string, while the seven-argument one takes transport as
 * given.
 */
package com.ixlevan.wtl.client;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Represents an authority for an account.
 * This is where the credentials necessary to access a user's SIP account
 * are kept.
 */
public final class AccountAuthority implements Parcelable {

    public static final Parcelable.Creator<AccountAuthority> CREATOR =
            new Parcelable.Creator<AccountAuthority>() {

                @Override
                public AccountAuthority createFromParcel(Parcel in) {
                    return new AccountAuthority(in);
                }

                @Override
                public AccountAuthority[] newArray(int size) {
                    return new AccountAuthority[size];
                }
            };

    private String username;
    private String password;
    private String authid;
    private String host;
    private String proxy;
    /**
     * Kept only when no transport override is parsed; the parcel and seven-argument constructors
     * always overwrite it.
     */
    private String transport = "tcp";
    private MediaMode mediaMode = MediaMode.PLAIN;

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing either side alone
     * shifts every later field.
     */
    private AccountAuthority(Parcel in) {
        this.username = in.readString();
        this.password = in.readString();
        this.authid = in.readString();
        this.host = in.readString();
        this.proxy = in.readString();
        this.transport = in.readString();
        // MediaMode travels by name, so an unknown name makes valueOf throw
        // IllegalArgumentException.
        this.mediaMode = MediaMode.valueOf(in.readString());
    }

    public AccountAuthority(String username, String password, String authid, String host
            , String proxy, String mediaMode) {
        this.username = username;
        this.password = password;
        this.authid = authid;
        this.host = host;
        this.proxy = proxy;
        // mediaMode must match PLAIN or SECURE exactly, and proxy must be non-null since contains
        // is called on it.
        this.mediaMode = MediaMode.valueOf(mediaMode);

        // Default transport is TCP but overridable by appending
        // "transport=XXX" to the proxy parameter.
        if (proxy.contains(";")) {
            // For "proxyhost;transport=udp", proxy becomes "proxyhost" and transport becomes
            // "udp", the text after the first '='.
            this.proxy = proxy.substring(0, proxy.indexOf(';'));
            this.transport = proxy.substring(proxy.indexOf('=') + 1);
        }
    }

    public AccountAuthority(String username, String password, String authid, String host
            , String proxy, String transport, String mediaMode) {
        this.username = username;
        this.password = password;
        this.authid = authid;
        this.host = host;
        this.proxy = proxy;
        this.transport = transport;
        this.mediaMode = MediaMode.valueOf(mediaMode);
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getAuthorizationId() {
        return authid;
    }

    public String getHost() {
        return host;
    }

    public String getProxy() {
        return proxy;
    }

    public String getTransport() {
        return transport;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(username);
        dest.writeString(password);
        dest.writeString(authid);
        dest.writeString(host);
        dest.writeString(proxy);
        dest.writeString(transport);
        dest.writeString(mediaMode.name());
    }

    @Override
    public String toString() {
        // Prints only username@host, leaving the credentials out of log output.
        return String.format("%s@%s", username, host);
    }

    public MediaMode getMediaMode() {
        return mediaMode;
    }

    public void setMediaMode(MediaMode mediaRoute) {
        mediaMode = mediaRoute;
    }

    public enum MediaMode {PLAIN, SECURE}
}
