/*
 * Composes an outgoing fax from recipients typed into an expandable contact field, documents
 * attached through other screens or intent extras, and a chosen cover page with an optional note.
 * Typed text is looked up through the contact search provider. Fuzzy suggestions and exact matches
 * are queried off the UI thread and handed back through EditContactHandler, which either fills the
 * field or shows or hides the suggestion list. Sending and draft saving share
 * startToSaveAsDraftOrSendFax: it first turns pending typed text into a contact on the calling
 * thread, then persists through FaxOutDAO on a worker and posts back to mHandler to show a toast
 * or launch the send. onDestroy saves a draft whenever mIsOnlySave is still set, so only a started
 * send or a cleared flag prevents it. Soft-keyboard state is tracked in mIsKeyBoardShow and drives
 * how back presses and touches are handled.
 */
package com.ixlevan.android.faxout;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewConfigurationCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsatec.android.activity.SwipeBackActivity;
import com.lorsatec.android.i18n.I18nHelper;
import com.lorsatec.android.i18n.I18nResources;
import com.lorsatec.android.i18n.Language;
import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.utils.Compatibility;
import com.ixlevan.android.api.Utils;
import com.ixlevan.android.contacts.ContactPhoneNumber;
import com.ixlevan.android.contacts.ContactSelectorActivity;
import com.ixlevan.android.contacts.RcAlertDialog;
import com.ixlevan.android.encryption.AsyncFilesEncryptor;
import com.ixlevan.android.logs.ActivityDismissLog;
import com.ixlevan.android.messages.MessageValidator;
import com.ixlevan.android.phoneparser.PhoneNumber;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.ringout.SpecialNumberCacheList;
import com.ixlevan.android.statistics.FlurryTypes;
import com.ixlevan.android.utils.DeviceUtils;
import com.ixlevan.android.utils.FileUtils;
import com.ixlevan.android.utils.NetworkUtils;
import com.ixlevan.android.utils.PhoneUtils;
import com.ixlevan.android.utils.RCMThreadPoolUtils;
import com.ixlevan.android.utils.UserInfo;
import com.ixlevan.android.utils.ui.widget.ExpandableEditText;
import com.ixlevan.android.utils.ui.widget.ExpandableEditTextContact;
import com.ixlevan.android.utils.ui.widget.HeaderViewBase;
import com.ixlevan.android.utils.ui.widget.InputMethodImageView;
import com.ixlevan.android.utils.ui.widget.RCMListView;
import com.ixlevan.android.utils.ui.widget.RCMSlidingDrawer;
import com.ringcentralapp.android.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import me.imid.swipebacklayout.lib.SwipeBackLayout;

import org.apache.commons.lang.StringUtils;

/**
 * The activity is itself the callback for the contact field, the documents adapter's selection
 * events, the header buttons and the sliding drawer, so all of those events arrive as methods of
 * this class.
 */
