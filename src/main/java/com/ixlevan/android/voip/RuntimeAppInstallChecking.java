/*
 * Decides whether to ask the user, once per package, about routing native-dialer calls through
 * this app when one of two known calling apps is present, and builds that prompt. A static table
 * maps each known package name to a display title, and lookups return null for any other package.
 * Candidates are checked in a fixed order, Google Voice first. A candidate is skipped once its
 * package name is stored as true in the NativeCallInterceptor preferences file, which happens when
 * the prompt dialog is dismissed. Callers either take the chosen package name, show the dialog
 * directly, or receive the choice through a broadcast.
 */
package com.ixlevan.android.voip;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;

import com.lorsatec.android.logging.MktLog;
import com.ixlevan.android.contacts.RcAlertDialog;
import com.ixlevan.android.settings.ClearLaunchAsDefaultActivity;
import com.ixlevan.android.utils.NetworkUtils;
import com.ixlevan.android.utils.UserInfo;
import com.ringcentralapp.android.R;

import java.util.HashMap;
import java.util.List;

public class RuntimeAppInstallChecking {
    private static final String LOG_TAG = "[RC]" + RuntimeAppInstallChecking.class.getSimpleName();
	/**
	 * Maps package name to user-visible title and also defines which packages the checks know
	 * about. It is filled once in the static block and only read afterwards.
	 */
	private static HashMap<String,String> gAppList = new HashMap<String,String>();
	
	static {
		gAppList.put("com.google.android.apps.googlevoice", "Google Voice");
		gAppList.put("com.sqlstar.callcard", "Calling Card");
	}
	
	//Use pck name to get title and show it to user
	public static String getAppTitleByPackageName(String name) {
		// Stays null for an unknown package, a null name or a lookup failure, so callers treat
		// null as an unsupported app.
		String msg = null;
		
		if (gAppList != null && name != null) {
			try {
				msg = gAppList.get(name);
				
				MktLog.d(LOG_TAG, "getAppTitleByPackageName(), result=" + msg);
			} catch (Throwable e) {
				MktLog.e(LOG_TAG, "getAppTitleByPackageName(), err=" + e.toString());
				msg = null;
			}
		} else {
			MktLog.e(LOG_TAG, "getAppTitleByPackageName(), list=null or name= null");
		}
		
		return msg;
	}
	
	//Check if the given package has a receiver for outgoing calls
	public static boolean isRegisterReceiverByPackageName(Context context, String key) {
		boolean ret = false;
		
		// Asks the package manager which receivers are declared for outgoing-call broadcasts. An
		// app appears here only if it can intercept dialing, which is stricter than just being
		// installed.
		Intent nativeCall = new Intent(Intent.ACTION_NEW_OUTGOING_CALL);
		nativeCall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		List<ResolveInfo> infos = context.getPackageManager().queryBroadcastReceivers(nativeCall, 0);
		if (infos != null) {
			for (int i = 0; i< infos.size(); i++) {
				ResolveInfo rf = infos.get(i);
				if (rf != null && rf.activityInfo != null) {
					MktLog.d(LOG_TAG, "rf.activityInfo.packageName="+rf.activityInfo.packageName);
                    // Package names are compared ignoring case, and the first match ends the scan.
                    // A null list or no resolvers leaves the result false.
                    if(key.equalsIgnoreCase(rf.activityInfo.packageName)){
					    ret = true;
                        break;
                    }
				}
			}
		}
		return ret;
	}

    //Find the apk exist by key
    public static boolean isInstallAppByPackageName(Context context, String key) {
        boolean ret = false;

        try {
            MktLog.d(LOG_TAG, "isInstallAppByPackageName() start,ext: packageName=" + key);
            // A null launch intent is read as not installed, so an installed package without a
            // launcher entry also counts as absent.
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(key);
            if (intent == null) {
                MktLog.d(LOG_TAG, "isInstallAppByPackageName() intent=null, app is not installed");
                ret = false;
            } else {
                MktLog.d(LOG_TAG, "isInstallAppByPackageName() end, ext: app is installed");
                ret = true;
            }
        } catch (Throwable e) {
            MktLog.e(LOG_TAG, "isInstallAppByPackageName() err=" + e.toString());
            ret = false;
        }

        return ret;
    }

    public static boolean IsNativeCallInterruptEnable(Context context){
        boolean ret = false;

        try{
            // Every reader and writer here passes the same file name and mode.
            SharedPreferences sp = context.getSharedPreferences("NativeCallInterceptor", Context.MODE_PRIVATE);
            if(sp == null){
                MktLog.e(LOG_TAG,"sp = null, system err");
            }else{
                // Defaults to true when the key was never written; only a thrown error forces
                // false.
                ret = sp.getBoolean("native_call_interrupt_enable", true);

                MktLog.d(LOG_TAG,"IsNativeCallInterruptEnable, enable=" + (ret ? "true" : "false"));
            }

        }catch(Throwable e){
            MktLog.e(LOG_TAG,"IsNativeCallInterruptEnable, err=" + e.toString());
            ret = false;
        }

        return ret;
    }
	
