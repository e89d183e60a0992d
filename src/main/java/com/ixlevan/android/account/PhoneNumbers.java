/*
 * Looks up the current mailbox's own phone numbers through the content resolver and checks, before
 * a text is sent, that the user can send it. Every query is scoped to the mailbox id from
 * CurrentUserSettings, either in the URI or in the selection. The list methods turn cursor rows
 * into PhoneNumberInfo objects, while the boolean checks only count matching rows, and each cursor
 * is closed before its method returns. isPhoneNumbersAvailable chains a network check,
 * MessageValidator and isSmsSender, and opens an error dialog on the given activity when the
 * network or sender check fails.
 */
package com.ixlevan.android.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Button;

import com.lorsatec.android.config.BUILD;
import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.logging.QaLog;
import com.lorsatec.android.restapi.RestSession;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.contacts.CreateNewMessageAgent;
import com.ixlevan.android.contacts.RcAlertDialog;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.messages.MessageDraftUtils;
import com.ixlevan.android.messages.MessageItem;
import com.ixlevan.android.messages.MessageValidator;
import com.ixlevan.android.phoneparser.PhoneNumber;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.service.ServiceFactory;
import com.ixlevan.android.service.phonenumber.PhoneNumberService;
import com.ixlevan.android.utils.NetworkUtils;
import com.ixlevan.android.utils.PhoneUtils;
import com.ixlevan.android.utils.ui.widget.SMSEditText;
import com.ringcentralapp.android.R;

import java.util.ArrayList;
import java.util.Collection;

public class PhoneNumbers {
	private static final String TAG = "[RC]account.PhoneNumbers";

	/**
	 * Created eagerly when the class loads; the private constructor below keeps it the only
	 * instance handed out by getInstance.
	 */
	private static final PhoneNumbers sInstance = new PhoneNumbers();

	private PhoneNumbers() {
	}

	/**
	 * the PhoneNumbers singleton instance
	 */
	public static PhoneNumbers getInstance() {
		return sInstance;
	}

	/**
	 * Plain holder for one phone number row. The sender queries in this class fill only
	 * phoneNumber and usageType, so displayName and type stay null unless a caller sets them.
	 */
	public static class PhoneNumberInfo {
		public String displayName;
		public String phoneNumber;
		public String usageType;
		public String type;

	}

