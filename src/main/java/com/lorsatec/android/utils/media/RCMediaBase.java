/*
 * Base for audio controllers used in VoIP calls and by the media player. The constructor picks a
 * preferences file by mode, takes the telephony and audio services from the app context, and sets
 * up the audio-focus wrapper. saveAudioState snapshots system audio settings into those
 * preferences once, guarded by an isSavedAudioState flag. restoreAudioState applies the snapshot
 * and clears the flag, while clearAudioState drops it without applying anything. Subclasses supply
 * routing and route-change handling, and focus calls go through to the wrapper.
 */
package com.lorsatec.android.utils.media;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.telephony.TelephonyManager;

import com.lorsatec.android.logging.MktLog;
import com.ixlevan.android.IxleVanApp;

public abstract class RCMediaBase
{	
    /**
     * The modes are checked only in the constructor, which gives MODE_IN_CALL its own preferences
     * file.
     */
    public static final int MODE_DETACHED = 0;
    public static final int MODE_TEST_SPEAKER = 1;
    public static final int MODE_TEST_INTERNAL = 2;
    public static final int MODE_IN_CALL= 3;
    public static final int MODE_MEDIA_PLAYER= 4;
    
    /**
     * Route codes; getRouteTag turns them into names for logging.
     */
    public static final int ROUTE_UNKONW = -1;
    public static final int ROUTE_INTERNAL = 0;
    public static final int ROUTE_SPEAKER = 1;
    public static final int ROUTE_BLUETOOTH = 2;
   
    private static final String TAG = "[RC]RCMediaBase";
    
    /**
     * Starts as MODE_DETACHED; this class never changes it.
     */
    protected int mMode = MODE_DETACHED;

    protected int mAudioRoute = ROUTE_UNKONW;

    protected SharedPreferences mPrefs;
    protected AudioManager mAudioManager;
    protected TelephonyManager mTelephonyManager; 
    /**
     * Obtained from AudioFocusWrapper.getInstance() and given this object's AudioManager; focus,
     * unFocus and listener calls are passed through to it.
     */
    private AudioFocusWrapper mAudioFocusManager;

    public RCMediaBase(int iMode)
    {
        MktLog.i(TAG, "RCMediaBase()");
        String mSharedPreferencesName ;
    	// MODE_IN_CALL uses voip_call_audio and every other value, test modes included, uses
    	// media_player_audio, so saved call state and media state stay separate.
    	if(iMode == MODE_IN_CALL)
    	{
    		mSharedPreferencesName = "voip_call_audio";
    	}
    	else
    	{
    		mSharedPreferencesName = "media_player_audio";
    	}

        // The constructor needs IxleVanApp.getContextRC() to return a context, because it
        // dereferences it here without a check.
        mPrefs = IxleVanApp.getContextRC().getSharedPreferences(mSharedPreferencesName, Context.MODE_PRIVATE);
        mTelephonyManager = (TelephonyManager) IxleVanApp.getContextRC().getSystemService(Context.TELEPHONY_SERVICE);
        mAudioManager = (AudioManager) IxleVanApp.getContextRC().getSystemService(Context.AUDIO_SERVICE);
        mAudioFocusManager = AudioFocusWrapper.getInstance();
        mAudioFocusManager.init(mAudioManager);
    }

    public abstract void routeSpeaker();

    public abstract void routeInternal();

    public abstract void routeBluetooth();

    public abstract void toggleSpeaker();

    public abstract void toggleBluetooth();

    public abstract void notifyBluetoothConnectedState(boolean isBTaCnnected);

    public abstract void notifyHeadsetRouteChanged(boolean isHadsetPlugged);

    public abstract void notifyBluetoothRouteChanged(boolean isBTaudioOn);    

    public abstract void notifyRouteChanged();

    /**
     * For example getRouteTag(2) returns "ROUTE_BLUETOOTH", while ROUTE_UNKONW (-1) or any other
     * unlisted value gives "ROUTE_UNDEFINED".
     */
    public static final String getRouteTag(int iRoute)
    {
        return  iRoute == ROUTE_INTERNAL ? "ROUTE_INTERNAL" :
                iRoute == ROUTE_SPEAKER ? "ROUTE_SPEAKER" :
                iRoute == ROUTE_BLUETOOTH ? "ROUTE_BLUETOOTH" : "ROUTE_UNDEFINED";
    }

    public static final String getModeTag(int iMode)
    {
        return iMode == MODE_DETACHED ? "MODE_DETACHED" :
                iMode == MODE_IN_CALL ? "MODE_IN_CALL" :
                iMode == MODE_TEST_INTERNAL ? "MODE_TEST_INTERNAL" :
                iMode == MODE_TEST_SPEAKER ? "MODE_TEST_SPEAKER" :
                iMode == MODE_MEDIA_PLAYER ? "MODE_MEDIA_PLAYER" : "MODE_UNDEFINED";
    }

    /**
     * Converts AudioManager.getMode() to a readable name; values not listed give "MODE_UNDEFINED".
     */
    public final String getCurrentAudioMode()
    {
        int iSystemMode=mAudioManager.getMode();
        String audioMode =  iSystemMode == AudioManager.MODE_CURRENT ? "MODE_CURRENT" :
                iSystemMode == AudioManager.MODE_INVALID ? "MODE_INVALID" :
                iSystemMode == AudioManager.MODE_IN_CALL ? "MODE_IN_CALL" :
                iSystemMode == AudioManager.MODE_IN_COMMUNICATION ? "MODE_IN_COMMUNICATION" :
                iSystemMode == AudioManager.MODE_NORMAL ? "MODE_NORMAL" :
                iSystemMode == AudioManager.MODE_RINGTONE ? "MODE_RINGTONE"                     
                : "MODE_UNDEFINED";
        return audioMode;
    }
    
