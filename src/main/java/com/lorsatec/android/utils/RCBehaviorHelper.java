package com.lorsatec.android.utils;

import android.content.Context;

import com.lorsatec.android.activity.RCStaticDataRecord;
import com.lorsatec.android.i18n.LanguageConflictResolveLifeCycle;
import com.ixlevan.android.utils.AudioSourceSetting;

/**
 * Class for some behavior post handle.
 *
 */
public class RCBehaviorHelper
{
	public static void setLeaveApp(boolean leaveApp) {
		RCStaticDataRecord.setLeaveApp(leaveApp);
	}

	public static boolean isVoIPAutoTurnOn()
	{
		return RCStaticDataRecord.isVoIPAutoTurnOn();
	}

	public static void setVoIPAutoTurnOn(boolean voIPAutoTurnOn)
	{
		RCStaticDataRecord.setVoIPAutoTurnOn(voIPAutoTurnOn);
	}

	public static void setAppRotationLog(boolean start)
	{
		RCStaticDataRecord.setAppRotationLog(start);
	}

	public static boolean isStartAppRotationLog()
	{
		return RCStaticDataRecord.isStartAppRotationLog();
	}

    /**
     * Reset something when leave App then come back
     *
     * @param context Context
     * @return True if reset something
     */
    public static boolean onLeaveAppAction(Context context) {
        boolean reset = false;
        if (RCStaticDataRecord.isLeaveApp()) {
            RCStaticDataRecord.setLeaveApp(false);

            // add flurry, for DAU
            RCFlurryHelper.addFlurry(context, "[RC]RCBehaviorHelper");


            // reset CALL AudioSourceSetting
            AudioSourceSetting.getInstance().reset();

            // reset language related
            LanguageConflictResolveLifeCycle.getInstance().setUserCancelFlag(false);

            reset = true;

        }

        return reset;
    }
}