	/**
	 * Missing key, null preferences object or any thrown error all yield false. Package names
	 * serve as keys that mark apps whose prompt was already shown.
	 */
	public static boolean getBooleanValueFromFileByTagName(Context context, String key) {
		boolean ret = false;

		try {
			SharedPreferences sp = context.getSharedPreferences("NativeCallInterceptor", Context.MODE_PRIVATE);
			if (sp == null) {
				MktLog.e(LOG_TAG, "sp = null, system err");
			} else {
				ret = sp.getBoolean(key, false);
			}
		} catch (Throwable e) {}
		
		return ret;
	}
	
	/**
	 * Returns true once the edit is handed off. apply() updates the in-memory values at once and
	 * writes to disk in the background, so later reads in this process already see the value. A
	 * null key is refused without writing.
	 */
	private static boolean setBooleanValueFromFileByTagName(Context context, String key, boolean value) {
		boolean ret = false;
		
		try {
			if (key == null) {
				MktLog.e(LOG_TAG, "setBooleanValueFromFileByTagName tag = null");
			} else {
				SharedPreferences sp = context.getSharedPreferences("NativeCallInterceptor", Context.MODE_PRIVATE);
				if (sp == null) {
					MktLog.e(LOG_TAG, "sp = null, system err");
				} else {
					SharedPreferences.Editor editor = sp.edit();
					if (editor == null) {
						MktLog.e(LOG_TAG, "sp.editor = null, system err");
					} else {
						editor.putBoolean(key, value);
						editor.apply();  					
						ret = true;
					}
				}
			}
		} catch (Throwable e) {}
		
		return ret;
	}
	
	/**
	 * Marks a package as already prompted, so the checks below return false for it from then on.
	 * The success flag is ignored.
	 */
	private static void recordToFile(Context context, String key) {
		setBooleanValueFromFileByTagName(context, key, true);
	}

    /**
     * Returns the package of the first app that still needs the prompt. It returns null when none
     * does, when the context is null, or when there is no local dialer. Example: an unrecorded
     * Google Voice with an outgoing-call receiver is returned even if Calling Card also qualifies.
     */
    public static String checkIsNeedPopupListAppsIsInstall(Context context){
        String ret = null;
        //Checking gAppList by setting order
        if (context != null && NetworkUtils.HasLocalDialer(context)) {
            if (checkIsNeedPopupDialogForGoogleVoice(context)) {
                ret = "com.google.android.apps.googlevoice";
            } else if (checkIsNeedPopupDialogForCallingCard(context)) {
                ret = "com.sqlstar.callcard";
            }
        }
        return ret;
    }

	/**
	 * Shows the prompt with no extra button listeners. Nothing is shown and false is returned for
	 * null input, a package missing from the title table, or a failed dialog build.
	 */
	public static boolean showCallIntercept(final Context activity, final String packageName,
			final DialogInterface.OnDismissListener dismissListener) {
		MktLog.d(LOG_TAG, "showCallIntercept, begin");

		if (activity == null || packageName == null) {
			MktLog.d(LOG_TAG, "showCallIntercept,return false, context=null or package name= null");
			return false;
		}
		String name = getAppTitleByPackageName(packageName);
		if (name == null) {
			MktLog.d(LOG_TAG, "showCallIntercept,return false, title=null");
			return false;
		}

		AlertDialog dlg = getAlertDialog(activity, packageName, name, dismissListener, null, null);
		if (dlg == null) {
			MktLog.d(LOG_TAG, "showCallIntercept,return false, alert dialog=null");
			return false;
		}

		dlg.show();

		MktLog.d(LOG_TAG, "showCallIntercept,end");
		return true;
	}