   public boolean isSpeakerphoneOn()
   {
       return mAudioManager.isSpeakerphoneOn();
   }
        
    /**
     * Saves only while the flag is false, so a second save before a restore keeps the first
     * snapshot, taken before any later changes.
     */
    public final synchronized void saveAudioState(boolean isInCallMode)
    {
            if (!mPrefs.getBoolean("isSavedAudioState", false))
            { 
                SharedPreferences.Editor ed = mPrefs.edit();

                // These keys must match the ones read in restoreAudioState and
                // setAudioToNormalState, including their spelling.
                ed.putInt("savedVibrateRing", mAudioManager.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER));
                ed.putInt("savedVibradeNotif", mAudioManager.getVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION));
                ed.putInt("savedRingerMode", mAudioManager.getRingerMode());

                ed.putInt("savedMode", mAudioManager.getMode());
                ed.putBoolean("isSpeakerphoneOn", mAudioManager.isSpeakerphoneOn());
                ed.putBoolean("isBluetoothScoOn", mAudioManager.isBluetoothScoOn());
                ed.putBoolean("isBluetoothA2dpOn", mAudioManager.isBluetoothA2dpOn());
                ed.putBoolean("isWiredHeadsetOn", mAudioManager.isWiredHeadsetOn());
                ed.putBoolean("isMicrophoneMute", mAudioManager.isMicrophoneMute());

                // The flag goes into the same editor batch as the values, so both are committed
                // together; apply() updates the in-memory preferences at once and writes to disk
                // in the background.
                ed.putBoolean("isSavedAudioState", true);
                ed.apply();
            }            
    }
    
    public final synchronized void restoreAudioState(boolean isInCallMode)
    {
            // Each setting falls back to a default when its key is absent, for example MODE_NORMAL
            // for the mode and false for every routing flag.
            if (mPrefs.getBoolean("isSavedAudioState", false))
            {
                mAudioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, mPrefs.getInt("savedVibrateRing", AudioManager.VIBRATE_SETTING_ONLY_SILENT));
                mAudioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION, mPrefs.getInt("savedVibradeNotif", AudioManager.VIBRATE_SETTING_OFF));
                mAudioManager.setRingerMode(mPrefs.getInt("savedRingerMode", AudioManager.RINGER_MODE_NORMAL));

                mAudioManager.setMode(mPrefs.getInt("savedMode",AudioManager.MODE_NORMAL));
                mAudioManager.setSpeakerphoneOn(mPrefs.getBoolean("isSpeakerphoneOn",false));
                mAudioManager.setBluetoothScoOn(mPrefs.getBoolean("isBluetoothScoOn",false));
                mAudioManager.setBluetoothA2dpOn(mPrefs.getBoolean("isBluetoothA2dpOn",false));
                mAudioManager.setWiredHeadsetOn(mPrefs.getBoolean("isWiredHeadsetOn",false));
                mAudioManager.setMicrophoneMute(mPrefs.getBoolean("isMicrophoneMute",false));
                
                // Clearing the flag lets the next saveAudioState take a fresh snapshot; the stored
                // values themselves stay in the file.
                SharedPreferences.Editor ed = mPrefs.edit();
                ed.putBoolean("isSavedAudioState", false);
                ed.apply();
            }
    }
    
    /**
     * Drops the snapshot without applying it, so the next saveAudioState overwrites the stored
     * values.
     */
    public final synchronized void clearAudioState()
    {
        SharedPreferences.Editor ed = mPrefs.edit();
        ed.putBoolean("isSavedAudioState", false);
        ed.apply();
    }

    /**
     * Checks whether there is active native (not VoIP) call.
     * 
     * @return true if there is native call in one of active states, otherwise
     *         return false.
     */    
    public boolean isNativeCallActive()
    {
    	// Any state other than idle, ringing or off-hook, counts as an active native call.
    	if(mTelephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE)
    		return true;
    	else 
    		return false;
    }
    
    public void focus()
    {
        mAudioFocusManager.focus();       
    }
    
    public void unFocus()
    {
        mAudioFocusManager.unFocus();        
    }
        
    /**
     * Applies the stored mode, routing and mute values but not the vibrate or ringer settings. It
     * reads them whether or not the flag is set and leaves the flag alone, so a later
     * restoreAudioState still runs.
     */
    public void setAudioToNormalState()
    {
        if (null != mPrefs)
        {
            mAudioManager.setMode(mPrefs.getInt("savedMode",AudioManager.MODE_NORMAL));
            mAudioManager.setSpeakerphoneOn(mPrefs.getBoolean("isSpeakerphoneOn",false));
            mAudioManager.setBluetoothScoOn(mPrefs.getBoolean("isBluetoothScoOn",false));
            mAudioManager.setBluetoothA2dpOn(mPrefs.getBoolean("isBluetoothA2dpOn",false));
            mAudioManager.setWiredHeadsetOn(mPrefs.getBoolean("isWiredHeadsetOn",false));
            mAudioManager.setMicrophoneMute(mPrefs.getBoolean("isMicrophoneMute",false));
        }
    }    
    
    /**
     * The listener is handed to the focus wrapper, which decides whether it is ever called.
     */
    public void setAudioFocusChangeListener(AudioManager.OnAudioFocusChangeListener listener)
    {
        mAudioFocusManager.setAudioFocusChangeListener(listener);
    }

}
