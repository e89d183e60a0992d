/*
 * Provides the shared base for cloud storage drivers: it keeps each driver's state, id and manager
 * reference, and passes context, UI handler and main-thread checks on to the
 * CloudStorageManagerImpl singleton. Subclasses implement activate, deactivate, dump and
 * getLogName, which the manager calls during its own activation, shutdown and dump. The nested
 * CloudStorageID is a Parcelable handle that carries only the storage type and finds the driver
 * again through the manager.
 */
package com.lorsatec.android.cloud.storage.impl;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;

import com.lorsatec.android.cloud.storage.CloudStorage;
import com.lorsatec.android.cloud.storage.CloudStorageResult;
import com.lorsatec.android.logging.MktLog;

public abstract class CloudStorageImpl implements CloudStorage {

	/**
	 * Holds only the storage type; writeToParcel and the Parcel constructor carry it across as the
	 * enum ordinal, so both ends must share the same Type order.
	 */
	public static class CloudStorageID implements ID {

	    @Override
	    public int describeContents() {
	        return 0;
	    }

	    @Override
	    public void writeToParcel(Parcel dest, int flags) {
	        dest.writeInt(storageType.ordinal());
	    }

	    public CloudStorageID(Parcel source) {
	        int ordinal = source.readInt();
	        storageType = CloudStorage.Type.values()[ordinal];
	    }

	    private Type storageType;
	    
	    public CloudStorageID(Type t) {
            super();
            storageType = t;
        }

	    public static final Parcelable.Creator<CloudStorageID> CREATOR = new Parcelable.Creator<CloudStorageID>() {
	        public CloudStorageID createFromParcel(Parcel source) {
	            return new CloudStorageID(source);
	        }

	        public CloudStorageID[] newArray(int size) {
	            return new CloudStorageID[size];
	        }
	    };

	    /**
	     * Looks the driver up through the manager on each call. Returns null, after logging, when
	     * the manager is not ACTIVE and throws, or when no driver is loaded for the type.
	     */
	    @Override
	    public CloudStorage getStorage() {
	        CloudStorage storage = null;
	        try {
	            storage = CloudStorageManagerImpl.getInstance().getStorage(this.storageType);
	        } catch (Throwable t) {
	            MktLog.w("[RC]CloudStorageImpl",
	                    "ID.getStorage():error:" + t.toString(), t);
	        }
	        return storage;
	    }
	}
		
	public CloudStorageImpl(CloudStorageManagerImpl manager) {
        super();
        this.manager = manager;
    }

	/**
	 * Default for drivers that do not override it: logs an error and reports INTERNAL_ERROR.
	 */
	public CloudStorageResult startAccountLink(Activity activity, int requestCode) {
	    MktLog.e("[RC]CloudStorageImpl", "startAccountLink : not implemented");
	   return CloudStorageResult.INTERNAL_ERROR;
	}
    
    @Override
    public boolean isActive() {
        return mState == State.ACTIVE;
    }
    
    @Override
    public CloudStorage.ID getId() {
        return mId;
    }
    
    @Override
    public boolean isEnabled() {
        return mState != State.DISABLED;
    }

    abstract public String getLogName();
    
    protected abstract void activate();

    protected abstract void deactivate();

    protected abstract void dump(StringBuffer sb);

    public Context getContext() {
        return CloudStorageManagerImpl.getInstance().getApplicationContext();
    }

    public void ensureOnMainThread() {
        CloudStorageManagerImpl.getInstance().ensureOnMainThread();
    }
    
    public Handler getUIHandler() {
        return CloudStorageManagerImpl.getInstance().getUIHandler();
    }

    protected CloudStorageManagerImpl      manager;

    /**
     * Starts DISABLED, so isEnabled is false until a subclass's activate changes it; the manager
     * drops any driver that is still DISABLED after activate.
     */
    protected CloudStorage.State mState = State.DISABLED;

    protected Object mLock = new Object();

    protected ID mId;
}
