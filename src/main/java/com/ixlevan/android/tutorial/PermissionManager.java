/*
 * Watches two per-mailbox content URIs and broadcasts an intent when the VOIP, FAX or CONFERENCE
 * permission flags differ from the last snapshot. The single instance takes a snapshot when it is
 * constructed. startDetecting registers one observer on both URIs. Each notification rebuilds the
 * flags and compares them with the snapshot; on a difference it replaces the snapshot and then
 * sends the broadcast. stopDetecting unregisters that observer.
 */
package com.ixlevan.android.tutorial;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Handler;

import com.ixlevan.android.account.ServiceFeatures;
import com.ixlevan.android.account.VoipCallingPermissionControl;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.utils.UserInfo;
import com.ixlevan.android.utils.ui.widget.RCMListSwitcherPermission;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class PermissionManager {
    /**
     * Lazily created shared instance; only the Context passed on the first getInstance call is
     * kept, and later ones are ignored.
     */
    private static PermissionManager sPermissionManager = null;

    private Context mContext = null;
    private ContentObserver mDbObserver;
    private Handler mHandler = null;
    /**
     * Last known flags keyed by permission name in insertion order, refreshed in place by
     * onPermissionChanged.
     */
    private LinkedHashMap<String, Boolean> mPermissionList = null;

    private PermissionManager(Context context) {
        mContext = context;

        // The Handler is bound to the constructing thread's Looper, so observer callbacks are
        // delivered on that thread.
        mHandler = new Handler();

        mPermissionList = getPermissionList();
    }

    public static PermissionManager getInstance(Context context) {
        if (sPermissionManager == null) {
            sPermissionManager = new PermissionManager(context);
        }

        return sPermissionManager;
    }

    public void startDetecting() {
        // Both registrations share one observer with notifyForDescendants set to true, so a change
        // under either URI or its children triggers a recompute.
        mDbObserver = new DbObserver(mHandler);

        mContext.getContentResolver().registerContentObserver(
                UriHelper.getUri("account_info",
                        CurrentUserSettings.getSettings(mContext).getCurrentMailboxId()), true,
                mDbObserver);

        mContext.getContentResolver().registerContentObserver(
                UriHelper.getUri("service_extension_info",
                        CurrentUserSettings.getSettings(mContext).getCurrentMailboxId()), true,
                mDbObserver);
    }

    public void stopDetecting() {
        // The null check makes a second stop, or a stop without a start, do nothing.
        if (mDbObserver != null) {
            mContext.getContentResolver().unregisterContentObserver(mDbObserver);
            mDbObserver = null;
        }
    }

    /**
     * Builds a fresh snapshot each call. FAX is true only when both the fax-out permission and the
     * fax-out user setting allow it.
     */
    private LinkedHashMap<String, Boolean> getPermissionList() {
        LinkedHashMap<String, Boolean> permissionList = new LinkedHashMap<String, Boolean>();

        permissionList.put("VOIP", VoipCallingPermissionControl.getInstance()
                .isAccountHasVoipCallingPermission(mContext));
        permissionList.put("FAX", RCMListSwitcherPermission.getInstance().getFaxOutPermission(
                mContext)
                && UserInfo.isFaxOutAllowed(mContext));
        permissionList.put("CONFERENCE", ServiceFeatures.getInstance().conferenceEnabled(mContext));

        return permissionList;
    }

    /**
     * Reports a change when the sizes differ, or when any new key is missing or maps to a
     * different value. Example: old {VOIP=true, FAX=false, CONFERENCE=true} against new FAX=true
     * stops at the FAX entry and returns true.
     */
    private boolean checkWhetherPermissionChanged(LinkedHashMap<String, Boolean> newPermissionList) {
        boolean changed = true;

        if (mPermissionList.size() == newPermissionList.size()) {
            changed = false;
            Iterator<Map.Entry<String, Boolean>> iter = newPermissionList.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, Boolean> entry = iter.next();
                String key = entry.getKey();
                Boolean value = entry.getValue();
                if (mPermissionList.containsKey(key) && mPermissionList.get(key) == value) {
                    continue;
                } else {
                    changed = true;
                    break;
                }
            }
        }

        return changed;
    }

    /**
     * The snapshot is replaced only on a difference, so repeated notifications with unchanged
     * flags send no broadcast.
     */
    private void onPermissionChanged() {
        LinkedHashMap<String, Boolean> newPermissionList = getPermissionList();
        boolean changed = checkWhetherPermissionChanged(newPermissionList);
        if (changed) {
            mPermissionList.clear();
            mPermissionList.putAll(newPermissionList);

            // notify
            mContext.sendBroadcast(new Intent("com.ringcentralapp.android.intent.action.permission.changed"));
        }
    }

    private class DbObserver extends ContentObserver {

        private DbObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            onPermissionChanged();
        }
    }

}
