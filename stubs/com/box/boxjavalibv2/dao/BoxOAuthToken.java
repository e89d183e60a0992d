// Stand-in for the Box client's sign-in token, built from its fields by name (not served; see
// README, stubs/).
package com.box.boxjavalibv2.dao;

import java.util.HashMap;
import java.util.Map;

public class BoxOAuthToken {
    protected final Map<String, Object> mFields;

    public BoxOAuthToken(Map<String, Object> fields) {
        mFields = new HashMap<String, Object>(fields);
    }

    public String getAccessToken() {
        return string("access_token");
    }

    public String getRefreshToken() {
        return string("refresh_token");
    }

    public String getTokenType() {
        return string("token_type");
    }

    public Integer getExpiresIn() {
        try {
            return Integer.valueOf(string("expires_in"));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private String string(String name) {
        Object value = mFields.get(name);
        return value == null ? null : value.toString();
    }
}
