/*
 * Shows a warning alert built from strings and a payload kept in the fragment's arguments, and
 * tells the hosting activity which button was pressed. The fragment has to be created through
 * newInstance, because onCreateDialog reads every value back from that arguments bundle. The host
 * activity has to implement WarningDialogListener, which onAttach checks before any dialog is
 * built. Both button handlers pass the stored id and payload back, so one host can tell several of
 * these dialogs apart.
 */
package com.ixlevan.android.utils.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;

import com.lorsatec.android.logging.MktLog;
import com.ringcentralapp.android.R;

public class WarningDialogFragment extends DialogFragment {

	/**
	 * Host activity cast in onAttach; the click handlers skip the callback while it is null.
	 */
	private WarningDialogListener mCallback;
	
	private String mTitle;
	private String mContent;
	private String mPositive;
	private String mNegative;
	/**
	 * Caller-chosen id echoed back in both callbacks; the id argument of each onClick is a
	 * different value and is not used.
	 */
	private int mId;
	private Object mData;

	public static WarningDialogFragment newInstance(int id, String title, String content,
			String positive, String negative, Object data) {
		WarningDialogFragment fragment = new WarningDialogFragment();
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("content", content);
		args.putString("positive", positive);
		args.putString("negative", negative);
		// The payload must be a Parcelable or null, otherwise this cast throws ClassCastException
		// before the fragment is returned.
		args.putParcelable("data", (Parcelable) data);
		args.putInt("id", id);
		fragment.setArguments(args);
		return fragment;
	}

	public interface WarningDialogListener {
		public void onDialogPositiveClick(DialogFragment dialog, int id, Object data);

		public void onDialogNegativeClick(DialogFragment dialog, int id, Object data);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// verify that the host activity implements the callback interface
		try {
			// keep the host as listener so we can send events to it
			mCallback = (WarningDialogListener) activity;

		} catch (ClassCastException e) {
			// the activity doesn't implement the interface, throw exception
			throw new ClassCastException(activity.toString()
					+ " does not implement WarningDialogListener");
		}// end of try - catch
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// get title and content
		mTitle = getArguments().getString("title");
		mContent = getArguments().getString("content");
		mPositive = getArguments().getString("positive");
		mNegative = getArguments().getString("negative");
		mId = getArguments().getInt("id");
		mData = getArguments().getParcelable("data");
		// use AlertDialog Builder to create the dialog
		AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity(),
				android.app.AlertDialog.THEME_HOLO_LIGHT);
		builder.setIcon(R.drawable.symbol_exclamation);
		// Each empty or null string is skipped, so a dialog with empty positive and negative
		// labels has no buttons at all.
		if (!TextUtils.isEmpty(mTitle)) {
			builder.setTitle(mTitle);
		}
		if (!TextUtils.isEmpty(mContent)) {
			builder.setMessage(mContent);
		}
		if (!TextUtils.isEmpty(mPositive)) {
			builder.setPositiveButton(mPositive, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// inform callback host about it
					if (mCallback != null) {
						// Any Throwable thrown by the host is logged and swallowed, so a failing
						// callback does not escape the click handler.
						try {
							mCallback.onDialogPositiveClick(WarningDialogFragment.this, mId, mData);
						} catch (Throwable ex) {
							MktLog.e("[RC]WarningDialogFragment",
									"onDialogPositiveClick : error : " + ex.toString(), ex);
						}
					}

				}
			});
		}
		if (!TextUtils.isEmpty(mNegative)) {
			builder.setNegativeButton(mNegative, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					if (mCallback != null) {
						try {
							mCallback.onDialogNegativeClick(WarningDialogFragment.this, mId, mData);
						} catch (Throwable ex) {
							MktLog.e("[RC]WarningDialogFragment",
									"onDialogNegativeClick : error : " + ex.toString(), ex);
						}
					}
				}
			});
		}
		// create the AlertDialog object and return it
		return builder.create();
	}// end of onCreateDialog

}
