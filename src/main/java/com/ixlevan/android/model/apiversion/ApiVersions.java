/*
 * Read-only holder for one API version entry. It has no setters, so its strings are set from
 * outside this class, and each getter returns its field unchanged; the release date stays a
 * string.
 */
package com.ixlevan.android.model.apiversion;

/**
 * One version of the REST API that the server offers.
 */
public class ApiVersions {
    String uri;
    String versionString;
    String releaseDate;
    String uriString;

    public String getUri() {
        return uri;
    }

    public String getVersionString() {
        return versionString;
    }

    public String getReleaseDate() {
        return releaseDate;
    }

    public String getUriString() {
        return uriString;
    }
}
