/*
 * Decides the sign-in screen's starting credentials from the launch intent. In order of priority,
 * these come from a setup link with a number, then restart extras, then the credentials stored for
 * the current user. The autofill and restart flags only change through the restart path. Reading
 * the stored password can throw when it cannot be decrypted.
 */
package com.ixlevan.android.utils;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.ixlevan.android.encryption.GeneralSettings;
import com.ixlevan.android.encryption.PasswordOperator;
import com.ixlevan.android.provider.RCMProviderHelper;

/**
 * The credentials that the sign-in screen starts with, and whether it fills them in and signs in
 * with them at once.
 */
public class LoginInfo {
    public String phone;
    public String ext;
    public String password;
    public boolean autologin;
    /**
     * True unless restart extras say otherwise.
     */
    public boolean autofill = true;
    /** The screen was opened again by a restart of the application UI. */
    public boolean restart;

    public LoginInfo(String phone, String ext, String password, boolean autologin) {
        // Nulls become empty strings, so callers can test with isEmpty without null checks.
        this.phone = phone == null ? "" : phone;
        this.ext = ext == null ? "" : ext;
        this.password = password == null ? "" : password;
        this.autologin = autologin;
    }

    public static LoginInfo empty() {
        return new LoginInfo("", "", "", false);
    }

    /**
     * A setup link (its "ol" parameter) gives the number and extension to fill in. A restart of
     * the UI gives its own extras; when they hold no number the stored credentials are used. A
     * plain start uses the stored credentials and signs in when a user and a password are stored.
     * Throws UnableDecryptStringBaseException when the stored password can't be decrypted.
     */
    public static LoginInfo fillLoginInfo(Context context, Intent intent) {
        // Opaque URIs do not support getQueryParameter, so isHierarchical is checked before
        // reading "ol".
        if (intent != null && intent.getData() != null && intent.getData().isHierarchical()
                && intent.getData().getQueryParameter("ol") != null) {
            LoginInfo fromUrl = URLCallbackHandler.getLoginInfo(intent.getData());
            // A link that yields no number falls through to the restart and stored paths.
            if (!TextUtils.isEmpty(fromUrl.phone)) {
                return fromUrl;
            }
        }
        if (intent != null && intent.getBooleanExtra("restart", false)) {
            LoginInfo info = new LoginInfo(intent.getStringExtra("phone"), intent.getStringExtra("ext"),
                    intent.getStringExtra("password"), intent.getBooleanExtra("autologin", false));
            // A missing "autofill" extra counts as true.
            info.autofill = intent.getBooleanExtra("autofill", true);
            info.restart = true;
            // For example, a restart with autologin set but no number takes all four stored
            // values, so autologin then depends on a stored password. Without autologin, the empty
            // number stays.
            if (TextUtils.isEmpty(info.phone) && info.autologin) {
                LoginInfo stored = stored(context);
                info.phone = stored.phone;
                info.ext = stored.ext;
                info.password = stored.password;
                info.autologin = stored.autologin;
            }
            return info;
        }
        return stored(context);
    }

    private static LoginInfo stored(Context context) {
        // With no current user, nothing is filled and no automatic sign-in follows.
        if (!GeneralSettings.getSettings(context).isCurrentUserAvailable()) {
            return empty();
        }
        String password = new PasswordOperator(context).getLoginPassword();
        // Automatic sign-in is on only when a non-empty password is stored.
        return new LoginInfo(RCMProviderHelper.getLoginNumber(context), RCMProviderHelper.getLoginExt(context),
                password, !TextUtils.isEmpty(password));
    }

    @Override
    public String toString() {
        // The password shows as "***", or empty, so log lines never carry it.
        return "LoginInfo[phone=" + phone + ", ext=" + ext + ", password=" + (TextUtils.isEmpty(password) ? "" : "***")
                + ", autologin=" + autologin + ", autofill=" + autofill + ", restart=" + restart + "]";
    }
}
