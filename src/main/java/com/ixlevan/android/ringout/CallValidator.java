/*
 * Screens an outgoing call request before it is placed, then hands it to a VoIP call screen, a
 * RingOut call screen or the device's own dialer. onCreate reads the target number, name and
 * caller ID from the launching intent, loads account data and parses the target. callProcess then
 * chooses VoIP or RingOut, runs the number and permission checks, and continueToCall starts the
 * chosen path. Every blocking condition is reported through showDialog with an integer id that
 * onCreateDialog maps to an alert, and most alerts end the activity with a result code through
 * finish(int). The fields are shared state written early and read by later steps, so the call
 * order matters.
 */
package com.ixlevan.android.ringout;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.lorsatec.android.activity.RCMActivity;
import com.lorsatec.android.config.BUILD;
import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.utils.RCBehaviorHelper;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.contacts.ContactPhoneNumber;
import com.ixlevan.android.contacts.RcAlertDialog;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.encryption.GeneralSettings;
import com.ixlevan.android.phoneparser.PhoneNumber;
import com.ixlevan.android.provider.RCMProviderHelper;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.settings.ClearLaunchAsDefaultActivity;
import com.ixlevan.android.settings.ToS911Dialog;
import com.ixlevan.android.statistics.FlurryTypes;
import com.ixlevan.android.utils.DeviceUtils;
import com.ixlevan.android.utils.NetworkUtils;
import com.ixlevan.android.utils.PhoneUtils;
import com.ixlevan.android.utils.UserInfo;
import com.ixlevan.android.utils.ui.ActivityUtils;
import com.ixlevan.android.voip.NativePhoneCallHelper;
import com.ixlevan.android.voip.VoipCallStatusActivity;
import com.ixlevan.android.wtl.support.WtlCallbackHelper;
import com.ixlevan.wtl.WtlInstance;
import com.ixlevan.wtl.client.PhoneManager;
import com.ixlevan.wtl.client.RcException;
import com.ixlevan.wtl.client.TelephonyCall;
import com.ixlevan.wtl.utils.AccountManagment;
import com.ringcentralapp.android.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Has no screen of its own: it either closes soon after starting another activity or stays only to
 * show an alert. Result codes are 1 after a call has been handed off, 2 after an error or a
 * declined prompt, and RingOutCall's own code on the RingOut path.
 */
public class CallValidator extends RCMActivity {
	/**
	 * These three account fields are filled once by initValidateData from the current mailbox's
	 * account row, before any validation runs.
	 */
	private long mTierSettings;
	/**
	 * Parsed in isValidNumberForCall to tell whether the account is in the USA or Canada and
	 * whether the target counts as international.
	 */
	private String mAccountNumber;
	/**
	 * True when the account row's FREE column is non-zero; it only changes which dialog (6 instead
	 * of 5) reports a blocked international call.
	 */
	private boolean mAccountFree;

	/**
	 * Caller ID from the launching intent, passed on to the call screens;
	 * adaptCallerIdForN11105SpecialNumber may replace it with one of the account's own numbers.
	 */
	private String mCallerId;

	/**
	 * Raw target number from the intent; an empty value stops the activity in isValidateToNumber.
	 */
	private String mToNumber;
	/**
	 * Parsed form of mToNumber, set by isValidateToNumber; every later check dereferences it, so
	 * nothing may read it before onCreate has validated the target.
	 */
	private PhoneNumber mToNumberParsed;
	
	/**
	 * Display name for the call screens; onCreate clears it when the name is itself a phone
	 * number.
	 */
	private String mToName;

	/**
	 * Number the call starts from: the device number for VoIP and for RingOut mode 0, the saved
	 * other phone for any other mode. startRingOut recomputes it because callProcess may have
	 * picked the device number for VoIP.
	 */
	private String mFromNumber;

	/**
	 * Current choice of VoIP over RingOut. isUseVoip recomputes it, and continueToCall turns it
	 * off when the cellular line is off-hook, the app refuses an outbound VoIP call, or
	 * startVoipCall returns false.
	 */
	private boolean mUseVoip = false;

	/**
	 * When true, isUseVoip returns true without checking settings or network; it is set just
	 * before the forced re-run of callProcess for an N11105 number.
	 */
	private boolean mForceUseVoIP = false;

	/**
	 * Entry-point label sent with the outgoing-call analytics event; the intent may override it,
	 * and an empty override falls back to this same default.
	 */
	private String mActivityFrom = "Tap Contact Number in Call Log";

    /**
     * Network label for analytics, filled only when isUseVoip runs its settings checks; FULL is
     * reported as Wi-Fi, and any other state leaves the previous value, which starts as null.
     */
    private String mNetWorkState;

    /**
     * Read from the FROM_TEXT_CONFERENCE extra; on a device without a native dialer it makes
     * callProcess require ToS 911 acceptance and switch VoIP on instead of asking.
     */
    boolean mIsFromConference = false;

    /**
     * Assigned in onCreate only after the account and target checks pass; every validation step
     * that reads it runs later, inside callProcess.
     */
    private boolean mHasLocalDialer = false;
	
