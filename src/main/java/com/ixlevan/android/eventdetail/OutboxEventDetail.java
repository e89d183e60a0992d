/*
 * Shows the detail screen for one outbound fax recipient: its send status, its creation time and
 * the recipient's contact data, with a dropdown action to resend. The constructor reads the outbox
 * id, the recipient row id and a multiple-recipients flag from the intent. It then queries the
 * outbox row and the recipient row and caches their columns in fields that the view methods
 * render. Three content observers and a broadcast receiver keep those fields current while the
 * screen is open. onDestroy tears these down and closes both cursors the constructor opened.
 */
package com.ixlevan.android.eventdetail;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.logging.QaLog;
import com.lorsatec.android.restapi.RestApiErrorCodes;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.contacts.ContactPhoneNumber;
import com.ixlevan.android.contacts.ContactUtils;
import com.ixlevan.android.contacts.ExtensionEntryAdapter;
import com.ixlevan.android.contacts.RcAlertDialog;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.faxout.FaxOutAlertDialog;
import com.ixlevan.android.faxout.FaxOutRunnable;
import com.ixlevan.android.faxout.OutBoxProjection;
import com.ixlevan.android.faxout.OutboxSync;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.statistics.FlurryTypes;
import com.ixlevan.android.utils.LabelsUtils;
import com.ixlevan.android.utils.NetworkUtils;
import com.ixlevan.android.utils.RCMThreadPoolUtils;
import com.ixlevan.android.utils.ui.widget.HeaderViewBase;
import com.ixlevan.android.utils.ui.widget.RMenuWindow;
import com.ringcentralapp.android.R;

import java.util.ArrayList;

/**
 * Callers must bind the labels through getDetailBetweenView before updateDetailHeader or
 * updateSendStatus can write to them, and the Context must be an Activity because the dropdown
 * listener casts it to get the window.
 */
public class OutboxEventDetail extends EventDetailBase
{

    private static final String TAG = "[RC]OutboxEventDetail";
    
    private Context mContext;
    private RMenuWindow.DropdownMenu mDropdownMenu;
    private TextView mTvBlockStatus;
    private TextView mTvSendStatus;
    private TextView mTvCreateTime;
    private ImageButton mIBRetrySend;
    /**
     * When true, bindContactInfo resyncs the recipient record before reading it; the phone
     * observer clears it after refreshing from the cursor, and each bind sets it back to true.
     */
    private boolean mNeedSync = true;
    
    /**
     * The _id of the recipient row in the outbox_to_phone table; it stays -1 when the intent has
     * no such extra, and the recipient query then matches "_id = -1".
     */
    private int mPhoneIndex = -1;
    /**
     * Stays null when the intent lacks the extra; retrySendingFax does nothing but the network
     * check while this is empty, and the receiver never matches a null id.
     */
    private String mOutboxID = null;
    private String mPhoneNumber = null;
    
    /**
     * Raw SEND_STATUS value (or one set by the receiver); updateSendStatus maps it to a label.
     */
    private int mSendStatus;
    private int mErrorCode;
    private long mCreateTime;
    private boolean mHasContact;
    private boolean mIsPersonal;

    private long mPhoneID;
    private long mContactID;
    
    /**
     * Starts true, so isKnownContact and isCompanyContact return false until bindContactInfo
     * resolves a contact.
     */
    private boolean mIsUnknown  = true;
    private boolean mMultipleRecipients = false;
    
    /**
     * Both cursors stay open for the object's lifetime so the observers can requery them, and
     * onDestroy closes them.
     */
    private Cursor mPhoneCursor = null;
    private Cursor mOutboxCursor = null;
    private ArrayList<RMenuWindow.DropdownMenu.TopMenuItem> mTopMenuList;
    
    /**
     * The info last returned by bindContactInfo; its extension cursor is closed when a newer bind
     * replaces it.
     */
    private EventDetailUtils.EventDetailContactInfo mContactInfo = null;
    
