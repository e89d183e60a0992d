package com.lorsatec.android.activity;

/**
 * if you want to save the global static data, you can save them into this class
 *
 */
public class RCStaticDataRecord {

  /**
   * Process-wide flags; they reset to false whenever the process restarts.
   */
  private static boolean gIsLeaveApp = false;
  private static boolean gIsVoIPAutoTurnOn = false;
  private static boolean gStartAppRotationLog = false;
	
	public static boolean isLeaveApp() {
		return gIsLeaveApp;
	}

	public static void setLeaveApp(boolean isLeaveApp) {
		gIsLeaveApp = isLeaveApp;
	}
	
	public  static boolean isVoIPAutoTurnOn() {
		return gIsVoIPAutoTurnOn;
	}

	public static void setVoIPAutoTurnOn(boolean isAutoTurnOn) {
		gIsVoIPAutoTurnOn = isAutoTurnOn;
	}
	
	public static void setAppRotationLog(boolean isStartLog) {
	  gStartAppRotationLog = isStartLog;
	}
	
	public static boolean isStartAppRotationLog() {
	  return gStartAppRotationLog;
	}
}