	/**
	 * Get all sms senders.
	 * 
	 * @return the list of senders.
	 */
	public Collection<PhoneNumberInfo> getSmsSenders(Context context) {
		QaLog.d(TAG, "getSmsSenders()..."); //$NON-NLS-1$

		Collection<PhoneNumberInfo> result = new ArrayList<PhoneNumberInfo>();

		// The mailbox is filtered in the selection rather than in the URI, so only numbers of the
		// current mailbox whose SmsSender feature column equals 1 come back.
		Cursor cursor = context
				.getContentResolver()
				.query(UriHelper.getUri("phone_numbers_without_mailbox_id"),
						new String[] { "REST_phoneNumber",
								"REST_usageType" },
						"REST_features_SmsSender = ? AND "
						+ "mailboxId = ?",
						new String[] { "1", String.valueOf(CurrentUserSettings.getSettings(context).getCurrentMailboxId()) }, null);

		// moveToFirst is false for an empty result, so a null cursor or zero rows gives an empty
		// list, never null.
		if (cursor != null && cursor.moveToFirst()) {
			do {
				PhoneNumberInfo item = new PhoneNumberInfo();
				item.phoneNumber = cursor.getString(cursor
						.getColumnIndex("REST_phoneNumber"));
				item.usageType = cursor.getString(cursor
						.getColumnIndex("REST_usageType"));
				result.add(item);
			} while (cursor.moveToNext());
		}

		if (cursor != null && !cursor.isClosed())
			cursor.close();

		MktLog.d(TAG, "getSmsSenders(): " + result.size() + " records returned"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		return result;
	}

	/**
	 * Determine if the given number is a SMS sender.
	 * 
	 * @return true if the given number is a SMS sender, otherwise false.
	 */
	public boolean isSmsSender(Context context, String number) {

		if (BUILD.TRACES_TO_LOGCAT_ENABLED) {
			QaLog.d(TAG, "isSmsSender(" + number + ")..."); //$NON-NLS-1$ //$NON-NLS-2$
		}

		boolean result = false;

		// Null or empty input and numbers the parser rejects both give false without touching the
		// provider.
		if (TextUtils.isEmpty(number)) {
			MktLog.e(TAG, "isSmsSender(): empty number; return false"); //$NON-NLS-1$
			result = false;
		} else {
			PhoneNumber phone_number = PhoneUtils.getParser().parse(number);
			if (phone_number == null) {
				MktLog.e(TAG, "isSmsSender(): invalid number; return false"); //$NON-NLS-1$
				result = false;
			} else {
				// Matching uses the parsed raw form, not the input string, so a stored
				// REST_phoneNumber only matches if it is kept in that same raw form.
				Cursor cursor = context
						.getContentResolver()
						.query(UriHelper.getUri("phone_numbers",
								CurrentUserSettings.getSettings(context).getCurrentMailboxId()),
								new String[] { "_id" },
								"REST_phoneNumber = ? AND "
										+ "REST_features_SmsSender"
										+ " = ?",
								new String[] { phone_number.numRaw, "1" }, //$NON-NLS-1$ //$NON-NLS-2$
								null);
				// Any matching row counts as a sender; a null cursor is treated as no match.
				result = (cursor != null && cursor.getCount() > 0) ? true : false;

				if (cursor != null && !cursor.isClosed())
					cursor.close();
			}
		}

		return result;
	}

	/**
	 * Get all fax out senders.
	 * 
	 * @return the list of senders.
	 */
	public Collection<PhoneNumberInfo> getFaxOutSenders(Context context) {
		QaLog.d(TAG, "getFaxOutSenders()..."); //$NON-NLS-1$

		Collection<PhoneNumberInfo> result = new ArrayList<PhoneNumberInfo>();

		// Unlike getSmsSenders, the mailbox is chosen by the URI, and the selection keeps numbers
		// whose type is VoiceFax or FaxOnly; no feature flag column is checked here.
		Cursor cursor = context
				.getContentResolver()
				.query(UriHelper.getUri("phone_numbers",
						CurrentUserSettings.getSettings(context).getCurrentMailboxId()),
						new String[] { "REST_phoneNumber",
								"REST_usageType" },
						"REST_type = ? OR "
								+ "REST_type = ?",
						new String[] { "VoiceFax",
							"FaxOnly" }, null);

		if (cursor != null && cursor.moveToFirst()) {
			do {
				PhoneNumberInfo item = new PhoneNumberInfo();
				item.phoneNumber = cursor.getString(cursor
						.getColumnIndex("REST_phoneNumber"));
				item.usageType = cursor.getString(cursor
						.getColumnIndex("REST_usageType"));
				result.add(item);
			} while (cursor.moveToNext());
		}

		if (cursor != null && !cursor.isClosed())
			cursor.close();

		MktLog.d(TAG, "getFaxOutSenders(): " + result.size() + " records returned"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		return result;
	}

	/**
	 * Determine whether the given phone number is expired.
	 * 
	 * @return true if the given number is not available, otherwise false.
	 */
	public static boolean isExpiredCallerID(Context context, String number) {
		// Boxes the current mailbox id as a Long and delegates, so both overloads run the same
		// query.
		return isExpiredCallerID(context, Long.valueOf(CurrentUserSettings.getSettings(context).getCurrentMailboxId()), number);
	}

	/**
	 * Determine whether the given phone number is expired.
	 * 
	 * @return true if the given number is not available, otherwise false.
	 */
	public static boolean isExpiredCallerID(Context context, Long mailboxId, String number) {
		if (BUILD.TRACES_TO_LOGCAT_ENABLED) {
			QaLog.d(TAG, "isExpiredCallerID(" + number + ")..."); //$NON-NLS-1$ //$NON-NLS-2$
		}

		boolean result = false;

		// An empty number is reported as not expired, and no query runs.
		if (TextUtils.isEmpty(number)) {
			MktLog.e(TAG, "isExpiredCallerID(): empty number; return false"); //$NON-NLS-1$
		} else {
			// The number is compared exactly as passed, without parsing, and the row must also
			// have its CallerId feature set to 1.
			Cursor cursor = context
					.getContentResolver()
					.query(UriHelper.getUri("phone_numbers", mailboxId.longValue()),
							new String[] { "_id" },
									"REST_phoneNumber = ?"
									+ " AND " + "REST_features_CallerId" + "=1",
							new String[] { number }, null);
			// The test is inverted: a matching row means the number is still usable, so the result
			// is false; no row, or a null cursor, means expired. For example, a number present in
			// the mailbox but with CallerId 0 gives true.
			result = (cursor != null && cursor.getCount() > 0) ? false : true;

			if (cursor != null && !cursor.isClosed())
				cursor.close();

			if (BUILD.TRACES_TO_LOGCAT_ENABLED) {
				MktLog.d(TAG, "isExpiredCallerID(" + number + "): return " + result); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
		}

		return result;
	}

	/**
	 * Asks the phone number service to refresh phone number info
	 */
	public static void refreshPhoneNumbers(Context context) {
		// A null session for the current mailbox skips the refresh with only a warning; nothing is
		// retried here.
		RestSession session = RestSession.get(CurrentUserSettings.getSettings(context).getCurrentMailboxId());
		if (session == null) {
			MktLog.w(TAG, "restPhoneNumbers : invalid session."); 

		} else {
			// 	Request from server
			PhoneNumberService service = (PhoneNumberService) ServiceFactory
				.getInstance().getService(PhoneNumberService.class.getName());
			service.updateData();
		}
	}   
	
	/**
	 *  Check is Phone numbers available true or not.
	 * @param activity
	 * @return return true, if its available, otherwise return false
	 */
	public boolean isPhoneNumbersAvailable(final Activity activity, final MessageItem mMessageItem, final SMSEditText smsInfoEditText) {
		// Starts true and is cleared by each failed check; a missing SMS feature instead returns
		// false at once, and no dialog is opened from this method for that case.
		boolean isAvailable = true;
		int msgType = mMessageItem.messageType.getValue();
		// When the network check fails the SMS checks are skipped entirely and the user sees only
		// the network error dialog.
		if (!NetworkUtils.isRCAvaliable(activity)) {
			// check network available or not.
			onCreateDialog(activity, R.string.send_message_error_network).show();
			isAvailable = false;
		} else {
			// message type 20 skips the sms checks
			if (20 != msgType) {
				// check sms service available or not.
				if (!MessageValidator.isSupportSMS(activity))
					return false;
				// check your phone numbers available or not
				String findNumber;
				
				// direction 0: inbound, so the user's own number is the recipient
				if (mMessageItem.direction == 0) {
					findNumber = mMessageItem.toPhone;
				} else {
					// For any other direction the user's number is the sender, so fromPhone is
					// checked.
					findNumber = mMessageItem.fromPhone;
				}
				
				// The number checked is the user's own number, the one a reply is sent from.
				if (!PhoneNumbers.getInstance().isSmsSender(activity, findNumber)) {
					// Instead of only rejecting the send, the dialog offers to move the text into
					// a new message from a number that may send SMS.
					AlertDialog.Builder mBuilder = RcAlertDialog.getBuilder(activity);
					mBuilder.setTitle(R.string.send_message_error_title)
							.setMessage(R.string.callid_not_available_tip)
							.setIcon(R.drawable.symbol_exclamation)
							.setPositiveButton(R.string.choose_phone_number, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Opens a new message to the same contact with the typed text
									// and 2 as the message type argument. The text is read here,
									// before the field is cleared below, so this order must stay
									// or the text is lost.
									CreateNewMessageAgent msgAgent = new CreateNewMessageAgent(activity);
									msgAgent.createNewMessage(mMessageItem.cpn.getNumRaw(), mMessageItem.displayName, smsInfoEditText.getText().toString(), 2, null, null);
									// Deletes this conversation's draft so the moved text is not
									// restored when the conversation is opened again.
									Uri uri = MessageDraftUtils.getInstance().getConversationDraftUri(activity, mMessageItem.conversationId);
									IxleVanApp.getContextRC().getContentResolver().delete(uri, null, null);
									dialog.dismiss();	
									smsInfoEditText.setText("");
									// Closes the current screen, since the message now continues
									// in the newly created one.
									activity.finish();
								}
							}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});

					// Buttons of an AlertDialog exist only once it has been shown, so the button
					// heights are set after show(); getButton returns null before that.
					AlertDialog mDialog = mBuilder.create();
					mDialog.show();

					// set dialog size.
					Button btn_positive = mDialog.getButton(AlertDialog.BUTTON_POSITIVE);
					Button btn_negative = mDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
					btn_positive.setHeight(activity.getResources().getDimensionPixelSize(R.dimen.dialog_button_height));
					btn_negative.setHeight(activity.getResources().getDimensionPixelSize(R.dimen.dialog_button_height));

					isAvailable = false;
				}
			}
		}

		// True only if every applicable check passed, or the message type skipped the SMS checks
		// after the network check passed.
		return isAvailable;
	}
	
	/*
	 * create click able dialog.
	 */
	private static Dialog onCreateDialog(Context context, int errorMessage) {
		// Returns the dialog unshown so the caller decides when to show it; the single OK button
		// only dismisses it.
		return RcAlertDialog.getBuilder(context)
				.setTitle(R.string.send_message_error_title)
				.setMessage(errorMessage)
				.setIcon(R.drawable.symbol_exclamation)
				.setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.create();
	}
	

}
