/*
 * Stores one account's credentials and connection settings either in the app's private preferences
 * or, when the encryption flag is set, only in a static in-memory field. saveAccount picks the
 * store and records the flag, getAccount reads back from whichever store that flag selects, and
 * removeAccount clears both. The two comparison methods load the current account through
 * getAccount and report whether a new account differs in the fields they check. Both treat a proxy
 * with a ";...=value" suffix as carrying its transport.
 */
package com.ixlevan.wtl.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.ixlevan.wtl.WtlInstance;
import com.ixlevan.wtl.client.AccountAuthority;

public class AccountManagment {
	
	/**
	 * The keys are prefixed with the package constant and live in the file named by
	 * getDefaultSharedPreferencesName, so every method here reads and writes the same six entries.
	 */
	static final String PREF_USERNAME = WtlInstance.PACKAGE + ":username";
	static final String PREF_PASSWORD = WtlInstance.PACKAGE + ":password";
	static final String PREF_AUTH_ID = WtlInstance.PACKAGE + ":userid";
	static final String PREF_HOST = WtlInstance.PACKAGE + ":host";
	static final String PREF_PROXY = WtlInstance.PACKAGE + ":proxy";
	static final String PREF_MEDIAMODE = WtlInstance.PACKAGE + ":mediamode";

	/**
	 * Get the preferences
	 *
	 * @param ctx The current context
	 * @return The preferences
	 */
	public static SharedPreferences getDefaultSharedPreferences(Context ctx) {
		return ctx.getSharedPreferences(
				getDefaultSharedPreferencesName(ctx),
				getDefaultSharedPreferencesMode());
	}
	
	private static String getDefaultSharedPreferencesName(Context ctx) {
		// The file name is the app's package name plus a fixed suffix, so each installed package
		// gets its own preferences file.
		String prefName = ctx.getPackageName() + "_VOIP_PREF";
		
		return prefName;
	}

	/**
	 * Get the preferences mode
	 */
	private static int getDefaultSharedPreferencesMode() {
		return Context.MODE_PRIVATE;
	}
	
	/**
	 * accountAuthority holds the account only while isEncryption is true; both are static, so they
	 * last for the process and are shared by all callers.
	 */
	private static AccountAuthority accountAuthority;
	private static boolean isEncryption = false;

	public static AccountAuthority getAccount(Context cntx) {
		
		// In encryption mode the preferences are never consulted, so this returns null after
		// removeAccount even though a caller passed true earlier.
		if ( isEncryption ) return accountAuthority;
		SharedPreferences settings = getDefaultSharedPreferences(cntx);
		// Media mode is not part of this check: a missing mode falls back to PLAIN below, while
		// any other empty field makes the stored account count as absent.
		final boolean allExist = !TextUtils.isEmpty(settings.getString(
				PREF_USERNAME, ""))
				&& !TextUtils.isEmpty(settings.getString(PREF_PASSWORD, ""))
				&& !TextUtils.isEmpty(settings.getString(PREF_AUTH_ID, ""))
				&& !TextUtils.isEmpty(settings.getString(PREF_HOST, ""))
				&& !TextUtils.isEmpty(settings.getString(PREF_PROXY, ""));
		if (allExist) {
			return new AccountAuthority(settings.getString(PREF_USERNAME, ""),
			        settings.getString(PREF_PASSWORD, ""),
			        settings.getString(PREF_AUTH_ID, ""),
			        settings.getString(PREF_HOST, ""),
			        settings.getString(PREF_PROXY, ""),
			        settings.getString(PREF_MEDIAMODE,
			                AccountAuthority.MediaMode.PLAIN.name()));
		}
		return null;
	}

