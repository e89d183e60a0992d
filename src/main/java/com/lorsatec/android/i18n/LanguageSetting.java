/*
 * Base for language-sync handlers: it holds the target language id, context and progress dialog
 * for subclasses, and receives server request outcomes as a RestRequestListener.
 */
package com.lorsatec.android.i18n;

import android.content.Context;

import com.ixlevan.android.service.RestRequestListener;

public abstract class LanguageSetting implements RestRequestListener {

    protected int mLanguageId;

    protected LanguageSettingDialog mSettingDialog = null;

    protected Context mContext = null;

    public abstract void dismissDialog();

    public abstract boolean isStillSettingLanguage();

    public abstract void syncUserLanguage(final int appLangId);

}
