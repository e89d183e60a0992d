/*
 * Builds a checked exception whose message records why a stored token was invalidated, plus
 * context about the account. The message is the error and description, followed by up to two
 * suffixes read from global state when the exception is built.
 */
package com.ixlevan.android.utils.crittercism;

import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.encryption.GeneralSettings;
import com.ixlevan.android.provider.RCMProviderBase;

public class TokenInvalidatedException extends Exception {


    private TokenInvalidatedException(String message) {
        super(message);
    }

    /**
     * Reads general settings, current user settings and the app context at call time, so those
     * must already be initialized. Both suffixes can be appended together, " sso account" first.
     */
    public static TokenInvalidatedException getException(String error, String description) {
        String message = "error: " + error + " description: " + description;
        if (GeneralSettings.getSettings().isSSOLogin()) {
            message += " sso account";
        }
        if (CurrentUserSettings.getSettings().isEncrypted() &&
                !RCMProviderBase.isUsersDatabaseConnected(IxleVanApp.getContextRC())) {
            message += " encrypted, no database";
        }

        TokenInvalidatedException exception = new TokenInvalidatedException(message);
        return exception;
    }

    /**
     * Delegates with a fixed reason and an empty description, giving "error: reason undefined
     * description: " plus any suffixes.
     */
    public static TokenInvalidatedException getException() {
        return getException("reason undefined", "");
    }
}