	public static void saveAccount(Context cntx, AccountAuthority account, boolean isEncryption) {
		
		// The flag is recorded before either branch so that later getAccount calls read from the
		// store chosen here.
		AccountManagment.isEncryption = isEncryption;
		if ( ! isEncryption ) {
			SharedPreferences settings = getDefaultSharedPreferences(cntx);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(PREF_USERNAME, account.getUsername());
			editor.putString(PREF_PASSWORD, account.getPassword());
			editor.putString(PREF_AUTH_ID, account.getAuthorizationId());
			editor.putString(PREF_HOST, account.getHost());
			editor.putString(PREF_PROXY, account.getProxy());
			editor.putString(PREF_MEDIAMODE, account.getMediaMode().name());
			// commit writes synchronously, so a getAccount call right after this sees the new
			// values.
			editor.commit();
			
		} else if ( isEncryption ) {
			// Clearing the preferences first means no stored copy of an earlier account survives
			// alongside the in-memory one.
			removeAccount(cntx);
			accountAuthority = account;
		}
	}
	
	public static void removeAccount(Context cntx) {
		
		// removeAccount leaves isEncryption unchanged, so the next read keeps using the mode last
		// chosen by saveAccount.
		accountAuthority = null;
		SharedPreferences settings = getDefaultSharedPreferences(cntx);
		SharedPreferences.Editor editor = settings.edit();
		editor.remove(PREF_USERNAME);
		editor.remove(PREF_PASSWORD);
		editor.remove(PREF_AUTH_ID);
		editor.remove(PREF_HOST);
		editor.remove(PREF_PROXY);
		editor.remove(PREF_MEDIAMODE);
		editor.commit();
	}

	public static boolean isAccountChanged(Context cntx, AccountAuthority newAccount) {
		// With no current account every new account counts as changed; once a current account
		// exists newAccount must be non-null, since its getters are called.
		boolean ret = true;
		AccountAuthority curAccount = getAccount(cntx);
		if (curAccount != null) {
			if (TextUtils.equals(curAccount.getUsername(),
					newAccount.getUsername())
					&& TextUtils.equals(curAccount.getPassword(),
							newAccount.getPassword())
					&& TextUtils.equals(curAccount.getAuthorizationId(),
							newAccount.getAuthorizationId())
					&& TextUtils.equals(curAccount.getHost(),
							newAccount.getHost())
					&& TextUtils.equals(curAccount.getMediaMode().name(), newAccount.getMediaMode().name())) {
				if (TextUtils.equals(curAccount.getProxy(), newAccount.getProxy())) {
					ret = false;
				} else {
					String newProxy = newAccount.getProxy();
					// New proxy may carry the transport as "proxy;...=transport"
					if (newProxy.contains(";")) {
						// Example: a new proxy "host:5060;transport=tcp" splits into proxy
						// "host:5060" and transport "tcp", and the account counts as unchanged
						// when these match the stored proxy and transport.
						String proxy = newProxy.substring(0, newProxy.indexOf(';'));
						String transport = newProxy.substring(newProxy.indexOf('=')+1);
						if (TextUtils.equals(proxy, curAccount.getProxy()) &&
								TextUtils.equals(transport, curAccount.getTransport())) {
							ret = false;
						}
					}
				}
			}
		}
		return ret;
	}
	
	public static boolean isAccountMediaModeChanged(Context context, AccountAuthority newAccount) {
		// Without a stored account nothing is reported as changed, the opposite default of
		// isAccountChanged.
		boolean changed = false;
		
		AccountAuthority account = getAccount(context);
		if (account != null) {
			if (!TextUtils.equals(account.getMediaMode().name(), newAccount.getMediaMode().name())) {
				changed = true;
			} else {
				String curProxy = account.getProxy();
				String curTransport = "";
				// The transport is the text after the first '=' in the proxy when present, else
				// getTransport; e.g. "host;transport=tls" yields "tls", so a switch from tcp to
				// tls counts even when the mode names are equal.
				if (curProxy.contains("=")) {
					curTransport = curProxy.substring(curProxy.indexOf('=')+1);
				} else {
					curTransport = account.getTransport();
				}

				String newProxy = newAccount.getProxy();
				String newTransport = "";
				if (newProxy.contains("=")) {
					newTransport = newProxy.substring(newProxy.indexOf('=')+1);
				} else {
					newTransport = newAccount.getTransport();
				}
	
				if (!TextUtils.equals(curTransport, newTransport)) {
					changed = true;
				}
			}			
		}
		
		return changed;
	}
}
