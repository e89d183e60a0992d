/*
 * Resolves a phone number to a ContactBinding that names a company extension, a company direct
 * number or a personal contact. It also re-checks saved bindings so callers learn whether each is
 * unchanged, renamed, newly bound, rebound or gone. Company lookups run content provider queries
 * against extension rows and direct-number rows. Personal lookups go through a ContactProxy that
 * acts() loads once and shares. syncBind is the entry point for stored bindings and falls back to
 * bindContactByNumber when a company match disappears; bindContactForIncall is a variant whose
 * personal lookup retries with a country-code-normalized number.
 */
package com.ixlevan.android.contacts;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.lorsatec.android.config.BUILD;
import com.lorsatec.android.logging.MktLog;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.encryption.GeneralSettings;
import com.ixlevan.android.phoneparser.PhoneNumber;
import com.ixlevan.android.provider.RCMProviderHelper;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.utils.PhoneUtils;
import com.ringcentralapp.android.R;

import org.apache.commons.lang.StringUtils;

public class Cont {

	public static final class Acts {
		/**
		 * Column names of the direct-number rows; the readers below look each one up by name with
		 * getColumnIndex rather than by position.
		 */
		static final String[] DID_PROJECTION = {
			"mailboxId",
			"REST_phoneNumber",
			"extension_name",
			"REST_type",
			"REST_usageType",
			"_id"
		};
		
		private static final String[] FIND_COMPANY_CONTACT_BY_NUMBER_PROJECTION = {"display_name"};
		
		/**
		 * Read by position in bindCompanyContactByNumber: 0 is the row id, 1 the name, 2 the pin,
		 * 3 the starred flag and 4 the mobile number, so reordering these breaks that method.
		 */
		private static final String[] FIND_COMPANY_CONTACT_BY_NUMBER_PROJECTION2 = {"_id","display_name","pin","starred","mobilenumber"};
		
		/**
		 * Read by position in syncCompanyContactById: name, pin, starred flag, then mobile number.
		 */
		private static final String[] SYNC_COMPANY_CONTACT_BIND_PROJECTION = {"display_name", "pin","starred","mobilenumber" };

		/**
		 * Outcome of syncBind: the state to report plus the binding that now applies, which may be
		 * the caller's own object, a fresh lookup result or a cleared copy.
		 */
		public static class BindSync {
			
			public static enum State {
				INVALID_RECORD,
				NOT_CHANGED,
				UPDATED,
				BIND,
				REBIND,
				GONE
			}
			public State syncState;
			public ContactBinding bind;
			
			/**
			 * INVALID_RECORD stays the result if no later step sets another state.
			 */
			public BindSync() {
				syncState = State.INVALID_RECORD;
			}
		}
		
		public static class TaggedContactPhoneNumber {
			public long id;
			public ContactPhoneNumber cpn;

			public long phone_id;
			public long contact_id;
			public boolean isDefault;
			public String numberTag;
			public String lookup_key;
		}
		
		/**
		 * Result of a number lookup; isValid mirrors whether the number parsed, hasContact whether
		 * any contact matched, and for company matches phoneId holds the extension row id or the
		 * direct number's mailbox id.
		 */
		public static final class ContactBinding {
			public boolean isValid;
			public boolean hasContact;
			public boolean isPersonalContact;
			public String phoneNumberTag;
			public long phoneId;
			public String displayName;
			public String originalNumber;
			public ContactPhoneNumber cpn;
			public String phoneNumber;
			public long contact_id;
			public String lookup_key;
			public boolean isPhoneNumberFavorite;
			public String extNumber;

			/**
			 * Returns the number as looked up, after any intercom prefix was removed, not a
			 * display name.
			 */
			@Override
			public String toString() {
				return originalNumber;
			}
			public String group_name;
			public String group_member_ids;
			public boolean isDefaultPhoneNumber;
			public String fromOrToName;
			public int direction;
			public int msgType;


		}
		
		public static final class PhoneContact {
			public String displayName;
			public String number;
			public long contactId;
			public long phoneId;
			public long photoId;
			public String label;
			public int type;
		}
		
		public static final class EmailContact {
			public String displayName;
			public String emailAddress;
			public String emailTag;
			public long contactId;
		}
			
