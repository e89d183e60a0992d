/*
 * Process-wide singleton that forwards activation, storage lookup, state queries, dumps and
 * listener registration to the CloudStorageManagerImpl bound when the class loads. A static helper
 * sorts network availability into a result code before cloud calls. It falls back to the
 * implementation's application context when none is given.
 */
package com.lorsatec.android.cloud.storage;

import android.content.Context;

import com.lorsatec.android.cloud.storage.impl.CloudStorageManagerImpl;
import com.lorsatec.android.logging.MktLog;
import com.ixlevan.android.utils.NetworkUtils;

import java.util.List;

public class CloudStorageManager {
	private static final String TAG = "[RC]CloudStorageManager";

	private CloudStorageManagerImpl manager;
	/**
	 * The instance is created first and the static block then binds the implementation. Methods
	 * that reach it through sInstance.manager or through manager therefore use the same object.
	 */
	private static CloudStorageManager sInstance= new CloudStorageManager();

	static{
		sInstance.manager = CloudStorageManagerImpl.getInstance();
	}

	private CloudStorageManager() {}
	
	public void activate(Context appContext) {
		sInstance.manager.activate(appContext);
	}
	

	public void deactivate() {
		sInstance.manager.deactivate();
	}

	public boolean hasStorages() {
		return isEnabled();
	}

	public boolean isEnabled() {
		return sInstance.manager.isEnabled();
	}

	public CloudStorage getStorage(CloudStorage.Type storageType) {
		return manager.getStorage(storageType);
	}

	public boolean isActive() {
		return manager.isActive();
	}

	public String dump() {
		return manager.dump();
	}
	
	static public CloudStorageManager getInstance() {
		return sInstance;
	}

    public List<CloudStorage> getStorages() {
    	return manager.getStorages();
    }
	
    public static interface CloudStorageListener {
	    public void onAccountStateChange(CloudStorageManager mgr, CloudAccount cloudStorage);
	    public void onStateChange(CloudStorageManager mgr);	    
    }

	public void unregisterListener(CloudStorageListener msListener) {
		manager.unregisterListener(msListener);
	}
	
	public void registerListener(CloudStorageListener listener) {
		manager.registerListener(listener);
	}
	
	/**
	 * Airplane mode is checked first, so its more specific result wins; after that, a NONE network
	 * state gives NETWORK_NOT_AVAILABLE. A check that throws is logged and skipped, and with no
	 * context both checks are skipped, so OK is returned.
	 */
	public static CloudStorageResult getNetowrkState(Context context) {
	    
	    // A failure to get the application context is swallowed, which leaves context null.
	    if(context == null) try{
	        context = sInstance.manager.getApplicationContext();
	    }
	    catch(Throwable ex){}
	    
	    if(context != null) try{
            if(NetworkUtils.isAirplaneMode(context))
                return CloudStorageResult.NETWORK_NOT_AVAILABLE_AIRPLANE_ON; 
        }catch(Throwable ex){
            MktLog.e(TAG, "getNetworkState : exception on getting airplane mode : "+ex.toString());
        }
	    
	    if(context != null) try{
	        NetworkUtils.NetworkState state = NetworkUtils.getNetworkState(context);
	        if(state == NetworkUtils.NetworkState.NONE){
	            return CloudStorageResult.NETWORK_NOT_AVAILABLE;
	        }	        
	    }catch(Throwable ex){
            MktLog.e(TAG, "getNetworkState : exception on getting airplane mode : "+ex.toString());
        }

	    return CloudStorageResult.OK;
	}    
}
