package com.ixlevan.android.faxout;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.lorsatec.android.i18n.I18nResources;
import com.lorsatec.android.i18n.Language;
import com.ixlevan.android.utils.UserInfo;

import java.util.Locale;

/**
 * 
 * Provide cover page set and convert configurations.
 * 
 * 1. English and French following cover page will be shown.
 * 2. If the app language is French, it will return CoverPageConfig of French;
 * for TELUS users it will always return the French cover page
 *
 */
public abstract class CoverPageConfig {
	
	//each row: {id, name string resource, image resource}
	int[][] mConfig;
	
	public abstract int getDefaultPage();
	
	public static CoverPageConfig getCoverPageConfig(Context context){
		Language appLang = I18nResources.getResources().getCurrentLanguage();
		if(UserInfo.isTELUS(context)){
			// TELUS users get French regardless of app language.
			return new FrenchCoverPageConfig();
		}
		else if (Locale.CANADA_FRENCH.getLanguage().equals(appLang.getLocale().getLanguage()))
			return new FrenchCoverPageConfig();
		else
			return new EnglishCoverPageConfig();
	}
	
	public static CoverPageConfig getCoverPageConfigByLocale(String localeValue){
		if (Locale.CANADA_FRENCH.getLanguage().equals(localeValue))
			return new FrenchCoverPageConfig();
		else
			return new EnglishCoverPageConfig();
	}
	
	public int getCount() {
		return mConfig.length;
	}
	
	public int getId(int index) {
		return mConfig[index][0];
	}
	public int getIndex(int id) {
		for (int i = 0; i < mConfig.length; i++) {
			if (mConfig[i][0] == id) {
				return i;
			}
		}
		// An unknown id maps to the default page index, not to an error.
		return getDefaultPage();
	}
	public String getName(Context context, int index) {
		return context.getResources().getString(mConfig[index][1]);
	}
	public String getNameById(Context context,int id) {
		int index = getIndex(id);
		return context.getResources().getString(mConfig[index][1]);
	}
	public Drawable getDrawable(Context context,int index) {
		int resId = mConfig[index][2];
		Drawable drawable = null;
		// Rows with a non-positive image id, such as the "none" page's -1, yield a null drawable.
		if(resId > 0){
			 drawable = context.getResources().getDrawable(resId);
		}
		return drawable;
	}
	
	/**
	 * Index 0 means no cover page in every config.
	 */
	public static boolean isPageNone(int index) {
		if (index==0) {
			return true;
		} 
		return false;
	}
}