    private SendStatusChangedReceiver mBroadcastReceiver = null;
    
    @Override
    public void onPause()
    {
        // Hides the dropdown so it is not left open while the screen is paused.
        if (mDropdownMenu != null)
        {
            mDropdownMenu.hideMenu();
        }
    }

    @Override
    public void onDestroy()
    {

        if (mOutBoxObserver != null)
        {
            // Each unregister has its own catch so that a failure on one observer does not stop
            // the rest of the cleanup.
            try
            {
                mContext.getContentResolver().unregisterContentObserver(mOutBoxObserver);
            }
            catch (Throwable e)
            {
                MktLog.e(TAG, "unregister OutBox ContentObserver " + e.toString());
            }
        }
        if (mPhoneObserver != null)
        {
            try
            {
                mContext.getContentResolver().unregisterContentObserver(mPhoneObserver);
            }
            catch (Throwable e)
            {
                MktLog.e(TAG, "unregister Phone ContentObserver " + e.toString());
            }
        }
        if (mExtensionObserver != null)
        {
            try
            {
                mContext.getContentResolver().unregisterContentObserver(mExtensionObserver);
            }
            catch (Throwable e)
            {
                MktLog.e(TAG, "unregister Extension ContentObserver " + e.toString());
            }
        }
        // Null when initObserver threw before it created the receiver.
        if (mBroadcastReceiver != null)
        {
            mContext.unregisterReceiver(mBroadcastReceiver);
        }
        if (mPhoneCursor != null && !mPhoneCursor.isClosed())
        {
            mPhoneCursor.close();
        }
        if (mOutboxCursor != null && !mOutboxCursor.isClosed())
        {
            mOutboxCursor.close();
        }
    }
    
    public OutboxEventDetail(Context context, Intent intent)
    {
        // The order of these calls matters. initFromIntent supplies the ids that both queries use,
        // and initToPhone must open mPhoneCursor before initObserver registers an observer on it.
        mContext = context;
        mDropdownMenu = new RMenuWindow.DropdownMenu(mContext);
        // Assumes a contact until the recipient row says otherwise; if no row is found, the value
        // stays true.
        mHasContact = true;
        initFromIntent(intent);
        initOutboxData();
        initToPhone();
        initObserver();
    }
    
    @Override
    public void getDetailBetweenView(View infoView)
    {
        // Reuses the shared layout: the send status goes into the label with id
        // blocked_number_label and the creation time into the one with id location, while the
        // block-state label is hidden until getBlockStateLabel asks for it.
        mTvBlockStatus = (TextView)infoView.findViewById(R.id.between_information);
        mTvSendStatus = (TextView)infoView.findViewById(R.id.blocked_number_label);
        mTvCreateTime = (TextView)infoView.findViewById(R.id.location);
        mTvBlockStatus.setVisibility(View.GONE);
        mTvSendStatus.setVisibility(View.VISIBLE);
        mTvCreateTime.setVisibility(View.VISIBLE);
        
        TextView mBetweenInfo = (TextView)infoView.findViewById(R.id.between_information_title);
        mBetweenInfo.setVisibility(View.GONE);
        mBetweenInfo.setVisibility(View.GONE);
        
        updateDetailHeader();
        updateSendStatus();
        
    }
    
    @Override
    public boolean isCompanyContact()
    {
        // True only for a resolved contact that is not personal; before the first bind, mIsUnknown
        // is true, so this returns false.
        return !mIsPersonal && !mIsUnknown;
    }

    @Override
    public void updateDetailHeader()
    {
        // Date label and time label joined by two spaces, taken from CREATED or from the time set
        // on the last retry.
        mTvCreateTime.setText(LabelsUtils.getDateLabel(mCreateTime) + "  " + LabelsUtils.getTimeLabel(mCreateTime));
    }

