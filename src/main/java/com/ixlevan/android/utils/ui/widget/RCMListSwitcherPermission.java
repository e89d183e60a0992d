/*
 * Keeps one process-wide instance that caches permission flags in nullable Booleans, where null
 * means not yet known. VoIP and fax-out permissions are looked up on first request and then served
 * from the cache until the matching ...ToNull method clears them; the VoIP flag can also be set
 * directly. Conference permission is recomputed on every call. Every method is synchronized on the
 * instance, so a check-then-fill of a cache cannot interleave with a reset.
 */
package com.ixlevan.android.utils.ui.widget;

import android.content.Context;

import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.restapi.conference.ConferenceRecord;
import com.lorsatec.android.restapi.conference.RestConference;
import com.ixlevan.android.account.FaxOutPermissionControl;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.utils.UserInfo;

public class RCMListSwitcherPermission {

    /**
     * Created lazily inside the class-level lock of getInstance.
     */
    private static RCMListSwitcherPermission sInstance;
    // cache the permission
    private Boolean mConfPermission = null;
    /**
     * In the shown code this field is only ever set back to null, by setCallingAllowedToNull.
     */
    private Boolean mCallingAllowed = null;
    private Boolean mVoipCallingPermission = null;
    private Boolean mFaxOutPermission = null;

    private RCMListSwitcherPermission() {
    }

    public static synchronized RCMListSwitcherPermission getInstance() {
        if (sInstance == null) {
            sInstance = new RCMListSwitcherPermission();
        }
        return sInstance;
    }

    /**
     * Recomputes on every call and never reads the cached value; it stores the result in
     * mConfPermission. The result is true only when UserInfo grants conference permission and a
     * conference record exists for the current mailbox.
     */
    public synchronized boolean getConferencePermission(Context mActivity) {
        mConfPermission = UserInfo.hasConferencePermission(mActivity);
        if (mConfPermission) {
            CurrentUserSettings cus = CurrentUserSettings.getSettings(mActivity);
            ConferenceRecord cr = RestConference.getConferenceByMailboxId(mActivity, cus.getCurrentMailboxId(), false);
            // A null record means the mailbox has no conference, so the result is false even when
            // the permission is granted.
            return (cr != null) ? (mConfPermission = true) : (mConfPermission = false);
        }
        return mConfPermission = false;
    }

    public synchronized void setConferencePermissionToNull() {
        mConfPermission = null;
    }

    public synchronized void setCallingAllowedToNull() {
        mCallingAllowed = null;
    }

    public synchronized boolean getVoipCallingPermission(Context context) {
        // Once filled, the cached value is returned without asking UserInfo again until
        // setVoipCallingPermissionToNull clears it.
        if (mVoipCallingPermission != null) {
            return mVoipCallingPermission;
        } else {
            mVoipCallingPermission = UserInfo.hasVoipCallingPermission(context);
            return mVoipCallingPermission;
        }
    }

    public synchronized void setVoipCallingPermissionToNull() {
        mVoipCallingPermission = null;
    }

    /**
     * Overwrites the cache directly, so later reads return this value without any lookup.
     */
    public synchronized void setVoipCallingPermission(boolean voipCallingPermission) {
        mVoipCallingPermission = voipCallingPermission;
    }

    public synchronized boolean getFaxOutPermission(Context context) {
        // Same caching as VoIP: FaxOutPermissionControl is asked only when the cache is null, and
        // setFaxOutPermissionToNull forces a new lookup.
        if (mFaxOutPermission != null) {
            MktLog.d("[RC]RCMListSwitcherPermission", "mFaxOutPermission is not empty.");
            return mFaxOutPermission;
        } else {
            mFaxOutPermission = FaxOutPermissionControl.getInstance().isAccountHasFaxOutPermission(context);
            MktLog.d("[RC]RCMListSwitcherPermission", "Has FaxOut Permission: " + mFaxOutPermission);
            return mFaxOutPermission;
        }
    }

    public synchronized void setFaxOutPermissionToNull() {
        mFaxOutPermission = null;
    }
}