	/**
	 * Records that the N11105 handling switched a VoIP setting on by itself;
	 * isNumberAvailableForVoipCall clears it once it has reported the automatic turn-on.
	 */
	private boolean mAutoVoIPEnable = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			MktLog.i("[RC]CallValidator", "onCreate(): Activity re-creation forbidden; FINISH");
			finish();
		} else {
            mToNumber = getIntent().getStringExtra("com.ringcentralapp.android.intent.extra.CALL_TO_NUMBER");
            mToName = getIntent().getStringExtra("com.ringcentralapp.android.intent.extra.CALL_TO_NAME");

			mIsFromConference = getIntent().getBooleanExtra("FROM_TEXT_CONFERENCE", false);
			mCallerId = getIntent().getStringExtra("com.ringcentralapp.android.intent.extra.CALL_CALLER_ID");
			mActivityFrom = getIntent().getStringExtra("com.ringcentralapp.android.intent.extra.CALL_FROM");
			if(TextUtils.isEmpty(mActivityFrom)){
				mActivityFrom = "Tap Contact Number in Call Log";
			}
			// A name that is itself a phone number is dropped, so only a real contact name reaches
			// the call screens.
			if(PhoneNumber.isPhoneNumber(mToName)){
				mToName = null;
			}
			// When initValidateData returns false the activity closes with no dialog; a bad target
			// number instead shows dialog 1 inside isValidateToNumber before returning false.
			if (!initValidateData()) {
				this.finish();
			} else if (!isValidateToNumber()) {
				this.finish();
			} else {
                mHasLocalDialer = NetworkUtils.HasLocalDialer(this);

				callProcess();
			}
		}
	}
	
	/**
	 * Chooses the transport, fills mFromNumber, validates the number, then gates the call on VoIP
	 * availability. It can run more than once: the ToS dialog 22 and the forced-VoIP branch of
	 * isNumberAvailableForRingOut call it again from inside validation, and the outer run then
	 * stops because validateNumber returned false.
	 */
	private void callProcess(){
		mUseVoip = isUseVoip();
		if (mUseVoip) {
			mFromNumber = DeviceUtils.getDeviceNumber(this);
		} else {
			// RingOut mode 0 rings this device; any other mode rings the saved other phone.
			if (RCMProviderHelper.getRingoutMode(this) == 0) {
				mFromNumber = DeviceUtils.getDeviceNumber(this);			
			} else {
				mFromNumber = RCMProviderHelper.getRingoutAnotherPhone(this);
			}
		}

		// validateNumber handles its own failures by showing a dialog or starting the native
		// dialer, so a false result simply ends this method.
		if (validateNumber()) {
			boolean bSipFlag = RCMProviderHelper.isVoipEnabled_SipFlagHttpReg(this);
			// With a native dialer the call goes straight to continueToCall. Without one, the SIP
			// registration flag is the only way to call and further checks follow; with neither,
			// dialog 16 is shown and closes the activity.
			if (bSipFlag || mHasLocalDialer) {
				if (!mHasLocalDialer){
					// Conference calls on such devices need ToS 911 acceptance; dialog 13
					// continues the call once it is accepted.
					if (mIsFromConference && !GeneralSettings.getSettings(this).isTos911Accepted()) {
						showDialog(13);
						return;
					}
					
					if (!NetworkUtils.isRCAvaliable(getApplicationContext())) {
						showDialog(23);
						return;
					}
					
					// A conference call switches the user VoIP setting on by itself rather than
					// asking, then recomputes mUseVoip from the new setting before continuing.
					if (mIsFromConference && !mUseVoip) {
						RCMProviderHelper.setVoipSwitchedOn_UserVoip(this, true);
						mUseVoip = isUseVoip();
                        continueToCall();
						return;
					}
					
					// Otherwise the user is asked by dialog 12 whether to turn VoIP on; RingOut is
					// not offered on this path.
					if (!mUseVoip) {
						showDialog(12);
						return;
					}
				}
				
				continueToCall();
			} else {
				showDialog(16);
			}
		}
	}

	/**
	 * Returns true only when VoIP is enabled at every level the provider checks, the SIP service
	 * is on for VoIP calls, and the user allows VoIP on the current network. Example: Wi-Fi
	 * setting on, 3G/4G setting off, network MOBILE; the Wi-Fi clause is true because the network
	 * is neither WIFI nor FULL, the mobile clause is true because its setting is off, so the
	 * result is false. With network FULL either setting is enough.
	 */
	protected boolean isUseVoip() {
        MktLog.e("[RC]CallValidator", "mForceUseVoIP " + mForceUseVoIP);
		boolean result = true;
		if(!mForceUseVoIP){

			NetworkUtils.NetworkState net_state = NetworkUtils.getNetworkState(this);
            if(net_state == NetworkUtils.NetworkState.WIFI){
                mNetWorkState = "Wi-Fi";
            } else if(net_state == NetworkUtils.NetworkState.MOBILE){
                mNetWorkState = "Mobile";
            } else if(net_state == NetworkUtils.NetworkState.FULL){
                mNetWorkState = "Wi-Fi";
            }

            if (!RCMProviderHelper.isVoipEnabled_Env_Acc_SipFlagHttpReg_ToS_UserVoIP(this)) {
				result = false;
			} else if(!IxleVanApp.isSipServiceOnForVoipCalls()) {
				result = false;
			} else {
				// The setting is saved through the provider, so it stays on after this activity
				// closes.
				if(!NetworkUtils.hasMobileModule(this) && !RCMProviderHelper.isVoipSwitchedOn_UserWiFi(this))
				{
					//if device is tablet with wifi only, and user has not changed "wifi" settings
					RCMProviderHelper.setVoipSwitchedOn_UserWifi(this, true);
				}

				if ((!RCMProviderHelper.isVoipSwitchedOn_UserWiFi(this) || (net_state != NetworkUtils.NetworkState.WIFI	&& net_state != NetworkUtils.NetworkState.FULL))
						&& (!RCMProviderHelper.isVoipSwitchedOn_User3g4g(this) || (net_state != NetworkUtils.NetworkState.MOBILE	&& net_state != NetworkUtils.NetworkState.FULL))){
					result = false;
				}
			}
		}
		return result;
	}
	/**
	 * Runs the final checks and starts the call. mIsNoDelay and mFromTextConference are read here
	 * and used later by startRingOut, including when the RingOut button of dialogs 24 to 27 calls
	 * it; those dialogs are only shown from checkVoipStatus below, after these assignments.
	 */
	private void continueToCall() {
        MktLog.e("[RC]CallValidator", "continueToCall mUseVoip:" + mUseVoip);
        if (!NetworkUtils.isRCAvaliable(this.getApplicationContext())) {
            showDialog(23);
        } else {
            mIsNoDelay = getIntent().getBooleanExtra("NO_DELAY", false);
            mFromTextConference = getIntent().getBooleanExtra("FROM_TEXT_CONFERENCE", false);

            // A false result stops the call here; the dialogs checkVoipStatus shows for blocked or
            // unavailable VoIP may still offer RingOut.
            if (checkVoipStatus()) {
                // An off-hook cellular call forces RingOut instead of VoIP.
                if (mUseVoip
                        && NetworkUtils.getCelluarCallState(this) == TelephonyManager.CALL_STATE_OFFHOOK) {
                    MktLog.w("[RC]CallValidator", "Device native call state: Make RingOut");
                    mUseVoip = false;
                }

                if (mUseVoip) {
                    IxleVanApp rcApp = (IxleVanApp) getApplication();
                    if (rcApp != null) {
                        // The application may still refuse an outbound VoIP call; three or more
                        // existing VoIP calls show dialog 7, the same limit of 3 that
                        // startVoipCall reports.
                        mUseVoip = rcApp.canMakeVoipOutboundCall();
                        if (mUseVoip && PhoneManager.calls().size() >= 3){
                            MktLog.w("[RC]CallValidator","Max. VoIP calls limit");
                            showDialog(7);
                            return;
                        }
                    }
                }

                if (BUILD.TRACES_TO_LOGCAT_ENABLED) {
                    MktLog.i("[RC]CallValidator", "Calling " + mToNumber + " from " + mFromNumber + " use Voip:" + mUseVoip);
                }
                // Only cpnTo is used below, to pass the E.164 target to startVoipCall.
                ContactPhoneNumber cpnTo = new ContactPhoneNumber(mToNumber);
                ContactPhoneNumber cpnFrom = new ContactPhoneNumber(mFromNumber);
                String mCallerID = getIntent().getStringExtra("com.ringcentralapp.android.intent.extra.CALL_CALLER_ID");
                // startVoipCall returns false when it could not create the call, which drops into
                // the RingOut branch below.
                if (mUseVoip) {
                    IxleVanApp rcApp = (IxleVanApp) getApplication();
                    if (rcApp != null) {
                        mUseVoip = startVoipCall(cpnTo);
                    }
                }
                if (!mUseVoip) {
                    // Direct RingOut in mode 0 to a toll-free server number is refused with dialog
                    // 8, as decided by RingOutCall.
                    if (RCMProviderHelper.getRingoutMode(this) == 0
                            && RingOutCall.isForbiddenDirectROtoTollFreeServerNumberCase(this)) {
                        MktLog.w("[RC]CallValidator", "DirectRO to toll-free server number is forbidden.");
                        showDialog(8);
                    } else {
                        startRingOut();
                    }
                }
            }
        }
	}

	/**
	 * Creates the VoIP call object, subscribes the conference callback on the main looper, and
	 * opens VoipCallStatusActivity with the new call's id. The early returns, for a disposing
	 * WtlInstance or no account, give false without finishing, so continueToCall falls back to
	 * RingOut.
	 */
	private boolean startVoipCall(ContactPhoneNumber cpnTo) {
		boolean succeed = false;
		try {
            boolean checked_sip = RCMProviderHelper.isVoipSwitchedOn_UserVoip(this);
            boolean checked_sip_incoming = RCMProviderHelper.isVoipSwitchedOn_UserIncomingCalls(this);
            // Outgoing-only means the user VoIP setting is on while incoming VoIP calls are off;
            // such calls, and calls made while the client is not registered, ask the status screen
            // to register.
            boolean always_Outgoing_Only = checked_sip && !checked_sip_incoming;
            if(WtlInstance.isDisposingState()) {
                MktLog.w("[RC]CallValidator", "startVoipCall WtlInstance is in Disposing State");
                return succeed;
            }
            // WtlInstance is initialized here on demand when nothing has done it yet.
            if (!WtlInstance.isInitialized()) {
                WtlInstance.initialize(IxleVanApp.getContextRC(), false);
            }
            if(AccountManagment.getAccount(IxleVanApp.getContextRC()) ==  null) {
                MktLog.w("[RC]CallValidator", "startVoipCall AccountManagment getAccount is null");
                return succeed;
            }

			TelephonyCall telephonyCall =  PhoneManager.createCall(AccountManagment.getAccount(IxleVanApp.getContextRC()));
			// A null call means the call limit is reached; the exception is caught below and
			// logged.
			if (telephonyCall == null) {
				throw new RcException(String.format("you can not create calls more than MAX_CALL = %d",  3 ));
			}
			telephonyCall.subscribeGlobal(WtlCallbackHelper.getConferenceCallback(new Handler(Looper.getMainLooper()), telephonyCall));
            succeed = true;
			addCallFlurry("VoIP");
			Intent intent = new Intent(this, VoipCallStatusActivity.class);
			intent.putExtra("com.ringcentralapp.android.intent.extra.VOIP_CALL_TYPE", 1);
			intent.putExtra("com.ringcentralapp.android.intent.extra.CALL_TO_NUMBER", cpnTo.getE164());
            intent.putExtra("com.ringcentralapp.android.intent.extra.CALL_TO_NAME", mToName);
            intent.putExtra("com.ringcentralapp.android.intent.extra.CALL_CALLER_ID", mCallerId);
            intent.putExtra("com.ringcentralapp.android.intent.extra.VOIP_OUTGOING_CALL_ID",telephonyCall.getId());
            // The registration request is added only as an extra; the status screen decides what
            // to do with it.
            if (always_Outgoing_Only || (checked_sip && !PhoneManager.registrationManager().isRegistred())) {
                intent.putExtra("com.ringcentralapp.android.intent.extra.EXTRA_VOIP_NEED_REGISTER", true);
            }
            startActivity(intent);
		}
        catch (RcException e) {
            MktLog.e("[RC]CallValidator", "error start voip call", e);
        }
		// Reached both after the status screen is started and after a caught RcException: the
		// target is saved as the last called number and the activity finishes with result 1.
		RCMProviderHelper.saveLastCallNumber(this, cpnTo.getE164());
		finish(1);
        return succeed;
	}

	/**
	 * Opens RingOutCall for a result with the E.164 forms of both numbers; onActivityResult then
	 * finishes this activity with RingOutCall's result code. Mode 1 is two-leg and any other mode
	 * one-leg, and the label is logged before the screen opens.
	 */
	private void startRingOut() {
		ContactPhoneNumber cpnTo = new ContactPhoneNumber(mToNumber);

		// Recomputed here because mFromNumber may hold the device number chosen for VoIP, while
		// RingOut in a mode other than 0 must ring the saved other phone.
		if (RCMProviderHelper.getRingoutMode(this) == 0) {
			mFromNumber = DeviceUtils.getDeviceNumber(this);			
		} else {
			mFromNumber = RCMProviderHelper.getRingoutAnotherPhone(this);
		}
		ContactPhoneNumber cpnFrom = new ContactPhoneNumber(mFromNumber);

		Intent i = null;
		
		String isTwoLeg = "Two Leg";
		boolean twoLeg = isTwoLeg();
		if(!twoLeg){
			isTwoLeg = "One Leg";
		}
		addCallFlurry(isTwoLeg);

        i = new Intent(this, RingOutCall.class);
        i.putExtra("NO_DELAY", mIsNoDelay);
        i.putExtra("com.ringcentralapp.android.intent.extra.CALL_TO_NUMBER", cpnTo.getE164());
        i.putExtra("com.ringcentralapp.android.intent.extra.CALL_FROM_NUMBER", cpnFrom.getE164());
        i.putExtra("com.ringcentralapp.android.intent.extra.CALL_TO_NAME", mToName);
        i.putExtra("com.ringcentralapp.android.intent.extra.CALL_CALLER_ID", mCallerId);
        i.putExtra(".intent.extra.CALL_IS_ONE_LEG", !twoLeg);
        i.putExtra("FROM_TEXT_CONFERENCE", mFromTextConference);

		startActivityForResult(i, 100);
	}
	
	/**
	 * Both flags are copied from the intent in continueToCall and read only in startRingOut.
	 */
	private boolean mFromTextConference;

	private boolean mIsNoDelay;

    /**
     * Result of getN11105SpecialNumberCallValidateState. Both callers treat RINGOUT as a hand-off
     * to the native dialer, VOIP as continuing in the app, and NONE as the connection error dialog
     * 23.
     */
    public enum CallValidateState{
        RINGOUT,
        VOIP,
        NONE
    };

    private boolean isAirplaneMode(){
        return NetworkUtils.isAirplaneModeEx(getApplicationContext());
    }

    /**
     * With a native dialer, airplane mode gives RINGOUT; otherwise native emergency calling
     * switched off gives VOIP when the service is reachable and NONE when it is not, and native
     * emergency calling on gives RINGOUT. Without a native dialer only reachability matters,
     * giving VOIP or NONE.
     */
    private CallValidateState getN11105SpecialNumberCallValidateState(){
        CallValidateState callState = CallValidateState.NONE;
        if (mHasLocalDialer) {
            if(isAirplaneMode()){
                callState = CallValidateState.RINGOUT;
            } else if(!GeneralSettings.getSettings().isNativeEmergencyCallEnabled()) {
                if (NetworkUtils.isRCAvaliable(this.getApplicationContext())) {
                    callState = CallValidateState.VOIP;
                } else {
                    callState = CallValidateState.NONE;
                }
            } else {
                callState = CallValidateState.RINGOUT;
            }
        } else {
            if (NetworkUtils.isRCAvaliable(this.getApplicationContext())) {
                callState = CallValidateState.VOIP;
            } else {
                callState = CallValidateState.NONE;
            }
        }

        return callState;
    }

	/**
	 * Dispatches by whether the account supports the special-number list. Both branches return
	 * true only when the call may go on, and otherwise show their own dialog or start the native
	 * dialer. Both rely on mUseVoip and mFromNumber already set by callProcess.
	 */
	private boolean validateNumber() {
        boolean isSupportSpecialNumber = UserInfo.isSupportSpecialNumber(this);
        if(isSupportSpecialNumber){
            return validateNumberForSpecialNumberAPISupportAccount();
        } else {
            return validateNumberForSpecialNumberAPIDisabledAccount();
        }
	}

    /**
     * For a number on the special list only one availability check runs: the VoIP one when VoIP is
     * chosen and intended, the RingOut one otherwise; the check that did not run stays true. Other
     * numbers go through the permission check and isValidNumberForCall, where any code except 3
     * allows the call.
     */
    private boolean validateNumberForSpecialNumberAPISupportAccount() {
        boolean allow = false;

        ArrayList<String> specialNumberList = SpecialNumberCacheList.getSpecialNumberList();
        boolean isSpecialNumber = SpecialNumberCacheList.isASpecialNumber(specialNumberList, mToNumberParsed);
        if(isSpecialNumber){
            boolean VoIP_blocking = RCMProviderHelper.getVoipCountryBlocking(this);
            boolean VoIP_unavailable = RCMProviderHelper.getVoipUnavailable(this);
            boolean intentToUseSIP = RCMProviderHelper.isVoipSwitchedOn_UserIncomingCalls(this);
            // Examples: incoming calls on and VoIP unavailable gives false; incoming calls off
            // gives true whatever the unavailable flag says; country blocking forces false in
            // every case.
            intentToUseSIP = intentToUseSIP ? !(VoIP_unavailable) : true;
            intentToUseSIP = VoIP_blocking ? false : intentToUseSIP;

            boolean isNumberAvailableForVoipCall = true;
            boolean isNumberAvailableForRingOutCall = true;
            if(mUseVoip && intentToUseSIP){
                isNumberAvailableForVoipCall = isNumberAvailableForVoipCall();
            } else {
                isNumberAvailableForRingOutCall = isNumberAvailableForRingOut();
            }

            if(isNumberAvailableForVoipCall && isNumberAvailableForRingOutCall){
                allow = isAccountAvailableForCall();
            }

        } else {
            boolean isAccountAvailableForCall = isAccountAvailableForCall();
            if (isAccountAvailableForCall) {
                int state = isValidNumberForCall(mToNumber, mFromNumber);
                if(state != 3){
                    allow = true;
                }
            }
        }

        return allow;
    }

    /**
     * Without the special-number API, numbers the parser marks for native dialing are handled
     * first by validateBeforeVoip, then the permission check runs, then validateCall.
     */
    private boolean validateNumberForSpecialNumberAPIDisabledAccount(){
        boolean allow = false;

        boolean validVoip = validateBeforeVoip();
        if(validVoip){
            boolean isAccountAvailableForCall = isAccountAvailableForCall();
            if(isAccountAvailableForCall) {
                int state = validateCall(mToNumber, mFromNumber);
                if(state != 3){
                    allow = true;
                }
            }
        }

        return allow;
    }

	/**
	 * One row of the stored caller ID list; any field may be null when the column holds no value.
	 */
	class RestCallerIDInfo {			
		String phoneNumber;
		String paymentType;
		String usageType;
	}
	
	/**
	 * Reads every caller ID row into a list. Any error empties the list, so callers see all rows
	 * or none, and the cursor is closed in every case.
	 */
	public ArrayList<RestCallerIDInfo> getRestCallerIDs(Context context) {
		ArrayList<RestCallerIDInfo> retList = new ArrayList<RestCallerIDInfo>();
		Cursor cursor = null;
		try {
			cursor = RCMProviderHelper.getRestCallerIDListCursor(context);
			if (cursor != null && cursor.moveToFirst()) {
				do {
					RestCallerIDInfo callerID = new RestCallerIDInfo();
					callerID.phoneNumber = cursor.getString(cursor.getColumnIndex("REST_phoneNumber"));
					callerID.paymentType = cursor.getString(cursor.getColumnIndex("REST_paymentType"));
					callerID.usageType = cursor.getString(cursor.getColumnIndex("REST_usageType"));
					retList.add(callerID);
				} while (cursor.moveToNext());				
			}
		} catch (Throwable error) {
			retList.clear();
			MktLog.e("[RC]CallValidator", "getRestCallerIDs: err: " + error.toString());
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
				cursor = null;
			}
		}
		
		return retList;
	}
	
	/**
	 * True when some entry with exactly this number has usage type DirectNumber; a null number or
	 * an empty list gives false. Entries sharing the same number are all examined until one
	 * matches.
	 */
	private boolean isDirectNumber(String phoneNumber, ArrayList<RestCallerIDInfo> callerIDs) {
		boolean found = false;
		if (phoneNumber != null) {
			RestCallerIDInfo restCallerIDInfo = null;
			int count = callerIDs.size();
			for (int i = 0; i < count; i++) {
				restCallerIDInfo = callerIDs.get(i);
				if (phoneNumber.equals(restCallerIDInfo.phoneNumber)) {
					if ("DirectNumber".equals(restCallerIDInfo.usageType)) {
						found = true;
						break;
					}
				}
			}
		}
		
		return found;
	}
	
	/**
	 * Same scan as isDirectNumber, but the matching entry must also have payment type TollFree.
	 */
	private boolean isTollFree(String phoneNumber, ArrayList<RestCallerIDInfo> callerIDs) {
		boolean found = false;
		if (phoneNumber != null) {
			RestCallerIDInfo restCallerIDInfo = null;
			int count = callerIDs.size();
			for (int i = 0; i < count; i++) {
				restCallerIDInfo = callerIDs.get(i);
				if (phoneNumber.equals(restCallerIDInfo.phoneNumber)) {
					if ("DirectNumber".equals(restCallerIDInfo.usageType) && "TollFree".equals(restCallerIDInfo.paymentType)) {
						found = true;
						break;
					}
				}
			}
		}
		
		return found;
	}

    /**
     * Returns the first entry in cursor order that is a local direct number, or null; the current
     * caller ID plays no part.
     */
    private RestCallerIDInfo isFindAvailableLocalDID(ArrayList<RestCallerIDInfo> callerIDs){
        RestCallerIDInfo restCallerIDInfo = null;
        RestCallerIDInfo foundCallerIDInfo = null;
        int count = callerIDs.size();
        for (int i = 0; i < count; i++) {
            restCallerIDInfo = callerIDs.get(i);
            if ("DirectNumber".equals(restCallerIDInfo.usageType) && "Local".equals(restCallerIDInfo.paymentType)) {
                foundCallerIDInfo = restCallerIDInfo;
                break;
            }
        }

        return foundCallerIDInfo;
    }

    /**
     * Same scan, returning the first toll-free direct number or null.
     */
    private RestCallerIDInfo isFindAvailableTollFreeDID(ArrayList<RestCallerIDInfo> callerIDs){
        RestCallerIDInfo restCallerIDInfo = null;
        RestCallerIDInfo foundCallerIDInfo = null;
        int count = callerIDs.size();
        for (int i = 0; i < count; i++) {
            restCallerIDInfo = callerIDs.get(i);
            if ("DirectNumber".equals(restCallerIDInfo.usageType)
                    && "TollFree".equals(restCallerIDInfo.paymentType)) {
                foundCallerIDInfo = restCallerIDInfo;
                break;
            }
        }

        return foundCallerIDInfo;
    }

    /**
     * Same scan, returning the first main company number whatever its payment type, or null.
     */
    private RestCallerIDInfo isFindAvailableMainCompanyNumber(ArrayList<RestCallerIDInfo> callerIDs){
        RestCallerIDInfo restCallerIDInfo = null;
        RestCallerIDInfo foundCallerIDInfo = null;
        int count = callerIDs.size();
        for (int i = 0; i < count; i++) {
            restCallerIDInfo = callerIDs.get(i);
            if ("MainCompanyNumber".equals(restCallerIDInfo.usageType)) {
                foundCallerIDInfo = restCallerIDInfo;
                break;
            }
        }

        return foundCallerIDInfo;
    }

    /**
     * Picks a caller ID for an N11105 call and reports whether one is set. A direct-number caller
     * ID is kept unless it is toll-free and a local direct number exists. Any other caller ID is
     * replaced by, in order, the first local direct number, the first toll-free direct number or
     * the main company number; only when none exists is an empty or "anonymous" value replaced by
     * the provider's caller ID. Example: caller ID "anonymous" with a list holding only a
     * toll-free direct number yields that toll-free number.
     */
    private boolean adaptCallerIdForN11105SpecialNumber(){
        Context context = this.getApplicationContext();
        ArrayList<RestCallerIDInfo> callerIDs = getRestCallerIDs(context);
        if (isDirectNumber(mCallerId, callerIDs)) {
            if (isTollFree(mCallerId, callerIDs)) {
                RestCallerIDInfo localDIDCallerIDInfo = isFindAvailableLocalDID(callerIDs);
                if (localDIDCallerIDInfo != null) {
                    mCallerId = localDIDCallerIDInfo.phoneNumber;
                }
            }
        } else {
            RestCallerIDInfo localDIDCallerIDInfo = isFindAvailableLocalDID(callerIDs);
            if (localDIDCallerIDInfo != null) {
                mCallerId = localDIDCallerIDInfo.phoneNumber;
            } else {
                RestCallerIDInfo tollFreeCallerIDInfo = isFindAvailableTollFreeDID(callerIDs);
                if (tollFreeCallerIDInfo != null) {
                    mCallerId = tollFreeCallerIDInfo.phoneNumber;
                } else {
                    RestCallerIDInfo mainCompanyCallerIDInfo = isFindAvailableMainCompanyNumber(callerIDs);
                    if (mainCompanyCallerIDInfo != null) {
                        mCallerId = mainCompanyCallerIDInfo.phoneNumber;
                    } else {
                        if ("anonymous".equals(mCallerId) || TextUtils.isEmpty(mCallerId)) {
                            mCallerId = RCMProviderHelper.getCallerID(context);
                        }
                    }
                }
            }
        }

        return !TextUtils.isEmpty(mCallerId);
    }

    /**
     * Returns true at once unless the target is on the VoIP-disabled list and not exactly on the
     * VoIP-enabled list. For a disabled number the sub-lists are tried in order and the first
     * match decides: N11105, device dialing, service disabled, undefined reason. A number on none
     * of them returns false without a dialog.
     */
    private boolean isNumberAvailableForVoipCall() {
        boolean allow = false;
		if (isVoipDisabledNumber(mToNumberParsed) && !isVoipEnabledNumber(mToNumberParsed)) {
			if (BUILD.TRACES_TO_LOGCAT_ENABLED) {
				MktLog.w("[RC]CallValidator", "Special phone number for voip call: " + mToNumber
						+ ". Starting native dialer.");
			}

            ArrayList<String> usingDeviceForDialNumberList = SpecialNumberCacheList.getUsingDeviceForVoipCallNumberList();
            ArrayList<String> voipServiceDisabledNumberList = SpecialNumberCacheList.getVoipServiceDisabledNumberList();
            ArrayList<String> undefinedReasonVoipDisabledNumberList = SpecialNumberCacheList.getUndefinedReasonVoipDisabledNumberList();

            ArrayList<String> N11105DeviceForDialNumberList = SpecialNumberCacheList.getN11105UsingDeviceForDialNumberList();
            if(SpecialNumberCacheList.isASpecialNumber(N11105DeviceForDialNumberList, mToNumberParsed)) {
                MktLog.w("[RC]CallValidator", "Special phone number for voip call: " + mToNumber + ". n11-105");
                Context context = CallValidator.this.getApplicationContext();
                CallValidateState callState = getN11105SpecialNumberCallValidateState();
                if (CallValidateState.VOIP == callState) {
                    // Before an N11105 VoIP call is allowed, the 3G/4G setting (only on devices
                    // with a mobile module), the Wi-Fi setting and the incoming-call setting are
                    // switched on and saved. Changing 3G/4G or incoming calls marks the change as
                    // automatic; Wi-Fi does not. These writes stay even if no caller ID is found
                    // below.
                    if (isHasPermissionForCall()) {
                        if (NetworkUtils.hasMobileModule(context) && !RCMProviderHelper.isVoipSwitchedOn_User3g4g(context)) {
                            RCMProviderHelper.setVoipSwitchedOn_User3g4g(context, true);
                            mAutoVoIPEnable = true;
                        }

                        if (!RCMProviderHelper.isVoipSwitchedOn_UserWiFi(context)) {
                            RCMProviderHelper.setVoipSwitchedOn_UserWifi(context, true);
                        }

                        if(!RCMProviderHelper.isVoipSwitchedOn_UserIncomingCalls(context))
                        {
                            RCMProviderHelper.setVoipSwitchedOn_UserIncomingCalls(context, true);
                            mAutoVoIPEnable = true;
                        }

                        // Only a usable caller ID allows the call; the automatic turn-on is
                        // reported and the SIP setting enabled once, after which the flag is
                        // cleared.
                        if(adaptCallerIdForN11105SpecialNumber()){
                            if (mAutoVoIPEnable) {
                                mAutoVoIPEnable = false;
                                RCBehaviorHelper.setVoIPAutoTurnOn(true);
                                RCMProviderHelper.setEnableSipVoIPSetting(context, true);
                            }

                            allow = true;
                        }
                    } else {
                        showDialog(3);
                    }
                } else if (CallValidateState.NONE == callState) {
                    showDialog(23);
                } else if (CallValidateState.RINGOUT == callState) {
                    MktLog.w("[RC]CallValidator", "use native dialer for 911: true" + mToNumber + ". n11-105");
                    usingNativeDialerForCall(mToNumberParsed);
                }
            } else if (SpecialNumberCacheList.isASpecialNumber(usingDeviceForDialNumberList, mToNumberParsed)) {
				// Without a native dialer the number cannot be dialled on the device, so alert 18
				// is shown instead.
				if (!mHasLocalDialer) {
					showDialog(18);
				} else {
					usingNativeDialerForCall(mToNumberParsed);
				}
			} else if (SpecialNumberCacheList.isASpecialNumber(voipServiceDisabledNumberList, mToNumberParsed)) {
				showDialog(18);
			} else if (SpecialNumberCacheList.isASpecialNumber(undefinedReasonVoipDisabledNumberList, mToNumberParsed)) {
				showDialog(19);
			}
		} else {
            allow = true;
        }

        return allow;
	}

    /**
     * Counterpart of isNumberAvailableForVoipCall for the RingOut-disabled list, returning true at
     * once for numbers not on it. For an N11105 number it never returns true: it dials natively,
     * shows a dialog, or re-runs callProcess with VoIP forced, and the false it returns then stops
     * the outer run.
     */
    private boolean isNumberAvailableForRingOut(){
        boolean allow = false;

		if (isRingOutDisabledNumber(mToNumberParsed)) {
			MktLog.w("[RC]CallValidator", "Special phone number for ring out: " + mToNumber
					+ ". Starting native dialer.");
			ArrayList<String> usingDeviceForDialNumberList = SpecialNumberCacheList.getUsingDeviceForRingOutNumberList();
			ArrayList<String> ringOutServiceDisabledNumberList = SpecialNumberCacheList.getRingOutServiceDisabledNumberList();
			ArrayList<String> undefinedReasonRingOutDisabledNumberList = SpecialNumberCacheList.getUndefinedReasonRingOutDisabledNumberList();
            ArrayList<String> ringOutN11_105DisableNumberList = SpecialNumberCacheList.getUsingDeviceForRingOutN11105List();
			if (SpecialNumberCacheList.isASpecialNumber(ringOutN11_105DisableNumberList, mToNumberParsed)) {
                // A native dialer with native emergency calling enabled skips the state lookup and
                // dials directly.
                if(mHasLocalDialer && GeneralSettings.getSettings().isNativeEmergencyCallEnabled()) {
                    usingNativeDialerForCall(mToNumberParsed);
                } else {
                    CallValidateState callState = getN11105SpecialNumberCallValidateState();
                    if (CallValidateState.NONE == callState) {
                        showDialog(23);
                    } else if (CallValidateState.RINGOUT == callState) {
                        MktLog.w("[RC]CallValidator", "use native dialer for 911: true" + mToNumber + ". n11-105");
                        usingNativeDialerForCall(mToNumberParsed);
                    }
                    else if(isHasPermissionForCall()) {
                        // Without ToS 911 acceptance, dialog 22 asks first and its dismissal
                        // re-runs callProcess if accepted.
                        final GeneralSettings generalSettings = GeneralSettings.getSettings(this);
                        if (!generalSettings.isTos911Accepted()) {
                            showDialog(22);
                        } else {
                            // Forcing VoIP makes isUseVoip return true during the re-run started
                            // on the next lines.
                            mAutoVoIPEnable = true;
                            RCMProviderHelper.setVoipSwitchedOn_UserVoip2(this, true);
                            mForceUseVoIP = true;
                            callProcess();
                        }
                    } else {
                        showDialog(3);
                    }
                }
			} else if (SpecialNumberCacheList.isASpecialNumber(usingDeviceForDialNumberList, mToNumberParsed)) {
				if (!mHasLocalDialer) {
					showDialog(18);
				} else {
					usingNativeDialerForCall(mToNumberParsed);
				}
			} else if (SpecialNumberCacheList.isASpecialNumber(ringOutServiceDisabledNumberList, mToNumberParsed)) {
				showDialog(18);
			} else if (SpecialNumberCacheList.isASpecialNumber(undefinedReasonRingOutDisabledNumberList, mToNumberParsed)) {
				showDialog(19);
			}
		} else {
            allow = true;
        }

        return allow;
    }

	// returns 3 on error, 4 for call park, 2 for a valid extension, 1 for a normal number
	private int isValidNumberForCall(String toNumber, String fromNumber) {
		
		// Checks run in a fixed order and the first failure shows its dialog: an empty source
		// number on a device with a native dialer, a target invalid for a USA or Canada account,
		// call park, short numbers checked as extensions, then international calls blocked by the
		// mailbox setting.
		if (BUILD.TRACES_TO_LOGCAT_ENABLED)
			MktLog.i("[RC]CallValidator", "isValidNumberForCall(toNumber = " + toNumber + ", fromNumber = " + fromNumber);

		if ((TextUtils.isEmpty(fromNumber) && mHasLocalDialer)) {
			MktLog.e("[RC]CallValidator", "Empty FROM number; validation failed");
			showDialog(2);
			return 3;
		}
		// Relies on mAccountNumber loaded by initValidateData; the parsed account number decides
		// both the North American check and what counts as international.
		PhoneNumber account_number_parsed = PhoneUtils.getParser().parse(mAccountNumber);
		if (account_number_parsed.isUSAOrCanada && (!mToNumberParsed.isValid || !mToNumberParsed.isUSAValid)) {
			if (BUILD.TRACES_TO_LOGCAT_ENABLED)
				MktLog.e("[RC]CallValidator", "Invalid TO number (2): " + toNumber + "; validation failed");
			showDialog(1);
			return 3;
		}
		
		if (mToNumberParsed.isCallParkType) {
			MktLog.i("[RC]CallValidator", "Call validate call park: extension");
			return 4;
		}

		// Short numbers not marked special are treated as extensions and must exist in the
		// extensions table of the current mailbox.
		if (mToNumberParsed.isShortNumber && !mToNumberParsed.isSpecialNumber) {
			if (!isShortNumberValid(mToNumberParsed, mTierSettings)) {
				showDialog(4);
				return 3;
			} else {
				MktLog.i("[RC]CallValidator", "Call validate OK: extension");
				return 2;
			}
		}

		if(!RCMProviderHelper.isInternationalCallingFeatureEnabled(this, CurrentUserSettings
				.getSettings().getCurrentMailboxId()) && account_number_parsed.isInternationalCallTo(mToNumberParsed)) {
			// Free accounts get the more specific dialog 6, others dialog 5; both return 3.
			if (mAccountFree) {
				MktLog.w("[RC]CallValidator", "Free account: international calls prohibited; validation failed");
				showDialog(6);
				return 3;
			}
			MktLog.w("[RC]CallValidator", "International calls prohibited from this account; validation failed");
			showDialog(5);
			return 3;
		}
		
		MktLog.i("[RC]CallValidator", "Call validate OK: normal number");
		return 1;
	}

	/**
	 * Membership test against the cached VoIP-disabled list, using the same matcher as the other
	 * special lists.
	 */
	private boolean isVoipDisabledNumber(PhoneNumber ph_number) {
		ArrayList<String> specialNumberList = SpecialNumberCacheList.getVoipDisabledNumberList();
		return SpecialNumberCacheList.isASpecialNumber(specialNumberList, ph_number);
	}

	/**
	 * Unlike the disabled list this uses the exact matcher, so an exact entry here cancels a
	 * disabled-list match in isNumberAvailableForVoipCall.
	 */
	private boolean isVoipEnabledNumber(PhoneNumber ph_number) {
		ArrayList<String> specialNumberList = SpecialNumberCacheList.getVoipEnabledNumberList();
		return SpecialNumberCacheList.isASpecialNumberExactly(specialNumberList, ph_number);
	}

	/**
	 * Membership test against the cached RingOut-disabled list; a match sends the number through
	 * the sub-list checks of isNumberAvailableForRingOut.
	 */
	private boolean isRingOutDisabledNumber(PhoneNumber ph_number) {
		ArrayList<String> specialNumberList = SpecialNumberCacheList.getRingOutDisabledNumberList();
		return SpecialNumberCacheList.isASpecialNumber(specialNumberList, ph_number);
	}

	/**
	 * Shows dialog 3 and returns false when the user lacks call permission; otherwise returns
	 * true.
	 */
	private boolean isAccountAvailableForCall() {
		boolean allow = false;
		if (!isHasPermissionForCall()) {
			showDialog(3);
			return allow;
		}

        return true;
	}

    private boolean isHasPermissionForCall(){
        return UserInfo.hasCallPermission(this);
    }

    /**
     * Saves the raw number as the last called number, hands it to the device's phone app with
     * ACTION_CALL, and finishes with result 1.
     */
    private void usingNativeDialerForCall(PhoneNumber mToNumberParsed){
		RCMProviderHelper.saveLastCallNumber(this, mToNumberParsed.numRaw);
        // When IsSetDefaultCallAction reports true, this package's preferred-activity defaults are
        // cleared before the call intent is sent.
        if(ClearLaunchAsDefaultActivity.IsSetDefaultCallAction(this)){
            PackageManager localPackageManager = this.getPackageManager();
            localPackageManager.clearPackagePreferredActivities(this.getPackageName());
        }

		NativePhoneCallHelper.useNativePhoneAppToCall(this, new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", mToNumberParsed.numRaw, null)));
		finish(1);
    }

	/**
	 * Parses mToNumber into mToNumberParsed. An empty number or a parse that yields null shows
	 * dialog 1 and returns false, after which onCreate finishes.
	 */
	private boolean isValidateToNumber() {
		if (TextUtils.isEmpty(mToNumber)) {
			MktLog.e("[RC]CallValidator", "Empty TO number; validation failed");
			showDialog(1);
			return false;
		} else {
			mToNumberParsed = PhoneUtils.getParser().parse(mToNumber);

			if (mToNumberParsed == null) {
				if (BUILD.TRACES_TO_LOGCAT_ENABLED)
					MktLog.e("[RC]CallValidator", "Invalid TO number (1): " + mToNumber + "; validation failed");
				showDialog(1);
				return false;
			}
		}

		return true;
	}


	/**
	 * Analytics event holding the entry label, the call type (VoIP, One Leg or Two Leg) and the
	 * network label; the network label is null when isUseVoip never ran its checks.
	 */
	private void addCallFlurry(String call_type){		
	    HashMap<String, String> map = new HashMap<String, String>();		
	    map.put("Entries", mActivityFrom);		
	    map.put("Types", call_type);
        map.put("Network Type", mNetWorkState);		
	    FlurryTypes.onEventUseMap("Outgoing Call", map);		
	}

	/**
	 * Mode 1 is two-leg; mode 0 and any other value count as one-leg.
	 */
	private boolean isTwoLeg() {
		return RCMProviderHelper.getRingoutMode(this) == 1;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		finish(resultCode);
	}
	
	/**
	 * For special numbers, one the parser reports as call-available shows dialog 10, and one that
	 * needs VoIP while RingOut is chosen shows 11 or 9; these paths return 3. All other numbers
	 * fall through to isValidNumberForCall. The second argument is the source number.
	 */
	private int validateCall(String number, String extension){
		if (BUILD.TRACES_TO_LOGCAT_ENABLED) {
			MktLog.i("[RC]CallValidator", "validateCall(toNumber = " + number + ", fromNumber = " + extension);
		}
		if (mToNumberParsed.isSpecialNumber) {
			if (mToNumberParsed.isCallAvailable()) {
				showDialog(10);
			} else if (mToNumberParsed.isNeedVoip() && !mUseVoip) {
				if (mToNumberParsed.is100) {
					showDialog(11);
				} else {
					showDialog(9);
				}
			} else {
				return isValidNumberForCall(number, extension);
			}
		} else {
			return isValidNumberForCall(number, extension);
		}
		return 3;
	}
	
	/**
	 * Loads account number, tier settings and free flag from the current mailbox's account row.
	 * When the query yields no row the result is false and onCreate closes the activity with no
	 * dialog; the cursor is closed in every case.
	 */
	private boolean initValidateData() {
		Cursor cursorAccount = null;
		boolean ok = false;
		try {
			cursorAccount = getContentResolver().query(UriHelper.getUri("account_info", CurrentUserSettings.getSettings(this).getCurrentMailboxId()),
					new String[] { "mailboxId", "ACCOUNT_NUMBER",
							"FREE", "TIER_SETTINGS" }, null, null, null);
			if (cursorAccount != null && cursorAccount.moveToFirst()) {
				int numIndex = cursorAccount.getColumnIndex("ACCOUNT_NUMBER");
				mAccountNumber = cursorAccount.getString(numIndex);
				int tIndex = cursorAccount.getColumnIndex("TIER_SETTINGS");
				mTierSettings = cursorAccount.getLong(tIndex);
				mAccountFree = cursorAccount.getInt(cursorAccount.getColumnIndex("FREE")) != 0;
				ok = true;
			} else {
				MktLog.e("[RC]CallValidator", "No account data; validation failed");
			}
		} catch (Exception e) {
			MktLog.e("[RC]CallValidator", "Query account info error: ", e);
			ok = true;
		} finally {
			if (cursorAccount != null && !cursorAccount.isClosed()) {
				cursorAccount.close();
				cursorAccount = null;
			}
		}
		
		return ok;
	}

	/**
	 * Numbers the parser marks for native dialing never return true: with a native dialer they are
	 * dialled directly, and without one a dialog is chosen by the parser's is101, is111 and is411
	 * flags.
	 */
	private boolean validateBeforeVoip(){
		boolean allow = false;
		if (SpecialNumberCacheList.usePhoneParserForNativeDial(mToNumberParsed, mToNumberParsed.numRaw)) {
			if (BUILD.TRACES_TO_LOGCAT_ENABLED) {
				MktLog.w("[RC]CallValidator", "Special phone number: " + mToNumber
						+ ". Starting native dialer.");
			}
			if (!mHasLocalDialer) {// device without native dialer
				if (mToNumberParsed.is101 || mToNumberParsed.is111) {
					showDialog(15);
				} else if(mToNumberParsed.is411){
					showDialog(17);
				} else {
					showDialog(14);
				}
			} else {
				usingNativeDialerForCall(mToNumberParsed);
			}
		} else {
            allow = true;
        }

        return allow;
	}
	
	/**
	 * Validity depends only on whether the raw digits exist as a pin in the extensions table.
	 */
	private boolean isShortNumberValid(PhoneNumber phoneNumber, long tierSettings) {
		return checkExtension(phoneNumber.numRaw);
	}
	
	/**
	 * Counts extension rows of the current mailbox whose pin equals the given value; one or more
	 * rows means a valid extension.
	 */
	private boolean checkExtension(String pin){
		Cursor c = getContentResolver().query(UriHelper.getUri(
				"extensions", CurrentUserSettings.getSettings().getCurrentMailboxId()),
				new String[]{ "mailboxId", "pin"},
				"pin = ? ",
				new String[]{pin},
				null);
		boolean valid = c.getCount() > 0;
		c.close();
		return valid;
	}

	/**
	 * Checks only run when VoIP is enabled by environment, account, terms and the user setting;
	 * otherwise the result is true and the call continues. With country blocking or VoIP
	 * unavailability flagged, the result is false and a dialog is shown, except that
	 * unavailability with incoming calls off and the SIP flag set returns true. Example:
	 * unavailable, incoming off, SIP flag set gives intentToUseSIP false and hasSipFlag true, so
	 * no dialog and true.
	 */
	private boolean checkVoipStatus() {
		if (RCMProviderHelper.isVoipEnabled_Env(this) && RCMProviderHelper.isVoipEnabled_Acc(this) && RCMProviderHelper.isVoipEnabled_Tos(this)
				&& RCMProviderHelper.isVoipSwitchedOn_UserVoip(this)) {
			boolean result = true;

			boolean VoIP_blocking = RCMProviderHelper.getVoipCountryBlocking(this);
			boolean VoIP_unavailable = RCMProviderHelper.getVoipUnavailable(this);
			boolean intentToUseSIP = RCMProviderHelper.isVoipSwitchedOn_UserIncomingCalls(this);
            boolean hasSipFlag = RCMProviderHelper.isVoipEnabled_SipFlagHttpReg(this);
			MktLog.d("[RC]CallValidator", "VoipCountryBlocking: " + VoIP_blocking);
            MktLog.d("[RC]CallValidator", "VoipUnavailable: " + VoIP_unavailable);
            MktLog.d("[RC]CallValidator", "hasSipFlag: " + hasSipFlag);

            if (VoIP_blocking || VoIP_unavailable) {
				result = false;
				// Tablets without a native dialer cannot fall back to RingOut, so they get the
				// plain alerts 28 or 29, which close the activity.
				if (ActivityUtils.isTablet() && !NetworkUtils.HasLocalDialer(this)) {
					if (VoIP_blocking) {
						showDialog(28);
					} else if (VoIP_unavailable) {
                        if(intentToUseSIP || !hasSipFlag){
                            showDialog(29);
                        } else {
                            result = true;
                        }
					}
				} else {
					// Other devices get dialogs 24 to 27, which offer RingOut; in mode 0 dialog 8
					// replaces them when direct RingOut to a toll-free server number is forbidden.
					// A mode other than 0 or 1 returns false with no dialog.
					if (RCMProviderHelper.getRingoutMode(this) == 0) {
						boolean isForbiddenDirectRO = RingOutCall.isForbiddenDirectROtoTollFreeServerNumberCase(this); 
						if (VoIP_blocking) {
							if (isForbiddenDirectRO) {
								showDialog(8);
							} else {
								showDialog(26);
							}
						} else if(VoIP_unavailable) {
                            if(intentToUseSIP || !hasSipFlag){
                                if (isForbiddenDirectRO) {
                                    showDialog(8);
                                } else {
                                    showDialog(24);
                                }
                            } else {
                                result = true;
                            }
						}
					} else if (RCMProviderHelper.getRingoutMode(this) == 1) {
						if (VoIP_blocking) {
							showDialog(27);
						} else if (VoIP_unavailable) {
                            if(intentToUseSIP || !hasSipFlag){
                                showDialog(25);
                            } else {
                                result = true;
                            }
						}
					}
				}
			}
			return result;
		}

		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog_obj = null;

		switch (id) {
		case 1:
            dialog_obj = alertDialog(
                    R.string.call_error_title_invalid_phone_number,
                    R.string.call_cannotbe_completed);
			break;
		case 2:
            dialog_obj = alertDialog(
                    R.string.call_error_title_invalid_call,
                    R.string.enter_number_in_settings);
			break;
		case 3:
            dialog_obj = alertDialog(
                    R.string.call_error_title_no_permissions,
                    R.string.no_permissions);
			break;
		case 4:
            dialog_obj = alertDialog(
                    R.string.call_error_title_wrong_extension,
                    R.string.extension_not_found);
			break;
		case 5:
	       dialog_obj = alertDialog(
	                R.string.call_error_title_call_error,
	                R.string.no_international_calls);
			break;
		case 6:
            dialog_obj = alertDialog(
                    R.string.call_error_title_call_error,
                    R.string.no_international_for_free_or_trials);
			break;
		case 7:
            dialog_obj = alertDialog(
                    R.string.call_error_title_too_many_calls,
                    R.string.too_many_calls);
			break;
		case 8:
			dialog_obj = alertDialog(
					R.string.call_error_title_ringout_unavailable,
					R.string.ringout_alert_login_using_direct_number);
			break;
		case 9:
			dialog_obj = alertDialog(
					R.string.call_error_title_call_error,
					R.string.ringout_alert_need_voip);
			break;
		case 10:
			dialog_obj = alertDialog(
					R.string.call_error_title_call_error,
					R.string.ringout_alert_unsupported_number);
			break;
		case 11:
			dialog_obj = alertDialog(
					R.string.call_error_title_call_error,
                    R.string.ringout_alert_need_voip_100);
			break;
		case 12:
			dialog_obj = alertDialog(R.string.call_error_title_voip_off,
                    R.string.call_error_turn_on_voip,
					new OnClickListener() {

						// Yes still requires ToS 911 acceptance through dialog 13 before VoIP is
						// switched on; once it is, mUseVoip is recomputed and the number checks
						// are not repeated.
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
							final GeneralSettings generalSettings = GeneralSettings.getSettings(CallValidator.this);
							if (!generalSettings.isTos911Accepted()) {
								showDialog(13);
							} else {
								RCMProviderHelper.setVoipSwitchedOn_UserVoip2(CallValidator.this, true);
                                RCMProviderHelper.setEnableSipVoIPSetting(getApplicationContext(), true);
								mUseVoip = isUseVoip();
		                        continueToCall();
							}
						}

					});

			break;
		case 14:
		{
			// Ids 14, 15, 16 and 17 share this layout and differ only in text; OK and cancel both
			// close the activity.
			String title = getString(R.string.alert_title_for_dial_emergency_number_in_pad_without_native_dialer);
			String message = getString(R.string.alert_content_for_dial_emergency_number_in_pad_without_native_dialer);
			AlertDialog.Builder builder = RcAlertDialog.getBuilder(this);
			builder.setTitle(title).setIcon(R.drawable.symbol_exclamation).setMessage(message).setPositiveButton(R.string.dialog_btn_ok,
					new OnClickListener() {

						public void onClick(DialogInterface dialog, int whichButton) {
							CallValidator.this.finish();
							dialog.dismiss();
						}
					});				
			builder.setOnCancelListener(new OnCancelListener(){
				@Override
				public void onCancel(DialogInterface dialog) {
					CallValidator.this.finish();
				}
			});
			dialog_obj = builder.create();
			break;
		}
		case 15:
		{
			String title = getString(R.string.alert_title_for_dial_service_number_in_pad_without_native_dialer);
			String message = getString(R.string.alert_content_for_dial_service_number_in_pad_without_native_dialer);
			AlertDialog.Builder builder = RcAlertDialog.getBuilder(this);
			builder.setTitle(title).setIcon(R.drawable.symbol_exclamation).setMessage(message).setPositiveButton(R.string.dialog_btn_ok,
					new OnClickListener() {

						public void onClick(DialogInterface dialog, int whichButton) {
							CallValidator.this.finish();
							dialog.dismiss();
						}
					});				
			builder.setOnCancelListener(new OnCancelListener(){
				@Override
				public void onCancel(DialogInterface dialog) {
					CallValidator.this.finish();
				}
			});
			dialog_obj = builder.create();
			break;
		}
		case 17:
		{
			String title = getString(R.string.alert_title_for_dial_directory_number_in_pad_without_native_dialer);
			String message = getString(R.string.alert_content_for_dial_directory_number_in_pad_without_native_dialer);
			AlertDialog.Builder builder = RcAlertDialog.getBuilder(this);
			builder.setTitle(title).setIcon(R.drawable.symbol_exclamation).setMessage(message).setPositiveButton(R.string.dialog_btn_ok,
					new OnClickListener() {

						public void onClick(DialogInterface dialog, int whichButton) {
							CallValidator.this.finish();
							dialog.dismiss();
						}
					});				
			builder.setOnCancelListener(new OnCancelListener(){
				@Override
				public void onCancel(DialogInterface dialog) {
					CallValidator.this.finish();
				}
			});
			dialog_obj = builder.create();
			break;
		}
		case 18:
		{
			dialog_obj = alertDialog(
					R.string.alert_title_for_account_has_no_voip_permission, 
					R.string.alert_content_for_account_has_no_voip_permission);
			break;
		}
		case 19:
		{
			dialog_obj = alertDialog(
					R.string.alert_title_for_account_has_no_voip_permission, 
					R.string.alert_content_for_account_has_no_voip_for_undefined_reason);
			break;
		}
		case 16:
		{
			String title = getString(R.string.alert_title_for_account_has_no_voip_permission_and_without_native_dialer);
			String message = getString(R.string.alert_content_for_account_has_no_voip_permission_and_without_native_dialer);
			AlertDialog.Builder builder = RcAlertDialog.getBuilder(this);
			builder.setTitle(title).setIcon(R.drawable.symbol_exclamation).setMessage(message).setPositiveButton(R.string.dialog_btn_ok,
					new OnClickListener() {

						public void onClick(DialogInterface dialog, int whichButton) {
							CallValidator.this.finish();
							dialog.dismiss();
						}
					});				
			builder.setOnCancelListener(new OnCancelListener(){
				@Override
				public void onCancel(DialogInterface dialog) {
					CallValidator.this.finish();
				}
			});
			dialog_obj = builder.create();
			break;
		}
		case 13:
		{
			dialog_obj = ToS911Dialog.getDialog(this);

			// Every dismissal of the terms dialog is checked here: accepted terms switch VoIP on
			// and continue the call, anything else ends with result 2.
			dialog_obj.setOnDismissListener(new DialogInterface.OnDismissListener() {

				public void onDismiss(DialogInterface dialog) {
					final GeneralSettings generalSettings = GeneralSettings.getSettings(CallValidator.this);
					boolean accepted = generalSettings.isTos911Accepted();
					if (accepted) {
						RCMProviderHelper.setVoipSwitchedOn_UserVoip2(CallValidator.this, true);
                        RCMProviderHelper.setEnableSipVoIPSetting(getApplicationContext(), true);
						mUseVoip = isUseVoip();
                        continueToCall();
					} else {
						finish(2);
					}
				}
			});
			break;
		}
		case 23:
        {
            String title = getString(R.string.ringout_alert_title_call_failed);
            String message = getString(R.string.ringout_alert_msg_connection_error);
            // Dismissal, by OK or otherwise, ends the activity with result 2 through the listener
            // below.
            AlertDialog noNetworkAlert = RcAlertDialog.getBuilder(this)
                    .setTitle(title)
                    .setMessage(message)
                    .setIcon(R.drawable.symbol_exclamation)
                    .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create();


            noNetworkAlert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface dialog) {
                    finish(2);
                }
            });

            dialog_obj = noNetworkAlert;
            break;
        }
        case 24:
        {
            // Ids 24 and 26 are the one-leg messages for unavailable and blocked VoIP; 25 and 27
            // are the two-leg ones and show the saved other phone in local format.
            String number_msg = getString(R.string.voip_unavailable_content_1_leg);
            dialog_obj = ringOutAlertDialog(number_msg, "One Leg");
            break;
        }
        case 25:
        {
            String anotherNumber = RCMProviderHelper.getRingoutAnotherPhone(this);
            ContactPhoneNumber contactNumber = new ContactPhoneNumber(anotherNumber);
            String local_number = contactNumber.getLocalCanonical();
            String number_msg = getString(R.string.voip_unavailable_content_2_leg, local_number);
            dialog_obj = ringOutAlertDialog(number_msg, "Two Leg");
            break;
        }
        case 26:
        {
            String number_msg = getString(R.string.voip_blocking_content_1_leg);
            dialog_obj = ringOutAlertDialog(number_msg, "One Leg");
            break;
        }
        case 27:
        {
            String anotherNumber = RCMProviderHelper.getRingoutAnotherPhone(this);
            ContactPhoneNumber contactNumber = new ContactPhoneNumber(anotherNumber);
            String local_number = contactNumber.getLocalCanonical();
            String number_msg = getString(R.string.voip_blocking_content_2_leg, local_number);
            dialog_obj = ringOutAlertDialog(number_msg, "Two Leg");
            break;
        }
        case 28:
        {
            dialog_obj = alertDialog(R.string.voip_unavailable_title,
                    R.string.voip_unavailable_content_blocking_tablet);
            break;
        }
        case 29:
        {
            dialog_obj = alertDialog(R.string.voip_unavailable_title,
                    R.string.voip_unavailable_content);
            break;
        }
        case 22:
        {
            // Same terms dialog as 13, but acceptance re-runs callProcess from the start instead
            // of continuing directly.
            dialog_obj = ToS911Dialog.getDialog(this);

            dialog_obj.setOnDismissListener(new DialogInterface.OnDismissListener() {

                public void onDismiss(DialogInterface dialog) {
                    final GeneralSettings generalSettings = GeneralSettings.getSettings(CallValidator.this);
                    boolean accepted = generalSettings.isTos911Accepted();
                    if (accepted) {
                        mAutoVoIPEnable = true;
                        RCMProviderHelper.setVoipSwitchedOn_UserVoip2(CallValidator.this, true);
                        callProcess();
                    } else {
                        finish(2);
                    }
                }
            });
            break;
        }
		default:
			dialog_obj = super.onCreateDialog(id);
			break;
		}


		return dialog_obj;
	}


	/**
	 * OK and cancel both end the activity with result 2.
	 */
	private AlertDialog alertDialog(int titleId, int mesageId) {
		return  RcAlertDialog.getBuilder(this)
				.setTitle(titleId)
				.setMessage(mesageId)
				.setIcon(R.drawable.symbol_exclamation)
				.setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						finish(2);
					}
				})
				.setOnCancelListener(new OnCancelListener() {
					@Override
					public void onCancel(DialogInterface p1) {
						 finish(2);
					}
				})
				.create();
	}
	
	/**
	 * Yes runs okListener; No and cancel end with result 2.
	 */
	private AlertDialog alertDialog(int titleId,int mesageId,DialogInterface.OnClickListener okListener){
        return  RcAlertDialog.getBuilder(this)
                .setTitle(titleId)
                .setMessage(mesageId)
                .setIcon(R.drawable.symbol_exclamation)
                .setPositiveButton(R.string.dialog_yes, okListener)
                .setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                        finish(2);
                    }

                })
            .setOnCancelListener(new OnCancelListener() {
                @Override
                public void onCancel(DialogInterface p1) {
                     finish(2);
                }
            })
            .create();
	}

	/**
	 * The RingOut button calls startRingOut without rechecking VoIP. Cancel, back and outside
	 * cancel are all logged as the negative button and end with result 2; the leg label selects
	 * the analytics event name.
	 */
	private AlertDialog ringOutAlertDialog(final String message, final String leg) {
		AlertDialog alertDialog = RcAlertDialog.getBuilder(this)
				.setTitle(R.string.voip_unavailable_title)
				.setMessage(message)
				.setIcon(R.drawable.symbol_exclamation)
				.setPositiveButton(R.string.dialog_btn_ringout, 
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
                        addFlurry(whichButton, leg);
						startRingOut();
					}
				})
				.setNegativeButton(R.string.dialog_btn_cancel, 
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
                        addFlurry(whichButton,leg);
						finish(2);
					}
				})
				.setOnCancelListener(new OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface p1) {
                        addFlurry(DialogInterface.BUTTON_NEGATIVE, leg);
                        finish(2);
                    }
                })
				.create();
		return alertDialog;
	}

    /**
     * The cause is read from the country-blocking flag at click time, so any state other than
     * blocking is logged as a server error.
     */
    private void addFlurry(int whichButton, final String leg){
        String strButton;
        if(whichButton == DialogInterface.BUTTON_POSITIVE){
            strButton = getString(R.string.dialog_btn_ringout);
        } else {
            strButton = getString(R.string.dialog_btn_cancel);
        }
        String strCause;
        if(RCMProviderHelper.getVoipCountryBlocking(this)){
            strCause = "Country Blocked";
        } else {
            strCause = "Server Error";
        }
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("Action", strButton);
        map.put("Cause", strCause);
        String logInfo = "One-Leg Prompt for VoIP Unavailable";
        if(!android.text.TextUtils.equals(leg, "One Leg")){
            logInfo = "Two-Leg Prompt for VoIP Unavailable";
        }
        FlurryTypes.onEventUseMap(logInfo, map);
    }

	/**
	 * Every exit that sets a result goes through here, so the starting activity receives the code.
	 */
	private void finish(int resultCode) {
		setResult(resultCode);
		finish();
	}
	
}
