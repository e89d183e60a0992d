/*
 * Grades how loud the voice-call stream is set, but only on a few recognized handsets, so that
 * callers can pick an echo control strength. A device is recognized by comparing
 * Build.MANUFACTURER and Build.MODEL, ignoring case, against the string constants.
 * VolGrade_Builtin turns the current voice-call volume into a percentage and buckets it into the
 * ToSet_AECM_* grades. MediaEngine.setBuiltinReciverMode acts on the result.
 */
package com.ixlevan.webrtc;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

public class DeviceAECMSettings {
  
   public  enum DeviceEchoCancellationMode {
        
         DEVICE_BUILT_IN,
         WTL_AEC_VOIP_CALL,     //Native AEC with voip call audio mode
         WTL_AEC_MEDIA,         //Native AEC with media audio mode
         WTL_AECM_VOIP_CALL,    //Native AECM with voip call audio mode
         WTL_AECM_MEDIA,        //Native AECM with media audio mode
         WTL_DEVICE_AEC_UNKNOWN // Device that we don't know its AEC setting yet
        
    }
	
	/**
	 * VolGrade_Builtin returns these grade values, and callers compare against these exact ints; 0
	 * also results from an unrecognized device or a null context.
	 */
	static final int ToSet_AECM_FALSE = 0; 
	static final int ToSet_AECM_NONE = 1;
	static final int ToSet_AECM_Low = 2;
	static final int ToSet_AECM_MID = 3; 
	static final int ToSet_AECM_HIGH = 4;
	/**
	 * Model strings, compared with equalsIgnoreCase against Build.MODEL.
	 */
	static final String Nexus_5 = "Nexus 5";
	static final String Nexus_4 = "Nexus 4";
	static final String Samsung_unknown = "unknown";
    static final String HTC_8088 = "HTC 8088";
    
	/**
	 * Vendor strings, compared with equalsIgnoreCase against Build.MANUFACTURER.
	 */
	static final String VENDOR_MOTOROLA = "motorola";
	static final String VENDOR_SAMSUNG = "samsung";
	static final String VENDOR_LGE = "LGE";
	static final String VENDOR_HTC = "HTC";
	 
	static boolean IsBuiltAEC_ = false;
	static final String TAG = "DeviceAECMSettings ";
	
	/**
	 * Logs on every call, and each device predicate calls it, so one VolGrade_Builtin run can log
	 * it several times.
	 */
	private static String GetVendorName()
	{
		 String vendor = Build.MANUFACTURER;	
		 Log.d(TAG, "Vendor= " + vendor);			
		 return vendor;
	}
	
	private static String GetModelName()
	{
		 String model = Build.MODEL;	
		 Log.d(TAG, "model= " + model);	
		
		 return model;
		
	}
	/**
	 * True only when the vendor is samsung and the reported model is the literal string unknown.
	 */
	private static boolean IsSamsungUnknown()
	{
		
		return  GetVendorName().equalsIgnoreCase(VENDOR_SAMSUNG) && GetModelName().equalsIgnoreCase(Samsung_unknown);
			
	}
    private static boolean IsNexus5()
    {
	 
         return GetVendorName().equalsIgnoreCase(VENDOR_LGE) && GetModelName().equalsIgnoreCase(Nexus_5);
	
    }
	
    private static boolean IsNexus4()
    {
	 
         return GetVendorName().equalsIgnoreCase(VENDOR_LGE) && GetModelName().equalsIgnoreCase(Nexus_4);
	
    }

    /**
     * Matches vendor HTC together with the HTC_8088 model string.
     */
    private static boolean IsHTC8808()
    {

        return GetVendorName().equalsIgnoreCase(VENDOR_HTC) && GetModelName().equalsIgnoreCase(HTC_8088);

    }


	
	// Maps the voice call volume percentage to an AECM grade on known devices; 0 otherwise
	public static int VolGrade_Builtin(Context context)
	{		
		Integer VolGrade = 0;
		
		// A null context yields grade 0 without querying AudioManager.
		if(context == null)
		{
			Log.d(TAG, "context in DeviceAECMSetting volgrade is null. VolGrade=" +VolGrade.toString());
			return VolGrade;
		}
		
	    AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);	 
	    int volume_level= am.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
		int volume_max =am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
		
		// Integer percentage, truncated: level 5 of max 7 gives 500/7 = 71, which lands in MID,
		// and level 3 of 7 gives 42, which lands in Low.
		int tmp = volume_level *100/volume_max;
			
		// Only these four devices are graded; any other device keeps VolGrade at 0.
		if(IsNexus4() || IsNexus5() || IsHTC8808() || IsSamsungUnknown())
		{
		  // Bucket bounds are inclusive: up to 40 is NONE, 41 to 60 is Low, 61 to 80 is MID, and
		  // above 80 is HIGH.
		  if(tmp <=40)
		  {
			VolGrade = ToSet_AECM_NONE;	  
		  }
		  else if (tmp <=60)
		  {			   
			VolGrade = ToSet_AECM_Low;			 
		  }
		  else if(tmp <=80)
		  {		
			VolGrade = ToSet_AECM_MID;		
		  }
		  else
		  { 
			VolGrade = ToSet_AECM_HIGH; 
		  }
		
		}
					
		Log.d(TAG,"Current voice volume level="+ volume_level + " volume_max=" + volume_max +" Percentage=" +  tmp + "% Volume grade=" +VolGrade.toString() );
				
		return VolGrade;
	}
		
}