		/**
		 * Re-checks a stored binding. Invalid bindings are reported as INVALID_RECORD untouched,
		 * and personal ones are delegated to the proxy. Company ones are looked up by id; if gone,
		 * they are bound afresh by number (REBIND) or replaced by a cleared copy (GONE). Unbound
		 * ones are looked up by number and become BIND or stay NOT_CHANGED.
		 */
		public static BindSync syncBind(Context context, long accountId, ContactBinding binding) {
			BindSync sync = new BindSync();
			sync.bind = binding;
				
			if (!sync.bind.isValid) {
				sync.syncState = BindSync.State.INVALID_RECORD;
			} else {
				// Cleared copy returned on GONE, so callers drop the stale contact while keeping
				// the number, its parsed form and its validity.
				ContactBinding cleanBinding = new ContactBinding();
				cleanBinding.hasContact = false;
				cleanBinding.phoneId = -1L;
				cleanBinding.isValid = binding.isValid;
				cleanBinding.cpn = binding.cpn;
				cleanBinding.originalNumber = binding.originalNumber;
			
				if (binding.hasContact) {
					if (sync.bind.isPersonalContact) {
						sync = Cont.acts().syncPersonalBind(context, accountId, sync);
					} else {
						syncCompanyContactById(context, accountId, sync);
						
						// GONE here means neither the extension row nor any direct number of that
						// mailbox still matches the stored number.
						if (sync.syncState == BindSync.State.GONE) {
							// company contact not found anymore, lets try to bind contact again
							ContactBinding bind = bindContactByNumber(context, accountId, binding.originalNumber);
							if ((bind.isValid) && (bind.hasContact)) {
								sync.bind = bind;
								sync.syncState = BindSync.State.REBIND;
							} else {
								sync.syncState = BindSync.State.GONE;
								sync.bind = cleanBinding;
							}
						}
					}
				} else {
					ContactBinding bind = bindContactByNumber(context, accountId, binding.originalNumber);
					if ((bind.isValid) && (bind.hasContact)) {
						sync.bind = bind;
						sync.syncState = BindSync.State.BIND;
					} else { 
						sync.syncState = BindSync.State.NOT_CHANGED;
					}
				}
				
			}

			return sync;
		}
		
		/**
		 * Checks that the extension row whose _id or ext_mailboxId equals the stored phoneId still
		 * carries the bound number as its pin or mobile number. On a match the name is refreshed
		 * (UPDATED) or confirmed (NOT_CHANGED), and the tag is set to the extension tag in both
		 * cases.
		 */
		private static void syncCompanyContactById(Context context, long mailboxId, BindSync sync) {
			Cursor c = null;
			boolean found = false;
			try {
				String value = String.valueOf(sync.bind.phoneId);
				String whereClause = "_id = ? OR ext_mailboxId = ?";
				Uri uri = UriHelper.getUri("extensions", mailboxId);
				c = context.getContentResolver().query(uri,
						SYNC_COMPANY_CONTACT_BIND_PROJECTION, whereClause, new String[] { value, value }, null);
				// The login number supplies the country code that compareNumber uses to line up
				// numbers written with and without it.
				String accountNumber = RCMProviderHelper.getLoginNumber(context);
				PhoneNumber pLoginNumber = PhoneUtils.getParser().parse(accountNumber);
				if (c != null && c.moveToFirst()) {
					
					String contactName = c.getString(0);
					String pin = c.getString(1);
					boolean isPhoneNumberFavorite = (c.getLong(2) > 0);
					String mobilenumber = c.getString(3);
					boolean isPhoneNumberMatched = 
							(compareNumber(pLoginNumber, pin, sync.bind.phoneNumber) 
							||compareNumber(pLoginNumber, mobilenumber, sync.bind.phoneNumber));
					
					// The favourite flag is copied even when the number no longer matches.
					sync.bind.isPhoneNumberFavorite = isPhoneNumberFavorite;
					if (isPhoneNumberMatched) {
						// found = true, when phone number is same

						if (!compareStrings(contactName, sync.bind.displayName)) {
							sync.bind.displayName = contactName;
							sync.syncState = BindSync.State.UPDATED;
							sync.bind.phoneNumberTag = context.getResources().getString(R.string.phone_tag_extension);
						} else {
							sync.bind.phoneNumberTag = context.getResources().getString(R.string.phone_tag_extension);
							sync.syncState = BindSync.State.NOT_CHANGED;
						}

						found = true;
					} else
					{
						found = false;
					}
				}
				// No row or no number match: mark GONE first, then let the direct-number lookup
				// override that state if the mailbox still owns the number.
				if (found != true) {
					sync.syncState = BindSync.State.GONE;
					syncCompanyContactByDID(context, mailboxId, sync, pLoginNumber);
				}
			} catch (Throwable e) {
				MktLog.w("[RC] Cont.acts", "syncBind (company) failed: " + e.getMessage());
			} finally {
				try {
					if (c != null && !c.isClosed()) {
						c.close();
					}
				} catch (Exception ee) {
				}
			}
		}
		