    @Override
    public TextView getBlockStateLabel()
    {
        // Makes the label visible again, because getDetailBetweenView hid it.
        mTvBlockStatus.setVisibility(View.VISIBLE);
        return mTvBlockStatus;
    }

    @Override
    public void setHeaderViewBase(HeaderViewBase header)
    {
        super.setHeaderViewBase(header);
        if (header != null)
        {
            // Keeps the header's right image button so updateSendStatus can show it only for a
            // failed send. The header's text button is hidden and its image shown.
            mIBRetrySend = header.getRightImageButton();
            header.setRightVisibility(View.GONE);
            header.setRightImageVisibility(View.VISIBLE);
            setDropdownMenuOnDropdownClickListener();
        }
    }

    @Override
    public void onRightButtonClicked()
    {
        showDropMenu();
        
    }

    @Override
    public boolean isKnownContact()
    {
        return !mIsUnknown;
    }
    
    /**
     * Resolves the recipient into display info: a personal contact by phone id, a company contact
     * by contact id plus its extension entries, or else a bare entry named by the number's local
     * canonical form.
     */
    @Override
    public EventDetailUtils.EventDetailContactInfo bindContactInfo()
    {
        if(mNeedSync)
        {
            // Refreshes the recipient record first unless the phone observer has just reread it.
            OutboxSync.syncSinglePhoneRecord(mContext, mPhoneIndex);
        }
        EventDetailUtils.EventDetailContactInfo contactInfo;
        if(mHasContact)
        {
            mIsUnknown = false;
            if(mIsPersonal)
            {
                // Personal contacts look up by mPhoneID; company contacts use mContactID, which
                // updateContactInfo has already set to mPhoneID when the stored contact id is zero
                // or less.
                contactInfo = EventDetailUtils.bindPersonalContact(mContext,mPhoneID,mPhoneNumber);
            }else
            {
                contactInfo = EventDetailUtils.bindCompanyContact(mContext,mContactID,mPhoneNumber);
                if(contactInfo != null)
                {
                    // Builds the extensions Uri under the current mailbox and this contact,
                    // queries it and groups the rows into sections. Each company bind opens a new
                    // cursor, and the next bind closes it.
                    contactInfo.extUri = UriHelper.getUri("extensions",
                            CurrentUserSettings.getSettings(mContext).getCurrentMailboxId(), contactInfo.contactID);
                    contactInfo.extCursor = mContext.getContentResolver().query(contactInfo.extUri, ExtensionEntryAdapter.EXTENSION_PROJECTION, null,null, null);
                    contactInfo.sections = new SparseArray<>();
                    ContactUtils.buildEntries(mContext, contactInfo.extCursor, contactInfo.sections);
                }
            }

        }else
        {
            mIsUnknown = true;
            contactInfo = new EventDetailUtils.EventDetailContactInfo();
            ContactPhoneNumber contactphoneNumber = new ContactPhoneNumber(mPhoneNumber);
            contactInfo.displayName =contactphoneNumber.getLocalCanonical();
        }
        // Also covers a personal or company lookup that returned null, so the caller always gets a
        // non-null info with at least a display name.
        if(!mHasContact || contactInfo == null)
        {
            mIsUnknown = true;
            contactInfo = new EventDetailUtils.EventDetailContactInfo();
            ContactPhoneNumber contactphoneNumber = new ContactPhoneNumber(mPhoneNumber);
            contactInfo.displayName =contactphoneNumber.getLocalCanonical();
        }
        // The outbox number overrides whatever number the lookup returned.
        contactInfo.phoneNumber = mPhoneNumber;
        // Closes the extension cursor of the info being replaced so repeated binds do not leave
        // cursors open.
        if(mContactInfo != null && mContactInfo.extCursor != null && !mContactInfo.extCursor.isClosed())
        {
            mContactInfo.extCursor.close();
        }
        mContactInfo = contactInfo;
        mNeedSync = true;
        return mContactInfo;
    }
    
