/*
 * Takes the DND status from a presence response, logs it and saves it through the DND manager with
 * the app context. When the status is "DoNotAcceptDepartmentCalls", it also sets the AGENT column
 * to 1 in the current mailbox's account_info row through the content resolver.
 */
package com.ixlevan.android.datastore.presence;

import android.content.ContentValues;
import android.content.Context;

import com.lorsatec.android.logging.MktLog;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.service.response.PresenceResponse;
import com.ixlevan.android.utils.DndManager;

/**
 * Contains only methods that are specific for Presence Rest API resource.
 */
public class PresenceDataStore {

	public static void storeAccountData(PresenceResponse responseData) {
		//save DND status
		Context ctx = IxleVanApp.getContextRC();
		String dndStatus = responseData.dndStatus;
		MktLog.d("[RC]PresenceDataStore", "dndStatus:" + dndStatus);
		DndManager.getInstance().saveExtendedDndStatus(ctx, dndStatus);
		// Any other status, including null, leaves account_info untouched; calling equals on the
		// literal keeps a null status from being dereferenced.
		if ("DoNotAcceptDepartmentCalls".equals(dndStatus)) {
			ContentValues cv = new ContentValues();
			cv.put("AGENT", 1);
			ctx.getContentResolver().update(UriHelper.getUri("account_info",
					CurrentUserSettings.getSettings(ctx).getCurrentMailboxId()), cv, null, null);
		}
	}

}
