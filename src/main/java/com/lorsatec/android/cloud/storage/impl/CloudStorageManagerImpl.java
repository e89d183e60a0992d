/*
 * Loads cloud storage drivers by reflection into a type-keyed map when the singleton is created,
 * then runs their lifecycle and tells weakly held listeners about changes. At construction the
 * state is DISABLED or INIT. Activate moves it to ACTIVATING and then to ACTIVE or DISABLED, and
 * deactivate moves it to SHUTDOWN. Activate is accepted only from INIT or SHUTDOWN, deactivate
 * only from ACTIVE, and storage lookups need ACTIVE. The map, the state and the listener lists are
 * guarded by mLock, while driver callbacks and listener notifications run outside the lock on
 * copies taken under it.
 */
package com.lorsatec.android.cloud.storage.impl;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.lorsatec.android.cloud.storage.CloudAccount;
import com.lorsatec.android.cloud.storage.CloudStorage;
import com.lorsatec.android.cloud.storage.CloudStorageManager;
import com.lorsatec.android.logging.MktLog;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class CloudStorageManagerImpl {

    // HashMap to store the CloudStorageImplementations for the different type of storage
    private HashMap<CloudStorage.Type, CloudStorageImpl> storages = new HashMap<CloudStorage.Type, CloudStorageImpl>();

    /**
     * Guards storages, mState and both listener lists, and the writes of context and handler in
     * activate and deactivate.
     */
    private Object mLock = new Object();

    /**
     * Created eagerly when the class is initialized, so the driver classes are loaded the first
     * time this class is used.
     */
    private static CloudStorageManagerImpl sInstance = new CloudStorageManagerImpl();

    // Application Context
    private Context                                 mContext;
    /**
     * Bound to the main looper in activate; it is null before the first activate and after
     * deactivate.
     */
    private Handler                                 mUIHandler;

    /**
     * Stays DISABLED if no driver loads, and activate rejects a DISABLED manager.
     */
    private CloudStorage.State mState = CloudStorage.State.DISABLED;

    // Weak references to the listeners for changes in the CloudStorageManager
    private ArrayList<WeakReference<CloudStorageManager.CloudStorageListener>> mListeners = new ArrayList<WeakReference<CloudStorageManager.CloudStorageListener>>();
    /**
     * Scratch list reused under mLock by register, unregister and cleanup to collect references
     * for removal, because removing from mListeners inside its for-each would throw
     * ConcurrentModificationException.
     */
    private ArrayList<WeakReference<CloudStorageManager.CloudStorageListener>> mListenersToRemove = new ArrayList<WeakReference<CloudStorageManager.CloudStorageListener>>();
   
    /**
     * Only drivers whose classes load and construct go into the map, and the state becomes INIT
     * only if at least one did.
     */
    private CloudStorageManagerImpl() {
        // Always try to add all drivers, on activation we will lose any that don't
        // work. Note that there shall only be one entry per CloudStorageImpl type.
        addDriveStorageImpl(CloudStorage.Type.Box, "com.lorsatec.android.cloud.storage.box.BoxCloudStorage");
        addDriveStorageImpl(CloudStorage.Type.Dropbox,"com.lorsatec.android.cloud.storage.dropbox.DropboxCloudStorage");
        if (storages.isEmpty()) {
            MktLog.i("[RC]CloudStorageManager",
                    mState.name() + " state : no storages loaded");
        } else {
            mState = CloudStorage.State.INIT;
            MktLog.i(
                    "[RC]CloudStorageManager",
                    mState.name() + " state : Number of loaded storages : "
                            + storages.size());
        }
    }
    
    public  static CloudStorageManagerImpl getInstance() {
        return sInstance;
    }
    
    /**
     * Returns null rather than an empty list when the map is empty, although activate leaves the
     * manager ACTIVE only when at least one storage remains.
     */
    public List<CloudStorage> getStorages() throws IllegalStateException {
        checkValidStateForOps();
        return getList();
    }

    /**
     * Throws IllegalStateException unless ACTIVE; returns null for a type whose driver failed to
     * load or was dropped during activation.
     */
    public CloudStorage getStorage(CloudStorage.Type type) throws IllegalStateException {
        CloudStorage storage = null;
        checkValidStateForOps();
        synchronized (mLock) {
            if ((storages != null) && !storages.isEmpty()) {
                storage = storages.get(type);
            }
        }
        return storage;
    }
   
    public Handler getUIHandler() {
        return mUIHandler;
    }

    /**
     * Works in two phases. The state check, the context and handler setup and a snapshot of the
     * drivers happen under mLock. Each driver is then activated outside the lock, so a slow driver
     * does not hold mLock while other threads query the manager.
     */
    public void activate(Context c) {
        MktLog.i("[RC]CloudStorageManager",
                "Activating...");
        if (c == null) {
            throw new IllegalArgumentException("Application context is null");
        }
        List<CloudStorageImpl> list = null;
        synchronized (mLock) {
            // A second call while ACTIVATING or ACTIVE, or any call on a DISABLED manager, throws
            // here.
            if ((mState != CloudStorage.State.INIT) && (mState != CloudStorage.State.SHUTDOWN)) {
                MktLog.v("[RC]CloudStorageManager",
                        "Activating... : state:" + mState.name());
                throw new IllegalStateException(
                        "activate : Invalid state");
            }
            mContext = c;
            mUIHandler = new Handler(Looper.getMainLooper());
            // ACTIVATING makes checkValidStateForOps reject lookups until every driver has been
            // processed.
            mState = CloudStorage.State.ACTIVATING;
            list = getImplList();
        }
        
        ArrayList<CloudStorageImpl> removeList = new ArrayList<CloudStorageImpl>();
        // A driver that throws, or is still disabled after activate, is collected for removal, and
        // the remaining drivers are still processed.
        for (CloudStorageImpl storage : list) {
            try {
                storage.activate();
                if (!storage.isEnabled()) {
                    // if storage is disabled, remove it
                    MktLog.e("[RC]CloudStorageManager",
                            "activate:" + storage.getLogName() + " is disabled, remove it");
                    removeList.add(storage);
                }

            } catch (Throwable e) {
                MktLog.e("[RC]CloudStorageManager",
                        "activate:" + storage.getLogName() + ":error:" + e.toString(), e);
                removeList.add(storage);
            }
        }
        synchronized (mLock) {
            // Removes by the driver's own getType(), which must match the key it was registered
            // under. Removal is permanent, so a later activate after deactivate skips it. For
            // example, with Box and Dropbox loaded, if Dropbox throws then only Box remains and
            // the state becomes ACTIVE.
            for (CloudStorageImpl storage : removeList) {
                storages.remove(storage.getType());
            }
            // If every driver was dropped, the manager ends DISABLED and can never be activated
            // again.
            if (storages.isEmpty()) {
                // if no storage, then disable cloud storage manager
                mState = CloudStorage.State.DISABLED;
                MktLog.e("[RC]CloudStorageManager",
                        "Disabled: no storages");
            } else {
                MktLog.i("[RC]CloudStorageManager",
                        dump());
                mState = CloudStorage.State.ACTIVE;
            }
        }
        // Listeners hear of the new state only after the lock is released.
        onChangeNotification();

    }

    /**
     * Needs ACTIVE and, when ensureOnMainThread throws, the main thread. Both checks run before
     * the state changes, so a rejected call leaves the manager ACTIVE.
     */
    public void deactivate() {
        MktLog.d("[RC]CloudStorageManager",
                "Deactivating...");
        List<CloudStorageImpl> list = null;
        synchronized (mLock) {
            if (mState != CloudStorage.State.ACTIVE) {
                throw new IllegalStateException(
                        "deactivate : Invalid state");
            }
            ensureOnMainThread();
            // SHUTDOWN is set before the drivers are deactivated, so lookups fail while the
            // drivers shut down.
            mState = CloudStorage.State.SHUTDOWN;
            list = getImplList();
        }
        // An error from one driver is logged and the others are still deactivated; no driver is
        // removed from the map here.
        for (CloudStorageImpl storage : list) {
            try {
                storage.deactivate();
            } catch (Throwable e) {
                MktLog.e("[RC]CloudStorageManager",
                        "deactivate:" + storage.getLogName() + ":error:" + e.toString(), e);
            }
        }
        // Context and handler are cleared only after every driver's deactivate, so they are still
        // available during those calls.
        synchronized (mLock) {
            mState = CloudStorage.State.SHUTDOWN;
            mUIHandler = null;
            mContext = null;
        }
        onChangeNotification();
    }

    /**
     * Matches by identity and removes every reference to the listener, and also prunes references
     * whose listener has been garbage collected; null and unknown listeners are ignored.
     */
    public void unregisterListener(CloudStorageManager.CloudStorageListener listener) {
        if (listener != null) {
            synchronized (mLock) {
                if (mListeners.isEmpty() == false) {
                    mListenersToRemove.clear();
                    for (WeakReference<CloudStorageManager.CloudStorageListener> ref : mListeners) {
                        CloudStorageManager.CloudStorageListener l = ref.get();
                        if (l == null) {
                            mListenersToRemove.add(ref);
                        } else if (l == listener) {
                            mListenersToRemove.add(ref);
                        }
                    }
                    if (mListenersToRemove.isEmpty() == false) {
                        for (WeakReference<CloudStorageManager.CloudStorageListener> ref : mListenersToRemove) {
                            mListeners.remove(ref);
                        }
                    }
                    mListenersToRemove.clear();
                }
            }
        }
    }

    /**
     * Keeps only a weak reference, so the caller must keep the listener strongly reachable or
     * callbacks stop without notice. A listener already present, compared by identity, is not
     * added twice, and cleared references are pruned on the way.
     */
    public void registerListener(CloudStorageManager.CloudStorageListener listener) {
        if (listener != null) {
            synchronized (mLock) {
                if (mListeners.isEmpty() == true) {
                    mListeners.add(new WeakReference<CloudStorageManager.CloudStorageListener>(listener));
                } else {
                    boolean add = true;
                    mListenersToRemove.clear();
                    for (WeakReference<CloudStorageManager.CloudStorageListener> ref : mListeners) {
                        CloudStorageManager.CloudStorageListener l = ref.get();
                        if (l == null) {
                            mListenersToRemove.add(ref);
                        } else if (l == listener) {
                            add = false;
                        }
                    }
                    if (mListenersToRemove.isEmpty() == false) {
                        for (WeakReference<CloudStorageManager.CloudStorageListener> ref : mListenersToRemove) {
                            mListeners.remove(ref);
                        }
                    }
                    mListenersToRemove.clear();
                    if (add == true) {
                        // If not found, we add to the list
                        mListeners.add(new WeakReference<CloudStorageManager.CloudStorageListener>(listener));
                    }
                }
            }
        }
    }

    /**
     * Does nothing if both accounts are null. Every listener hears about source first and then
     * every listener hears about dest, so one listener can get two calls; exceptions thrown by
     * listeners are swallowed.
     */
    public void onAccountChangeNotification(CloudAccount source, CloudAccount dest) {
        if ((source != null) || (dest != null)) {
            List<CloudStorageManager.CloudStorageListener> list = cleanUpAndGetListeners();
            if ((list != null) && (list.isEmpty() == false)) {

                if (source != null) {
                    for (CloudStorageManager.CloudStorageListener l : list) {
                        try {
                            l.onAccountStateChange(CloudStorageManager.getInstance(), source);
                        } catch (Throwable t) {}
                    }
                }
                if (dest != null) {
                    for (CloudStorageManager.CloudStorageListener l : list) {
                        try {
                            l.onAccountStateChange(CloudStorageManager.getInstance(), dest);
                        } catch (Throwable t) {}
                    }
                }
            }
        }
    }

    /**
     * Calls onStateChange on the calling thread for a snapshot of live listeners, outside mLock,
     * so a listener may register or unregister during its callback without causing
     * ConcurrentModificationException.
     */
    public void onChangeNotification() {
        List<CloudStorageManager.CloudStorageListener> list = cleanUpAndGetListeners();
        if ((list != null) && (list.isEmpty() == false)) {
            for (CloudStorageManager.CloudStorageListener l : list) {
                try {
                    l.onStateChange(CloudStorageManager.getInstance());
                } catch (Throwable t) {
                    // Ignore errors from the listener
                }
            }
        }
    }
    
    /**
     * Builds a new list of strong references under mLock and drops cleared weak references.
     * Returns an empty list, never null, when there are no listeners.
     */
    private List<CloudStorageManager.CloudStorageListener> cleanUpAndGetListeners() {
        ArrayList<CloudStorageManager.CloudStorageListener> list = new ArrayList<CloudStorageManager.CloudStorageListener>();
        synchronized (mLock) {
            if (mListeners.isEmpty() == false) {
                mListenersToRemove.clear();
                for (WeakReference<CloudStorageManager.CloudStorageListener> ref : mListeners) {
                    CloudStorageManager.CloudStorageListener l = ref.get();
                    if (l == null) {
                        mListenersToRemove.add(ref);
                    } else {
                        list.add(l);
                    }
                }
                if (mListenersToRemove.isEmpty() == false) {
                    for (WeakReference<CloudStorageManager.CloudStorageListener> ref : mListenersToRemove) {
                        mListeners.remove(ref);
                    }
                }
                mListenersToRemove.clear();
            }
            return list;
        }
    }
    
    public Context getApplicationContext() {
        return mContext;
    }



    /**
     * State and listener count are read under mLock; the nested cleanUpAndGetListeners call takes
     * mLock again, which Java monitors allow for the same thread. With two listeners and one
     * storage the header reads "CloudStorageManager: state:ACTIVE; lnum:2;  storages:1", followed
     * by a newline and each driver's own text. The drivers' dumps run after the lock is released,
     * and an error in one driver's dump is logged without stopping the others.
     */
    public String dump() {
        StringBuffer sb = new StringBuffer();
        sb.append("CloudStorageManager: ");
        Collection<CloudStorageImpl> l = null;
        synchronized (mLock) {
            sb.append("state:");
            sb.append(mState.name()).append("; ");
            
            { // Listeners
                int lNum = cleanUpAndGetListeners().size();
                if (lNum > 0) {
                    sb.append("lnum:");
                    sb.append(lNum);
                    
                    sb.append("; ");
                }
            }
            if ((storages != null) && (storages.isEmpty() == false)) {
                l = (storages.values());
            }
        }
        if ((l != null) && l.size() > 0) {
            sb.append(" storages:").append(l.size()).append("\n");
            for (CloudStorageImpl storage : l) {
                try {
                    storage.dump(sb);
                } catch (Throwable th) {
                    MktLog.i("[RC]CloudStorageManager",
                            "dump:" + storage.getLogName() + ":error:" + th.toString(), th);
                }
            }
        } else {
            sb.append(" storages:no;");
        }
        return sb.toString();
    }

    public boolean isEnabled() {
        return mState != CloudStorage.State.DISABLED;
    }

    public boolean isActive() {
        return mState == CloudStorage.State.ACTIVE;
    }

    /**
     * Backs getStorages and getStorage. Any state other than ACTIVE, including ACTIVATING and
     * SHUTDOWN, throws with the state name in the message.
     */
    private void checkValidStateForOps() throws IllegalStateException {
        synchronized (mLock) {
            if (mState != CloudStorage.State.ACTIVE) {
                throw new IllegalStateException("[RC]CloudStorageManager" + 
                        ":state:" + mState.name());
            }
        }
    }

    
    
    /**
     * The class must be a CloudStorageImpl subclass with a public constructor that takes this
     * manager. Any failure, such as a missing class or a failed asSubclass cast, is logged and
     * that type is skipped. A second call for the same type replaces the earlier map entry.
     */
    private void addDriveStorageImpl(CloudStorage.Type type, String className) {
        CloudStorageImpl storage = null;
        try {
            Class<? extends CloudStorageImpl> clazz =
                    Class.forName(className).asSubclass(CloudStorageImpl.class);
            Constructor<? extends CloudStorageImpl> constructor =
                    clazz.getConstructor(CloudStorageManagerImpl.class);
            storage = constructor.newInstance(this);
        } catch (Throwable t) {
            MktLog.e("[RC]CloudStorageManager",
                    "Error loading " + className + ":" + t.toString(), t);
        }
        if (storage != null) {
            MktLog.i("[RC]CloudStorageManager",
                    "Added storage:" + type.name());
            storages.put(type, storage);
        }
    }

    /**
     * Returns a copy, empty rather than null, so callers can iterate over it after mLock is
     * released.
     */
    private List<CloudStorageImpl> getImplList() {
        ArrayList<CloudStorageImpl> list = new ArrayList<CloudStorageImpl>();
        synchronized (mLock) {
            if ((storages != null) && (storages.isEmpty() == false)) {
                Collection<CloudStorageImpl> l = storages.values();
                for (CloudStorageImpl storage: l) {
                    list.add(storage);
                }
            }
        }
        return list;
    }
    
    private List<CloudStorage> getList() {
        synchronized (mLock) {
            List<CloudStorage> list = null;
            if ((storages != null) && (storages.isEmpty() == false)) {
                list = new ArrayList<CloudStorage>();
                Collection<CloudStorageImpl> l = storages.values();
                for (CloudStorageImpl storage: l) {
                    list.add(storage);
                }
            }
            return list;
        }
    }

    
    
    
    /**
     * Throws only when a context is set and its target SDK is FROYO or later. Before activate,
     * after deactivate, or for older targets, a call from another thread passes without error.
     */
    public void ensureOnMainThread() {
        if (isCallOnUiThread() == false) {
            // Notify exception
            IllegalStateException ise = new IllegalStateException(
                    "Call shall be made from UI thread.");
            if ((mContext != null)
                    && (mContext.getApplicationInfo().targetSdkVersion >= android.os.Build.VERSION_CODES.FROYO)) {
                throw ise;
            }
        }
    }

    /**
     * Compares the calling thread's looper with the context's main looper. Returns false when the
     * thread has no looper or no context is set, so before activate every call counts as off the
     * UI thread.
     */
    public boolean isCallOnUiThread() {

        boolean result = false;
        Looper l = Looper.myLooper();
        if (l != null) {
            if (mContext != null) {
                Looper mainLooper = mContext.getMainLooper();
                if (l == mainLooper) {
                    result = true;
                }
            }
        }
        return result;
    }
}
