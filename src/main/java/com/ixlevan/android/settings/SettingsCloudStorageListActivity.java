/*
 * Shows the cloud storages known to the CloudStorageManager singleton, one row per storage that
 * can take a new link and one row per linked account, and lets the user link, relink or unlink an
 * account, or pick a file when opened in file selection mode. setAdapter rebuilds the list on
 * every resume and again from a manager listener that is registered once, but only while the
 * activity is in focus. Row taps start other activities with request codes 0 (link), 1 (unlink) or
 * 3 (explorer), and onActivityResult handles them. An explorer result is passed straight back to
 * this activity's caller, which then closes.
 */
package com.ixlevan.android.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsatec.android.activity.SwipeBackActivity;
import com.lorsatec.android.cloud.storage.CloudAccount;
import com.lorsatec.android.cloud.storage.CloudStorage;
import com.lorsatec.android.cloud.storage.CloudStorageManager;
import com.lorsatec.android.cloud.storage.CloudStorageResult;
import com.lorsatec.android.config.BUILD;
import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.utils.Compatibility;
import com.ixlevan.android.cloud.storage.ui.CloudStorageExplorerActivity;
import com.ixlevan.android.logs.ActivityDismissLog;
import com.ixlevan.android.utils.ui.widget.HeaderViewBase;
import com.ringcentralapp.android.R;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class SettingsCloudStorageListActivity extends SwipeBackActivity implements HeaderViewBase.HeaderButtons {
	private static final String TAG = "[RC]SettingsCloudStorageListActivity";

	/**
	 * Boolean intent extra, false when absent; when true, tapping a linked account or finishing a
	 * link opens the file explorer instead of the unlink screen.
	 */
	public static final String FILE_SELECTION_MODE_TAG =
			"com.ringcentralapp.android.settings.SettingsCloudStorageListActivity.FILE_SELECTION_MODE_TAG";

	/**
	 * These keys are used both to read results returned by started activities and to pass an
	 * account ID to the activities started here.
	 */
	private static final String RESULT_EXTRA_TAG = "com.lorsatec.android.cloud.storage.CloudStorageResult.INTENT_EXTRA_TAG";
	private static final String ACCOUNT_EXTRA_TAG = "com.lorsatec.android.cloud.storage.CloudAccount.INTENT_EXTRA_TAG";

	private static final CloudStorageItemComparator mAdapterComparator = new CloudStorageItemComparator();

	/**
	 * Set true in onResume and false in onPause; setAdapter does nothing while it is false, so
	 * listener callbacks that arrive while the activity is paused do not rebuild the list.
	 */
	private boolean mInFocus;
	/**
	 * Created and registered on the first setAdapter call that finds active storages, and
	 * unregistered in onDestroy.
	 */
	private CloudStorageManager.CloudStorageListener mListener;
	private ListView mListView;
	private CloudStorageListAdapter mAdapter;
	private boolean mFileSelectionMode;
	/**
	 * Fallback account label for accounts with neither an email nor a display name.
	 */
	private String mDefaultLabel;

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mFileSelectionMode = getIntent().getBooleanExtra(FILE_SELECTION_MODE_TAG, false);

		setContentView(R.layout.settings_cloud_storage_list_layout);

		mDefaultLabel = getString(R.string.cloud_storage_account_label_if_info_not_available);
		mListView = (ListView)findViewById(R.id.cloud_storage_settings_listview);
		Compatibility.setOverscrollFooterToListView(mListView, TAG);
		HeaderViewBase header = (HeaderViewBase)findViewById(R.id.header);
		header.setButtonsClickCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		mInFocus = true;
		// Rebuilding on each resume picks up links and unlinks made in the activities started from
		// this screen.
		setAdapter();
	}

	@Override
	protected void onPause() {
		super.onPause();

		mInFocus = false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (mListener != null) {
			try {
				CloudStorageManager manager = CloudStorageManager.getInstance();
				manager.unregisterListener(mListener);
			} catch (Throwable th) {
				// ignored, the listener is dropped anyway
			} finally {
				// Cleared in finally, so the field is null even if getInstance or
				// unregisterListener throws.
				mListener = null;
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Back reports RESULT_OK to the caller even when no file was picked in selection mode.
		setResult(Activity.RESULT_OK);
		addFinishFlurryEvent(ActivityDismissLog.ActionType.HARDWARE_BACK);
		super.onBackPressed();
	}

	@Override
	public void onLeftButtonClicked() {
		setResult(Activity.RESULT_OK);
		addFinishFlurryEvent(ActivityDismissLog.ActionType.BACK);
		finish();
	}

	@Override
	public void onRightButtonClicked() { }

	@Override
	public void onMenuButtonClicked() { }

	private void setAdapter() {
		if (!mInFocus) {
			return;
		}

		ArrayList<CloudStorageItem> items = new ArrayList<CloudStorageItem>();

		CloudStorageManager manager = CloudStorageManager.getInstance();
		// With no storages or an inactive manager there is nothing to show, so the screen closes,
		// and this also happens when a listener callback reports the change.
		if (!manager.hasStorages() || !manager.isActive()) {
			MktLog.v(TAG, "onCreate : no storages -> finishing()");
			finish();
			return;
		}

		// Both listener callbacks simply re-enter setAdapter, which the mInFocus check gates.
		if (mListener == null) {
			mListener = new CloudStorageManager.CloudStorageListener() {

				@Override
				public void onStateChange(CloudStorageManager manager) {
					MktLog.v(TAG, "onStateChange");
					setAdapter();
				}

				@Override
				public void onAccountStateChange(CloudStorageManager manager,
						CloudAccount account) {
					MktLog.v(TAG, "onAccountStateChange");
					setAdapter();
				}
			};
			manager.registerListener(mListener);
		}

		MktLog.v(TAG, manager.dump());

		// A storage that supports multiple accounts always gets a bare storage row for adding
		// another account. A single-account storage gets one only while it has no linked account,
		// and every linked account gets its own row. Example: a multi-account storage with two
		// linked accounts gives 3 rows, and a single-account storage with one linked account gives
		// 1 row.
		for (CloudStorage storage : manager.getStorages()) {
			if (storage.isMultipleAccountSupported()) {
				items.add(new CloudStorageItem(storage, null, null));
			} else {
				if (!storage.hasLinkedAccounts()) { // add storage virtual item for "link account" action
					items.add(new CloudStorageItem(storage, null, null));
				}
			}

			if (storage.hasLinkedAccounts()) { // add all linked accounts
				for (CloudAccount account : storage.getLinkedAccounts()) {
					items.add(new CloudStorageItem(storage, account, mDefaultLabel));
				}
			}
		}

		// The first call binds a new adapter. Later calls refill the same adapter in place, so the
		// ListView keeps its adapter, and each refill is sorted again.
		if (mAdapter == null) {
			mAdapter = new CloudStorageListAdapter(this, R.layout.settings_cloud_storage_list_item, items);
			mAdapter.sort(mAdapterComparator);
			mListView.setAdapter(mAdapter);
		} else {
			mAdapter.clear();
			for (CloudStorageItem item : items) {
				mAdapter.add(item);
			}
			mAdapter.sort(mAdapterComparator);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 0 is the link flow started by startLink, 1 is the unlink screen, 2 is ignored,
		// and 3 is the file explorer.
		if (requestCode == 0) {
			if (resultCode != Activity.RESULT_OK) {
				MktLog.i(TAG, "onActivityResult(Unlinked) : canceled ");
			} else {
				String resStr = "Unknown";
				String accountStr = "null";

				if (data != null) {
					CloudStorageResult result = (CloudStorageResult)data.getParcelableExtra(RESULT_EXTRA_TAG);
					CloudAccount.ID accountID = (CloudAccount.ID)data.getParcelableExtra(ACCOUNT_EXTRA_TAG);

					if (result != null) {
						resStr = result.name();
					}

					if (accountID != null) {
						accountStr = "exist";

						// In selection mode a successful link goes straight to the explorer for
						// the new account, but only if the returned ID resolves to a linked
						// account; otherwise it is only logged.
						if (mFileSelectionMode) {
							CloudAccount account = accountID.getAccount();
							if (account == null) {
								MktLog.e(TAG, "onActivityResult : Linked : extracted account is null");
								return;
							}

							if (!account.isLinked()) {
								MktLog.e(TAG, "onActivityResult : Linked : extracted account not linked.");
								return;
							}

							if (BUILD.TRACES_TO_LOGCAT_ENABLED) {
								MktLog.i(TAG, "File selection from account" + "\"" + SettingsCloudStorageListActivity.getLabelFromAccount(account, mDefaultLabel) + "\"");
							}

							try {
								Intent intent = new Intent(this, CloudStorageExplorerActivity.class);
								intent.putExtra(ACCOUNT_EXTRA_TAG, account.getId());
								startActivityForResult(intent, 3);
							} catch (Throwable th) {
								MktLog.e(TAG, "onActivityResult : Linked : Start file selection : error : " + th.toString(), th);
							}
							return;
						}
					}
				}

				if (BUILD.TRACES_TO_LOGCAT_ENABLED) {
					MktLog.i(TAG, "onActivityResult(Linked) : result:" + resStr + "; account:" + accountStr);
				}
			}
		} else if (requestCode == 1) {
			if (resultCode != Activity.RESULT_OK) {
				MktLog.i(TAG, "onActivityResult(Unlink) : canceled ");
			} else {
				String resStr = "Unknown";
				if (data != null) {
					CloudStorageResult result = (CloudStorageResult)data.getParcelableExtra(RESULT_EXTRA_TAG);
					if (result != null) {
						resStr = result.name();
					}
				}
				MktLog.i(TAG, "onActivityResult(Unlink) : " + resStr);
			}
		} else if (requestCode == 2) {
			// nothing to handle for this request
		} else if (requestCode == 3) {
			// Hands the explorer's result code and data to this activity's caller unchanged and
			// closes.
			setResult(resultCode, data);
			finish();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Uses the email first, then the display name, and falls back to defaultLabel when both are
	 * empty or acc is null.
	 */
	private static String getLabelFromAccount(CloudAccount acc, String defaultLabel) {
		String ret = defaultLabel;
		if (acc != null) {
			ret = acc.getEmail();
			if (TextUtils.isEmpty(ret)) {
				ret = acc.getDisplayName();
			}

			if (!TextUtils.isEmpty(ret)) {
				return ret;
			}
		}

		return defaultLabel;
	}

	private static class ItemViewHolder {
		TextView title;
		TextView label;
		ImageView logo;

		CloudStorageItem item;
	}

	/**
	 * One list row. A null account marks a bare storage row used to start linking.
	 */
	private class CloudStorageItem implements Comparable<CloudStorageItem> {
		CloudStorage storage;
		CloudAccount account;
		String defaultLabel;
		boolean testFaxItem;
		CloudStorageItem(CloudStorage storage, CloudAccount account, String defaultLabel) {
			this.storage = storage;
			this.account = account;
			this.defaultLabel = defaultLabel;
		}

		@Override
		public int compareTo(CloudStorageItem another) { // higher display priority first
			int ret = 0;
			if (another != null && another.testFaxItem) {
				ret = -1;
			} else if (storage.getType() != another.storage.getType()) {
				ret = another.storage.getDisplayPriority() - this.storage.getDisplayPriority();
			} else if (account == null) {
				ret = -1;
			} else if (another.account == null) {
				ret = 1;
			} else if (!TextUtils.equals(getLabelFromAccount(account, defaultLabel),
					getLabelFromAccount(another.account, defaultLabel))) {
				ret = 1;
			}

			return ret;
		}
	}

	private static class CloudStorageItemComparator implements Comparator<CloudStorageItem> {
		@Override
		public int compare(CloudStorageItem lhs, CloudStorageItem rhs) {
			int ret = 0;
			// When either side is null, the pair compares as equal.
			if (lhs != null && rhs != null) {
				ret = lhs.compareTo(rhs);
			}

			return ret;
		}
	}

	private class CloudStorageListAdapter extends ArrayAdapter<CloudStorageItem> implements View.OnClickListener {
		private Activity mContext;
		CloudStorageListAdapter(Activity context, int resource, List<CloudStorageItem> objects) {
			super(context, resource, objects);
			mContext = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View ret = convertView;

			// Inflates and wires a row only when there is no recycled view. holder.item is
			// reassigned on every call, so the shared click listener always sees the row's current
			// item.
			if (ret == null) {
				ret = mContext.getLayoutInflater().inflate(R.layout.settings_cloud_storage_list_item, null);
				ItemViewHolder holder = new ItemViewHolder();
				holder.title = (TextView)ret.findViewById(R.id.settings_cloud_storage_item_title);
				holder.label = (TextView)ret.findViewById(R.id.settings_cloud_storage_item_label);
				holder.logo = (ImageView)ret.findViewById(R.id.settings_cloud_storage_item_logo);
				ret.setTag(holder);
				ret.setOnClickListener(this);
			}

			ItemViewHolder holder = (ItemViewHolder)ret.getTag();
			holder.item = getItem(position);

			if (holder.item.testFaxItem) {
				holder.logo.setVisibility(View.INVISIBLE);
				holder.label.setVisibility(View.VISIBLE);
				holder.label.setText("Test");
				holder.title.setText("Fax a Document");
			} else {
				holder.title.setText(holder.item.storage.getDisplayNameId());
				int logoRes = holder.item.storage.getDisplayLogoIdForItem();
				// A logo id of 0 means the storage has no logo. INVISIBLE still keeps the logo's
				// space in the row.
				if (logoRes != 0) {
					holder.logo.setVisibility(View.VISIBLE);
					holder.logo.setImageResource(logoRes);
				} else {
					holder.logo.setVisibility(View.INVISIBLE);
				}

				// A disabled storage shows "Disabled" on both bare and account rows. Otherwise a
				// bare storage row hides the label, and an account row shows its account label.
				if (!holder.item.storage.isEnabled()) {
					holder.label.setVisibility(View.VISIBLE);
					holder.label.setText("Disabled");
				} else if (holder.item.account == null) {
					holder.label.setVisibility(View.GONE);
				} else {
					holder.label.setVisibility(View.VISIBLE);
					holder.label.setText(getLabelFromAccount(holder.item.account, mDefaultLabel));
				}
			}

			return ret;
		}

		@Override
		public void onClick(View v) {
			try {
				ItemViewHolder holder = (ItemViewHolder)v.getTag();
				// Disabled or inactive storages start nothing and only refresh. A bare row starts
				// a link, and an unlinked account starts a relink. In selection mode an account
				// opens the explorer; otherwise it opens the unlink screen.
				if (!holder.item.storage.isEnabled() || !holder.item.storage.isActive()) {
					// nothing to start, only refresh the list
				} else if (holder.item.account == null) {
					// If linking does not report IN_PROGRESS, control falls through to the refresh
					// at the end.
					if (startLink(holder.item.storage)) {
						return;
					}
				} else if (!holder.item.account.isLinked()) { // re-link
					if (BUILD.TRACES_TO_LOGCAT_ENABLED) {
						MktLog.w(TAG, "Account for " + holder.item.storage.getType().name() + " has been unlinked");
					}
					if (startLink(holder.item.storage)) {
						return;
					}
				} else if (mFileSelectionMode) {
					if (BUILD.TRACES_TO_LOGCAT_ENABLED) {
						MktLog.i(TAG, "File selection " + holder.item.storage.getType().name() + " account \"" + getLabelFromAccount(holder.item.account, mDefaultLabel) + "\"");
					}

					try {
						Intent intent = new Intent(mContext, CloudStorageExplorerActivity.class);
						intent.putExtra(ACCOUNT_EXTRA_TAG, holder.item.account.getId());
						startActivityForResult(intent, 3);
					} catch (Throwable th) {
						MktLog.e(TAG, "Start file selection : error : " + th.toString(), th);
					}
					// Returns without refreshing, because the list is rebuilt on resume anyway.
					return;
				} else {
					if (BUILD.TRACES_TO_LOGCAT_ENABLED) {
						MktLog.i(TAG, "Unlink " + holder.item.storage.getType().name() + " account" + "\"" + getLabelFromAccount(holder.item.account, mDefaultLabel) + "\"");
					}
					try {
						Intent intent = new Intent(mContext, SettingsCloudStorageUnlinkAccountActivity.class);
						intent.putExtra(ACCOUNT_EXTRA_TAG, holder.item.account.getId());
						startActivityForResult(intent, 1);
					} catch (Throwable th) {
						MktLog.e(TAG, "Start Unlink Activity : error : " + th.toString(), th);
					}
				}
				// Reached after the disabled or inactive case, a failed link, or starting the
				// unlink screen.
				setAdapter();
			} catch (Throwable th) {
				MktLog.e(TAG, "onClick:error:" + th.toString(), th);
			}
		}

		/** Starts account linking; returns true when linking is in progress. */
		private boolean startLink(CloudStorage storage) {
			MktLog.v(TAG, "Start link for " + storage.getType().name());
			// The 0 matches the request code that onActivityResult handles as a link result.
			CloudStorageResult result = storage.startAccountLink(mContext, 0);
			if (result == CloudStorageResult.IN_PROGRESS) {
				return true;
			}
			MktLog.e(TAG, "startAccountLink failed for " + storage.getType().name() + "; result:" + result.name());
			return false;
		}
	}

}
