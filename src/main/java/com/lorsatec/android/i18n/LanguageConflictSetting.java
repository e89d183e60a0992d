/*
 * Shows a blocking progress dialog while the chosen language is pushed to the server, then handles
 * the server's reply on the thread that built the object. On success it closes the dialog and
 * records the constructor's language id as the user's server language. On failure it offers a
 * retry or cancel alert. The inherited mSettingDialog is non-null from syncUserLanguage until a
 * reply has been handled. dismissDialog closes any showing retry alert and stops later failures
 * from opening a new one.
 */
package com.lorsatec.android.i18n;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

import com.ixlevan.android.datastore.i18n.LanguageDataStore;
import com.ringcentralapp.android.R;

public class LanguageConflictSetting extends LanguageSetting {

    /**
     * Retry alert from the latest failure; it is reset to null only when dismissing it throws.
     */
    private Dialog mRetryDialog = null;

    /**
     * Cleared by dismissDialog and never set back to true here, so after that call failures show
     * no retry alert.
     */
    private boolean mIsRetryDialogEnable = true;

    /**
     * Both request callbacks post their work here, so dialog handling runs on the constructing
     * thread whichever thread reports the result.
     */
    private Handler mUIHandler;

    /**
     * Must run on a thread with a Looper, because new Handler() with no argument binds to the
     * current thread's looper and throws otherwise.
     */
    public LanguageConflictSetting(final Context act, final int langId) {

        super();

        mContext = act;
        mLanguageId = langId;

        mUIHandler = new Handler();

    }

    @Override
    public void dismissDialog() {

        if (mRetryDialog != null && mRetryDialog.isShowing()) {
            try {
                mRetryDialog.dismiss();
            } catch (final Exception err) {
                mRetryDialog = null;
                I18nResources.dLog("[RC]LanguageConflictSetting", "err=" + err.toString());
            }
        }

        // Set even when no retry dialog is showing, so a failure that arrives later stays silent.
        mIsRetryDialogEnable = false;

    }

    @Override
    public boolean isStillSettingLanguage() {
        // True while a request is outstanding, because both reply runnables set mSettingDialog
        // back to null.
        return mSettingDialog != null;
    }

    @Override
    public void syncUserLanguage(final int appLangId) {

        I18nResources.dLog("[RC]LanguageConflictSetting", "syncUserLanguage, time=" + System.currentTimeMillis());

        // A new dialog is made on every call, so a retry replaces the reference to the previous
        // one.
        mSettingDialog = new LanguageSettingDialog(mContext);
        mSettingDialog.show();

        // Passing this as the listener routes the outcome to onRequestSuccess or onRequestFailure
        // below.
        I18nHelper.syncUserLanguageToServer(appLangId, this);

    }

    @Override
    public void onRequestSuccess() {

        mUIHandler.post(new Runnable() {

            @Override
            public void run() {

                try {
                    if (mSettingDialog != null && mSettingDialog.isShowing()) {
                        mSettingDialog.dismiss();
                    }
                } catch (final Exception err) {
                    I18nResources.dLog("[RC]LanguageConflictSetting", "err=" + err.toString());
                }

                // Cleared even if dismiss threw, so isStillSettingLanguage reports false once the
                // reply is handled.
                mSettingDialog = null;

                I18nResources.dLog("[RC]LanguageConflictSetting", "onRequestSuccess, time=" + System.currentTimeMillis());

                // Stores mLanguageId from the constructor, not the appLangId that was passed to
                // syncUserLanguage.
                LanguageDataStore.setUserServerLanguageInLocalDB(mLanguageId);

            }

        });

    }

    @Override
    public void onRequestFailure(final int errorCode) {

        mUIHandler.post(new Runnable() {

            @Override
            public void run() {

                try {
                    if (mSettingDialog != null && mSettingDialog.isShowing()) {
                        mSettingDialog.dismiss();
                    }
                } catch (final Exception err) {
                    I18nResources.dLog("[RC]LanguageConflictSetting", "err=" + err.toString());
                }

                mSettingDialog = null;

                I18nResources.dLog("[RC]LanguageConflictSetting", "onRequestFailure, time=" + System.currentTimeMillis());

                // False once dismissDialog has run, in which case the failure only closes the
                // progress dialog.
                if (mIsRetryDialogEnable) {

                    final AlertDialog.Builder retryBuilder = I18nHelper.createLanguageUpdateSWRetryBuilder(mContext);
                    retryBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            // The Cancel button and a back-key cancel both set the shared
                            // user-cancel flag; Retry does not.
                            LanguageConflictResolveLifeCycle.getInstance().setUserCancelFlag(true);
                            dialog.dismiss();
                        }
                    }).setPositiveButton(R.string.dialog_btn_retry, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            dialog.dismiss();
                            // Restarts the whole cycle with the constructor's id, showing a fresh
                            // progress dialog.
                            syncUserLanguage(mLanguageId);
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(final DialogInterface dialog) {
                            LanguageConflictResolveLifeCycle.getInstance().setUserCancelFlag(true);
                        }
                    });

                    mRetryDialog = retryBuilder.create();
                    mRetryDialog.show();

                }

            }
        });

    }
}
