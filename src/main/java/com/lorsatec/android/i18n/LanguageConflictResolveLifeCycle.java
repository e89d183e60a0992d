/*
 * Process-wide singleton that screens call when they come to the front (register) and when they
 * leave it (unRegister). A preference flag marks a fresh sign-in: the next register clears it and
 * runs I18nHelper.checkLanguage. The dialog that the check reports through setCurrentDialog is
 * dismissed on unRegister. Whether it was still needed is kept in mCheckPending, so the next
 * register checks again. A user cancel clears that and stops further checks.
 */
package com.lorsatec.android.i18n;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Runs the language check on the first screen that comes to the front after a sign-in, keeps the
 * dialog that the check shows, closes it when its screen leaves the front and shows it again (by
 * checking again) on the next screen, unless the user cancelled it.
 */
public class LanguageConflictResolveLifeCycle {
    static final String KEY_JUST_LOGIN = "RC_LANGUAGE_JUST_LOGIN";

    private static LanguageConflictResolveLifeCycle sInstance;

    private I18nHelper.LanguageCheckDialog mCurrentDialog;
    private boolean mUserCancelled = false;
    private boolean mCheckPending = false;

    public static synchronized LanguageConflictResolveLifeCycle getInstance() {
        if (sInstance == null) {
            sInstance = new LanguageConflictResolveLifeCycle();
        }
        return sInstance;
    }

    public void register(Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences(I18nResources.PREFS, Context.MODE_PRIVATE);
        boolean justLogin = prefs.getBoolean(KEY_JUST_LOGIN, false);
        if (justLogin) {
            // The flag is cleared before checking, so only the first screen after a sign-in runs
            // the check. commit writes at once, so a screen that comes up right after already sees
            // false.
            prefs.edit().putBoolean(KEY_JUST_LOGIN, false).commit();
        }
        // A pending re-check runs only while the user has not cancelled. It is cleared before the
        // check, so the check runs once per pending state.
        if (justLogin || (mCheckPending && !mUserCancelled)) {
            mCheckPending = false;
            I18nHelper.checkLanguage(activity, false);
        }
    }

    public void unRegister(Activity activity) {
        if (mCurrentDialog != null) {
            boolean showing = mCurrentDialog.langConflictDialog != null && mCurrentDialog.langConflictDialog.isShowing();
            // The check is pending again when the dialog was on screen or reports that it still
            // needs showing. The next register then repeats the check.
            mCheckPending = showing || mCurrentDialog.isStillNeedShowing();
            mCurrentDialog.safeDismissDialog();
            mCurrentDialog = null;
        }
    }

    public void setCurrentDialog(I18nHelper.LanguageCheckDialog dialog) {
        // A new dialog replaces the old one, and the old one is dismissed so two are never left
        // open. Passing the same dialog again leaves it alone.
        if (mCurrentDialog != null && mCurrentDialog != dialog) {
            mCurrentDialog.safeDismissDialog();
        }
        mCurrentDialog = dialog;
    }

    public void setUserCancelFlag(boolean cancelled) {
        mUserCancelled = cancelled;
        if (cancelled) {
            // A cancel also drops any pending re-check, so the next screen does not bring the
            // dialog back.
            mCheckPending = false;
        }
    }

    public boolean isUserCancelled() {
        return mUserCancelled;
    }
}
