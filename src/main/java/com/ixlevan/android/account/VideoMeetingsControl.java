package com.ixlevan.android.account;

import android.content.Context;

import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.provider.RCMProviderHelper;

/**
 * Singleton; permission comes from the video feature flag of the current mailbox.
 */
public class VideoMeetingsControl {

	private static final VideoMeetingsControl sInstance = new VideoMeetingsControl();

	/**
	 * the VideoMeetingsControl singleton instance
	 */
	public static VideoMeetingsControl getInstance() {
		return sInstance;
	}

	/**
	 * return true if the user has permission of using Video Meetings.
	 */
	public boolean hasPermission(Context context) {
		return RCMProviderHelper.isVideoFeatureEnabled(context, CurrentUserSettings
				.getSettings(context).getCurrentMailboxId());
	}
}
