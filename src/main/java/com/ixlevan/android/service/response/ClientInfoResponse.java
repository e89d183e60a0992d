/*
 * Gson fills provisioning and its nested webUris and hints from JSON objects with the same names.
 * When a level is missing, its getter returns null, so callers must check each step.
 */
package com.ixlevan.android.service.response;

import com.ixlevan.android.model.clientInfo.Hints;
import com.ixlevan.android.model.clientInfo.WebUris;

/**
 * The client info reply: the web pages for the app and the hints for the user.
 */
public class ClientInfoResponse extends AbstractResponse {
    Provisioning provisioning;

    public static class Provisioning {
        WebUris webUris;
        Hints hints;

        public WebUris getWebUris() {
            return webUris;
        }

        public Hints getHints() {
            return hints;
        }
    }

    public Provisioning getProvisioning() {
        return provisioning;
    }
}
