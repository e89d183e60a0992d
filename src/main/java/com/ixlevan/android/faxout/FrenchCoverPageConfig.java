/*
 * Cover page choices of none, English and French, defaulting to French unless the app language is
 * unknown or English.
 */
package com.ixlevan.android.faxout;

import android.text.TextUtils;

import com.lorsatec.android.i18n.I18nResources;
import com.lorsatec.android.i18n.Language;
import com.ringcentralapp.android.R;

import java.util.Locale;

public class FrenchCoverPageConfig extends CoverPageConfig
{
	/**
	 * Each row holds a number, a label string and a drawable, with -1 for the none row, which has
	 * no image.
	 */
	private static int[][] sConfig =
	{
			{ 0, R.string.cover_page_none, -1},
			{ 15, R.string.cover_page_english, R.drawable.cover_page_english },
			{ 16, R.string.cover_page_french, R.drawable.cover_page_french }
	};

	public FrenchCoverPageConfig()
	{
		mConfig = sConfig;
	}

	@Override
	public int getDefaultPage()
	{
		//choose french cover page unless the app language is unknown or English
        Language lang = I18nResources.getResources().getCurrentLanguage();
        // 1 and 2 are the English and French rows of sConfig. Only the language code is compared,
        // so any English locale picks English.
        return lang == null || TextUtils.equals(Locale.ENGLISH.getLanguage(),
                lang.getLocale().getLanguage()) ? 1 : 2;
	}
}