public class FaxOutMainActivity extends SwipeBackActivity implements
        View.OnFocusChangeListener, FaxOutDocumentsAdapter.DocumentSelectedForDeleteListener,
        ExpandableEditText.OnAfterShowAllItemsListener, ExpandableEditText.OnClickNextListener,
        ExpandableEditText.OnContactEditClickListener, ExpandableEditText.OnDispatchKeyBackListener,
        HeaderViewBase.HeaderButtons, RCMSlidingDrawer.OnOpenOrCloseMenuListener {
    /**
     * Holds the activity only through a weak reference, so queued search results do not keep a
     * finished activity reachable; a message that arrives after the activity is collected is
     * dropped. It runs on the thread that created it, which is the UI thread in onCreate.
     */
    protected static class EditContactHandler extends Handler {
        private final WeakReference<FaxOutMainActivity> mActivityRef;

        public EditContactHandler(FaxOutMainActivity activity) {
            mActivityRef = new WeakReference<FaxOutMainActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            FaxOutMainActivity activity = mActivityRef.get();
            if (activity != null) {
                // what 1 carries an exact-search result from VerifyContactRunnable; what 2 carries
                // a fuzzy-search cursor from ContactSelectAdapter.runQueryOnBackgroundThread.
                switch (msg.what) {
                    case 1:
                        FaxOutMainActivity.MessageStruct msgStruct = (FaxOutMainActivity.MessageStruct) msg.obj;
                        // getContactFromSearch closes the cursor once it has read it. When the
                        // search found no row, the contact is built from the text still in the
                        // field.
                        activity.editContactArea.setContact(activity.getContactFromSearch(msgStruct.mSearchCursor));
                        break;
                    case 2:
                        final Cursor cursor = (Cursor) msg.obj;
                        // A null, closed or empty cursor hides the suggestions and brings back the
                        // main content. Otherwise the list is shown and the adapter takes the
                        // cursor; CursorAdapter.changeCursor closes the cursor it held before.
                        if (cursor == null || cursor.isClosed() || cursor.getCount() <= 0) {
                            activity.setListViewVisibility(false);
                        } else {
                            activity.setListViewVisibility(true);
                            activity.mAdapter.changeCursor(cursor);
                        }
                        break;
                }

            }
        }
    }

    /**
     * Wraps the exact-search cursor so it can travel as Message.obj from the worker thread to
     * EditContactHandler.
     */
    private class MessageStruct {
        Cursor mSearchCursor;

        public MessageStruct(Cursor cursor, String textValue) {
            this.mSearchCursor = cursor;
        }
    }

    /**
     * Runs one exact search (no extension) for the text captured at construction, so edits made
     * while the query runs do not change what is looked up. The cursor is posted as what 1, and
     * the handler resolves it into a contact on the UI thread.
     */
    private class VerifyContactRunnable implements Runnable {
        private String mTextValue;

        public VerifyContactRunnable(String textValue) {
            this.mTextValue = textValue;
        }

        public void run() {
            Cursor cursor = getContentResolver().query(UriHelper.getSearchUri("exact_search_no_ext"),
                    null, mTextValue, null, null);
            FaxOutMainActivity.MessageStruct msgStuct = new FaxOutMainActivity.MessageStruct(cursor, mTextValue);
            Message msg = mEditContactHandler.obtainMessage(1, msgStuct);
            mEditContactHandler.sendMessage(msg);
        }
    }

    /**
     * Backs the suggestion list under the recipient field. It starts with no cursor and gets rows
     * only through filtering, which afterTextChanged and onContactEditClick start.
     */
    class ContactSelectAdapter extends ResourceCursorAdapter {
        public ContactSelectAdapter(Context context) {
            super(context, R.layout.quick_search_contact_item, null);
        }

        @Override
        public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
            // The query uses the field's current text, not the filter constraint. The same cursor
            // is also posted as what 2 so the handler can show or hide the list by row count,
            // because the filter result alone does not change visibility.
            Cursor cursor = getContentResolver().query(UriHelper.getSearchUri("fuzzy_search_no_ext"), null,
                    editContactArea.getText(), null, null);
            Message msg = mEditContactHandler.obtainMessage(2, cursor);
            mEditContactHandler.sendMessage(msg);
            return cursor;
        }

        /**
         * Row view holder, so bindView never has to look the child views up again.
         */
        private class ContactSelectItemCache {
            public TextView nameView;

            public TextView typeView;

            public TextView numberView;
        }

        /**
         * Called only for rows that have no recycled view; the three TextViews are cached in the
         * view's tag for bindView.
         */
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View view = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                    R.layout.quick_search_contact_item, parent, false);
            ContactSelectItemCache cache = new ContactSelectItemCache();
            cache.nameView = (TextView) view.findViewById(R.id.contac_namet);
            cache.typeView = (TextView) view.findViewById(R.id.phone_type);
            cache.numberView = (TextView) view.findViewById(R.id.phone_number);
            view.setTag(cache);
            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ContactSelectItemCache cache = (ContactSelectItemCache) view.getTag();
            // Columns are read by index (1 name, 2 number, 3 phone type), so this depends on the
            // projection of the search URI. Numbers that are not short are shown in local
            // canonical form; short numbers are shown as stored.
            String number = cursor.getString(2);
            if (!TextUtils.isEmpty(number)) {
                ContactPhoneNumber cpn = new ContactPhoneNumber(number);
                if (!cpn.isShortNumber())
                    number = cpn.getLocalCanonical();
            }
            cache.nameView.setText(cursor.getString(1));
            String phoneType = cursor.getString(3);
            // Column 3 must be non-null here. Surrounding spaces and one trailing colon are
            // removed, so a stored type of "Mobile: " is shown as "Mobile".
            phoneType = phoneType.trim();
            if (phoneType.endsWith(":"))
                phoneType = phoneType.substring(0, phoneType.length() - 1);
            cache.typeView.setText(phoneType);
            cache.numberView.setText(number);
        }

        @Override
        public void changeCursor(Cursor cursor) {
            super.changeCursor(cursor);
        }
    }

    public static int DIRECT_CREATE_MESSGE_MODE = 1;
    public static int CREATE_MESSAGE_FROM_THREAD_MODE = 2;
    /**
     * Request codes that onActivityResult tells apart: 0 for the contact picker, 1 for the
     * document source screen, 3 for the cover page screen. RESULT_CODE_FAX_OUT is the result code
     * the document screen must return for its document to be added.
     */
    private final static int REQUEST_CODE_FAX_OUT = 1;
    private final static int RESULT_CODE_FAX_OUT = 0x1;
    private final static int RESULT_FOR_CONTACT_SEARCH = 0;
    private final static int RESULT_FOR_COVER_PAGE = 3;

    /**
     * The two values of mIsKeyBoardShow: NotFromSpecial means the keyboard is treated as hidden,
     * FromListed means it is treated as shown.
     */
    private static final int NotFromSpecial = 0;
    private static final int FromListed = 1;

    /**
     * Message codes that the save/send worker posts to mHandler.
     */
    private static final int MSG_SAVE_FAX_AS_DRAFT = 0x01;
    private static final int MSG_SEND_FAX = 0x02;
    private static final String TAG = "[RC]FaxOutMainActivity";

    private ViewGroup mCoverPagePanel;
    private TextView mSelectCoverPageView;
    private ListView mContactListView;
    private ExpandableEditText editContactArea;

    private ContactSelectAdapter mAdapter;
    private SwipeBackLayout mSwipeBackLayout;
    private InputMethodManager mInputMethodManager;
    private LinearLayout mFaxOutContentLayout;
    private TextView mAddDocumentsTextView;
    private RCMListView mDocumentsListView;
    private ImageButton mAddFilesButton;
    private ImageButton mEditFilesButton;
    private ViewGroup mDeleteButtonsLayout;
    private FaxOutDocumentsAdapter mDocumentsAdapter;

    /**
     * Holds the cover page choices; mCoverPageIndex indexes into it, and the note goes with the
     * cover page. An empty note and the default index together mean the cover page is unchanged
     * (see isCoverPageChange).
     */
    private CoverPageConfig mCoverPageConfig;
    private String mCoverPageNote = "";

    /**
     * Set only from the intent that created the activity and passed on to FaxOutRunnable when
     * sending.
     */
    private String mActivityFrom = "";
    private String mAttId;
    /**
     * Outbox id of the draft being edited; once a save returns a new outbox id, this old record is
     * deleted.
     */
    private String mOutboxId;
    /**
     * Set when the screen was opened from a draft; an emptied draft is then deleted instead of
     * saved.
     */
    private boolean mIsFromDraft = false;
    /**
     * Set by a scheme launch to lengthen the delay before the keyboard appears on the next resume;
     * cleared after that resume.
     */
    private boolean mIsFromScheme = false;
    /**
     * While true, onDestroy saves the screen as a draft. sendFax clears it before a send starts,
     * and onResume sets it again.
     */
    private boolean mIsOnlySave = true;
    private int mCoverPageIndex;
    private HeaderViewBase header;

    /**
     * Kept so onPause can dismiss it and apply its default choice.
     */
    private AlertDialog coverPageConflictDialog = null;
    private Language appLang = null;

    /**
     * The documents shown in the list. Every FaxOutDocumentsAdapter built here wraps this same
     * list, so changes to it appear after notifyDataSetChanged or after a new adapter is set.
     */
    private ArrayList<DocumentItem> mDocumentList;
    /**
     * Refilled from the recipient field on every save or send and handed to FaxoutArgs.
     */
    private ArrayList<ExpandableEditTextContact> mContactList;

    /**
     * Starts as FromListed, so the keyboard counts as shown until hideKeyboard or the layout
     * listener says otherwise.
     */
    private int mIsKeyBoardShow = FromListed;

    /**
     * Posts the delayed contact-picker launch; it is set to null in onDestroy.
     */
    private Handler hideKeyboardHandler = new Handler();

    private InputMethodImageView mTransparent;
    private boolean isInEdit = false;
    private View mItemContiner;
    private ScrollView mToScrollView;
    /**
     * Created at the end of onCreate; search results can only be delivered after that.
     */
    protected Handler mEditContactHandler;

    /**
     * Display metrics, filled lazily by getDM.
     */
    private DisplayMetrics mDM = null;

    /**
     * Views and adapters are created before initFromIntent runs, because restoring a draft or
     * attachment calls into mDocumentsAdapter, mDocumentsListView and editContactArea. The
     * leftover temp draft update and listener wiring follow.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.faxout_general_layout);
        onlySwipeLeftEdgeFeature();
        mSwipeBackLayout = getSwipeBackLayout();
        mSwipeBackLayout.addView(LayoutInflater.from(this).inflate(
                R.layout.faxout_general_layout, null));
        mCoverPagePanel = (ViewGroup) findViewById(R.id.cover_page_layout);

        editContactArea = (ExpandableEditText) findViewById(R.id.edit_contact_area);
        editContactArea.setOnContactEditClickListener(this);
        editContactArea.setFocusChangedListener(this);
        editContactArea.setOnClickNextListener(this);
        editContactArea.setOnDispatchKeyBackListener(this);
        editContactArea.setOnAfterShowAllItemsListener(this);
        editContactArea.setEditTextImeOptionsDone();
        // The recipient field accepts at most 20 recipients.
        editContactArea.setMaxRecipientsCount(20);

        mContactListView = (ListView) findViewById(R.id.fax_out_contact_listview);
        mContactListView.setOnItemClickListener(onItemClickListener);
        mAdapter = new ContactSelectAdapter(this);
        mContactListView.setAdapter(mAdapter);
        // Suggestions stay hidden until a search returns at least one row.
        mContactListView.setVisibility(View.GONE);

        Compatibility.setOverscrollFooterToListView(mContactListView, TAG);

        mCoverPageConfig = CoverPageConfig.getCoverPageConfig(this);
        // A fresh fax starts on the configured default cover page; a restored draft or the cover
        // page screen may change it later.
        mCoverPageIndex = mCoverPageConfig.getDefaultPage();
        mSelectCoverPageView = (TextView) findViewById(R.id.select_cover_page);
        mSelectCoverPageView.setText(mCoverPageConfig.getName(this, mCoverPageIndex));

        Compatibility.setOverscrollFooterToListView(mContactListView, TAG);

        header = (HeaderViewBase) findViewById(R.id.fax_out_top);
        header.setButtonsClickCallback(this);
        mFaxOutContentLayout = (LinearLayout) findViewById(R.id.fax_out_content_layout);
        mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        mAddDocumentsTextView = (TextView) findViewById(R.id.fax_out_add_document_text_view);

        mAddFilesButton = (ImageButton) findViewById(R.id.fax_out_add_files_button);
        mAddFilesButton.setVisibility(View.VISIBLE);
        mEditFilesButton = (ImageButton) findViewById(R.id.fax_out_edit_files_button);
        mEditFilesButton.setVisibility(View.GONE);

        mDeleteButtonsLayout = (ViewGroup) findViewById(R.id.delete_controls_layout);
        mDeleteButtonsLayout.setVisibility(View.GONE);

        mDocumentsListView = (RCMListView) findViewById(R.id.fax_out_documents_listview);
        mDocumentsListView.setComfirmFocused(false);
        mDocumentsListView.setVisibility(View.GONE);

        Compatibility.setOverscrollFooterToListView(mDocumentsListView, TAG);

        mDocumentList = new ArrayList<DocumentItem>();
        mContactList = new ArrayList<ExpandableEditTextContact>();
        mDocumentsAdapter = new FaxOutDocumentsAdapter(this, false, mDocumentList);

        mDocumentsListView.setAdapter(mDocumentsAdapter);
        // Swipe-to-remove is on in normal mode. The edit button turns it off while checkboxes are
        // used, and exitEditMode turns it on again.
        mDocumentsListView.setRemoveable(true);
        mDocumentsListView
                .setRemoveListener(new RCMListView.RemoveListener() {
                    @Override
                    public void remove(int which) {
                        onRemoveItem(which);
                    }
                });

        mTransparent = (InputMethodImageView) findViewById(R.id.transparent);

        // The app language is read once and compared with a draft's stored cover page locale in
        // setCoverPage.
        appLang = I18nResources.getResources().getCurrentLanguage();
        // true makes initFromIntent read the entry extra here only; onNewIntent passes false, so a
        // later intent keeps the original mActivityFrom.
        initFromIntent(getIntent(), true);
        FaxOutDAO.updateTempDraftToDraft(this);
        listenerButton();
        mToScrollView = (ScrollView) findViewById(R.id.itemsScrollView);
        mItemContiner = findViewById(R.id.itemContiner);

        // Created last, so search results from threads started later always find it.
        mEditContactHandler = new EditContactHandler(this);

    }

    /**
     * Back is handled on key down and consumed, so its key up never reaches super. Enter is
     * consumed only when processNextOrEnter started a lookup; otherwise the key reaches the
     * focused view normally.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        switch (event.getKeyCode()) {
        case KeyEvent.KEYCODE_BACK:
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                onBackPressed();
                return true;
            }
            break;
        case KeyEvent.KEYCODE_ENTER:
            if (event.getAction() == KeyEvent.ACTION_DOWN && processNextOrEnter()) {
                return true;
            }
            break;
        default:
            break;
        }
        return super.dispatchKeyEvent(event);
    }


    /**
     * Returns true when the typed text starts a background exact search whose result becomes a
     * recipient. On Android 4.4 the field must also pass isEditTextVerf. With an empty field it
     * returns false, and onClickNext then clears focus and hides the keyboard instead.
     */
    private boolean processNextOrEnter(){
        boolean result = true;
        if (DeviceUtils.isAndroidOS4_4()) {
            if (!TextUtils.isEmpty(editContactArea.getText()) && editContactArea.isEditTextVerf()) {
                setListViewVisibility(false);
                FlurryTypes.onEvent("Add Fax Recipients", "Methods", "Add by Input Recipient Directly");
                // A new thread is started for each request; its result comes back through
                // EditContactHandler as what 1, not through a return value.
                final Thread verifyThread = new Thread(new VerifyContactRunnable(editContactArea.getText()),
                        "VerifyContact");
                verifyThread.start();
            } else {
                result = false;
            }
        } else {
            if (!TextUtils.isEmpty(editContactArea.getText())) {
                setListViewVisibility(false);
                FlurryTypes.onEvent("Add Fax Recipients", "Methods", "Add by Input Recipient Directly");
                final Thread verifyThread = new Thread(new VerifyContactRunnable(editContactArea.getText()),
                        "VerifyContact");
                verifyThread.start();
            } else {
                result = false;
            }
        }
        return result;
    }

    /**
     * Handles one level per press, in this order: close a visible, non-empty suggestion list; else
     * hide a keyboard counted as shown; else leave document edit mode; else close the screen and
     * log a hardware-back dismissal. Closing goes through finish, so onDestroy still saves a draft
     * if mIsOnlySave is set.
     */
    @Override
    public void onBackPressed() {
        if (mContactListView.getVisibility() == View.VISIBLE && mContactListView.getCount() > 0) {
            setListViewVisibility(false);
            editContactArea.showAllItems();
        } else {
            if (mIsKeyBoardShow == FromListed) {
                editContactArea.showAllItems();
                hideKeyboard();
            } else {
                if (mDeleteButtonsLayout.getVisibility() == View.VISIBLE) {
                    exitEditMode();
                } else {
                    exitScreen();
                    addFinishFlurryEvent(ActivityDismissLog.ActionType.HARDWARE_BACK);
                    finish();
                }
            }
        }
    }

    /**
     * The send action. clearContactEditTextFocus runs first because it turns typed but uncommitted
     * text into a contact, so getContact already includes it. Then it checks storage, the
     * recipients, and the attachment rules before calling sendFax.
     */
    @Override
    public void onRightButtonClicked() {
        clearContactEditTextFocus();
        hideKeyboard();
        if (!FileUtils.isStorageAccessible()) {
            FaxOutAlertDialog.showSDCardNotAvailableDialog(this);
        } else {
            ArrayList<ExpandableEditTextContact> contactList = editContactArea.getContact();
            if (isSendFaxAvailable(contactList)) {
                boolean isAttachmentEmpty = true;
                if (mDocumentList == null || mDocumentList.size() == 0) {
                    isAttachmentEmpty = true;
                } else {
                    isAttachmentEmpty = false;
                }
                // When faxing without attachments is allowed, a cover page other than none is
                // required, and a missing note needs confirmation. Example: no documents and cover
                // page none shows the no-attachment dialog; no documents, a cover page and an
                // empty note shows the confirm dialog. Its OK sets the note to one space, so the
                // fax then has non-empty note text.
                if (Utils.canSendFaxWithoutAttachments(this)) {
                    if (CoverPageConfig.isPageNone(mCoverPageIndex) && isAttachmentEmpty) {
                        FaxOutAlertDialog.showNoAttachmentToFaxOutDialog(this);
                        return;
                    } else if (isAttachmentEmpty && TextUtils.isEmpty(mCoverPageNote)) {
                        FaxOutAlertDialog.showNoCoverPageNoteAlertDialog(this, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                mCoverPageNote = " ";
                                sendFax();
                            }
                        });
                        return;
                    }
                } else {
                    // When attachments are required, any empty document list blocks sending,
                    // whatever the cover page.
                    if (isAttachmentEmpty) {
                        FaxOutAlertDialog.showNoAttachmentToFaxOutDialog(this);
                        return;
                    }
                }
                sendFax();
            }
        }
    }

    /**
     * Checks every attachment that has an encrypted path; items with a null path are skipped and
     * not counted. A missing file opens a dialog that removes it, and a single file over
     * 20*1024*1024 = 20971520 bytes is rejected. Example: files of 12 MB and 9 MB each pass alone,
     * but their 21 MB total reaches the limit and the size dialog is shown.
     */
    private void sendFax() {
        if (mDocumentList == null) {
            mDocumentList = new ArrayList<DocumentItem>();
        }
        long totalSize = 0;
        for (final DocumentItem item : mDocumentList) {
            if (item.encryptedDocumentPath == null) {
                continue;
            }
            final File encryptedFile = new File(item.encryptedDocumentPath);
            if (!encryptedFile.exists()) {
                showDialog(item);
                return;
            }
            long size = encryptedFile.length();
            if (size > 20 * 1024 * 1024) {
                FaxOutAlertDialog.showIndivalidAttachmentToFaxOutDialog(this);
                return;
            } else {
                totalSize += size;
            }
        }
        long totalFileSizeLimit = getTotalFileSizeLimit();
        // The comparison is >=, so a single file of exactly 20971520 bytes passes the per-file
        // check above (which uses >) but is stopped here.
        if (totalSize >= totalFileSizeLimit) {
            // The cast applies to the limit before the division, so 20971520 / 1048576 gives 20 as
            // the MB figure in the dialog.
            FaxOutAlertDialog.showCheckFileSizeToFaxOutDialog(this, (int) totalFileSizeLimit / (1024 * 1024));
        } else {
            final boolean network = NetworkUtils.isRCAvaliable(this);
            if (network) {
                // Cleared before the worker starts, so onDestroy after the send does not also save
                // the same content as a draft.
                mIsOnlySave = false;
                startToSaveAsDraftOrSendFax(false);
            } else {
                showNoNetWorkDialog();
            }
        }
    }

    /**
     * Total limit for all attachments together, in bytes: 20 MB, the same as the per-file cap in
     * sendFax.
     */
    public long getTotalFileSizeLimit() {
        return 20L * 1024 * 1024;
    }

    /**
     * Shown when an attachment's file is gone from storage. OK removes it from the list, refreshes
     * the layout and deletes its stored document record by attId; the send is not retried
     * automatically.
     */
    private void showDialog(final DocumentItem item) {

        final Dialog dialog = RcAlertDialog.getBuilder(this)
                .setTitle(R.string.documents_missed).setIcon(R.drawable.symbol_exclamation)
                .setMessage(R.string.fax_documents_removed)
                .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        mDocumentList.remove(item);
                        mDocumentsAdapter.notifyDataSetChanged();
                        changeDocumentLayout(false);
                        FaxOutDAO.deleteRCDocumentByAttId(FaxOutMainActivity.this, item.attId,
                                null);
                        dialog.dismiss();
                    }
                })
                .create();
        dialog.show();
    }

    /**
     * Header back button: hides the keyboard, logs the dismissal and finishes; the draft save
     * still happens in onDestroy.
     */
    @Override
    public void onLeftButtonClicked() {
        exitScreen();
        addFinishFlurryEvent(ActivityDismissLog.ActionType.BACK);
        finish();
    }

    /**
     * Picking a suggestion turns the row under that position into a recipient, hides the list and
     * brings the keyboard back for the next entry. The list is scrolled to the top first so the
     * next search starts at row 0.
     */
    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (mContactListView.getFirstVisiblePosition() > 0) {
                mContactListView.setSelection(0);
            }
            setListViewVisibility(false);
            Cursor cursor = (Cursor) mAdapter.getItem(position);
            editContactArea.setContact(getContactFromCursor(cursor, position));
            FlurryTypes.onEvent("Add Fax Recipients", "Methods", "Add from Suggest List");
            showKeyboard();
        }
    };

    /**
     * Passes false so a reused activity keeps the entry source it was created with.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        initFromIntent(intent, false);
    }

    /**
     * Reads up to four independent inputs in order: a draft to restore, a preset recipient, a
     * stored document by attachment id, and a file path to attach. Several can apply to the same
     * intent. An intent without extras changes nothing.
     */
    private void initFromIntent(Intent intent, boolean isFromOnCreate) {
        if (intent == null || intent.getExtras() == null)
            return;

        String action = intent.getAction();
        if (isFromOnCreate) {
            mActivityFrom = intent.getStringExtra("com.ringcentralapp.android.intent.extra.FAX_OUT_ENTRIES");
        }

        // Restoring a draft replaces the document list, adds the saved recipients and restores the
        // cover page and note through setCoverPage.
        if (action != null && action.equals("com.ringcentralapp.android.intent.action.ACTION_DRAFT_TO_FAX_OUT")) {
            mIsFromDraft = true;
            mOutboxId = intent.getStringExtra("com.ringcentralapp.android.intent.extra.EXTRA_DRAFT_TO_FAX_OUT_OUTBOX_ID");
            if (!TextUtils.isEmpty(mOutboxId)) {
                ArrayList<DocumentItem> docList = FaxOutUtils.getDocumentListFromDraft(this, mOutboxId);
                if (docList != null && docList.size() > 0) {
                    mDocumentList = docList;
                    mDocumentsAdapter.setDataSource(mDocumentList);
                    mDocumentsAdapter.notifyDataSetChanged();
                    // Selecting index size, one past the last row, scrolls the list to its end so
                    // the newest document is visible.
                    mDocumentsListView.setSelection(mDocumentList.size());
                    changeDocumentLayout(false);
                }
                ArrayList<ExpandableEditTextContact> contactList = FaxOutUtils
                        .getContactListFromDraft(this, mOutboxId);
                if (contactList != null && contactList.size() > 0) {
                    mContactList = contactList;
                    for (ExpandableEditTextContact contact : mContactList) {
                        editContactArea.setContact(contact);
                    }
                } else if (!editContactArea.isEditFocus()) {
                    editContactArea.requestEditFocus();
                }
                setCoverPage(mOutboxId);
            }
        }

        String contact_name = intent.getStringExtra("com.ringcentralapp.android.intent.extra.EXTRA_CONTACT_NAME");
        String contact_number = intent.getStringExtra("com.ringcentralapp.android.intent.extra.EXTRA_CONTACT_NUMBER");
        mIsFromScheme = intent.getBooleanExtra("com.ringcentralapp.android.intent.extra.EXTRA_FAX_FROM_SCHEME", false);
        // With a number but no name, the name shown is the number in local canonical form.
        if (TextUtils.isEmpty(contact_name) && !TextUtils.isEmpty(contact_number)) {
            contact_name = new ContactPhoneNumber(contact_number).getLocalCanonical();
        }
        if (!TextUtils.isEmpty(contact_name)) {
            if (contact_number != null) {
                long contact_id = intent.getLongExtra("com.ringcentralapp.android.intent.extra.EXTRA_CONTACT_ID", 0);
                String contact_num = intent.getStringExtra("com.ringcentralapp.android.intent.extra.EXTRA_CONTACT_NUMBER");
                String contact_lookup_key = intent.getStringExtra(
                        "com.ringcentralapp.android.intent.extra.EXTRA_CONTACT_LOOKUP_KEY");
                long phone_id = intent.getLongExtra("com.ringcentralapp.android.intent.extra.EXTRA_CONTACT_PHONE_ID", 0);
                // The validator result only decides whether the recipient is marked valid;
                // isSendFaxAvailable checks the numbers again before sending.
                int validatePhoneNumberResult = MessageValidator.validateToNumber(this, contact_num, true);
                ExpandableEditTextContact expandableEditTextContact = new ExpandableEditTextContact(this, contact_name,
                        contact_num, isContactValid(validatePhoneNumberResult));
                expandableEditTextContact.setContactIDs(phone_id, contact_id, contact_lookup_key);
                editContactArea.setContact(expandableEditTextContact);
            } else {
                if (editContactArea.isEditFocus()) {
                    editContactArea.requestEditFocus();
                }
            }
        }

        // Attaches a document already stored under this attachment id. An unknown id adds nothing,
        // but the list and layout are refreshed anyway.
        mAttId = intent.getStringExtra("com.ringcentralapp.android.intent.extra.EXTRA_FAX_OUT_FILE");
        if (!TextUtils.isEmpty(mAttId)) {
            DocumentItem item = FaxOutDAO.getDocumentByAttId(this, mAttId);
            if (mDocumentList == null) {
                mDocumentList = new ArrayList<DocumentItem>();
            }
            if (item != null) {
                mDocumentList.add(item);
            }
            mDocumentsAdapter.notifyDataSetChanged();
            mDocumentsListView.setSelection(mDocumentList.size());
            changeDocumentLayout(false);

        }

        String attachmentFullPath = intent.getStringExtra(
                "com.ringcentralapp.android.intent.extra.FAX_OUT_ATTACHMENT_PATH");
        if (!TextUtils.isEmpty(attachmentFullPath)) {
            File file = new File(attachmentFullPath);
            if (file.exists()) {
                DocumentItem item = new DocumentItem();
                // The type comes from the file extension; fax_default marks an unsupported type,
                // which only shows an alert and attaches nothing.
                item.documentType = FaxOutDocumentType.getExtensionType(file.getName());
                if (FaxOutDocumentType.TYPE_EXTENSION.fax_default.code() == item.documentType) {
                    FaxOutAlertDialog.showUnsupportedFileImportAlertDialog(this,
                            FaxOutDocumentType.getExtensionName(file.getName()));
                } else {
                    item.documentFullName = file.getName();
                    item.documentSize = file.length();
                    // By default the given path serves as both the attachment id and the document
                    // path; sources 9, 8 and 1 below replace both with a copy in the draft folder.
                    item.encryptedDocumentPath = attachmentFullPath;
                    item.attId = attachmentFullPath;
                    File imgToEncrypt = null;
                    if (intent.hasExtra("com.ringcentralapp.android.intent.extra.FAX_OUT_ATTACHMENT_FROM")) {
                        int from = intent.getIntExtra("com.ringcentralapp.android.intent.extra.FAX_OUT_ATTACHMENT_FROM", 0);
                        int cloudType = intent.getIntExtra(
                                "com.ringcentralapp.android.intent.extra.FAX_OUT_ATTACHMENT_CLOUD_FROM", 2);
                        if (from == 9 || from == 8 || from == 1) {
                            // source 9 is a photo; its copy gets encrypted below
                            if (from == 9) {
                                FlurryTypes.onEventWithOneParam("Fax add document", "Source", "Photos");
                            }
                            if (cloudType == 3) {
                                FlurryTypes.onEventWithOneParam("Fax add document", "Source", "Box");
                            } else if (cloudType == 2) {
                                FlurryTypes.onEventWithOneParam("Fax add document", "Source", "Dropbox");
                            } else if (cloudType == 4) {
                                FlurryTypes.onEventWithOneParam("Fax add document", "Source", "Google Drive");
                            }
                            // Builds a unique copy name by putting a random UUID before the
                            // extension: "scan.pdf" becomes "scan_<uuid>.pdf". A name with no dot
                            // keeps its full name and gains an empty extension: "scan" becomes
                            // "scan_<uuid>.".
                            StringBuilder builder = new StringBuilder();
                            builder.append(StringUtils.substringBeforeLast(item.documentFullName, ".")).append("_")
                                    .append(UUID.randomUUID()).append(".")
                                    .append(StringUtils.substringAfterLast(item.documentFullName, "."));
                            item.source = from;
                            String to_file_path = builder.toString();
                            FileUtils.copyFile2RCFilesDir(file, to_file_path);
                            // From here on the item refers only to the copy, so the original file
                            // can be removed without breaking the attachment.
                            String attId = FileUtils.getDraftPath() + to_file_path;
                            item.attId = attId;
                            item.encryptedDocumentPath = attId;
                            if (from == 9) {
                                imgToEncrypt = new File(item.encryptedDocumentPath);
                            }
                            // The original file is deleted only for photos (source 9) that carry
                            // the gallery flag, and only after the copy has been made.
                            if (from == 9
                                    && intent.getBooleanExtra(
                                            "com.ringcentralapp.android.intent.extra.EXTRA_FAX_ATTACHMENT_GALLERY",
                                            false)) {
                                FileUtils.deleteFile(attachmentFullPath);
                            }
                        }
                    }
                    // Dismissing the progress dialog while work is running stops the encryptor.
                    // The callback removes that listener before dismissing, so a normal finish
                    // does not stop anything.
                    final ProgressDialog progressDialog = new ProgressDialog(this);
                    progressDialog.setMessage(getResources().getString(R.string.please_wait_unencryption));
                    final AsyncFilesEncryptor filesEncryptor = new AsyncFilesEncryptor(FaxOutMainActivity.this, false);
                    progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            filesEncryptor.stopProcessing();
                        }
                    });
                    // Runs after encryption, or at once for files that are not encrypted. It
                    // appends the item and sets a new non-edit adapter over the same list, which
                    // also leaves any edit-mode adapter.
                    AsyncFilesEncryptor.EncryptionCallback callback = new AsyncFilesEncryptor.EncryptionCallback() {
                        @Override
                        public void run() {
                            progressDialog.setOnDismissListener(null);
                            progressDialog.dismiss();
                            if (mDocumentList == null) {
                                mDocumentList = new ArrayList<DocumentItem>();
                            }
                            mDocumentList.add(item);
                            mDocumentsAdapter = null;
                            mDocumentsAdapter = new FaxOutDocumentsAdapter(FaxOutMainActivity.this, false,
                                    mDocumentList);

                            mDocumentsListView.setAdapter(mDocumentsAdapter);
                            mDocumentsListView.setSelection(mDocumentList.size());
                            changeDocumentLayout(false);
                        }
                    };
                    if (imgToEncrypt != null) {
                        // the progress dialog is only shown for images larger than about 0.1 MB
                        if (imgToEncrypt.length() > 104857.6) {
                            progressDialog.show();
                        }
                        // Only photo copies are encrypted asynchronously; every other attachment
                        // goes straight to the callback on the current thread.
                        filesEncryptor.processEncryptAsync(imgToEncrypt, callback);
                    } else {
                        callback.run();
                    }

                }
            }
        }
    }

    /**
     * Registers every UI listener once, after onCreate has found all the views it uses.
     */
    private void listenerButton() {
        editContactArea.setTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit scrolls the suggestions back to the top and refilters; the filter's
                // background query then shows or hides the list through EditContactHandler.
                if (s != null) {
                    if (mContactListView.getFirstVisiblePosition() > 0) {
                        mContactListView.setSelection(0);
                    }
                    mAdapter.getFilter().filter(s);
                    mAdapter.notifyDataSetChanged();
                }
            }
        });

        // The keyboard is hidden first and the contact picker opens 100 ms later, giving the
        // keyboard time to close before the new screen. The picked contact returns under
        // RESULT_FOR_CONTACT_SEARCH.
        editContactArea.setAddButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setListViewVisibility(false);
                hideKeyboard();
                hideKeyboardHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        Intent intent = new Intent("com.ringcentralapp.android.intent.action.LIST_CONTACTS");
                        intent.putExtra("com.ringcentralapp.android.intent.extra.CONTACT_SELECTOR_TYPE", 2);
                        intent.setClass(FaxOutMainActivity.this, ContactSelectorActivity.class);
                        startActivityForResult(intent, RESULT_FOR_CONTACT_SEARCH);

                    }
                }, 100);
            }
        });
        // Limits the recipient scroll area to three items plus two one-third items plus the
        // footer; smaller content wraps. Example: itemHeight 60, one-third 20 and footer 30 give
        // 180 + 40 + 30 = 250, so h = 300 fixes the height at 250 and scrolls, while h = 200
        // wraps. A height of zero means not measured yet and is ignored.
        editContactArea.setOnHeightChangedListener(new ExpandableEditText.OnHeightChangedListener() {
            @Override
            public void onHeightChanged(int h, int itemHeight, int OneThirdItviewHeight, int footHeight) {
                if (h != 0 && itemHeight != 0) {
                    int maxHeight = itemHeight * 3 + OneThirdItviewHeight * 2 + footHeight;
                    int _height = mToScrollView.getHeight();
                    int targetHeight = (h >= maxHeight ? maxHeight : ViewGroup.LayoutParams.WRAP_CONTENT);
                    if (_height != targetHeight) {
                        ViewGroup.LayoutParams lpScroolView = mToScrollView.getLayoutParams();
                        lpScroolView.height = targetHeight;
                        mToScrollView.setLayoutParams(lpScroolView);
                    }
                }
            }
        });
        // Dragging the suggestion list hides the keyboard; see ListViewOnTouchListener.
        mContactListView.setOnTouchListener(new ListViewOnTouchListener(this));

        // Typed text is committed and the keyboard closed before the document source screen opens;
        // its result comes back under REQUEST_CODE_FAX_OUT.
        mAddFilesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                clearContactEditTextFocus();
                hideKeyboard();
                Intent intent = new Intent("com.ringcentralapp.android.intent.action.ACTION_ADD_DOCUMENTS_TO_FAX_OUT");
                intent.putExtra("SELECT_DOCUMENT_FROM_FAX_OUT", true);
                intent.putExtra("FAX_OUT_FROM_LEVEL", 2);
                intent.setClass(FaxOutMainActivity.this, FaxOutSelectSourceActivity.class);
                startActivityForResult(intent, REQUEST_CODE_FAX_OUT);

            }
        });

        // Enters edit mode: a checkbox adapter wraps the same document list, selection callbacks
        // come back to this activity, and swipe removal is turned off so the two removal modes do
        // not overlap.
        mEditFilesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                clearContactEditTextFocus();
                hideKeyboard();
                isInEdit = true;
                mDocumentsAdapter = null;
                mDocumentsAdapter = new FaxOutDocumentsAdapter(FaxOutMainActivity.this, true, mDocumentList);
                mDocumentsListView.setAdapter(mDocumentsAdapter);
                mDocumentsAdapter.setDocumentsSelectionListener(FaxOutMainActivity.this);
                changeDocumentLayout(true);
                mDocumentsListView.setRemoveable(false);
            }
        });

        // Any touch on the button area commits typed text; the keyboard is hidden only on
        // ACTION_DOWN. Returning false lets the buttons still get the touch.
        findViewById(R.id.fax_out_button_layout).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                clearContactEditTextFocus();
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    hideKeyboard();
                }
                return false;
            }
        });

        // A touch outside the document rows commits typed text and hides a keyboard counted as
        // shown, without consuming the event.
        mDocumentsListView.setOutSideTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                clearContactEditTextFocus();
                if (mIsKeyBoardShow == FromListed) {
                    hideKeyboard();
                }
                return false;
            }
        });
        findViewById(R.id.fax_out_content_layout).setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN && mIsKeyBoardShow == FromListed) {
                    hideKeyboard();
                }
                return false;
            }
        });

        mCoverPagePanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearContactEditTextFocus();
                hideKeyboard();
                Intent intent = new Intent(FaxOutMainActivity.this, CoverPageActivity.class);
                intent.putExtra("com.ringcentralapp.android.intent.extra.EXTRA_FAX_COVER_PAGE_INDEX", mCoverPageIndex);
                intent.putExtra("com.ringcentralapp.android.intent.extra.EXTRA_FAX_COVER_PAGE_NOTE", mCoverPageNote);
                startActivityForResult(intent, RESULT_FOR_COVER_PAGE);
            }
        });
        // Works out keyboard visibility from the window's visible frame: a bottom equal to the
        // screen height means nothing covers the window, so the keyboard counts as hidden.
        // Example: screen height 1920 and frame bottom 1100 mean the keyboard is shown.
        mTransparent.setOnInputMethodUIChangeListener(new InputMethodImageView.InputMethodUIChangeListener() {

            @Override
            public void onInputMethodUIChange(int w) {
               DisplayMetrics dm = getDM();
               Rect rect= new Rect();
               getWindow().getDecorView().getWindowVisibleDisplayFrame( rect );
               if(rect.bottom==dm.heightPixels)
               {
                   mIsKeyBoardShow = NotFromSpecial;
                   editContactArea.setKeyboardVisible(false);

               }else{
                   mIsKeyBoardShow = FromListed;
                   editContactArea.setKeyboardVisible(true);
               }
            }
        });
        // Done leaves edit mode and keeps all documents.
        mDeleteButtonsLayout.findViewById(R.id.done_checked_documents).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        exitEditMode();
                    }
                });

        // Delete removes the checked documents, then leaves edit mode.
        mDeleteButtonsLayout.findViewById(R.id.delete_checked_documents).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideKeyboard();
                        deleteSelectedDocuments();
                        exitEditMode();
                    }
                });

        // A click on empty content commits any typed recipient text.
        findViewById(R.id.fax_out_content_layout).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                clearContactEditTextFocus();
            }
        });

    }

    /**
     * Leaves document edit mode by wrapping the same list in a new non-checkbox adapter and
     * turning swipe removal back on.
     */
    private void exitEditMode() {
        hideKeyboard();
        isInEdit = false;
        mDocumentsAdapter = null;
        mDocumentsAdapter = new FaxOutDocumentsAdapter(FaxOutMainActivity.this, false, mDocumentList);
        mDocumentsListView.setAdapter(mDocumentsAdapter);
        changeDocumentLayout(false);
        mDocumentsListView.setRemoveable(true);
    }

    /**
     * Removes every checked document from the list. Only items from source 9 (copied photos) also
     * have their stored attachment deleted; others are only taken off the fax. An error on one
     * item is ignored and the loop goes on. The layout is reset here only when the list is now
     * empty.
     */
    private void deleteSelectedDocuments() {
        ArrayList<DocumentItem> documents = mDocumentsAdapter
                .getDocumentsForDelete();

        for (DocumentItem documentToRemove : documents) {
            try {
                if (mDocumentList != null && mDocumentList.size() > 0) {
                    if (documentToRemove != null
                            && documentToRemove.source == 9) {
                        FaxOutDAO
                                .deleteAttachmentByAttId(
                                        FaxOutMainActivity.this,
                                        documentToRemove.attId,
                                        documentToRemove.encryptedDocumentPath);
                    }
                    mDocumentList.remove(documentToRemove);
                }
            } catch (Throwable t) {
            }
        }

        mDocumentsAdapter.clearDocumentsForDelete();
        mDocumentsAdapter.notifyDataSetChanged();
        if (mDocumentList.isEmpty()) {
            changeDocumentLayout(false);
        }
    }

    /**
     * The delete button is enabled only while at least one document is checked.
     */
    @Override
    public void someDocumentsSelected(boolean isSome) {
        mDeleteButtonsLayout.findViewById(R.id.delete_checked_documents)
                .setEnabled(isSome);
    }

    /**
     * The label shows the checked count: 3 gives "Delete 3" (in the app's language), 0 gives the
     * bare word.
     */
    @Override
    public void selectedDocumentsCount(int count) {
        ((TextView) mDeleteButtonsLayout
                .findViewById(R.id.delete_checked_documents))
                .setText(getResources().getText(R.string.delete)
                        + (count > 0 ? (" " + count) : ""));
    }

    /**
     * Display metrics are read on first use and the same object is returned after that.
     */
    private DisplayMetrics getDM() {
        if (null == mDM) {
            Display display = getWindowManager().getDefaultDisplay();
            mDM = new DisplayMetrics();
            display.getMetrics(mDM);
        }
        return mDM;
    }

    /**
     * Dispatches by request code. The result code is checked only for documents; contacts and
     * cover pages are applied whenever data is present. After a document or cover page result, an
     * empty recipient field has its focus cleared and its cursor shown.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RESULT_FOR_CONTACT_SEARCH) {
            if (data != null) {
                String contact_name = data.getStringExtra("com.ringcentralapp.android.intent.extra.EXTRA_CONTACT_NAME");
                String contact_number = data.getStringExtra(
                        "com.ringcentralapp.android.intent.extra.EXTRA_CONTACT_NUMBER");
                String contact_lookup_key = data.getStringExtra(
                        "com.ringcentralapp.android.intent.extra.EXTRA_CONTACT_LOOKUP_KEY");
                long phone_id = data.getLongExtra("com.ringcentralapp.android.intent.extra.EXTRA_CONTACT_PHONE_ID", 0);
                long contact_id = data.getLongExtra("com.ringcentralapp.android.intent.extra.EXTRA_CONTACT_ID", 0);
                int validatePhoneNumberResult = MessageValidator.validateToNumber(this, contact_number, true);
                ExpandableEditTextContact expandableEditTextContact = new ExpandableEditTextContact(this, contact_name,
                        contact_number, isContactValid(validatePhoneNumberResult));
                expandableEditTextContact.setContactIDs(phone_id, contact_id, contact_lookup_key);
                FlurryTypes.onEvent("Add Fax Recipients", "Methods", "Add by Taping Add Recipient Button");
                editContactArea.setContact(expandableEditTextContact);
                editContactArea.setFocusOn(false);
            }
        } else if (requestCode == REQUEST_CODE_FAX_OUT) {
            if (data != null && resultCode == RESULT_CODE_FAX_OUT) {
                // A null item means the returned id matched no stored document; the method then
                // returns without the focus handling below.
                mAttId = data.getStringExtra("com.ringcentralapp.android.intent.extra.EXTRA_FAX_OUT_ADD_DOCUMENT");
                int fromType = data.getIntExtra("com.ringcentralapp.android.intent.extra.FAX_OUT_ATTACHMENT_FROM", 0);
                if (fromType == 0) {
                    FlurryTypes.onEventWithOneParam("Fax add document", "Source", "Documents");
                }
                DocumentItem item = FaxOutDAO.getDocumentByAttId(this, mAttId);
                if (item == null) {
                    return;
                }
                if (mDocumentList == null) {
                    mDocumentList = new ArrayList<DocumentItem>();
                }
                mDocumentList.add(item);
                mDocumentsAdapter = new FaxOutDocumentsAdapter(this, false, mDocumentList);
                mDocumentsListView.setAdapter(mDocumentsAdapter);
                mDocumentsListView.setSelection(mDocumentList.size());
                changeDocumentLayout(false);
            }
            if (editContactArea.isEmpty()) {
                editContactArea.setFocusOn(false);
                editContactArea.hideOrShowEditTextCursor(true);
            }
        } else if (requestCode == RESULT_FOR_COVER_PAGE) {
            if (data != null) {
                if (data.hasExtra("com.ringcentralapp.android.intent.extra.EXTRA_FAX_COVER_PAGE_INDEX")) {
                    // If the extra is present but not an int, the default cover page index is
                    // used.
                    mCoverPageIndex = data.getIntExtra("com.ringcentralapp.android.intent.extra.EXTRA_FAX_COVER_PAGE_INDEX",
                            mCoverPageConfig.getDefaultPage());
                    mSelectCoverPageView.setText(mCoverPageConfig.getName(this, mCoverPageIndex));
                }
                if (data.hasExtra("com.ringcentralapp.android.intent.extra.EXTRA_FAX_COVER_PAGE_NOTE")) {
                    mCoverPageNote = data.getStringExtra(
                            "com.ringcentralapp.android.intent.extra.EXTRA_FAX_COVER_PAGE_NOTE");
                }
            }
            if (editContactArea.isEmpty()) {
                editContactArea.setFocusOn(false);
                editContactArea.hideOrShowEditTextCursor(true);
            }
        }
    }

    /**
     * Hides the keyboard using the recipient field's window token, which works even when no view
     * has focus.
     */
    private void exitScreen() {
        mInputMethodManager.hideSoftInputFromWindow(editContactArea.getWindowToken(), 0);
    }

    /**
     * The suggestion list and the main fax content replace each other; they are never both shown.
     */
    private void setListViewVisibility(boolean visible) {
        if (visible) {
            mContactListView.setVisibility(View.VISIBLE);
            if (mFaxOutContentLayout.getVisibility() == View.VISIBLE) {
                mFaxOutContentLayout.setVisibility(View.GONE);
            }
        } else {
            mContactListView.setVisibility(View.GONE);
            if (mFaxOutContentLayout.getVisibility() == View.GONE) {
                mFaxOutContentLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * With documents, the list and edit button are shown. In edit mode the delete bar appears,
     * delete stays disabled until something is checked, and edit and add are disabled. Otherwise
     * add is shown only when multiple attachments are enabled for the user. With no documents, the
     * placeholder text and an enabled add button return and swipe removal is cancelled, whatever
     * isEdit was.
     */
    private void changeDocumentLayout(boolean isEdit) {
        isInEdit = isEdit;
        if (mDocumentList != null && mDocumentList.size() > 0) {
            mDocumentsListView.setVisibility(View.VISIBLE);
            mAddDocumentsTextView.setVisibility(View.GONE);
            mDeleteButtonsLayout.setVisibility(isEdit ? View.VISIBLE : View.GONE);
            mEditFilesButton.setVisibility(View.VISIBLE);
            if (isEdit) {
                mDeleteButtonsLayout.findViewById(R.id.delete_checked_documents).setEnabled(false);
                mEditFilesButton.setEnabled(false);
                mAddFilesButton.setVisibility(View.VISIBLE);
                mAddFilesButton.setEnabled(false);
            } else {
                if (UserInfo.isFaxOutMultiAttachmentsEnabled(this)) {
                    mAddFilesButton.setVisibility(View.VISIBLE);
                    mAddFilesButton.setEnabled(true);
                } else {
                    mAddFilesButton.setVisibility(View.GONE);
                }
                mEditFilesButton.setEnabled(true);
            }
        } else {
            mDocumentsListView.cancelRemoveMode(true);
            mAddDocumentsTextView.setVisibility(View.VISIBLE);
            mDocumentsListView.setVisibility(View.GONE);
            mEditFilesButton.setVisibility(View.GONE);
            mAddFilesButton.setEnabled(true);
            mDeleteButtonsLayout.setVisibility(View.GONE);
            mAddFilesButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Commits typed text as a recipient through a synchronous exact search on the UI thread, then
     * moves focus to the cover page view so the recipient field loses it.
     */
    private void clearContactEditTextFocus() {
        searchContactExactly(null);
        mSelectCoverPageView.requestFocus();
        editContactArea.clearContactEditTextFocus();
    }

    /**
     * Uses the first search row when there is one. Otherwise the typed text becomes the contact: a
     * valid number gets its local canonical form as the name and its original form as the number,
     * and any other text becomes an invalid contact with the same text as name and number.
     */
    private ExpandableEditTextContact getContactFromSearch(Cursor cursor) {
        String contactText = editContactArea.getText();
        ExpandableEditTextContact expandableEditTextContact = getContactFromCursor(cursor, 0);
        if (expandableEditTextContact == null) {
            int validatePhoneNumberResult = MessageValidator.validateToNumber(this, contactText, true);
            if (isContactValid(validatePhoneNumberResult)) {
                ContactPhoneNumber cpn = new ContactPhoneNumber(contactText);
                expandableEditTextContact = new ExpandableEditTextContact(this, cpn.getLocalCanonical(),
                        cpn.getOriginalNumber(),
                        true);
            } else {
                expandableEditTextContact = new ExpandableEditTextContact(this, contactText, contactText, false);
            }
        }
        return expandableEditTextContact;
    }

    /**
     * Reads the row at position (1 name, 2 number, 5 phone id, 6 contact id, 7 lookup key) and
     * always closes the cursor in finally. It returns null for a null cursor, a missing position
     * or a read error, which is logged.
     */
    private ExpandableEditTextContact getContactFromCursor(Cursor cursor, int position) {
        ExpandableEditTextContact expandableEditTextContact = null;
        try {
            if (cursor == null || !cursor.moveToPosition(position))
                return expandableEditTextContact;

            String contact_name = cursor.getString(1);
            String contact_number = cursor.getString(2);
            String contact_lookup_key = cursor.getString(7);
            long phone_id = cursor.getLong(5);
            long contact_id = cursor.getLong(6);
            int validatePhoneNumberResult = MessageValidator.validateToNumber(this, contact_number, true);
            expandableEditTextContact = new ExpandableEditTextContact(this, contact_name, contact_number,
                    isContactValid(validatePhoneNumberResult));
            expandableEditTextContact.setContactIDs(phone_id, contact_id, contact_lookup_key);
        } catch (Exception e) {
            MktLog.e(TAG, "setToContact error: ", e);
            return null;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return expandableEditTextContact;
    }

    /**
     * Valid means the validator accepts the code and the code is not -2147483646;
     * isSendFaxAvailable makes the same two checks.
     */
    private boolean isContactValid(int code) {
        return MessageValidator.isValid(code) && code != -2147483646;
    }

    /**
     * Runs the exact search on the calling thread, so the new contact is already in the field when
     * this returns. The latch is counted down in finally, so a waiting worker is released even if
     * the search throws; it is counted only while still at 1.
     */
    private void searchContactExactly(CountDownLatch latch) {
        try {
            editContactArea.cancelSelected();
            if (!TextUtils.isEmpty(editContactArea.getText())) {
                Cursor cursor = getContentResolver().query(UriHelper.getSearchUri("exact_search_no_ext"),
                        null, editContactArea.getText(), null, null);
                FlurryTypes.onEvent("Add Fax Recipients", "Methods", "Add by Input Recipient Directly");
                editContactArea.setContact(getContactFromSearch(cursor));
            }
        } finally {
            try {
                if (latch != null) {
                    if (latch.getCount() == 1) {
                        latch.countDown();
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Back in front, the screen again saves a draft on destroy. A recipient field with focus gets
     * the keyboard after 800 ms for scheme launches and 400 ms otherwise, so the window can settle
     * first. Clearing mIsFromScheme means later resumes use the shorter delay.
     */
    @Override
    public void onResume() {
        editContactArea.requestEditFocus();
        super.onResume();
        mIsOnlySave = true;
        if (mDocumentsListView != null) {
            mDocumentsListView.cancelRemoveMode(false);
        }
        if (editContactArea != null && editContactArea.isEditFocus()) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showKeyboard();
                }
            }, mIsFromScheme ? 800 : 400);
        }
        mIsFromScheme = false;
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    /**
     * Saves the current content as a draft unless a send cleared mIsOnlySave; the work continues
     * on mExecutorService after the activity is destroyed. Exceptions from the save are ignored so
     * super.onDestroy always runs.
     */
    @Override
    public void onDestroy() {
        MktLog.i(TAG, "onDestroy");
        try {
            if (mIsOnlySave) {
                startToSaveAsDraftOrSendFax(true);
                mIsOnlySave = false;
            }
        } catch (Exception e) {
        }
        super.onDestroy();
        hideKeyboardHandler = null;
    }

    /**
     * Pausing with the cover page conflict dialog open counts as accepting it: the default cover
     * page is applied and its locale is stored for the draft.
     */
    @Override
    protected void onPause() {
        MktLog.d(TAG, getLocalClassName() + " onPause");

        if (coverPageConflictDialog != null && coverPageConflictDialog.isShowing()) {
            coverPageConflictDialog.dismiss();
            updateCoverPageViewToDefault();
        }
        super.onPause();
    }

    /**
     * Tapping the field shows the cursor again and reruns the suggestion search for text already
     * typed.
     */
    @Override
    public void onContactEditClick() {
        if (editContactArea != null) {
            editContactArea.hideOrShowEditTextCursor(true);
            if (!TextUtils.isEmpty(editContactArea.getText())) {
                mAdapter.getFilter().filter(editContactArea.getText());
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Swipe removal by list index. A photo copy (source 9) also has its stored attachment deleted.
     * Any failure, such as an index out of range, is ignored and leaves the list as it was.
     */
    private void onRemoveItem(int which) {
        try {
            if (mDocumentList != null && mDocumentList.size() > 0) {
                DocumentItem item = mDocumentList.get(which);
                if (item != null && item.source == 9) {
                    FaxOutDAO.deleteAttachmentByAttId(FaxOutMainActivity.this, item.attId, item.encryptedDocumentPath);
                }
                mDocumentList.remove(which);
                mDocumentsAdapter.notifyDataSetChanged();
                if (mDocumentList.isEmpty()) {
                    changeDocumentLayout(false);
                }
            }
        } catch (Throwable t) {
        }
    }

    /**
     * Only acts when a view has focus, because the window token comes from that view; the shared
     * state and the field are told the keyboard is hidden.
     */
    private void hideKeyboard() {
        if (mInputMethodManager != null && getCurrentFocus() != null) {
            mInputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            mIsKeyBoardShow = NotFromSpecial;
            editContactArea.setKeyboardVisible(false);
        }
    }

    /**
     * toggleSoftInput would hide a keyboard that is already up, so it runs only when the state
     * says hidden, and the state is switched first.
     */
    private void showKeyboard() {
        if (mIsKeyBoardShow != FromListed && mInputMethodManager != null) {
            mIsKeyBoardShow = FromListed;
            editContactArea.setKeyboardVisible(true);
            mInputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
    }

    /**
     * The IME Next/Done action: it commits the typed text through a background lookup, or, with
     * nothing to look up, leaves the field and hides the keyboard.
     */
    @Override
    public void onClickNext() {
        if(!processNextOrEnter()){
            clearContactEditTextFocus();
            hideKeyboard();
        }
    }

    /**
     * Shared by send and draft save. The exact search runs here on the calling thread and has
     * released the latch before the worker checks it, so the worker reads recipients that include
     * the committed text. Something is stored only when there are documents, recipients or a
     * changed cover page. Example: a new fax with nothing entered stores nothing, while an emptied
     * draft is deleted.
     */
    private void startToSaveAsDraftOrSendFax(final boolean isOnlySave) {
        if (mContactList != null) {
            mContactList.clear();
        } else {
            mContactList = new ArrayList<ExpandableEditTextContact>();
        }
        final CountDownLatch latch = new CountDownLatch(1);
        searchContactExactly(latch);
        mExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    latch.await();
                } catch (InterruptedException e) {
                    MktLog.e(TAG, "error: " + e.getMessage());
                }
                ArrayList<ExpandableEditTextContact> contactList = editContactArea.getContact();
                if (contactList != null && contactList.size() > 0) {
                    mContactList.addAll(contactList);
                }
                if ((mDocumentList != null && mDocumentList.size() > 0)
                        || (mContactList != null && mContactList.size() > 0)
                        || isCoverPageChange()) {
                    FaxoutArgs faxoutArgs = new FaxoutArgs();
                    initArgs(isOnlySave, faxoutArgs);
                    String outboxId = FaxOutDAO.saveFaxAsDraftOrSend(FaxOutMainActivity.this, faxoutArgs);
                    // A new outbox id replaces the draft being edited, so the old record is
                    // deleted. The UI message is still posted when only the old id exists.
                    if (!TextUtils.isEmpty(outboxId) || !TextUtils.isEmpty(mOutboxId)) {
                        if (!TextUtils.isEmpty(outboxId)) {
                            FaxOutDAO.deleteOutBoxByOutBoxId(FaxOutMainActivity.this, mOutboxId);
                        }
                        if (isOnlySave) {
                            // Pending messages of the same kind are dropped first, so repeated
                            // saves show one toast and a send starts once.
                            mHandler.removeMessages(MSG_SAVE_FAX_AS_DRAFT);
                            mHandler.sendEmptyMessage(MSG_SAVE_FAX_AS_DRAFT);
                        } else {
                            mHandler.removeMessages(MSG_SEND_FAX);
                            Message msg = mHandler.obtainMessage();
                            msg.what = MSG_SEND_FAX;
                            msg.obj = outboxId;
                            mHandler.sendMessage(msg);
                        }
                    }
                } else {
                    if (mIsFromDraft) {
                        FaxOutDAO.deleteOutBoxByOutBoxId(FaxOutMainActivity.this, mOutboxId);
                    }
                }
            }
        });

    }

    /**
     * A save with no recipients gets one empty contact added to mContactList itself, so FaxoutArgs
     * always has at least one entry, for example for a draft holding only documents.
     */
    private void initArgs(boolean isOnlySave, FaxoutArgs faxoutArgs) {
        faxoutArgs.coverPageID = mCoverPageConfig.getId(mCoverPageIndex);
        faxoutArgs.pageNote = mCoverPageNote;
        if (mContactList.isEmpty()) {
            ExpandableEditTextContact contact = new ExpandableEditTextContact();
            mContactList.add(contact);
            faxoutArgs.contactList = mContactList;
        } else {
            faxoutArgs.contactList = mContactList;
        }
        faxoutArgs.documentList = mDocumentList;
        faxoutArgs.isOnlySave = isOnlySave;
    }

    /**
     * An empty outbox id does nothing and the screen stays open. Otherwise the send runs on the
     * shared thread pool, a broadcast asks listening screens to finish, this dismissal is excluded
     * from logging, and the activity closes.
     */
    private void startToSendFaxByOutboxId(String outboxId) {
        if (!TextUtils.isEmpty(outboxId)) {
            Toast.makeText(FaxOutMainActivity.this, R.string.faxout_sending_in_progress, Toast.LENGTH_LONG).show();
            FaxOutRunnable faxOutRunnable = new FaxOutRunnable(outboxId, mActivityFrom);
            RCMThreadPoolUtils.execute(faxOutRunnable);
            sendBroadcast(new Intent("com.ringcentralapp.android.intent.action.ACTION_SEND_FAX_TO_FINISH"));
            mDismissLog.setActionType(ActivityDismissLog.ActionType.IGNORE);
            finish();

        }
    }

    /**
     * Restores cover page and note from the outbox row for mOutboxId. If the draft's locale is
     * missing or matches the app language, its page id maps into the current config. Otherwise the
     * page name from the old locale's config is shown, together with a dialog that cannot be
     * cancelled and whose OK switches to the current default. The note is stored in the SUBJECT
     * column.
     */
    private void setCoverPage(String outboxID) {
        Cursor cursor = FaxOutDAO.getOutboxCursorByID(this, mOutboxId);
        if ((cursor != null) && (cursor.moveToFirst())) {
            int indexPageID = cursor.getColumnIndex("COVER_PAGE_ID");
            int indexPageNote = cursor.getColumnIndex("SUBJECT");
            int coverPageId = cursor.getInt(indexPageID);
            String coverPageLocale = cursor.getString(cursor
                    .getColumnIndex("COVER_PAGE_LOCALE"));
            if (coverPageLocale == null || coverPageLocale.equals(appLang.getLocale().getLanguage())) {
                mCoverPageIndex = mCoverPageConfig.getIndex(coverPageId);
                mSelectCoverPageView.setText(mCoverPageConfig.getName(this, mCoverPageIndex));
            } else {
                I18nResources.dLog(TAG, "languageConflictResolvingFlow: app language was changed, set the cover page to default");
                CoverPageConfig oldCoverPageConfig = CoverPageConfig.getCoverPageConfigByLocale(coverPageLocale);
                mCoverPageIndex = oldCoverPageConfig.getIndex(coverPageId);
                mSelectCoverPageView.setText(oldCoverPageConfig.getName(this, mCoverPageIndex));

                AlertDialog.Builder coverPageConflictBuilder = I18nHelper.createFaxCoverPageNotSupportedBuilder(this, appLang);
                coverPageConflictBuilder.setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        updateCoverPageViewToDefault();
                    }
                })
                        .setCancelable(false);
                coverPageConflictDialog = coverPageConflictBuilder.create();
                coverPageConflictDialog.show();
            }
            mCoverPageNote = cursor.getString(indexPageNote);
            cursor.close();
        }
    }

    /**
     * Switches to the default cover page and also stores the app language as the draft's cover
     * page locale, so the conflict dialog does not appear again for that draft.
     */
    private void updateCoverPageViewToDefault() {
        mCoverPageIndex = mCoverPageConfig.getDefaultPage();
        FaxOutDAO.updateCoverPageLocaleInfo(this, mCoverPageIndex, appLang.getLocale().getLanguage(), mOutboxId);
        mSelectCoverPageView.setText(mCoverPageConfig.getName(this, mCoverPageIndex));
    }

    /**
     * Save draft sets mIsOnlySave and finishes, so the save happens in onDestroy; Cancel leaves
     * the screen open.
     */
    private void showNoNetWorkDialog() {

        final Dialog dialog = RcAlertDialog.getBuilder(this)
                .setIcon(R.drawable.symbol_exclamation)
                .setTitle(R.string.faxout_no_network_dialog_title)
                .setMessage(R.string.faxout_no_network_dialog_message)
                .setPositiveButton(R.string.save_draft, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        mIsOnlySave = true;
                        mDismissLog.setActionType(ActivityDismissLog.ActionType.IGNORE);
                        finish();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).create();
        dialog.show();

    }

    /**
     * Checks in three passes and stops at the first problem with a dialog. First, no recipients.
     * Next, invalid recipients whose number is blocked: listed special numbers when special-number
     * support is on, otherwise emergency numbers. Last, every number is validated again, with a
     * different message for one recipient than for several.
     */
    private boolean isSendFaxAvailable(ArrayList<ExpandableEditTextContact> contactList) {
        if (contactList == null || contactList.size() == 0) {
            onCreateDialog(getResources().getString(R.string.faxout_no_recipient),
                    getResources().getString(R.string.faxout_no_recipient_message)).show();
            return false;
        } else {
            for (ExpandableEditTextContact contactItem : contactList) {
                if (!contactItem.isValid) {
                    int errorMessage = -1;
                    int errorTitle = -1;
                    PhoneNumber pn = PhoneUtils.getParser().parse(contactItem.number);
                    if (UserInfo.isSupportSpecialNumber(this)) {
                        ArrayList<String> disallowedNumbers = SpecialNumberCacheList.getFaxOutDisabledNumberList();
                        if (pn != null && SpecialNumberCacheList.isASpecialNumber(disallowedNumbers, pn)) {
                            errorMessage = R.string.send_fax_to_special_number_message;
                            errorTitle = R.string.send_fax_to_special_number_error_message_title;
                        }
                    } else {
                        errorMessage = MessageValidator.emergencyNumberWarningMessage(this, pn, true);
                        errorTitle = R.string.send_fax_emergency_number_title;
                    }
                    // -1 means no blocking rule matched, so an invalid number that is not blocked
                    // is left for the validation pass below.
                    if (errorMessage > -1) {
                        onCreateDialog(getResources().getString(errorTitle),
                                getResources().getString(errorMessage, contactItem.number, contactItem.number)).show();
                        return false;
                    }
                }
            }
            for (ExpandableEditTextContact contactItem : contactList) {
                int validResult = MessageValidator.validateToNumber(this, contactItem.number, true);
                boolean isValid = MessageValidator.isValid(validResult)
                        && validResult != -2147483646;
                if (!isValid) {
                    if (contactList.size() == 1) {
                        if (validResult == -2147483646) {
                            onCreateDialog(getResources().getString(R.string.fax_out_alert_dialog_title),
                                    getResources().getString(R.string.fax_out_alert_dialog_message)).show();
                        } else {
                            onCreateDialog(getResources().getString(R.string.fax_out_alert_dialog_title),
                                    getResources().getString(R.string.faxout_invalid_recipient_message))
                                    .show();
                        }
                    } else {
                        onCreateDialog(getResources().getString(R.string.faxout_invalid_recipients),
                                getResources().getString(R.string.faxout_invalid_recipients_message)).show();
                    }
                    // isValid is always false at this point.
                    return isValid;
                }
            }
        }
        return true;
    }

    /**
     * Builds an error dialog without showing it; OK gives focus back to the recipient field so the
     * user can correct the entry.
     */
    private Dialog onCreateDialog(String title, String errorMessage) {
        Dialog dialog = RcAlertDialog.getBuilder(this)
                .setTitle(title).setMessage(errorMessage)
                .setIcon(R.drawable.symbol_exclamation)
                .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        if (editContactArea != null) {
                            editContactArea.setFocusOn(true);
                        }
                    }
                }).create();
        return dialog;
    }

    /**
     * A note of one space counts as a change, so a cover-page-only fax confirmed with the
     * single-space note is still stored.
     */
    private boolean isCoverPageChange() {
        return !TextUtils.isEmpty(mCoverPageNote) || (mCoverPageIndex != mCoverPageConfig.getDefaultPage());
    }

    /**
     * A value of 0 from the sliding drawer marks the keyboard as hidden.
     */
    @Override
    public void onShowOrHideMenu(int showOrHide) {
        if (showOrHide == 0) {
            mIsKeyBoardShow = NotFromSpecial;
        }
    }

    /**
     * After all recipients are shown, scrolls the recipient area to the bottom of its container so
     * the input line stays visible.
     */
    @Override
    public void onAfterShowAllItems() {
        mToScrollView.setSmoothScrollingEnabled(true);
        mToScrollView.smoothScrollTo(0, mItemContiner.getMeasuredHeight());

    }

    /**
     * Back from inside the recipient field takes the same path as the activity's back key.
     */
    @Override
    public boolean onDispatchKeyBack() {
        onBackPressed();
        return true;
    }

    @Override
    public void onMenuButtonClicked() {
    }

    /**
     * Created on the UI thread with the activity, so the worker's messages are handled there:
     * MSG_SAVE_FAX_AS_DRAFT shows a toast, MSG_SEND_FAX starts the send for the outbox id in
     * msg.obj.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            if (msg.what == MSG_SAVE_FAX_AS_DRAFT) {
                Toast.makeText(FaxOutMainActivity.this, R.string.faxout_save_fax_as_draft_toast,Toast.LENGTH_SHORT).show();
            } else if (msg.what == MSG_SEND_FAX) {
                String outbox_id = (String) msg.obj;
                startToSendFaxByOutboxId(outbox_id);
            }
        };
    };

    private static final int MAX_THREAD_COUNTS = 3;
    /**
     * Runs the save and send work from startToSaveAsDraftOrSendFax, at most three jobs at a time.
     */
    private ExecutorService mExecutorService = Executors.newFixedThreadPool(MAX_THREAD_COUNTS);

    /**
     * Hides the keyboard once a drag on the suggestion list moves vertically past the scaled
     * paging touch slop. Example: with a slop of 16 px, a press at y 100 moved to y 120 gives 20 >
     * 16 and hides it. It always returns false, so the list still scrolls.
     */
    class ListViewOnTouchListener implements View.OnTouchListener {
        private int mTouchSlop;

        private float mMotionY = 0;

        public ListViewOnTouchListener(Context context) {
            ViewConfiguration configuration = ViewConfiguration.get(context);
            mTouchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(configuration);
        }

        @Override
        public boolean onTouch(View v, MotionEvent ev) {
            final int action = ev.getAction();
            switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    mMotionY = ev.getY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    final float delta = Math.abs(mMotionY - ev.getY());
                    if (delta > mTouchSlop && mInputMethodManager != null) {
                        mInputMethodManager.hideSoftInputFromWindow(
                                getCurrentFocus().getWindowToken(), 0);
                        mIsKeyBoardShow = NotFromSpecial;
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    break;
            }
            return false;
        }
    }

}
