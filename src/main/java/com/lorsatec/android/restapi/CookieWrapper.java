/*
 * Holds a cookie's fields in plain form so Gson can write them to JSON and read them back, and
 * rebuilds an HttpClient cookie from them. The constructor copies from any Cookie, and getCookie
 * creates a BasicClientCookie from the stored values. PersistentCookieStore saves one such wrapper
 * per cookie and restores it when loading.
 */
package com.lorsatec.android.restapi;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;

/**
 * Model class that duplicates Cookie props so it can be deserialized
 */

public class CookieWrapper {

    @SerializedName("name")
    private String name;

    @SerializedName("value")
    private String value;

    @SerializedName("comment")
    private String comment;

    @SerializedName("domain")
    private String domain;

    @SerializedName("expiryDate")
    private long expiryDate = -1;

    @SerializedName("path")
    private String path;

    @SerializedName("version")
    private int version;

    @SerializedName("isSecure")
    private boolean isSecure;

    public CookieWrapper(Cookie cookie) {
        name = cookie.getName();
        value = cookie.getValue();
        comment = cookie.getComment();
        domain = cookie.getDomain();
        if (cookie.getExpiryDate() != null) {
            expiryDate = cookie.getExpiryDate().getTime();
        }
        path = cookie.getPath();
        version = cookie.getVersion();
        isSecure = cookie.isSecure();
    }

    public Cookie getCookie() {
        BasicClientCookie cookie = new BasicClientCookie(name, value);
        cookie.setComment(comment);
        cookie.setDomain(domain);
        // Expiry is stored as epoch milliseconds and converted back to a Date. For -1 no date is
        // set, so the rebuilt cookie has no expiry and isExpired reports false for it.
        if (expiryDate != -1) {
            cookie.setExpiryDate(new Date(expiryDate));
        }
        cookie.setPath(path);
        cookie.setVersion(version);
        cookie.setSecure(isSecure);

        return cookie;
    }

    @Override
    public String toString() {
        return "CookieWrapper{" +
                "name='" + name + '\'' +
                ", value='" + value + '\'' +
                ", comment='" + comment + '\'' +
                ", domain='" + domain + '\'' +
                ", expiryDate=" + expiryDate +
                ", path='" + path + '\'' +
                ", version=" + version +
                ", isSecure=" + isSecure +
                '}';
    }
}