    /**
     * Registered on the extensions Uri with descendants, so any extension change under the mailbox
     * arrives here. Only company contacts resync, since only they carry extension data.
     */
    private final ContentObserver mExtensionObserver = new ContentObserver(new Handler())
    {
        @Override
        public boolean deliverSelfNotifications()
        {
            // Also delivers changes made through this same observer's notifications.
            return true;
        }

        @Override
        public void onChange(boolean selfChange)
        {
            super.onChange(selfChange);
            if (!mIsPersonal)
            {
                OutboxSync.syncSinglePhoneRecord(mContext, mPhoneIndex);
            }
        }
    };
    
    /**
     * Registered on mPhoneCursor itself. On a change it requeries the row, rereads the contact
     * fields, clears mNeedSync and tells the listener so the screen can rebind.
     */
    private final ContentObserver mPhoneObserver = new ContentObserver(new Handler())
    {
        @Override
        public boolean deliverSelfNotifications()
        {
            return true;
        }

        @Override
        public void onChange(boolean selfChange)
        {
            // After onDestroy has closed the cursor, late notifications are ignored here.
            if(mPhoneCursor == null || mPhoneCursor.isClosed())
            {
                return;
            }
            try
            {
                mPhoneCursor.requery();
                if(mPhoneCursor.moveToFirst())
                {
                    updateContactInfo();
                    mNeedSync = false;
                    if(mOnContactChangedListener != null)
                    {
                        mOnContactChangedListener.onContactInfoChanged();
                    }
                }
            }catch (Throwable t){
                QaLog.e(TAG, "onChange() error: " + t.getMessage());
            }
            
        }
    };
    
    /**
     * Registered on the outbox Uri without descendants. Any change requeries this outbox row and
     * redraws the status label, but not the time label.
     */
    private final ContentObserver mOutBoxObserver = new ContentObserver(new Handler())
    {
        @Override
        public boolean deliverSelfNotifications()
        {
            return true;
        }

        @Override
        public void onChange(boolean selfChange)
        {
            if(mOutboxCursor == null ||mOutboxCursor.isClosed())
            {
                return;
            }
            try{
                mOutboxCursor.requery();
                if(mOutboxCursor.moveToFirst())
                {
                    updateOutboxInfo();
                    updateSendStatus();
                }
            }catch (Throwable t){
                QaLog.e(TAG, "onChange() error: " + t.getMessage());
            }

        }
    };
    
    
    /**
     * Every registration is in one try, so if one step throws (for example a null mPhoneCursor),
     * the later observers and the receiver are not registered.
     */
    private void initObserver()
    {
        try
        {
            long mailboxId = CurrentUserSettings.getSettings(mContext).getCurrentMailboxId();
            Uri uri = UriHelper.getUri("outbox",mailboxId);
            // false: only notifications on this exact outbox Uri are delivered, not on Uris below
            // it.
            mContext.getContentResolver().registerContentObserver(uri, false,mOutBoxObserver);
            mPhoneCursor.registerContentObserver(mPhoneObserver);
            Uri extUri = UriHelper.getMessageUri("extensions", mailboxId);
            // true: changes on any Uri below the mailbox's extensions Uri are delivered too.
            mContext.getContentResolver().registerContentObserver(extUri, true,mExtensionObserver);
            
            mBroadcastReceiver = new SendStatusChangedReceiver();
            // The receiver is registered on the given Context, and onDestroy unregisters it from
            // that same Context.
            mContext.registerReceiver(mBroadcastReceiver,
                    new IntentFilter("com.ringcentralapp.android.intent.action.ACTION_SEND_FAX_DONE"));
        }
        catch (Exception e)
        {
            MktLog.e(TAG, "initObserver() : " + e.getMessage());
        }
    }