		/**
		 * Case-insensitive equality where two nulls are equal and a single null is not; ("Ann",
		 * "ANN") gives true, (null, "") gives false.
		 */
		public static boolean compareStrings(String str1, String str2) {
			boolean result = false;
			if (str1 == null) {
				result = (str2 == null);
			} else if (str2 != null) {
				result = str1.equalsIgnoreCase(str2);
			}
			return result;
		}

		/**
		 * Returns true when both numbers are empty and false when exactly one is. Otherwise it
		 * compares them ignoring case, then again with every '+' removed. Finally it adds the
		 * account's country code to the original or, only if the original already starts with it,
		 * to the current number, and compares once more.
		 */
		public static boolean compareNumber(PhoneNumber accountNumber, String originalNumber, String currentNumber) {
			boolean result = true;
			if (!(TextUtils.isEmpty(originalNumber) && TextUtils.isEmpty(currentNumber))) {
				if (!TextUtils.isEmpty(originalNumber) && !TextUtils.isEmpty(currentNumber)) {
					if (!originalNumber.equalsIgnoreCase(currentNumber)) {
						String strOriginalNumber = originalNumber.replace("+", "");
						String strCurrentNumber = currentNumber.replace("+", "");
						if (!strOriginalNumber.equalsIgnoreCase(strCurrentNumber)) {
							// With country code "1", "6505551234" against "+16505551234" becomes
							// "6505551234" against "16505551234"; the original lacks the prefix
							// and gains it, so the strings match and the result is true.
							String accountCountryCode = accountNumber.countryCode;
							if (!strOriginalNumber.startsWith(accountCountryCode))
								strOriginalNumber = accountCountryCode + strOriginalNumber;
							else if (!strCurrentNumber.startsWith(accountCountryCode))
								strCurrentNumber = accountCountryCode + strCurrentNumber;
							if (!strOriginalNumber.equalsIgnoreCase(strCurrentNumber))
								result = false;
						}
					}
				} else
					result = false;
			}
			return result;
		}
		
		/**
		 * Scans direct-number rows of the stored mailbox id under the current account. The first
		 * row whose number matches decides the result: UPDATED, with the name refreshed and the
		 * tag set to the stored usage type, or NOT_CHANGED. Each non-matching row before it sets
		 * GONE, and with no rows the caller's state is kept.
		 */
		private static void syncCompanyContactByDID(Context context, long mailboxId, BindSync sync,
				PhoneNumber accountNumber) {
			Cursor cursor = null;
			try {

				String whereClause = "mailboxId = ? AND REST_usageType = ? AND account_number = ? ";

				cursor = context.getContentResolver().query(UriHelper.getUri("phone_numbers_without_mailbox_id"),
						DID_PROJECTION, whereClause,
						new String[] { String.valueOf(sync.bind.phoneId), PhoneNumberUsageType.DirectNumber.name(),
								RCMProviderHelper.getAccountNumber(IxleVanApp.getContextRC()) }, null);
				if (cursor != null && cursor.moveToFirst()) {
					do {
						int mbColIndex = cursor.getColumnIndex("mailboxId");
						long mailBoxId = cursor.getLong(mbColIndex);
						int colIndex = cursor.getColumnIndex("extension_name");
						String contactName = cursor.getString(colIndex);
						int numColIndex = cursor.getColumnIndex("REST_phoneNumber");
						String phoneNumber = cursor.getString(numColIndex);
						if (compareNumber(accountNumber, phoneNumber, sync.bind.phoneNumber)) {
							if (!compareStrings(contactName, sync.bind.displayName)) {
								sync.bind.displayName = contactName;
								sync.syncState = BindSync.State.UPDATED;
								colIndex = cursor.getColumnIndex("REST_usageType");
								String pNumberTag = cursor.getString(colIndex);
								sync.bind.phoneNumberTag = pNumberTag;
								break;
							} else {
								sync.syncState = BindSync.State.NOT_CHANGED;
								break;
							}

						} else {
							sync.syncState = BindSync.State.GONE;
						}
					} while (cursor.moveToNext());
				}

			} catch (Throwable e) {
				MktLog.w("[RC] Cont.acts", "syncBind (company) failed: " + e.getMessage());
			} finally {
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			}
		}
		
