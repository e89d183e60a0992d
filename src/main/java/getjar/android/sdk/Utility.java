/*
 * Shared helpers for the tracking classes: one private preferences file holds the referrer, the
 * installation ID and the open-event flag. logEvent sends an event as an HTTP GET whose query
 * carries the event type, a millisecond timestamp, the package name, the installation ID, the
 * referrer and, when available, the Android ID. Both IDs are handed to the static zor method of a
 * class named Z, found by reflection, and the raw value is used when that fails. The installation
 * ID is created on first use and then reused from preferences.
 */
package getjar.android.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class Utility
{
	public static enum EventTypes{INSTALL, OPEN};	
	private static final String _PreferencesFileName = "GetJarSDKPrefs";
	private static final String _PrefsKeyReferrerValue = "ReferrerValue";
	private static final String _PrefsKeyInstallationID = "InstallationID";
	private static final String _PrefsKeyOpenEventFlag = "OpenEventFlag";
	/**
	 * One shared generator, used only when the device reports no ID.
	 */
	private static Random _rnd = new Random();

	/**
	 * Save the referrer value in preferences persistent storage for this context.
	 */
	public static void saveReferrer(Context context, String rawReferrerValue)
	{
		SharedPreferences prefs = context.getSharedPreferences(_PreferencesFileName, Context.MODE_PRIVATE);
		prefs.edit().putString(_PrefsKeyReferrerValue, rawReferrerValue).commit();
	}

	/**
	 * Retrieve the referrer value from the preferences persistent storage for this context
	 */
	public static String getReferrer(Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences(_PreferencesFileName, Context.MODE_PRIVATE);
		return prefs.getString(_PrefsKeyReferrerValue, null);	
	}

	/**
	 * Does the preferences store indicate that an open event has been logged
	 */
	public static boolean hasOpenEventBeenPushed(Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences(_PreferencesFileName, Context.MODE_PRIVATE);
		// Only the key's presence is tested, so the stored boolean value itself is never read.
		return prefs.contains(_PrefsKeyOpenEventFlag);				
	}

	public static void setOpenEventAsPushed(Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences(_PreferencesFileName, Context.MODE_PRIVATE);
		prefs.edit().putBoolean(_PrefsKeyOpenEventFlag, true).commit();		
	}
	
	public static int logEvent(Context context, String rawReferrer, EventTypes eventType) throws Exception
	{
		HttpClient httpClient;
		HttpGet httpGet;
		HttpResponse response;
		StatusLine statusLine;
		String apiCallUrl;

		// 400 is returned when the response carries no status line; a failed request throws
		// instead of returning.
		int result = 400;
		long currentTimestamp;
		String packageName;
		String installationID;
	 	String androidID;

		// At this point we have all the data
		packageName = context.getPackageName();

		System.out.println(String.format("[GETJAR] logEvent() called [eventType:%1$s packageName:%2$s referrer:%3$s]", eventType.name(), packageName, rawReferrer));

		currentTimestamp = System.currentTimeMillis();
		// This ID, like the package name and referrer, is URL-encoded before going into the query,
		// so characters such as spaces or '&' cannot break the query string.
		installationID = getInstallationID(context);
		
		// Make the API call
		apiCallUrl  = String.format("http://eventlogger.getjar.com/backchannel/event?src=sdk&eventType=%1$s&eventTimestamp=%2$d&package=%3$s&uniqueUserId=%4$s&referrer=%5$s", 
				eventType.name(),
				currentTimestamp,
				URLEncoder.encode(packageName),
				URLEncoder.encode(installationID),
				URLEncoder.encode(rawReferrer));

		// Might as well throw the Android ID in there too if we can get one
		androidID = getAndroidID(context);
		if(androidID != null && androidID.length() > 0) {
			// The Android ID parameter is appended only when one was found; otherwise the query
			// ends with the referrer.
			apiCallUrl +=  String.format("&androidID=%1$s", URLEncoder.encode(androidID)); 
		}

		httpClient = new DefaultHttpClient();
		httpGet = new HttpGet(apiCallUrl);
		response = httpClient.execute(httpGet);
		statusLine = null;
		if(response != null) { statusLine = response.getStatusLine(); }
		
		if(statusLine != null) {
			System.out.println(String.format("[GETJAR] GET to '%1$s' [%2$d - '%3$s']", apiCallUrl, statusLine.getStatusCode(), statusLine.getReasonPhrase()));
			// Callers treat 200 as success; any other code is passed through unchanged.
			result = statusLine.getStatusCode();
		} else {
			System.out.println(String.format("[GETJAR] NULL status returned from GET to '%1$s'", apiCallUrl));
		}
	
		return result;
	}

	
	public static String getInstallationID(Context context) throws Exception
	{
		String encodedDeviceID;
		String deviceID;
		String result;
		
		// Attempt to retrieve an existing value from persistent storage
		SharedPreferences prefs = context.getSharedPreferences(_PreferencesFileName, Context.MODE_PRIVATE);
		// Once stored, the ID is returned as is, so the device lookup and the zor call happen only
		// on the first call.
		if(prefs.contains(_PrefsKeyInstallationID)) {
			result = prefs.getString(_PrefsKeyInstallationID, null);
		} else {
			// Ok, first pass here, either use the supplied ID from telephony manager or auto generate one
			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			deviceID = telephonyManager.getDeviceId();
			if(deviceID == null) {
				System.out.println("[GETJAR] The device is not reporting an ID, generating one"); 
				// The fallback ID is the current time followed by a random number from 0 to
				// 999998, both in base 36; e.g. 1000 ms and 35 give "rs" plus "z", "rsz".
				deviceID = Long.toString(System.currentTimeMillis(), 36) + Integer.toString(_rnd.nextInt(999999), 36);
			}
			 
			// Ok, at this point we have an ID we want to encode and store
			try {
				// Class and method are looked up by name at run time; if either is absent or the
				// call throws, the catch below uses the raw ID.
				Class<?> clazz = Class.forName("getjar.android.sdk.Z");
				Method method = clazz.getMethod("zor", new Class[] {String.class});
				encodedDeviceID = (String)method.invoke(null, deviceID);
				result = encodedDeviceID;
			} catch (Throwable t) {
				// The chosen value is then stored, and since later calls return the stored value,
				// the choice between the zor result and the raw ID is fixed for the installation.
				result = deviceID;
				System.out.println("[GETJAR] Failed to call in to the GetJar encryption module, proceeding with clear-text installation ID");
			}					
			
			// Persist the encoded or clear text value
			prefs.edit().putString(_PrefsKeyInstallationID, result).commit();							
		}
		
		return result;
	}

	public static String getAndroidID(Context context)
	{
	 	String androidID;
	 	String encodedAndroidID;
	 	String result;
	 	
	 	result = null;
	 	
	 	androidID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	 	// IDs of one character or fewer are treated as absent and give null.
	 	if(androidID != null && androidID.length() > 1) {
			try {
				Class<?> clazz = Class.forName("getjar.android.sdk.Z");
				Method method = clazz.getMethod("zor", new Class[] {String.class});
				encodedAndroidID = (String)method.invoke(null, androidID);
				result = encodedAndroidID;
			} catch (Throwable t) {
				result = androidID;
				System.out.println("[GETJAR] Failed to call in to the GetJar encryption module, proceeding with clear-text Android ID");
			}					
	 	}
	 	
	 	return result;
	}
	   

	/**
	 * Pretty print error
	 */
	public static String getExceptionText(Throwable exc)
    {
		// Builds a header, the exception's class name and message, then one text line per stack
		// frame with its file, class and method names.
		StringBuilder erroMsg = new StringBuilder("***** ERROR *****\r\n");
		StackTraceElement[] stackTrace;
		
		erroMsg.append(exc.getClass().getName() + "\r\n");
		erroMsg.append("Message: " + exc.getMessage() + "\n\n");

		stackTrace = exc.getStackTrace();
		for (int i = 0; i < stackTrace.length; i++)
        {
			erroMsg.append(stackTrace[i].getFileName() + " : " + stackTrace[i].getClassName() + " : " + stackTrace[i].getMethodName() + " [" + stackTrace[i].getLineNumber() + "]\n");
        }
		
		return erroMsg.toString();
    }
}