    private void initFromIntent(Intent intent)
    {
        // Each extra is read only when present, so missing ones keep their field defaults.
        if(intent.hasExtra("com.ringcentralapp.android.intent.extra.FAX_OUT_OUTBOX_ID"))
        {
            mOutboxID = intent.getStringExtra("com.ringcentralapp.android.intent.extra.FAX_OUT_OUTBOX_ID");
        }
        if(intent.hasExtra("com.ringcentralapp.android.intent.extra.OUT_OUTBOX_PHONE_ID"))
        {
            mPhoneIndex = intent.getIntExtra("com.ringcentralapp.android.intent.extra.OUT_OUTBOX_PHONE_ID",-1);
        }
        if (intent.hasExtra("com.ringcentralapp.android.intent.extra.OUT_OUTBOX_MULTIPLE_RECIPIENTS"))
        {
            mMultipleRecipients = intent.getBooleanExtra("com.ringcentralapp.android.intent.extra.OUT_OUTBOX_MULTIPLE_RECIPIENTS", false);
        }
    }
    
    private void initOutboxData()
    {
        final long currentMailboxId = CurrentUserSettings.getSettings(mContext).getCurrentMailboxId();
        Uri outboxUri = UriHelper.getUri("outbox", currentMailboxId);
        try
        {
            // The column order here must match the indexes 0, 1 and 2 read in updateOutboxInfo. If
            // no row matches, mSendStatus stays 0, and updateSendStatus shows pending because 0 is
            // below 4.
            mOutboxCursor = mContext.getContentResolver().query(outboxUri, new String[]{"SEND_STATUS", "ERROR_CODE", "CREATED"}, "OUTBOX_ID = ? "
                            , new String[]{mOutboxID}, null);

            if (mOutboxCursor != null && mOutboxCursor.moveToFirst())
            {
                updateOutboxInfo();
            }
        }
        catch (Throwable t)
        {
            MktLog.e(TAG, " get outbox cursor by outboxID " + t.toString());
        }
    }
    
    private void initToPhone()
    {
        final long currentMailboxId = CurrentUserSettings.getSettings(mContext).getCurrentMailboxId();
        Uri phoneUri = UriHelper.getUri("outbox_to_phone", currentMailboxId);
        try
        {
            // Selects the single recipient row by its _id; for example, mPhoneIndex 12 becomes the
            // selection argument "12".
            mPhoneCursor = mContext.getContentResolver().query(phoneUri, OutBoxProjection.TO_PHONE_SUMMARY_PROJECTION, "_id = ? "
                                , new String[]{String.valueOf(mPhoneIndex)}, null);
            if (mPhoneCursor != null && mPhoneCursor.moveToFirst())
            {
                updateContactInfo();
            }
        }
        catch (Throwable t)
        {
            MktLog.e(TAG, " get outbox cursor by outboxID " + t.toString());
        }
    }
    
    /**
     * Values below 4 show the pending text and 7 the success text; the retry button is hidden for
     * both. Value 4 shows the failed text followed by a reason and makes the button visible. Any
     * other value leaves the label empty and the button untouched.
     */
    private void updateSendStatus()
    {
        String status = "";
        if(mSendStatus < 4)
        {
            status = mContext.getString(R.string.outbox_event_detail_pending);
            if(mIBRetrySend != null)
            {
                mIBRetrySend.setVisibility(View.INVISIBLE);
            }
        }else if(mSendStatus == 7)
        {
            status = mContext.getString(R.string.outbox_event_detail_success);
            if(mIBRetrySend != null)
            {
                mIBRetrySend.setVisibility(View.INVISIBLE);
            }
        }else if(mSendStatus == 4)
        {
            status = mContext.getString(R.string.outbox_event_detail_failed);
            
            if(mIBRetrySend != null)
            {
                mIBRetrySend.setVisibility(View.VISIBLE);
            }
            
            status+=" ";
            // For example, status 4 with a network-error code gives "failed" plus a space and the
            // network text. Code -102 gives the app-exit text, and any other code, including 0,
            // gives the server text.
            if(mErrorCode == RestApiErrorCodes.NETWORK_NOT_AVAILABLE || mErrorCode == RestApiErrorCodes.AIRPLANE_MODE || mErrorCode == RestApiErrorCodes.NETWORK_ERROR)
            {
                status+=mContext.getString(R.string.outbox_event_detail_network_error);
            }else if(mErrorCode == -102)
            {
                status+=mContext.getString(R.string.outbox_event_detail_app_exit);
            }else
            {
                status+=mContext.getString(R.string.outbox_event_detail_server_error);
            }

        }
        mTvSendStatus.setText(status);
    }
    