		/**
		 * Chooses the lookup order by number kind. Valid short numbers and intercom numbers try
		 * company records first, and only non-intercom ones then fall back to personal contacts.
		 * All other numbers, invalid ones included, try personal contacts first and then company
		 * records.
		 */
		public static final ContactBinding bindContactByNumber(Context context, long mailboxId, String phoneNumber) {
			boolean isIntercom = false;
			// intercom numbers start with *85, optionally followed by *
			if (!TextUtils.isEmpty(phoneNumber) && phoneNumber.startsWith("*85")) {
				isIntercom = true;
				// Only the "*85*" form is stripped, and StringUtils.remove drops every occurrence:
				// "*85*101" becomes "101", while "*85101" is kept whole but still flagged as
				// intercom.
				if (phoneNumber.startsWith("*85*")) {
					phoneNumber = StringUtils.remove(phoneNumber, "*85*");
				}
			}
			ContactBinding bind = new ContactBinding();
			bind.originalNumber = phoneNumber;
			bind.cpn = new ContactPhoneNumber(phoneNumber);
			bind.isValid = bind.cpn.isValid;
			
			if (bind.isValid && (bind.cpn.isShortNumber() || isIntercom)) {
				bind = bindCompanyContactByNumber(context, mailboxId, bind);
				if (!bind.hasContact) {
					if(!isIntercom){
							bind = Cont.acts().bindPersonalContact(context, mailboxId, bind);
					}
				}
			} else {
				bind = Cont.acts().bindPersonalContact(context, mailboxId, bind);
				if (!bind.hasContact) {
					bind = bindCompanyContactByNumber(context, mailboxId, bind);
				}
			}
			
			return bind;
		}
		
