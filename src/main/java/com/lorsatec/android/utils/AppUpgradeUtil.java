package com.lorsatec.android.utils;

import com.ixlevan.android.encryption.GeneralSettings;

/**
 * Class for app upgrade.
 *
 */
public class AppUpgradeUtil
{
	//increase current version number whenever there is versionCode change in manifest file
	public static int getVersion(){
		return 702200008;
	}

    /**
     * Check app is new installed or upgraded now
     *
     * @return True if new installed or upgraded now. Otherwise return false if installed newer versionCode before,and just launch it now.
     */
    public static boolean isNeedUpgrade()
    {
        boolean isNewInstalledOrUpgrade = false;
        int v = getVersion();
        int preV = GeneralSettings.getSettings().getAppVersion();
        if (v > preV) isNewInstalledOrUpgrade = true;
        return isNewInstalledOrUpgrade;
    }

    /**
     * Check What's New dialog need to pop up
     *
     * @return True if current version is newer than previous once
     */
    public static boolean isNeedShowWhatIsNewDialog()
    {
        if (isNeedUpgrade())
        {
            return true;
        }
        return false;
    }
}