    private void updateContactInfo()
    {
        try{
            // column positions within TO_PHONE_SUMMARY_PROJECTION
            mPhoneID = mPhoneCursor.getLong(6);
            mContactID = mPhoneCursor.getLong(2);
            mHasContact =  mPhoneCursor.getInt(9) == 1;
            mIsPersonal = mPhoneCursor.getInt(10) == 1;
            mPhoneNumber = mPhoneCursor.getString(5);
            // For example, a contact id of 0 with phone id 35 sets mContactID to 35, which
            // bindCompanyContact then receives.
            if(mContactID <= 0)
            {
                mContactID = mPhoneID;
            }
        }catch (Throwable t)
        {
            MktLog.e(TAG, " get outbox to phone cursor by outboxID " + t.toString());
        }
    }
    
    private void updateOutboxInfo()
    {
        try{
            // Indexes follow the projection built in initOutboxData: SEND_STATUS, ERROR_CODE,
            // CREATED.
            mSendStatus =  mOutboxCursor.getInt(0);
            mErrorCode = mOutboxCursor.getInt(1);
            mCreateTime = mOutboxCursor.getLong(2);
        }catch (Throwable t)
        {
            MktLog.e(TAG, " get outbox to phone cursor by outboxID " + t.toString());
        }
    }
    
    private void showDropMenu()
    {
        // Rebuilt on every open with one retry item, so the list is never empty when it reaches
        // the menu.
        mTopMenuList = new ArrayList<RMenuWindow.DropdownMenu.TopMenuItem>();
        mTopMenuList.add(new RMenuWindow.DropdownMenu.TopMenuItem(mContext
                .getString(R.string.messageview_menu_retry),
                R.id.rc_documents_retry));

        if (mTopMenuList != null && !mTopMenuList.isEmpty())
        {
            mDropdownMenu.setDropdownList(mTopMenuList);
            mDropdownMenu.show();
        }
    }
    
