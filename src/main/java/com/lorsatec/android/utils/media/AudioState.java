/*
 * Holds a snapshot of audio routing flags (speaker, Bluetooth and headset, with enabled flags for
 * speaker and Bluetooth) plus the audio mode and mute, and carries it across processes as a
 * Parcelable. writeToParcel writes five ints in a fixed order and readFromParcel reads them in
 * that same order. audioMode and isMute are not parcelled, so a copy rebuilt from a parcel has a
 * null mode and false mute. isEquals compares only the speaker and Bluetooth flags.
 */
package com.lorsatec.android.utils.media;

import android.os.Parcel;
import android.os.Parcelable;

public class AudioState implements Parcelable 
{	
	/**
	 * Boxed so that null can mean no mode was recorded; a caller that unboxes getAudioMode() gets
	 * a NullPointerException while it is still null.
	 */
	private Integer audioMode = null;
    private boolean isMute = false;
	
	private boolean isBluetooth = false;
	private boolean isBluetoothEnabled = false;
	private boolean isSpeaker = false;
	private boolean isSpeakerEnabled = false;
	private boolean isHeadset = false;
	
	/**
	 * Leaves every flag false and the mode null.
	 */
	public AudioState()
    {			
	}

    public AudioState(Parcel in)
    {
    	readFromParcel(in);
    }

    /**
     * The mode and mute accessors are package-private, so only classes in this package can read or
     * change them.
     */
    Integer getAudioMode()
    {
        return audioMode;
    }

    void setAudioMode(Integer mode)
    {
        audioMode = mode;
    }

    void setMute(boolean mute)
    {
        isMute = mute;
    }

    boolean isMute()
    {
        return isMute;
    }
    
    public boolean isBluetooth()
    {
        return isBluetooth;
    }

    public void setBluetooth(boolean isBluetooth)
    {
        this.isBluetooth = isBluetooth;
    }

    public boolean isBluetoothEnabled()
    {
        return isBluetoothEnabled;
    }

    public void setBluetoothEnabled(boolean isBluetoothEnabled)
    {
        this.isBluetoothEnabled = isBluetoothEnabled;
    }

    public boolean isSpeaker()
    {
        return isSpeaker;
    }

    public void setSpeaker(boolean isSpeaker)
    {
        this.isSpeaker = isSpeaker;
    }

    public boolean isSpeakerEnabled()
    {
        return isSpeakerEnabled;
    }

    public void setSpeakerEnabled(boolean isSpeakerEnabled)
    {
        this.isSpeakerEnabled = isSpeakerEnabled;
    }

    public boolean isHeadset()
    {
        return isHeadset;
    }

    public void setHeadset(boolean isHeadset)
    {
        this.isHeadset = isHeadset;
    }
    
    /**
     * Compares only isBluetooth, isBluetoothEnabled, isSpeaker and isSpeakerEnabled. For example,
     * two states that differ only in isHeadset or audioMode return true. It is not an override of
     * equals, so collections still compare by identity.
     */
    public boolean isEquals(AudioState obj)
    {
        boolean result = true;
        if (this == obj)
            result = true;
        else if (obj == null)
            result = false;
        else
        {
          if (isBluetooth != obj.isBluetooth)
              result = false;
          else if (isBluetoothEnabled != obj.isBluetoothEnabled)
              result = false;
          else if (isSpeaker != obj.isSpeaker)
              result = false;
          else if (isSpeakerEnabled != obj.isSpeakerEnabled)
              result = false;
        }
        return result;
    }
        
    @Override
    public int describeContents()
    {
    	// Zero means the parcel holds no file descriptors.
    	return 0;
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The write order must stay in step with readFromParcel, since a parcel holds values by
        // position and not by name.
        dest.writeInt(isSpeaker ? 1 : 0);
        dest.writeInt(isSpeakerEnabled ? 1 : 0);
        dest.writeInt(isBluetooth ? 1 : 0);
        dest.writeInt(isBluetoothEnabled ? 1 : 0);
        dest.writeInt(isHeadset ? 1 : 0);
    }
    
    public void readFromParcel(Parcel in)
    {
        // Any stored value other than 1 reads back as false.
        isSpeaker = in.readInt() == 1;
        isSpeakerEnabled = in.readInt() == 1;
        isBluetooth = in.readInt() == 1;
        isBluetoothEnabled = in.readInt() == 1;
        isHeadset = in.readInt() == 1;
    }

    /**
     * The Parcelable framework uses this creator to rebuild instances, through the Parcel
     * constructor, and to allocate arrays.
     */
    public static final Parcelable.Creator<AudioState> CREATOR = new Parcelable.Creator<AudioState>()
    {
        public AudioState createFromParcel(Parcel in)
        {
            return new AudioState(in);
        }

        public AudioState[] newArray(int size)
        {
            return new AudioState[size];
        }
    };
    
    @Override
    public String toString()
    {
    	// Includes audioMode and isMute, which are not carried through a parcel.
    	return "audioMode : " + audioMode 
    			+ ", isMute : " + isMute 
    			+ ", isBluetooth : " + isBluetooth
    			+ ", isBluetoothEnabled : " + isBluetoothEnabled 
    			+ ", isSpeaker : " + isSpeaker 
    			+ ", isSpeakerEnabled : " + isSpeakerEnabled
    			+ ", isHeadset : " + isHeadset;
    }
}
