/*
 * Describes one cloud provider: whether it is enabled and active, its linked accounts, its display
 * resources and priority, and how account linking and auth recovery are started from an Activity.
 */
package com.lorsatec.android.cloud.storage;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Parcelable;

import java.util.List;

public interface CloudStorage {    
	public interface ID extends Parcelable {
		public CloudStorage getStorage();
	}
	
	public enum Type {Dropbox, Box, GoogleDrive}
	public enum State {INIT, ACTIVATING, ACTIVE, SHUTDOWN, DISABLED}
    
	public boolean isEnabled();
	public boolean isActive();
	public boolean hasLinkedAccounts();
	public boolean isMultipleAccountSupported();
	public CloudAccount getLinkedAccount();
	public List<CloudAccount> getLinkedAccounts();
	
	public Type getType();
	public ID getId();
	public CloudStorageResult startAccountLink(Activity activity, int requestCode);
	public int getDisplayNameId();
	public int getDisplayLogoId();
	public int getDisplayLogoIdForItem();
	public int getDisplayPriority();
	
	/**
	 * These give either an Intent or a Dialog for recovering from an auth exception, matching the
	 * two recoverable-error callbacks in the CloudFile listeners.
	 */
	public Intent getAuthRecoveringIntent(Exception ex);
	public Dialog getAuthRecoveringDialog(Exception ex, Activity activity, int requestCode);
};