		/**
		 * Matches an extension row by its mobile number as stored, by its mobile number without
		 * '+' against the parsed raw digits, or by its pin. The first row wins, and direct numbers
		 * are tried when no row matches. Errors are logged and the binding is returned with
		 * whatever fields were already set.
		 */
		private static final ContactBinding bindCompanyContactByNumber(Context context, long mailboxId, ContactBinding binding) {
			Cursor cursor = null;
			try {

				Uri uri = UriHelper.getUri("extensions", mailboxId);

				String selection = "mobilenumber = ?  OR REPLACE(mobilenumber, \"+\", \"\")  = ? OR pin = ? ";
				cursor = context.getContentResolver().query(//
						uri,
						FIND_COMPANY_CONTACT_BY_NUMBER_PROJECTION2, selection, //
						new String[] { binding.originalNumber,
								binding.cpn.getNumRaw(), binding.cpn.getNumRaw() }, null);

				if (cursor != null && cursor.moveToFirst()) {
					binding.displayName = cursor.getString(1);
					binding.isPersonalContact = false;
					binding.hasContact = true;
					binding.phoneId = cursor.getLong(0);
					binding.contact_id = binding.phoneId;
					String pin = cursor.getString(2);
					String phoneNumber = cursor.getString(4);
					ContactPhoneNumber verifyphoneNumber = new ContactPhoneNumber(phoneNumber);
					binding.isPhoneNumberFavorite = (cursor.getInt(3) != 0);
					// The pin is taken as the bound number when it equals the raw digits;
					// otherwise the mobile number is used if its parsed raw form matches, and if
					// neither holds, phoneNumber and its tag keep their earlier values.
					if (!TextUtils.isEmpty(pin) && pin.equals(binding.cpn.getNumRaw())) {

						binding.phoneNumber = pin;
						binding.phoneNumberTag = context.getString(R.string.phone_tag_extension);

					} else if (!TextUtils.isEmpty(phoneNumber) && (verifyphoneNumber != null)
							&& (verifyphoneNumber.getNumRaw()).equals(binding.cpn.getNumRaw())) {
						binding.phoneNumber = phoneNumber;
						binding.phoneNumberTag = Cont.acts().getPhoneNumberTag(context, 2L);
					}
				} else {
					binding = bindCompanyContactByDID(context, mailboxId, binding);
				}
			} catch (Throwable e) {
				MktLog.e("[RC] Cont.acts", "bindContactByNumber error: " + e.getMessage());
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			
			return binding;
		}
		
		/**
		 * For account country codes "1" and "44", rewrites a number into digits starting with that
		 * code; for any other code it returns the number unchanged.
		 */
		private static String processParam(Context context, String str) {
			String accountNumber = RCMProviderHelper.getLoginNumber(context);
			PhoneNumber pAccountNumber = PhoneUtils.getParser().parse(accountNumber);
			String accountCountryCode = pAccountNumber.countryCode;
			String formatStr = str;
			if (accountCountryCode.equals("1")) {
				// A lone "+" is kept; longer strings lose every '+'.
				if (str.startsWith("+")) {
					if (str.length() > 1)
						formatStr = str.replace("+", "");
				} else {
					// The prefix is skipped when the number already starts with the code or is
					// itself a prefix of the code, such as "1" or an empty string.
					if (!str.startsWith(accountCountryCode) && !accountCountryCode.startsWith(str))
						formatStr = accountCountryCode + str;
				}
			} else if (accountCountryCode.equals("44")){
				if (str.startsWith("+")){
					if (str.length() > 1)
						formatStr = str.replace("+", "");
				} else if (str.startsWith("0")){
					// A leading zero is swapped for the code, so "0201234" becomes "44201234".
					formatStr = accountCountryCode + str.substring(1, str.length());
				} else {
					if (!str.startsWith(accountCountryCode) && !accountCountryCode.startsWith(str))
						formatStr = accountCountryCode + str;
				}
			}

			if (GeneralSettings.getSettings(context).isLogcatEnabled()) {
			}

			return formatStr;
		}
		
		/**
		 * Matches a direct-number row under the current account, by the number as given or by its
		 * processParam form. The first row is bound as a company contact whose phoneId is that
		 * row's mailbox id. Exceptions are dropped, and the binding is then returned as it was
		 * passed in.
		 */
		private static final ContactBinding bindCompanyContactByDID(Context context, long mailboxId, ContactBinding binding) {
			Cursor cursor = null;
			try {
				String drillPhoneNumber = processParam(context, binding.originalNumber);
				String whereClause = "(REST_phoneNumber = ? OR REST_phoneNumber = ?) AND REST_usageType = ? AND account_number = ? ";
				cursor = context.getContentResolver().query(
						UriHelper.getUri("phone_numbers_without_mailbox_id"),
						DID_PROJECTION, 
						whereClause,
						new String[] { binding.originalNumber, drillPhoneNumber, PhoneNumberUsageType.DirectNumber.name(),
								RCMProviderHelper.getAccountNumber(IxleVanApp.getContextRC()) },
						null);
				if (cursor != null && cursor.moveToFirst()) {
					int mbColIndex = cursor.getColumnIndex("mailboxId");
					long mailBoxId = cursor.getLong(mbColIndex);
					int colIndex = cursor.getColumnIndex("extension_name");
					String contactName = cursor.getString(colIndex);
					int numColIndex = cursor.getColumnIndex("REST_phoneNumber");
					String phoneNumber = cursor.getString(numColIndex);
					int tpColIndex = cursor.getColumnIndex("REST_type");
					String type = cursor.getString(tpColIndex);
					int usageColIndex = cursor.getColumnIndex("REST_usageType");
					String usageType = cursor.getString(usageColIndex);
					String pNumberTag = "";
					// The tag is the direct fax label for FaxOnly rows, the direct number label
					// for other types, and empty when the usage type is not DirectNumber.
					if (PhoneNumberUsageType.DirectNumber.name().equalsIgnoreCase(usageType)) {
						if (PhoneNumberType.FaxOnly.name().equalsIgnoreCase(type)) {

							pNumberTag = context.getResources().getString(R.string.direct_fax);
						} else {
							pNumberTag = context.getResources().getString(R.string.direct_number);
						}
					}
					binding.displayName = contactName;
					binding.isPersonalContact = false;
					binding.hasContact = true;
					binding.phoneId = mailBoxId;
					binding.contact_id = binding.phoneId;
					binding.phoneNumber = phoneNumber;
					binding.phoneNumberTag = pNumberTag;
				}
				
			} catch (Throwable e) {
			} finally {
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			}
			
			return binding;
		}
		
		/**
		 * Builds a one-line trace such as "sync:BindSync:id=7:GONE:5551234" and logs it only when
		 * logcat traces are enabled; UPDATED, BIND and NOT_CHANGED add nothing after the id.
		 */
		public static void bindSyncTrace(Context context, BindSync bsync, String category, String where, long recordId) {
			try {
				BindSync.State syncState = bsync.syncState;

				StringBuffer str = new StringBuffer();
				str.append(where);
				str.append(":BindSync:id=");
				str.append(recordId);
				str.append(':');
				if (syncState == BindSync.State.INVALID_RECORD) {
					str.append("INVALID_RECORD");
				} else if (syncState == BindSync.State.GONE) {
					str.append("GONE:");
					str.append(bsync.bind.originalNumber);
				} else if (syncState == BindSync.State.REBIND) {
					str.append("REBIND:");
					str.append(bsync.bind.originalNumber);
					if (bsync.bind.isPersonalContact) {
						str.append(":Personal:");
					} else {
						str.append(":Company:");
					}
					str.append(bsync.bind.phoneId);
				}

				if (BUILD.TRACES_TO_LOGCAT_ENABLED) {
					MktLog.d(category, str.toString());
				}
			} catch (RuntimeException e) {
				throw e;
			} catch (Exception e) {
			}
		}
		
		/**
		 * Same lookup order as bindContactByNumber, but each personal lookup retries once with a
		 * country-code-normalized number.
		 */
		public static final ContactBinding bindContactForIncall(Context context, long mailboxId, String phoneNumber) {
			boolean isIntercom = false;
			if (!TextUtils.isEmpty(phoneNumber) && phoneNumber.startsWith("*85")) {
				isIntercom = true;
				if (phoneNumber.startsWith("*85*")) {
					phoneNumber = StringUtils.remove(phoneNumber, "*85*");
				}
			}
			ContactBinding bind = new ContactBinding();
			bind.originalNumber = phoneNumber;
			bind.cpn = new ContactPhoneNumber(phoneNumber);
			bind.isValid = bind.cpn.isValid;

			if (bind.isValid && (bind.cpn.isShortNumber() || isIntercom)) {
				bind = bindCompanyContactByNumber(context, mailboxId, bind);
				if (!bind.hasContact) {
					if (!isIntercom) {
						bind = bindPersonalContactForIncall(context, mailboxId, bind);
					}
				}
			} else {
				bind = bindPersonalContactForIncall(context, mailboxId, bind);
				if (!bind.hasContact) {
					bind = bindCompanyContactByNumber(context, mailboxId, bind);
				}
			}

			return bind;
		}
		
		/**
		 * Tries the personal lookup with the number as given. If that yields no valid contact, it
		 * rewrites the caller's binding number and parsed form in place with processParam and
		 * retries. The rewritten number stays on the caller's binding even when the retry also
		 * fails.
		 */
		private static final ContactBinding bindPersonalContactForIncall(Context context, long mailboxId, ContactBinding binding) {
			ContactBinding bind = Cont.acts().bindPersonalContact(context, mailboxId, binding);
			if (bind == null || !bind.isValid || !bind.hasContact) {
				// retry with the number normalized to the login number's country code
				if (binding.originalNumber != null) {
					binding.originalNumber = processParam(context, binding.originalNumber);
				}
				binding.cpn = new ContactPhoneNumber(binding.originalNumber);
				binding.isValid = binding.cpn.isValid;
				
				bind = Cont.acts().bindPersonalContact(context, mailboxId, binding);
			}
			return bind;
		}
	}
	
	/**
	 * Guards creation of the shared proxy so that concurrent first calls build only one.
	 */
	private static final Object s_lock = new Object();
	
	private static ContactProxy s_proxy;
	
	/**
	 * Returns the shared ContactProxy, creating it on the first call from ContactProxy's package:
	 * ContactProxy1x for SDK levels below 5, ContactProxy20 otherwise. Any loading failure becomes
	 * an IllegalStateException and leaves the cache empty, so the next call tries again.
	 */
	public static ContactProxy acts() {
		synchronized (s_lock) {
			if (s_proxy != null) {
				return s_proxy;
			}

			String proxyName;
			int v = Integer.parseInt(Build.VERSION.SDK);
			if (v < 5) {
				proxyName = "ContactProxy1x";
			} else {
				proxyName = "ContactProxy20";
			}

			Class<? extends ContactProxy> klass;
			try {
				klass = Class.forName(ContactProxy.class.getPackage().getName() + "." + proxyName)
						.asSubclass(ContactProxy.class);

				s_proxy = klass.newInstance();

			} catch (Exception e) {
				throw new IllegalStateException("Error platform contacts access: " + e.getMessage());
			}

			return s_proxy;
		}
	}
}