    private void showNoNetworkDialog()
    {
        // The OK button only closes the dialog.
        RcAlertDialog.getBuilder(mContext).setIcon(R.drawable.symbol_exclamation)
                .setTitle(R.string.faxout_no_network_dialog_title)
                .setMessage(R.string.faxout_resend_no_network_dialog_message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                    }
                }).create().show();
    }
    
    private void setDropdownMenuOnDropdownClickListener()
    {
        
        mDropdownMenu.setOnDropdownClickListener(((Activity)mContext).getWindow(),
                new RMenuWindow.DropdownMenu.OnDropdownClickListener() {

                    @Override
                    public void onDropdownClick(RMenuWindow.DropdownMenu dropdown,
                            int selected)
                    {
                        switch (selected)
                        {
                            case R.id.rc_documents_retry:
                                // Checks the network here, so an offline tap shows the dialog and
                                // never opens the multiple-recipients confirmation.
                                boolean isNetworkAvailable = NetworkUtils
                                        .isRCAvaliable(mContext);
                                if (!isNetworkAvailable)
                                {
                                    showNoNetworkDialog();
                                }
                                else
                                {
                                    FlurryTypes
                                            .onEvent("Outbox Retry Sending");

                                    // With several recipients, the user must confirm in a dialog
                                    // first, and the resend runs only from its positive button.
                                    if (mMultipleRecipients)
                                    {
                                        FaxOutAlertDialog.showFaxWithMultipleRecipientsResendDialog(mContext,
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        dialog.dismiss();
                                                        retrySendingFax();
                                                    }
                                                });
                                    }
                                    else
                                    {
                                        retrySendingFax();
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    }
                });
    }
    
    private void updateTime()
    {
        // The retry counts as a new creation, so CREATED is written as the current time.
        mCreateTime = System.currentTimeMillis();
    }
    
    private void retrySendingFax()
    {
        // Checked again because the confirmation dialog may have waited while the network dropped.
        boolean isNetworkAvailable = NetworkUtils.isRCAvaliable(mContext);
        if (!isNetworkAvailable)
        {
            showNoNetworkDialog();
        }
        else if (!TextUtils.isEmpty(mOutboxID))
        {
            Toast.makeText(mContext, R.string.faxout_resending_in_progress,
                    Toast.LENGTH_LONG).show();
            updateTime();
            ContentValues values = new ContentValues();
            // Status 2 is below 4, so once the outbox observer requeries, the label shows pending.
            // IS_SEND_NOTIFICATION is reset, and CREATED gets the new time.
            values.put("SEND_STATUS", 2);
            values.put("IS_SEND_NOTIFICATION", 0);
            values.put("CREATED", mCreateTime);
            String whereStr = "OUTBOX_ID = ? ";
            // The update goes through the application context and the settings of the current
            // mailbox, so it touches only rows under that mailbox whose OUTBOX_ID matches.
            IxleVanApp
                    .getContextRC()
                    .getContentResolver()
                    .update(UriHelper.getUri("outbox",CurrentUserSettings.getSettings().getCurrentMailboxId()), values,
                            whereStr, new String[] { mOutboxID });
            // The resend runs on the shared thread pool, away from the calling thread, after the
            // row is marked pending.
            FaxOutRunnable faxOutRunnable = new FaxOutRunnable(
                        mOutboxID, "Retry Sending Fax in Outbox");
            RCMThreadPoolUtils.execute(faxOutRunnable);
            // Sent after the resend is queued, so any receiver of this action runs after the
            // status update.
            mContext.sendBroadcast(new Intent("com.ringcentralapp.android.intent.action.ACTION_SEND_FAX_TO_FINISH"));
        }
    }
    
    @Override
    public void orientationChanged()
    {
        mDropdownMenu.orientationChanged();
    }
    
    /**
     * Handles send-finished broadcasts for this outbox only. It sets the status fields directly
     * without a database read: success sets 7, which shows success, and anything else sets 4 with
     * the broadcast error code, defaulting to 0 and so to the server text.
     */
    private class SendStatusChangedReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent != null)
            {
                String id = intent.getStringExtra("com.ringcentralapp.android.intent.extra.EXTRA_FAXOUT_OUTBOX_ID");
                // Broadcasts for other outbox ids, or with no id, are ignored.
                if (!TextUtils.isEmpty(id) && id.equals(mOutboxID))
                {
                    boolean success = intent.getBooleanExtra("com.ringcentralapp.android.intent.extra.EXTRA_MSGAPI_SUCCESS", false);
                    int errorCode = intent.getIntExtra("com.ringcentralapp.android.intent.extra.EXTRA_MSGAPI_ERROR_CODE", 0);
                    if (success)
                    {
                        mSendStatus = 7;
                    }else
                    {
                        mSendStatus = 4;
                    }
                    mErrorCode = errorCode;
                    updateSendStatus();
                    
                }
            }
        }
    }

    /**
     * Left empty, so this screen keeps the display name label as it is after an update.
     */
    @Override
    public void setNameAfterUpdate(TextView mTvDisplayName)
    {
    }
}