	/**
	 * Creates the prompt without showing it. The message is filled with the other app's title,
	 * this app's name and a line chosen by the fax tier. Positive stores interception as on and
	 * negative as off, and each then calls the optional caller listener. Any exception while
	 * building returns null.
	 */
	public static AlertDialog getAlertDialog(final Context activity, final String packageName, final String name,
			final DialogInterface.OnDismissListener dismissListener, final DialogInterface.OnClickListener okButtonListener, 
			final DialogInterface.OnClickListener noButtonListener) {
		
		MktLog.d(LOG_TAG, "getAlertDialog, begin");
		
		AlertDialog alertDlg = null;

		try {
			alertDlg = RcAlertDialog.getBuilder(activity)
				.setTitle(R.string.call_from_native_dialer_title)
				.setMessage(
						String.format(
								activity.getString(R.string.call_from_native_dialer_content), 
								name,
								activity.getString(com.ixlevan.wtl.R.string.app_name),
								UserInfo.Is5_1_0_FaxTier(activity) ? 
									activity.getString(R.string.call_from_native_dialer_type_5_1_0_fax) :
										activity.getString(R.string.call_from_native_dialer_type_mobile)
                        )
                )
				.setIcon(R.drawable.symbol_exclamation)
				.setPositiveButton(
						String.format(
								activity.getString(R.string.call_from_native_dailer_ok), 
								activity.getString(com.ixlevan.wtl.R.string.app_name)
					), 
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							//Set intercept switch is ON!
							ClearLaunchAsDefaultActivity.settingCallInterceptEnable(activity, true);
							if (okButtonListener != null) {
								okButtonListener.onClick(dialog, which);
							}
						} 
					}
				)
				.setNegativeButton(
						String.format(
								activity.getString(R.string.call_from_native_dailer_cancel), 
								name
					), 
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
                                ClearLaunchAsDefaultActivity.settingCallInterceptEnable(activity, false);

                                if (noButtonListener != null) {
                                    noButtonListener.onClick(dialog, which);
                                }

                        }
                    }
                ).setCancelable(false)
				.create();
			
			// Cancel is disabled, so only a button closes the dialog. Android runs the button
			// handler before dismissing, so the intercept setting is saved before the package is
			// recorded here and before the caller's dismiss listener runs.
			alertDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {	
				@Override
				public void onDismiss(DialogInterface dialog) {
					//Write data to sp file
					recordToFile(activity, packageName);

					if (dismissListener != null) {
						dismissListener.onDismiss(dialog);
					}
				} 
			});

			MktLog.d(LOG_TAG, "getAlertDialog, end");
		} catch (Throwable e) {
			alertDlg = null;
			MktLog.e(LOG_TAG, "getAlertDialog, err:" + e.toString());
		}
		
		return alertDlg;
	}
	
	//Popup is needed for Google Voice if it is not recorded yet
	//and it has a receiver for outgoing calls
	public static boolean checkIsNeedPopupDialogForGoogleVoice(Context context) {
		boolean ret = false;
		
		if (RuntimeAppInstallChecking.getBooleanValueFromFileByTagName(context, "com.google.android.apps.googlevoice")) {
			ret = false;
			MktLog.d(LOG_TAG, "checkIsNeedPopupDialogForGoogleVoice() has recorded for GoogleVoice");
		} else {
			ret = isRegisterReceiverByPackageName(context, "com.google.android.apps.googlevoice");
		}
		
		return ret;
	}
	
	//Popup is needed for Calling Card if it is not recorded yet
	//and it is installed
	public static boolean checkIsNeedPopupDialogForCallingCard(Context context) {
		boolean ret = false;
		if (RuntimeAppInstallChecking.getBooleanValueFromFileByTagName(context, "com.sqlstar.callcard")) {
			ret = false;
			MktLog.d(LOG_TAG, "checkIsNeedPopupDialogForCallingCard() has recorded for CallingCard");
		} else {
            ret = isInstallAppByPackageName(context,"com.sqlstar.callcard");
		}
		
		return ret;
	}
	
	/**
	 * Announces a package that needs the prompt to any receiver of this action. The title extra is
	 * null when the package is not in the table.
	 */
	public static void sendBroadcast(Context context, String packageName) {
		MktLog.d(LOG_TAG, "sendBroadcast, package name =" + packageName);
		
		String name = getAppTitleByPackageName(packageName);
		
		Intent intent = new Intent("RUNTIME_APP_INSTALL_CHECKING_ACTION");
		intent.putExtra("android.intent.extra.TITLE", name);
		intent.putExtra("android.intent.extra.TEXT", packageName);
		
		context.sendBroadcast(intent);
	}
	/**
	 * Uses the same order and conditions as checkIsNeedPopupListAppsIsInstall, but broadcasts the
	 * first match instead of returning it. True means a broadcast was sent.
	 */
	public static boolean intelligenceChecking(Context context) {
		boolean ret = false;
		
		MktLog.d(LOG_TAG, "intelligenceChecking, start");
		if (NetworkUtils.HasLocalDialer(context)) {
			if (checkIsNeedPopupDialogForGoogleVoice(context)) {
				sendBroadcast(context, "com.google.android.apps.googlevoice");
				ret = true;
			} else if (checkIsNeedPopupDialogForCallingCard(context)) {
				sendBroadcast(context, "com.sqlstar.callcard");
				ret = true;
			}
		}

		return ret;
	}
	
	/**
	 * Returns the title when the package is supported and not yet recorded, otherwise null. It
	 * does not look at installation or receivers, and it returns null without a local dialer.
	 */
	public static String installingChecking(Context context, String packageName) {
		MktLog.d(LOG_TAG, "installingChecking, package name =" + packageName);
		
		if (!NetworkUtils.HasLocalDialer(context)) {
			return null;
		}
		
		String name = getAppTitleByPackageName(packageName);
		if (name != null && !getBooleanValueFromFileByTagName(context, packageName)) {
			return name;
		}
		
		return null;
	}
}
