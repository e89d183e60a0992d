/*
 * Marks a company extension as a favorite or not by updating the starred column of the account's
 * extensions rows through the content resolver. Both public methods go through setFavoriteState,
 * which matches rows by either _id or ext_mailboxId and logs failures instead of throwing.
 */
package com.ixlevan.android.contacts;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.lorsatec.android.logging.MktLog;
import com.ixlevan.android.provider.RCMProviderHelper;
import com.ixlevan.android.provider.UriHelper;

public class CompanyFavorites {

	public static final void setAsFavorite(Context context, long accountId, long enterpriseExtensionId) {
		setFavoriteState(context, accountId, enterpriseExtensionId, true);
	}
	
	public static final void setAsNotFavorite(Context context, long accountId, long enterpriseExtensionId) {
		setFavoriteState(context, accountId, enterpriseExtensionId, false);
	}
	
	private static final void setFavoriteState(Context context, long accountId, long enterpriseExtensionId, boolean isFavorite) {
		try {
			Uri uri = UriHelper.getUri("extensions", accountId);
			ContentValues values = new ContentValues(1);
			values.put("starred", isFavorite ? 1 : 0);
			if(isFavorite) {
				// Only new favorites get a sort value, one above the current maximum; unstarring
				// leaves sort unchanged.
				values.put("sort", RCMProviderHelper.getCompanyFavoritesMaxPosition(context) + 1);
			}
			String id = enterpriseExtensionId + "";
			context.getContentResolver().update(uri, values, "_id=? OR ext_mailboxId=?", new String[]{id, id});
		} catch (Throwable e) {
			MktLog.w("[RC] CompanyFavorites", "setFavoriteState failed:" + e.getMessage());
		}
	}
	
	
}
