/*
 * Runs the screen for composing an outgoing fax: recipients typed or picked into an expandable
 * contact field, documents attached from other screens or intents, and a cover page with a note.
 * Recipients, documents and cover page live in fragment fields until onRightButtonClicked
 * validates them and calls startToSaveAsDraftOrSendFax. That method saves a draft on a worker
 * thread and posts back to mHandler, which either shows a toast or starts the send by outbox id.
 * Leaving the screen any other way lets onDestroy save a temporary draft, and initFromTempDraft
 * reloads that draft the next time the screen opens. Contact lookups run off the main thread and
 * return through EditContactHandler, which adds the recipient or shows the suggestion list.
 */
package com.ixlevan.android.rcfragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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

import com.lorsatec.android.fragment.RCFragment;
import com.lorsatec.android.i18n.I18nHelper;
import com.lorsatec.android.i18n.I18nResources;
import com.lorsatec.android.i18n.Language;
import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.utils.Compatibility;
import com.ixlevan.android.IxleVanMain;
import com.ixlevan.android.api.Utils;
import com.ixlevan.android.contacts.ContactPhoneNumber;
import com.ixlevan.android.contacts.ContactSelectorActivity;
import com.ixlevan.android.contacts.RcAlertDialog;
import com.ixlevan.android.encryption.AsyncFilesEncryptor;
import com.ixlevan.android.faxout.CoverPageActivity;
import com.ixlevan.android.faxout.CoverPageConfig;
import com.ixlevan.android.faxout.DocumentItem;
import com.ixlevan.android.faxout.FaxOutAlertDialog;
import com.ixlevan.android.faxout.FaxOutDAO;
import com.ixlevan.android.faxout.FaxOutDocumentType;
import com.ixlevan.android.faxout.FaxOutDocumentsAdapter;
import com.ixlevan.android.faxout.FaxOutRunnable;
import com.ixlevan.android.faxout.FaxOutSelectSourceActivity;
import com.ixlevan.android.faxout.FaxOutUtils;
import com.ixlevan.android.faxout.FaxoutArgs;
import com.ixlevan.android.messages.MessageValidator;
import com.ixlevan.android.phoneparser.PhoneNumber;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.ringout.SpecialNumberCacheList;
import com.ixlevan.android.statistics.FlurryTypes;
import com.ixlevan.android.titlebar.LorsaTecTitleBar;
import com.ixlevan.android.titlebar.RCMainTitleBar;
import com.ixlevan.android.utils.DeviceUtils;
import com.ixlevan.android.utils.FileUtils;
import com.ixlevan.android.utils.NetworkUtils;
import com.ixlevan.android.utils.PhoneUtils;
import com.ixlevan.android.utils.RCMThreadPoolUtils;
import com.ixlevan.android.utils.UserInfo;
import com.ixlevan.android.utils.ui.widget.ExpandableEditText;
import com.ixlevan.android.utils.ui.widget.ExpandableEditTextContact;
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

import org.apache.commons.lang.StringUtils;

public class CreateNewFaxFragment extends RCFragment implements View.OnFocusChangeListener, FaxOutDocumentsAdapter.DocumentSelectedForDeleteListener,
                                                                LorsaTecTitleBar.HeaderClickListener, ExpandableEditText.OnAfterShowAllItemsListener,
                                                                ExpandableEditText.OnClickNextListener, ExpandableEditText.OnContactEditClickListener, ExpandableEditText.OnDispatchKeyBackListener,
                                                                RCMSlidingDrawer.OnOpenOrCloseMenuListener {
    private final static String LOGTAG = "[RC]CreateNewFaxFragment";
    public static int DIRECT_CREATE_MESSGE_MODE = 1;
    public static int CREATE_MESSAGE_FROM_THREAD_MODE = 2;

    /**
     * Suggestion adapter for the contact search list; its cursor is replaced when
     * EditContactHandler receives message 2.
     */
    private ContactSelectAdapter mAdapter;
    private ListView mContactListView;
    private LinearLayout mFaxOutContentLayout;
    private InputMethodManager mInputMethodManager;
    private TextView mAddDocumentsTextView;
    private TextView mSelectCoverPageView;
    private RCMListView mDocumentsListView;
    private ImageButton mAddFilesButton;
    private ImageButton mEditFilesButton;
    private ViewGroup mDeleteButtonsLayout;
    private ViewGroup mCoverPagePanel;
    private InputMethodImageView mTransparent;
    private String mActivityFrom = "";
    private String mCoverPageNote = "";
    private FaxOutDocumentsAdapter mDocumentsAdapter;
    /**
     * Attached documents shown in mDocumentsListView; every adapter built here wraps this same
     * list, so changes to it show after notifyDataSetChanged.
     */
    private ArrayList<DocumentItem> mDocumentList;
    private CoverPageConfig mCoverPageConfig;
    /**
     * Position in mCoverPageConfig of the chosen cover page; it is turned into a page id only in
     * initArgs when a draft is saved.
     */
    private int mCoverPageIndex;
    private boolean mIsFromDraft = false;
    private boolean mIsFromScheme = false;
    /**
     * When true, onDestroy saves the current state as a draft. onResume sets it, cancel and send
     * clear it, and the no-network dialog sets it again before leaving.
     */
    private boolean mIsOnlySave = true;
    /**
     * Chooses between a temporary draft, which the next visit reloads and then deletes, and a
     * user-visible draft with a toast; only the no-network dialog sets it to false.
     */
    private boolean mIsSaveAsTemp = true;
    /**
     * Outbox id of the temporary draft this screen was loaded from, or null if none was found.
     */
    private String mOutboxId;
    /**
     * Recipients copied out of mEditContactArea just before a save; initArgs hands this same list
     * to the draft.
     */
    private ArrayList<ExpandableEditTextContact> mContactList;
    private View mRootView;
    private ScrollView mToScrollView;
    private AlertDialog coverPageConflictDialog = null;
    private Language appLang = null;
    /**
     * 1 when the soft keyboard is taken to be visible, 0 when hidden; it starts at 1, so the first
     * back press only hides the keyboard.
     */
    private int mIsKeyBoardShow = 1;
    private Handler hideKeyboardHandler = new Handler();
    private boolean isInEdit = false;
    private View mItemContiner;
    private DisplayMetrics mDM = null;
    protected Handler mEditContactHandler;
    private ExpandableEditText mEditContactArea;
    private String mAttId;

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Scrolls the suggestion list back to the top before hiding it, so it opens at the
            // first row the next time it shows.
            if (mContactListView.getFirstVisiblePosition() > 0) {
                mContactListView.setSelection(0);
            }
            setListViewVisibility(false);
            Cursor cursor = (Cursor)mAdapter.getItem(position);
            // Builds the recipient from the clicked suggestion row; getContactFromCursor returns
            // null if the row cannot be read.
            mEditContactArea.setContact(getContactFromCursor(cursor, position));
            FlurryTypes.onEvent("Add Fax Recipients", "Methods", "Add from Suggest List");
            showKeyboard();
        }
    };

    /**
     * Runs the save-or-send work off the main thread; up to three saves can run at once.
     */
    private ExecutorService mExecutorService = Executors.newFixedThreadPool(3);
    /**
     * Runs on the main thread. what 1 shows the draft-saved toast; what 2 carries the saved outbox
     * id and starts sending.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                Toast.makeText(mActivity, R.string.faxout_save_fax_as_draft_toast, Toast.LENGTH_SHORT).show();
            } else if (msg.what == 2) {
                String outbox_id = (String) msg.obj;
                startToSendFaxByOutboxId(outbox_id);
            }
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MktLog.i(LOGTAG, "onCreateView()");
        return inflater.inflate(R.layout.faxout_general_fragment, container, false);
    }

    /**
     * Finds and wires every view, builds empty document and contact lists, then fills them from
     * the launch intent. The order matters: initFromIntent and listenerButton use the adapters and
     * views set up above, so they must run last.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        MktLog.i(LOGTAG, "onViewCreated()");
        super.onViewCreated(view, savedInstanceState);
        mRootView = view;
        mCoverPagePanel = (ViewGroup) view.findViewById(R.id.cover_page_layout);

        mEditContactArea = (ExpandableEditText) view.findViewById(R.id.edit_contact_area);
        mEditContactArea.setOnContactEditClickListener(this);
        mEditContactArea.setFocusChangedListener(this);
        mEditContactArea.setOnClickNextListener(this);
        mEditContactArea.setOnDispatchKeyBackListener(this);
        mEditContactArea.setOnAfterShowAllItemsListener(this);
        mEditContactArea.setEditTextImeOptionsDone();
        // Caps the field at 20 recipients.
        mEditContactArea.setMaxRecipientsCount(20);

        mContactListView = (ListView) view.findViewById(R.id.fax_out_contact_listview);
        mContactListView.setOnItemClickListener(onItemClickListener);

        mAdapter = new ContactSelectAdapter(mActivity);
        mContactListView.setAdapter(mAdapter);
        mContactListView.setVisibility(View.GONE);
        Compatibility.setOverscrollFooterToListView(mContactListView, LOGTAG);
        // Cover Page initialize.
        mCoverPageConfig = CoverPageConfig.getCoverPageConfig(mActivity);
        // A new fax starts on the configured default cover page; initFromTempDraft or a cover page
        // result may change this later.
        mCoverPageIndex = mCoverPageConfig.getDefaultPage();
        mSelectCoverPageView = (TextView) view.findViewById(R.id.select_cover_page);
        mSelectCoverPageView.setText(mCoverPageConfig.getName(mActivity, mCoverPageIndex));
        Compatibility.setOverscrollFooterToListView(mContactListView, LOGTAG);
        mRCTitleBar = (RCMainTitleBar) view.findViewById(R.id.fax_out_top);
        mRCTitleBar.setButtonsClickCallback(this);

        mRCTitleBar.setLeftText(R.string.messages_header_cancel);
        mRCTitleBar.setCurrentScreenName("New Fax");

        mFaxOutContentLayout = (LinearLayout) view.findViewById(R.id.fax_out_content_layout);

        mInputMethodManager = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        mAddDocumentsTextView = (TextView) view.findViewById(R.id.fax_out_add_document_text_view);
        mAddFilesButton = (ImageButton) view.findViewById(R.id.fax_out_add_files_button);
        mAddFilesButton.setVisibility(View.VISIBLE);
        mEditFilesButton = (ImageButton) view.findViewById(R.id.fax_out_edit_files_button);
        mEditFilesButton.setVisibility(View.GONE);
        mDeleteButtonsLayout = (ViewGroup) view.findViewById(R.id.delete_controls_layout);
        mDeleteButtonsLayout.setVisibility(View.GONE);

        mDocumentsListView = (RCMListView) view.findViewById(R.id.fax_out_documents_listview);
        mDocumentsListView.setComfirmFocused(false);
        mDocumentsListView.setVisibility(View.GONE);
        Compatibility.setOverscrollFooterToListView(mDocumentsListView, LOGTAG);
        mDocumentList = new ArrayList<DocumentItem>();
        mContactList = new ArrayList<ExpandableEditTextContact>();
        mDocumentsAdapter = new FaxOutDocumentsAdapter(mActivity, false, mDocumentList);
        mDocumentsListView.setAdapter(mDocumentsAdapter);
        mDocumentsListView.setRemoveable(true);
        // A swipe-remove on a document row goes to onRemoveItem with the row position.
        mDocumentsListView.setRemoveListener(new RCMListView.RemoveListener() {
            @Override
            public void remove(int removeItem) {
                onRemoveItem(removeItem);
            }
        });
        mTransparent = (InputMethodImageView) view.findViewById(R.id.transparent);

        // An intent passed in the fragment arguments under FRAGMENT_ARGUMENT_INTENT wins;
        // otherwise the hosting activity's intent is used.
        Intent intent = null;
        Bundle bundle = getArguments();
        if (bundle != null) {
            intent = (Intent) bundle.getParcelable("FRAGMENT_ARGUMENT_INTENT");
        }
        if (intent == null) {
            intent = mActivity.getIntent();
        }
        appLang = I18nResources.getResources().getCurrentLanguage();

        // Passing true here is what makes initFromIntent also read the caller tag that
        // FaxOutRunnable later receives.
        initFromIntent(intent, true);

        listenerButton();
        mEditContactArea.requestEditFocus();
        mToScrollView = (ScrollView) view.findViewById(R.id.itemsScrollView);
        mItemContiner = view.findViewById(R.id.itemContiner);
        // Created last, after the views it updates through the fragment reference exist.
        mEditContactHandler = new EditContactHandler(this);
    }

    /**
     * Acts only on ACTION_DOWN. Back returns whatever onBackPressed returns. Enter is consumed
     * when processNextOrEnter started a recipient lookup; otherwise the event goes to the base
     * class.
     */
    @Override
    public boolean fragmentDispatchKeyEvent(KeyEvent event) {
        switch(event.getKeyCode()) {
            case KeyEvent.KEYCODE_BACK: {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    return onBackPressed();
                }
                break;
            }
            case KeyEvent.KEYCODE_ENTER: {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (processNextOrEnter()) {
                        return true;
                    }
                }
                break;
            }
        }
        return super.fragmentDispatchKeyEvent(event);
    }

    /**
     * Turns the typed text into a recipient. An exact search runs on a new thread, and its cursor
     * reaches EditContactHandler as message 1, which adds the contact on the main thread. Returns
     * false when there is nothing to look up, so callers can fall back to committing and hiding
     * the keyboard. On Android 4.4 the field must also pass isEditTextVerf.
     */
    private boolean processNextOrEnter() {
        boolean handled = true;
        if (DeviceUtils.isAndroidOS4_4()) {
            if (!TextUtils.isEmpty(mEditContactArea.getText()) && mEditContactArea.isEditTextVerf()) {
                setListViewVisibility(false);
                FlurryTypes.onEvent("Add Fax Recipients", "Methods", "Add by Input Recipient Directly");
                Thread fetchContactThread = new Thread(new VerifyContactRunnable(mEditContactArea.getText()), "VerifyContact");  // must use runnable here in order to query content provider async
                fetchContactThread.start();
            } else {
                handled = false;
            }
        } else {
            if (!TextUtils.isEmpty(mEditContactArea.getText())) {
                setListViewVisibility(false);
                FlurryTypes.onEvent("Add Fax Recipients", "Methods", "Add by Input Recipient Directly");
                Thread fetchContactThread = new Thread(new VerifyContactRunnable(mEditContactArea.getText()), "VerifyContact");  // must use runnable here in order to query content provider async
                fetchContactThread.start();
            } else {
                handled = false;
            }
        }
        return handled;
    }

    /**
     * Closes the innermost layer first, in this order: suggestion list, keyboard, document edit
     * mode, tip. Only then does it leave the screen. It returns true only when it hid the
     * keyboard. When it leaves, it hides the keyboard and moves the task to the back, and finishes
     * the activity if that move fails.
     */
    @Override
    public boolean onBackPressed() {
        if (mContactListView.getVisibility() == View.VISIBLE && mContactListView.getCount() > 0) {
            setListViewVisibility(false);
            mEditContactArea.showAllItems();
            return false;
        } else if (mIsKeyBoardShow == 1) {
            mEditContactArea.showAllItems();
            hideKeyboard();
            return true;
        } else if (mDeleteButtonsLayout.getVisibility() == View.VISIBLE) {
            exitEditMode();
            return false;
        } else if (mActivity.isTipShowing()) {
            return false;
        } else if (!isPopMenuShowing()) {
            exitScreen();
            if (!mActivity.moveTaskToBack(true)) {
                MktLog.e(LOGTAG, "onBackPressed :moveTaskToBack() false");
                mActivity.finish();
            }
        }
        return false;
    }

    /**
     * Send button. It commits any typed recipient and checks storage. It then validates recipients
     * through isSendFaxAvailable and checks the attachment rules before sendFax. Each failed check
     * shows its own dialog and stops.
     */
    @Override
    public void onRightButtonClicked() {
        clearContactEditTextFocus();
        hideKeyboard();
        //if neither of storage(internal, external) is available
        if (!FileUtils.isStorageAccessible()) {
            FaxOutAlertDialog.showSDCardNotAvailableDialog(mActivity);
        } else {
            ArrayList<ExpandableEditTextContact> contactList = mEditContactArea.getContact();
            if (isSendFaxAvailable(contactList)) {
                // A null list counts the same as an empty one.
                boolean noAttachments = mDocumentList == null || mDocumentList.size() == 0;

                // When the account can fax without attachments, a fax needs a real cover page and
                // either a document or a note. A note-only fax asks the user first. Otherwise at
                // least one document is required.
                if (Utils.canSendFaxWithoutAttachments(mActivity)) {
                    if (CoverPageConfig.isPageNone(mCoverPageIndex) && noAttachments) {
                        FaxOutAlertDialog.showNoAttachmentToFaxOutDialog(mActivity);
                        return;
                    } else if (noAttachments && TextUtils.isEmpty(mCoverPageNote)) {
                        FaxOutAlertDialog.showNoCoverPageNoteAlertDialog(mActivity, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mCoverPageNote = " "; // need no empty space
                                sendFax();
                            }
                        });
                        return;
                    }
                } else if (noAttachments) {
                    FaxOutAlertDialog.showNoAttachmentToFaxOutDialog(mActivity);
                    return;
                }
                sendFax();
            }
        }
    }

    /**
     * Checks every attached file before saving: a missing file opens showDialog, and a file over
     * 20971520 bytes (20 MiB) is rejected. The sizes are then summed against
     * getTotalFileSizeLimit. Example: files of 12 MiB and 9 MiB pass one by one, but their 21 MiB
     * total is at least the limit, so the size dialog shows and nothing is sent.
     */
    private void sendFax() {
        long totalSize = 0;
        if (mDocumentList == null) {
            mDocumentList = new ArrayList<DocumentItem>();
        }
        File file;
        for (final DocumentItem item : mDocumentList) {
            // Items with no stored path are not checked and add nothing to the total.
            if (item.encryptedDocumentPath == null) {
                continue;
            }
            file = new File(item.encryptedDocumentPath);
            if (!file.exists()) { // some attachments are missing, remove them from the draft and prohibit sending
                showDialog(item);
                return;
            } else if (file.length() > 20971520L) {
                FaxOutAlertDialog.showIndivalidAttachmentToFaxOutDialog(mActivity);
                return;
            } else {
                totalSize += file.length();
            }
        }
        long limitSize = getTotalFileSizeLimit();
        // The check uses >=, so a total of exactly 20 MiB is also refused.
        if (totalSize >= limitSize) {
            // The cast binds before the division: 20971520 / 1048576 gives 20, the megabyte figure
            // shown in the dialog.
            FaxOutAlertDialog.showCheckFileSizeToFaxOutDialog(mActivity, (int) limitSize / (1024 * 1024));
            return;
        } else {
            boolean available = NetworkUtils.isRCAvaliable(mActivity);
            if (!available) {
                showNoNetWorkDialog();
                return;
            }
            // Cleared first so onDestroy does not also save a draft while the send is under way.
            mIsOnlySave = false;
            startToSaveAsDraftOrSendFax(false, false);
        }
    }

    /**
     * Upper bound in bytes on the summed size of all attachments, the same 20 MiB used per file in
     * sendFax.
     */
    public long getTotalFileSizeLimit() {
        return 20971520L;
    }

    /**
     * Tells the user an attachment file is gone. On OK it drops the item from the list, refreshes
     * the layout and deletes its stored document record by attId.
     */
    private void showDialog(final DocumentItem item) {
        RcAlertDialog.Builder alertDialogBuilder = RcAlertDialog.getBuilder(mActivity);
        alertDialogBuilder
            .setTitle(R.string.documents_missed)
            .setIcon(R.drawable.symbol_exclamation)
            .setMessage(R.string.fax_documents_removed)
            .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    mDocumentList.remove(item);
                    mDocumentsAdapter.notifyDataSetChanged();
                    changeDocumentLayout(false);
                    FaxOutDAO.deleteRCDocumentByAttId(mActivity, item.attId, null);
                    dialog.dismiss();
                }
            });
        alertDialogBuilder.create().show();
    }

    /**
     * Cancel button. It drops any temporary draft and clears mIsOnlySave, so onDestroy saves
     * nothing. It then returns to the tab kept under previous_state in shared preferences, or the
     * Messages tab if none is kept.
     */
    @Override
    public void onLeftButtonClicked() {
        if (mIsKeyBoardShow == 1) {
            hideKeyboard();
        }
        deleteTempDraft();
        mIsOnlySave = false;
        SharedPreferences settings = mActivity.getSharedPreferences("com.ringcentralapp.android.main_menu_state", Context.MODE_PRIVATE);
        int tab = settings.getInt("previous_state", IxleVanMain.MainActivities.Messages.ordinal());
        mRCMainInterface.openFragment(tab, null);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        initFromIntent(intent, false);
    }

    /**
     * Fills the form from intent extras: an optional temporary draft, a recipient, a stored
     * document by attId, and a file path to attach. With no extras at all, only the temporary
     * draft is loaded. The caller tag is read only when fromOnCreate is true, so a new intent
     * keeps the original one.
     */
    private void initFromIntent(Intent intent, boolean fromOnCreate) {
        if (intent != null && intent.getExtras() != null) {
            if (fromOnCreate) {
                mActivityFrom = intent.getStringExtra("com.ringcentralapp.android.intent.extra.FAX_OUT_ENTRIES");
            }
            mIsFromScheme = intent.getBooleanExtra("com.ringcentralapp.android.intent.extra.EXTRA_FAX_FROM_SCHEME", false);
            if (!mIsFromScheme) { // If arrive from scheme, will not load draft from temp outbox table.
                initFromTempDraft();
            }

            String toName = intent.getStringExtra("com.ringcentralapp.android.intent.extra.EXTRA_CONTACT_NAME");
            //get phone number from intent
            String toNumber = intent.getStringExtra("com.ringcentralapp.android.intent.extra.EXTRA_CONTACT_NUMBER");
            // With a number but no name, the number's local canonical form is shown as the name.
            if (TextUtils.isEmpty(toName) && !TextUtils.isEmpty(toNumber)) {
                ContactPhoneNumber cpn = new ContactPhoneNumber(toNumber);
                toName = cpn.getLocalCanonical();
            }
            // A recipient is added only when a name ends up non-empty and a number was given; a
            // name alone only focuses the edit field.
            if (!TextUtils.isEmpty(toName)) {
                if (toNumber != null) {
                    long a_contact_id = intent.getLongExtra("com.ringcentralapp.android.intent.extra.EXTRA_CONTACT_ID", 0);
                    String number = intent.getStringExtra("com.ringcentralapp.android.intent.extra.EXTRA_CONTACT_NUMBER");
                    String a_contact_lookup_key = intent.getStringExtra("com.ringcentralapp.android.intent.extra.EXTRA_CONTACT_LOOKUP_KEY");
                    long a_phone_id = intent.getLongExtra("com.ringcentralapp.android.intent.extra.EXTRA_CONTACT_PHONE_ID", 0);
                    int validateResult = MessageValidator.validateToNumber(mActivity, number, true);
                    boolean isValid = isContactValid(validateResult);
                    ExpandableEditTextContact contact = new ExpandableEditTextContact(mActivity, toName, number, isValid);
                    contact.setContactIDs(a_phone_id, a_contact_id, a_contact_lookup_key);
                    mEditContactArea.setContact(contact);
                } else {
                    mEditContactArea.requestEditFocus();
                }
            }
            mAttId = intent.getStringExtra("com.ringcentralapp.android.intent.extra.EXTRA_FAX_OUT_FILE");
            if (!TextUtils.isEmpty(mAttId)) {
                final DocumentItem item = FaxOutDAO.getDocumentByAttId(mActivity, mAttId);
                if (mDocumentList == null) {
                    mDocumentList = new ArrayList<DocumentItem>();
                }
                if (item != null) {
                    mDocumentList.add(item);
                }
                // The adapter is refreshed even when no document matched the id; setSelection at
                // size scrolls to the last row.
                mDocumentsAdapter.notifyDataSetChanged();
                mDocumentsListView.setSelection(mDocumentList.size());
                changeDocumentLayout(false);
            }

            final DocumentItem docItem;
            String filePath = intent.getStringExtra("com.ringcentralapp.android.intent.extra.FAX_OUT_ATTACHMENT_PATH");
            if (!TextUtils.isEmpty(filePath)) {
                File file = new File(filePath);
                if (file.exists()) {
                    docItem = new DocumentItem();
                    docItem.documentType = FaxOutDocumentType.getExtensionType(file.getName());
                    // An extension that maps to the default type is treated as unsupported: a
                    // dialog is shown and the rest of the intent is ignored.
                    if (FaxOutDocumentType.TYPE_EXTENSION.fax_default.code() == docItem.documentType) {
                        FaxOutAlertDialog.showUnsupportedFileImportAlertDialog(mActivity, FaxOutDocumentType.getExtensionName(file.getName()));
                        return;
                    }
                    docItem.documentFullName = file.getName();
                    docItem.documentSize = file.length();
                    docItem.encryptedDocumentPath = filePath;
                    // By default the file's own path serves as both storage path and attachment
                    // id.
                    docItem.attId = filePath;
                    File imgToEncrypt = null;
                    if (intent.hasExtra("com.ringcentralapp.android.intent.extra.FAX_OUT_ATTACHMENT_FROM")) {
                        int from = intent.getIntExtra("com.ringcentralapp.android.intent.extra.FAX_OUT_ATTACHMENT_FROM", 0);
                        int cloudFrom = intent.getIntExtra("com.ringcentralapp.android.intent.extra.FAX_OUT_ATTACHMENT_CLOUD_FROM", 2);
                        // Only sources 9, 8 and 1 copy the file into the draft folder; other
                        // sources keep the caller's path.
                        if (from == 9 || from == 8 || from == 1) {
                            if (from == 9) {
                                FlurryTypes.onEventWithOneParam("Fax add document", "Source", "Photos");
                            }
                            if (cloudFrom == 3) {
                                FlurryTypes.onEventWithOneParam("Fax add document", "Source", "Box");
                            } else if (cloudFrom == 2) {
                                FlurryTypes.onEventWithOneParam("Fax add document", "Source", "Dropbox");
                            } else if (cloudFrom == 4) {
                                FlurryTypes.onEventWithOneParam("Fax add document", "Source", "Google Drive");
                            }
                            StringBuilder builder = new StringBuilder();
                            // Makes the copy's name unique by putting a random UUID before the
                            // extension, so "scan.pdf" becomes "scan_<uuid>.pdf". A name with no
                            // dot, such as "scan", becomes "scan_<uuid>." because
                            // substringAfterLast returns an empty string.
                            builder.append(StringUtils.substringBeforeLast(docItem.documentFullName, ".")).append("_").append(UUID.randomUUID()).append(".").append(StringUtils.substringAfterLast(docItem.documentFullName, "."));
                            docItem.source = from;
                            String path = builder.toString();
                            FileUtils.copyFile2RCFilesDir(file, path);
                            docItem.attId = docItem.encryptedDocumentPath = FileUtils.getDraftPath() + path;
                            if (from == 9) {
                                imgToEncrypt = new File(docItem.encryptedDocumentPath);
                            }
                            // The original gallery file is deleted only for source 9 when the
                            // gallery flag is set; the copy made above is what gets attached.
                            if (from == 9 &&
                                    intent.getBooleanExtra("com.ringcentralapp.android.intent.extra.EXTRA_FAX_ATTACHMENT_GALLERY", false)) {
                                FileUtils.deleteFile(filePath);
                            }
                        }
                    }

                    final ProgressDialog waitDialog = new ProgressDialog(mActivity);
                    waitDialog.setMessage(getResources().getString(R.string.please_wait_unencryption));

                    final AsyncFilesEncryptor encryptor = new AsyncFilesEncryptor(mActivity, false);
                    // Dismissing the wait dialog by hand stops the encryption.
                    waitDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            encryptor.stopProcessing();
                        }
                    });
                    AsyncFilesEncryptor.EncryptionCallback callback = new AsyncFilesEncryptor.EncryptionCallback() {
                        @Override
                        public void run() {
                            // The dismiss listener is cleared first, so the dismiss that follows a
                            // finished encryption does not call stopProcessing.
                            waitDialog.setOnDismissListener(null);
                            waitDialog.dismiss();

                            if (mDocumentList == null) {
                                mDocumentList = new ArrayList<DocumentItem>();
                            }
                            mDocumentList.add(docItem);
                            // A new adapter over the same list replaces the old one, which also
                            // resets any edit-mode adapter back to normal mode.
                            mDocumentsAdapter = null;
                            mDocumentsAdapter = new FaxOutDocumentsAdapter(mActivity, false, mDocumentList);
                            mDocumentsListView.setAdapter(mDocumentsAdapter);
                            mDocumentsListView.setSelection(mDocumentList.size());
                            changeDocumentLayout(false);
                        }
                    };
                    // Only a source-9 copy is encrypted on a background thread. Every other file
                    // is added at once by calling the callback directly on this thread.
                    if (imgToEncrypt != null) {
                        // show the progress only for files above ~100 KB
                        if (imgToEncrypt.length() > 104857.6) {
                            waitDialog.show();
                        }
                        encryptor.processEncryptAsync(imgToEncrypt, callback);
                    } else {
                        callback.run();
                    }
                }
            }
        } else {
            initFromTempDraft();
        }
    }

    /**
     * Loads the temporary draft, if one exists: its documents, its recipients, and its cover page
     * with the note. Only the first row of the temp cursor is read. With no outbox id nothing is
     * loaded, but mIsFromDraft is still set.
     */
    private void initFromTempDraft() {
        mIsFromDraft = true;
        Cursor cursor = FaxOutDAO.getFaxOutTempCursor(mActivity);
        if (cursor != null && cursor.moveToFirst()) {
            mOutboxId = cursor.getString(1); // The second column is Outbox ID
        }
        if (!TextUtils.isEmpty(mOutboxId)) {
            // Document
            ArrayList<DocumentItem> list = FaxOutUtils.getDocumentListFromDraft(mActivity, mOutboxId);
            if (list != null && list.size() > 0) {
                mDocumentList = list;
                // The adapter is pointed at the loaded list because mDocumentList now refers to a
                // different object than the one the adapter was built with.
                mDocumentsAdapter.setDataSource(mDocumentList);
                mDocumentsAdapter.notifyDataSetChanged();
                mDocumentsListView.setSelection(mDocumentList.size());
                changeDocumentLayout(false);
            }
            // Contact
            ArrayList<ExpandableEditTextContact> contactList = FaxOutUtils.getContactListFromDraft(mActivity, mOutboxId);
            if (contactList != null && contactList.size() > 0) {
                mContactList = contactList;
                for (ExpandableEditTextContact item : mContactList) {
                    mEditContactArea.setContact(item);
                }
            } else {
                mEditContactArea.requestEditFocus();
            }
            // Cover page info
            setCoverPage(mOutboxId);
        }
    }

    /**
     * Wires all view listeners. Any action that leaves the contact field first commits typed text
     * as a recipient and hides the keyboard, so nothing typed is lost when focus moves to
     * documents or the cover page.
     */
    private void listenerButton() {
        mEditContactArea.setTextChangedListener(new TextWatcher(){
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                // Each edit re-runs the suggestion filter. ContactSelectAdapter queries with the
                // field's current text and posts the cursor back to EditContactHandler.
                if (s != null) {
                    if (mContactListView.getFirstVisiblePosition() > 0) {
                        mContactListView.setSelection(0);
                    }
                    mAdapter.getFilter().filter(s);
                    mAdapter.notifyDataSetChanged();
                }
            }
        });

        mEditContactArea.setAddButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setListViewVisibility(false);
                hideKeyboard();
                // The contact picker opens 100 ms after the keyboard is hidden, not at once.
                hideKeyboardHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent("com.ringcentralapp.android.intent.action.LIST_EXTENSIONS");
                        intent.putExtra("com.ringcentralapp.android.intent.extra.CONTACT_SELECTOR_TYPE", 2);
                        intent.setClass(mActivity,ContactSelectorActivity.class);
                        startActivityForResult(intent,0);
                    }
                }, 100);
            }
        });

        mEditContactArea.setOnHeightChangedListener(new ExpandableEditText.OnHeightChangedListener() {
            @Override
            public void onHeightChanged(int editAreaHeight, int textRowHeight, int lineSpacingHeight, int paddingsHeight) {
                // A zero height means layout has not happened yet, so nothing is resized.
                if (editAreaHeight == 0 || textRowHeight == 0) {
                    return;
                }
                // Caps the recipient scroll area at three text rows. Example: rows 40, spacing 8,
                // paddings 20 give 3*40 + 2*8 + 20 = 156. An edit area of 200 is capped at 156;
                // one of 100 stays WRAP_CONTENT.
                int scrollHeightForTwoItems = 3 * textRowHeight + 2 * lineSpacingHeight + paddingsHeight;
                int scrollOldHeight = mToScrollView.getHeight();
                int scrollNewHeight = editAreaHeight >= scrollHeightForTwoItems ? scrollHeightForTwoItems : ViewGroup.LayoutParams.WRAP_CONTENT;
                if (scrollOldHeight != scrollNewHeight) {
                    ViewGroup.LayoutParams lpScroolView = mToScrollView.getLayoutParams();
                    lpScroolView.height = scrollNewHeight;
                    mToScrollView.setLayoutParams(lpScroolView);
                }
            }
        });

        // Dragging the suggestion list hides the keyboard.
        mContactListView.setOnTouchListener(new ListViewOnTouchListener(mActivity));

        mAddFilesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                clearContactEditTextFocus();
                hideKeyboard();
                Intent intent = new Intent("com.ringcentralapp.android.intent.action.ACTION_ADD_DOCUMENTS_TO_FAX_OUT");
                intent.putExtra("SELECT_DOCUMENT_FROM_FAX_OUT", true);
                intent.putExtra("FAX_OUT_FROM_LEVEL", 1);
                intent.setClass(mActivity, FaxOutSelectSourceActivity.class);
                startActivityForResult(intent, 1);
            }
        });

        // Enters document edit mode. A new adapter in selection mode reports choices to this
        // fragment, and swipe-remove is turned off so rows can only be removed through the delete
        // button.
        mEditFilesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                clearContactEditTextFocus();
                hideKeyboard();
                isInEdit = true;
                mDocumentsAdapter = null;
                mDocumentsAdapter = new FaxOutDocumentsAdapter(mActivity, true, mDocumentList);
                mDocumentsListView.setAdapter(mDocumentsAdapter);
                mDocumentsAdapter.setDocumentsSelectionListener(CreateNewFaxFragment.this);
                changeDocumentLayout(true);
                mDocumentsListView.setRemoveable(false);
            }
        });

        // Returning false keeps the touch flowing to child views; this listener only commits
        // recipients and hides the keyboard.
        mRootView.findViewById(R.id.fax_out_button_layout).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                clearContactEditTextFocus();
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    hideKeyboard();
                }
                return false;
            }
        });
        mDocumentsListView.setOutSideTouchListener(new View.OnTouchListener() {
           @Override
           public boolean onTouch(View v, final MotionEvent ev) {
               clearContactEditTextFocus();
               if (mIsKeyBoardShow == 1) {
                   hideKeyboard();
               }
               return false;
           }
        });
        mRootView.findViewById(R.id.fax_out_content_layout).setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (mIsKeyBoardShow == 1) {
                        hideKeyboard();
                    }
                }
                return false;
            }
        });

        mCoverPagePanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearContactEditTextFocus();
                hideKeyboard();
                Intent intent = new Intent(mActivity, CoverPageActivity.class);
                intent.putExtra("com.ringcentralapp.android.intent.extra.EXTRA_FAX_COVER_PAGE_INDEX", mCoverPageIndex);
                intent.putExtra("com.ringcentralapp.android.intent.extra.EXTRA_FAX_COVER_PAGE_NOTE", mCoverPageNote);
                startActivityForResult(intent, 3);
            }
        });

        // Works out keyboard visibility from the window's visible frame. If its bottom reaches the
        // full display height, no keyboard is covering it. Example: display 1920 and frame bottom
        // 1100 means the keyboard is shown.
        mTransparent.setOnInputMethodUIChangeListener(new InputMethodImageView.InputMethodUIChangeListener() {
            @Override
            public void onInputMethodUIChange(int arg) {
                DisplayMetrics dm = getDM();
                Rect frame = new Rect();
                mActivity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
                if (frame.bottom == dm.heightPixels) {
                    mIsKeyBoardShow = 0;
                    mEditContactArea.setKeyboardVisible(false);
                } else {
                    mIsKeyBoardShow = 1;
                    mEditContactArea.setKeyboardVisible(true);
                }
            }
        });

        mDeleteButtonsLayout.findViewById(R.id.done_checked_documents).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitEditMode();
            }
        });

        // Deletes the checked documents and then leaves edit mode, which rebuilds the normal
        // adapter.
        mDeleteButtonsLayout.findViewById(R.id.delete_checked_documents).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                hideKeyboard();
                deleteSelectedDocuments();
                exitEditMode();
            }
        });

        mRootView.findViewById(R.id.fax_out_content_layout).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                clearContactEditTextFocus();
            }
        });
    }

    /**
     * Leaves document edit mode: a normal-mode adapter over the same list, the layout reset, and
     * swipe-remove turned back on.
     */
    private void exitEditMode() {
        hideKeyboard();
        isInEdit = false;
        mDocumentsAdapter = null;
        mDocumentsAdapter = new FaxOutDocumentsAdapter(mActivity, false, mDocumentList);
        mDocumentsListView.setAdapter(mDocumentsAdapter);
        changeDocumentLayout(false);
        mDocumentsListView.setRemoveable(true);
    }

    /**
     * Removes the documents checked in edit mode. Only source-9 items also have their stored
     * attachment deleted; other items are just taken off the list. Any error on one item is
     * ignored and the loop goes on.
     */
    private void deleteSelectedDocuments() {
        ArrayList<DocumentItem> documents = mDocumentsAdapter.getDocumentsForDelete();

        for (DocumentItem documentToRemove : documents) {
            try {
                if (mDocumentList != null && mDocumentList.size() > 0) {
                    if (documentToRemove != null && documentToRemove.source == 9) {
                        FaxOutDAO.deleteAttachmentByAttId(mActivity, documentToRemove.attId, documentToRemove.encryptedDocumentPath);
                    }
                    mDocumentList.remove(documentToRemove);
                }
            } catch (Throwable ex) {
                // do nothing
            }
        }
        mDocumentsAdapter.clearDocumentsForDelete();
        mDocumentsAdapter.notifyDataSetChanged();
        // The layout is reset only when no documents remain; otherwise exitEditMode, called next,
        // resets it.
        if (mDocumentList.isEmpty()) {
            changeDocumentLayout(false);
        }
    }

    @Override
    public void someDocumentsSelected(boolean isAny) { // enable button according to have the document is selected for deleting
        mDeleteButtonsLayout.findViewById(R.id.delete_checked_documents).setEnabled(isAny);
    }

    /**
     * Labels the delete button with the count, such as "Delete 3", or just "Delete" when the count
     * is 0.
     */
    @Override
    public void selectedDocumentsCount(int cnt) {
        ((TextView) mDeleteButtonsLayout.findViewById(R.id.delete_checked_documents)).setText(getResources().getText(R.string.delete) +  (cnt > 0 ? " " + cnt : ""));
    }

    /**
     * Reads the display metrics once and keeps them in mDM for later calls.
     */
    private DisplayMetrics getDM() {
        if (mDM == null) {
            Display display = mActivity.getWindowManager().getDefaultDisplay();
            mDM = new DisplayMetrics();
            display.getMetrics(mDM);
        }
        return mDM;
    }

    /**
     * Handles three request codes: 0 contact picker, 1 document source, 3 cover page. The document
     * result counts only when resultCode is 1. With the contact field empty, the cursor is shown
     * again without giving it focus.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 0) {
            if (data != null) {
               String toName = data.getStringExtra("com.ringcentralapp.android.intent.extra.EXTRA_CONTACT_NAME");
               String number = data.getStringExtra("com.ringcentralapp.android.intent.extra.EXTRA_CONTACT_NUMBER");
               String a_contact_lookup_key = data.getStringExtra("com.ringcentralapp.android.intent.extra.EXTRA_CONTACT_LOOKUP_KEY");
               long a_phone_id = data.getLongExtra("com.ringcentralapp.android.intent.extra.EXTRA_CONTACT_PHONE_ID", 0);
               long a_contact_id = data.getLongExtra("com.ringcentralapp.android.intent.extra.EXTRA_CONTACT_ID", 0);
               // The picked number is validated here; isSendFaxAvailable later reports an invalid
               // recipient when the user tries to send.
               int validateResult = MessageValidator.validateToNumber(mActivity, number, true);
               boolean isValid = isContactValid(validateResult);
               ExpandableEditTextContact contact = new ExpandableEditTextContact(mActivity, toName, number, isValid);
               contact.setContactIDs(a_phone_id, a_contact_id, a_contact_lookup_key);
               FlurryTypes.onEvent("Add Fax Recipients", "Methods", "Add by Taping Add Recipient Button");
               mEditContactArea.setContact(contact);
               mEditContactArea.setFocusOn(false);
            }
        } else if (requestCode == 1) {
            if (data != null && resultCode == 1) {
                mAttId = data.getStringExtra("com.ringcentralapp.android.intent.extra.EXTRA_FAX_OUT_ADD_DOCUMENT");
                int from = data.getIntExtra("com.ringcentralapp.android.intent.extra.FAX_OUT_ATTACHMENT_FROM", 0);
                if (from == 0) {
                    FlurryTypes.onEventWithOneParam("Fax add document", "Source", "Documents");
                }

                final DocumentItem item = FaxOutDAO.getDocumentByAttId(mActivity, mAttId);
                // An id that matches no stored document leaves the form unchanged, and the focus
                // handling below is skipped as well.
                if (item == null) {
                    return;
                }
                if(mDocumentList == null) {
                    mDocumentList = new ArrayList<DocumentItem>();
                }
                mDocumentList.add(item);
                mDocumentsAdapter = new FaxOutDocumentsAdapter(mActivity, false, mDocumentList);
                mDocumentsListView.setAdapter(mDocumentsAdapter);
                mDocumentsListView.setSelection(mDocumentList.size());
                changeDocumentLayout(false);
            }
            if (mEditContactArea.isEmpty()) {
                mEditContactArea.setFocusOn(false);
                mEditContactArea.hideOrShowEditTextCursor(true);
            }
        } else if (requestCode == 3) {
            if (data != null) {
                if (data.hasExtra("com.ringcentralapp.android.intent.extra.EXTRA_FAX_COVER_PAGE_INDEX")) {
                    // Each extra is applied only if present, so the activity can return just the
                    // page, just the note, or both.
                    mCoverPageIndex = data.getIntExtra("com.ringcentralapp.android.intent.extra.EXTRA_FAX_COVER_PAGE_INDEX", mCoverPageConfig.getDefaultPage());
                    mSelectCoverPageView.setText(mCoverPageConfig.getName(mActivity, mCoverPageIndex));
                }
                if (data.hasExtra("com.ringcentralapp.android.intent.extra.EXTRA_FAX_COVER_PAGE_NOTE")) {
                    mCoverPageNote = data.getStringExtra("com.ringcentralapp.android.intent.extra.EXTRA_FAX_COVER_PAGE_NOTE");
                }
            }
            if (mEditContactArea.isEmpty()) {
                mEditContactArea.setFocusOn(false);
                mEditContactArea.hideOrShowEditTextCursor(true);
            }
        }
    }

    private void exitScreen() {
        mInputMethodManager.hideSoftInputFromWindow(mEditContactArea.getWindowToken(), 0);
    }

    /**
     * The suggestion list and the fax content never show together; showing one hides the other.
     */
    private void setListViewVisibility(boolean isShowed) {
        if (isShowed) {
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
     * Sets the document area for the current count and mode. With documents in normal mode, adding
     * is allowed only if multi-attachment is enabled. In edit mode, add and edit are disabled and
     * delete starts disabled until someDocumentsSelected turns it on. With no documents, the
     * placeholder text shows and edit mode is dropped.
     */
    private void changeDocumentLayout(boolean isInEdit) {
        this.isInEdit = isInEdit;
        if (mDocumentList != null && mDocumentList.size() > 0) {
            mDocumentsListView.setVisibility(View.VISIBLE);
            mAddDocumentsTextView.setVisibility(View.GONE);
            mDeleteButtonsLayout.setVisibility(isInEdit ? View.VISIBLE : View.GONE);
            mEditFilesButton.setVisibility(View.VISIBLE);
            if (isInEdit) {
                mDeleteButtonsLayout.findViewById(R.id.delete_checked_documents).setEnabled(false);
                mEditFilesButton.setEnabled(false);
                mAddFilesButton.setVisibility(View.VISIBLE);
                mAddFilesButton.setEnabled(false);
            } else {
                if (UserInfo.isFaxOutMultiAttachmentsEnabled(mActivity)) {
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
     * Commits any typed text as a recipient at once on this thread, then moves focus to the cover
     * page view so the contact field loses it.
     */
    private void clearContactEditTextFocus() {
        searchContactExactly(null); // Will process contacts even if user did not tap "Done" button.
        mSelectCoverPageView.requestFocus();
        mEditContactArea.clearContactEditTextFocus();
    }

    /**
     * Builds a recipient from an exact search cursor, using its first row when there is one.
     * Otherwise the typed text is validated. A valid number becomes a contact named by its local
     * canonical form. Invalid text becomes a contact with the text as both name and number,
     * flagged invalid.
     */
    private ExpandableEditTextContact getContactFromSearch(Cursor cursor) {
        String contactText = mEditContactArea.getText();
        ExpandableEditTextContact contact = getContactFromCursor(cursor, 0);
        if (contact == null) {
            int validateResult = MessageValidator.validateToNumber(mActivity, contactText, true);
            if (isContactValid(validateResult)) {
                ContactPhoneNumber cpn = new ContactPhoneNumber(contactText);
                contact = new ExpandableEditTextContact(mActivity, cpn.getLocalCanonical(), cpn.getOriginalNumber(), true);
            } else {
                contact = new ExpandableEditTextContact(mActivity, contactText, contactText, false);
            }
        }
        return contact;
    }

    /**
     * Reads name from column 1, number from 2, phone id from 5, contact id from 6 and lookup key
     * from 7 at the given row. It returns null if the cursor is null, the row is missing or a read
     * fails. The cursor is closed on every path.
     */
    private ExpandableEditTextContact getContactFromCursor(Cursor cursor, int pos) {
        ExpandableEditTextContact contact;
        try {
            if (cursor == null || !cursor.moveToPosition(pos)) {
                return null;
            }
            String contact_name = cursor.getString(1);
            String contact_number = cursor.getString(2);
            String contact_lookup_key = cursor.getString(7);
            long phone_id = cursor.getLong(5);
            long contact_id = cursor.getLong(6);
            int validateResult = MessageValidator.validateToNumber(mActivity, contact_number, true);
            contact = new ExpandableEditTextContact(mActivity, contact_name, contact_number, isContactValid(validateResult));
            contact.setContactIDs(phone_id, contact_id, contact_lookup_key);
        } catch (Exception e) {
            MktLog.e(LOGTAG, "setToContact error: ", e);
            return null;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return contact;
    }

    /**
     * A number is accepted only when the validator passes it and its result is not the code
     * -2147483646, which isSendFaxAvailable reports with its own message.
     */
    private boolean isContactValid(int validateResult) {
        return MessageValidator.isValid(validateResult) && validateResult != -2147483646;
    }

    /**
     * Runs an exact contact search on the current text and adds the match, or the raw text, as a
     * recipient. The latch is released in finally, so a waiting save always goes on even if the
     * search throws; the count check keeps it from being released twice.
     */
    private void searchContactExactly(CountDownLatch latch) {
        try {
            mEditContactArea.cancelSelected();
            if (!TextUtils.isEmpty(mEditContactArea.getText())) {
                Cursor cursor = mActivity.getContentResolver().query(UriHelper.getSearchUri("exact_search_no_ext"),
                        null, mEditContactArea.getText(), null, null);
                FlurryTypes.onEvent("Add Fax Recipients", "Methods", "Add by Input Recipient Directly");
                mEditContactArea.setContact(getContactFromSearch(cursor));
            }
        } finally {
            try {
                if (latch != null && latch.getCount() == 1) {
                    latch.countDown();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * When a URI scheme opens this screen again, the current form is saved as a real draft. The
     * temp draft is dropped, the form is cleared, and it is filled from the new intent.
     */
    @Override
    public void onProcessUriScheme(boolean isTurnByScheme, Intent intent) {
        super.onProcessUriScheme(isTurnByScheme, intent);

        if (isTurnByScheme) {
            saveAsDraft(true, false);
            deleteTempDraft();
            displayDefaultData();

            initFromIntent(intent, true);
        }
    }

    /**
     * Re-arms the draft save on destroy, closes any open swipe-remove row, and reopens the
     * keyboard if the contact field had focus. The delay is 800 ms after a scheme launch and 400
     * ms otherwise.
     */
    @Override
    public void onResume() {
        super.onResume();
        mIsOnlySave = true;
        if (mDocumentsListView != null) {
            mDocumentsListView.cancelRemoveMode(false);
        }
        if (mEditContactArea != null && mEditContactArea.isEditFocus() && !isPopMenuShowing()) {
            Handler mHandler = new Handler();
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    showKeyboard();
                }
            }, mIsFromScheme ? 800 : 400);
        }
        mIsFromScheme = false;
    }

    private void finishFragment() {
        mRCMainInterface.openFragment(IxleVanMain.MainActivities.Messages.ordinal(), null);
    }

    @Override
    public void onStop() {
        hideKeyboard();
        super.onStop();
    }

    /**
     * Saves the form when mIsOnlySave is still set, as a temporary draft unless the no-network
     * dialog chose a real one. Any failure is swallowed so destruction always finishes.
     */
    @Override
    public void onDestroy() {
        MktLog.i(LOGTAG, "onDestroy");
        try {
            if (mIsOnlySave) {
                startToSaveAsDraftOrSendFax(true, mIsSaveAsTemp);
                mIsOnlySave = false;
            }
        } catch (Exception e) {
        }
        super.onDestroy();
        hideKeyboardHandler = null;
    }

    /**
     * A cover page conflict dialog still open when pausing is closed, and the page falls back to
     * the default, just as pressing OK would do.
     */
    @Override
    public void onPause() {
        MktLog.d(LOGTAG, " onPause");
        if (coverPageConflictDialog != null && coverPageConflictDialog.isShowing()) {
            coverPageConflictDialog.dismiss();
            updateCoverPageViewToDefault();
        }
        super.onPause();
    }

    /**
     * Tapping the contact field shows the cursor and, if text is present, runs the suggestion
     * filter again.
     */
    @Override
    public void onContactEditClick() {
        if (mEditContactArea != null) {
            mEditContactArea.hideOrShowEditTextCursor(true);
            if (!TextUtils.isEmpty(mEditContactArea.getText())) {
                mAdapter.getFilter().filter(mEditContactArea.getText());
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Swipe removal by position. A source-9 item also has its stored attachment deleted. The
     * layout resets when the list empties, and any failure is ignored.
     */
    private void onRemoveItem(final int position) {
        try {
            if (mDocumentList != null && mDocumentList.size() > 0) {
                final DocumentItem item = mDocumentList.get(position);
                if (item != null && item.source == 9 ) {
                    FaxOutDAO.deleteAttachmentByAttId(mActivity, item.attId, item.encryptedDocumentPath);
                }
                mDocumentList.remove(position);
                mDocumentsAdapter.notifyDataSetChanged();
                if (mDocumentList.isEmpty()) {
                    changeDocumentLayout(false);
                }
            }
        } catch (final Throwable ex) {
            // do nothing
        }
    }

    /**
     * Acts only when some view has focus, because the window token comes from that view; the
     * keyboard flag is cleared only then.
     */
    private void hideKeyboard() {
        if (mInputMethodManager != null && mActivity.getCurrentFocus() != null) {
            mInputMethodManager.hideSoftInputFromWindow(mActivity.getCurrentFocus().getWindowToken(), 0);
            mIsKeyBoardShow = 0;
            mEditContactArea.setKeyboardVisible(false);
        }
    }

    /**
     * Skips the toggle when the keyboard is already flagged as visible, since toggleSoftInput
     * would then hide it.
     */
    private void showKeyboard() {
        if (mIsKeyBoardShow != 1 && mInputMethodManager != null) {
            mIsKeyBoardShow = 1;
            mEditContactArea.setKeyboardVisible(true);
            mInputMethodManager.toggleSoftInput(0, InputMethodManager.SHOW_FORCED);
        }
    }

    /**
     * Hides the keyboard once a vertical drag on the suggestion list passes the paging touch slop.
     * Example: slop 32 px, finger down at y 500 and moved to 460 gives 40 > 32, so the keyboard is
     * hidden. The listener returns false, so the list still scrolls.
     */
    class ListViewOnTouchListener implements View.OnTouchListener {

        private float mMotionY = 0;
        private int mTouchSlop;

        public ListViewOnTouchListener(Context context) {
            ViewConfiguration configuration = ViewConfiguration.get(context);
            mTouchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(configuration);
        }

        @Override
        public boolean onTouch(View arg0, MotionEvent event) {

            final int action = event.getAction();
            // Masking the action strips the pointer index bits, so multi-touch variants still
            // match these cases.
            switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN: {
                    mMotionY = event.getY();
                    break;
                }

                case MotionEvent.ACTION_MOVE: {
                    final float y = event.getY();
                    final float deltaY = mMotionY - y;
                    final float yDiff = Math.abs(deltaY);

                    if (yDiff > mTouchSlop) {
                        if (mInputMethodManager != null) {
                            mInputMethodManager.hideSoftInputFromWindow(mActivity.getCurrentFocus().getWindowToken(), 0);
                            mIsKeyBoardShow = 0;
                        }
                    }
                    break;
                }

                default:
                    break;
            }
            return false;
        }
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
    }

    /**
     * The keyboard's Next/Done key starts a lookup when there is text. With nothing to look up, it
     * commits focus and hides the keyboard.
     */
    @Override
    public void onClickNext() {
        boolean handled = processNextOrEnter();
        if (!handled) {
            clearContactEditTextFocus();
            hideKeyboard();
        }
    }

    /**
     * Suggestion adapter. Its filter queries a fuzzy contact search and sends the cursor to
     * EditContactHandler, which shows the list only when the cursor has rows.
     */
    class ContactSelectAdapter extends ResourceCursorAdapter {

        public ContactSelectAdapter(Context context) {
            super(context, R.layout.quick_search_contact_item, null);
        }

        @Override
        public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
            // The query uses the field's current text, not the constraint argument.
            Cursor cursor = mActivity.getContentResolver().query(UriHelper.getSearchUri("fuzzy_search_no_ext"),
                    null, mEditContactArea.getText(), null, null);
            if (mEditContactHandler != null) {
                Message msg = mEditContactHandler.obtainMessage(2, cursor);
                mEditContactHandler.sendMessage(msg);
            }
            return cursor;
        }

        @Override
        public View newView(Context context, Cursor c, ViewGroup parent) {
            LayoutInflater factory = (LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = factory.inflate(R.layout.quick_search_contact_item, parent, false);
            ContactSelectItemCache itemCache = new ContactSelectItemCache();
            itemCache.nameView = (TextView) view.findViewById(R.id.contac_namet);
            itemCache.typeView = (TextView) view.findViewById(R.id.phone_type);
            itemCache.numberView = (TextView) view.findViewById(R.id.phone_number);
            view.setTag(itemCache);
            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ContactSelectItemCache itemCache = (ContactSelectItemCache) view.getTag();
            // Shows numbers in local canonical form, except short numbers, which are shown as
            // stored.
            String number = cursor.getString(2);
            if (!TextUtils.isEmpty(number)) {
                ContactPhoneNumber cpn = new ContactPhoneNumber(number);
                if (!cpn.isShortNumber()) {
                    number = cpn.getLocalCanonical();
                }
            }
            itemCache.nameView.setText(cursor.getString(1));
            String phoneType = cursor.getString(3);
            // Drops a trailing colon from the phone type, so "Mobile:" becomes "Mobile".
            phoneType = phoneType.trim();
            if (phoneType.endsWith(":")) {
                phoneType = phoneType.substring(0, phoneType.length() - 1);
            }
            itemCache.typeView.setText(phoneType);
            itemCache.numberView.setText(number);
        }

        @Override
        public void changeCursor(Cursor cursor) {
            super.changeCursor(cursor);
        }
    }

    /**
     * Holds a row's text views in its tag, so bindView avoids repeated findViewById calls.
     */
    class ContactSelectItemCache {
        public TextView nameView;
        public TextView numberView;
        public TextView typeView;
    }

    /**
     * Commits typed text on the calling thread, then saves on a worker thread. The worker deletes
     * the temp draft and saves only if there are documents, recipients or a changed cover page. It
     * then posts the toast (message 1) or the send (message 2) back to mHandler. isSaveAsTemp
     * saves skip the toast.
     */
    private void startToSaveAsDraftOrSendFax(final boolean isOnlySave, final boolean isSaveAsTemp) {
        if (mContactList != null) {
            mContactList.clear();
        } else {
            mContactList = new ArrayList<ExpandableEditTextContact>();
        }
        // searchContactExactly counts this latch down before returning, so the worker's await
        // normally returns at once; it makes the worker read recipients only after the typed text
        // was added.
        final CountDownLatch latch = new CountDownLatch(1);
        searchContactExactly(latch);
        mExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    latch.await();
                } catch (InterruptedException e) {
                    MktLog.e(LOGTAG, "error: " + e.getMessage());
                }
                ArrayList<ExpandableEditTextContact> contactList = mEditContactArea.getContact();
                if (contactList != null && contactList.size() > 0) {
                    mContactList.addAll(contactList);
                }

                if (mActivity != null) {
                    deleteTempDraft();
                    if ((mDocumentList != null && mDocumentList.size() > 0) ||
                            (mContactList != null && mContactList.size() > 0) || isCoverPageChange()) {
                        String outbox_id = saveDraft(isOnlySave, isSaveAsTemp);
                        if (!TextUtils.isEmpty(outbox_id) || !TextUtils.isEmpty(mOutboxId)) {
                            if (isOnlySave) {
                                if (!isSaveAsTemp) {
                                    // removeMessages first, so quick repeated saves leave at most
                                    // one pending toast or send.
                                    mHandler.removeMessages(1);
                                    mHandler.sendEmptyMessage(1); // Save fax as Draft successsfully toast
                                }
                            } else {
                                mHandler.removeMessages(2);
                                Message msg = mHandler.obtainMessage();
                                msg.what = 2;
                                msg.obj = outbox_id;
                                mHandler.sendMessage(msg);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Copies the form into faxoutArgs. An empty recipient list gets one empty contact added to
     * mContactList itself, so the list passed on always has at least one entry.
     */
    private void initArgs(final boolean isOnlySave, final boolean isSaveAsTemp, FaxoutArgs faxoutArgs) {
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
        faxoutArgs.isSaveAsTemp = isSaveAsTemp;
    }

    /**
     * Empty ids are ignored. Otherwise the send runs on the shared pool with the caller tag, a
     * finish broadcast goes out, and the screen switches to the Messages tab.
     */
    private void startToSendFaxByOutboxId(String outbox_id) {
        if (!TextUtils.isEmpty(outbox_id)) {
            Toast.makeText(mActivity, R.string.faxout_sending_in_progress, Toast.LENGTH_LONG).show();
            // start send
            FaxOutRunnable faxOutRunnable = new FaxOutRunnable(outbox_id, mActivityFrom);
            RCMThreadPoolUtils.execute(faxOutRunnable);
            mActivity.sendBroadcast(new Intent("com.ringcentralapp.android.intent.action.ACTION_SEND_FAX_TO_FINISH"));
            finishFragment();
        }
    }

    /**
     * Restores the draft's cover page and note. If the draft was saved under a different language
     * than the current one, the index is resolved in that language's config. A non-cancelable
     * dialog then resets the page to the default on OK.
     */
    private void setCoverPage(String outbox_id){
        Cursor cursor = FaxOutDAO.getOutboxCursorByID(mActivity, mOutboxId);
        if (cursor != null && cursor.moveToFirst()) {
            int indexPageID = cursor.getColumnIndex("COVER_PAGE_ID");
            int indexPageNote = cursor.getColumnIndex("SUBJECT");
            int coverPageId = cursor.getInt(indexPageID);
            String coverPageLocale = cursor.getString(cursor.getColumnIndex("COVER_PAGE_LOCALE"));
            if (coverPageLocale != null && !coverPageLocale.equals(appLang.getLocale().getLanguage())) {
                I18nResources.dLog(LOGTAG, "languageConflictResolvingFlow: app language was changed, set the cover page to default");
                CoverPageConfig oldCoverPageConfig = CoverPageConfig.getCoverPageConfigByLocale(coverPageLocale);
                mCoverPageIndex = oldCoverPageConfig.getIndex(coverPageId);
                mSelectCoverPageView.setText(oldCoverPageConfig.getName(mActivity, mCoverPageIndex));
                AlertDialog.Builder coverPageConflictBuilder = I18nHelper.createFaxCoverPageNotSupportedBuilder(mActivity, appLang);
                coverPageConflictBuilder.setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        updateCoverPageViewToDefault();
                    }
                }).setCancelable(false);
                coverPageConflictDialog = coverPageConflictBuilder.create();
                coverPageConflictDialog.show();
            } else {
                mCoverPageIndex = mCoverPageConfig.getIndex(coverPageId);
                mSelectCoverPageView.setText(mCoverPageConfig.getName(mActivity, mCoverPageIndex));
            }
            // The note is read from the outbox SUBJECT column in both branches.
            mCoverPageNote = cursor.getString(indexPageNote);
            cursor.close();
        }
    }

    /**
     * Resets to the default page and stores the current language on the outbox row, so the next
     * load does not raise the conflict again.
     */
    private void updateCoverPageViewToDefault() {
        mCoverPageIndex = mCoverPageConfig.getDefaultPage();
        FaxOutDAO.updateCoverPageLocaleInfo(mActivity, mCoverPageIndex, appLang.getLocale().getLanguage(), mOutboxId);
        mSelectCoverPageView.setText(mCoverPageConfig.getName(mActivity, mCoverPageIndex));
    }

    /**
     * Saves on the calling thread without first committing typed text. Saving happens only when
     * there is something worth keeping, as in startToSaveAsDraftOrSendFax.
     */
    private void saveAsDraft(final boolean isOnlySave, final boolean isSaveAsTemp) {
        mContactList.clear();
        ArrayList<ExpandableEditTextContact> contactList = mEditContactArea.getContact();
        if (contactList != null && contactList.size() > 0) {
            mContactList.addAll(contactList);
        }
        if ((mDocumentList != null && mDocumentList.size() > 0) ||
                (mContactList != null && mContactList.size() > 0) || isCoverPageChange()) {
            saveDraft(isOnlySave, isSaveAsTemp);
        }
    }

    /**
     * Returns the outbox id from the DAO; the caller checks it for emptiness before going on.
     */
    private String saveDraft(final boolean isOnlySave, final boolean isSaveAsTemp) {
        FaxoutArgs faxoutArgs = new FaxoutArgs();
        initArgs(isOnlySave, isSaveAsTemp, faxoutArgs);
        return FaxOutDAO.saveFaxAsDraftOrSend(mActivity, faxoutArgs);
    }

    private void deleteTempDraft() {
        // Delete some registers that be saved as temp
        FaxOutDAO.deleteTempDraftBySendStatus(mActivity, String.valueOf(8));
    }

    /**
     * Clears the form for a fresh fax: recipients, typed text, cover page back to default, and the
     * document list emptied in place.
     */
    private void displayDefaultData() {
        mEditContactArea.setText("");
        mEditContactArea.deleteAllItems();
        mEditContactArea.requestEditFocus();
        mCoverPageIndex = mCoverPageConfig.getDefaultPage();
        mSelectCoverPageView.setText(mCoverPageConfig.getName(mActivity, mCoverPageIndex));
        mDocumentList.clear();
        mDocumentsAdapter.notifyDataSetChanged();
    }

    /**
     * Offered when the network is down at send time. Save Draft sets the flags so onDestroy stores
     * a real draft with a toast, then leaves the screen; Cancel just closes the dialog.
     */
    private void showNoNetWorkDialog() {
        AlertDialog noNetWorkDialog = null;
        RcAlertDialog.Builder alertDialogBuilder = RcAlertDialog.getBuilder(mActivity);
        noNetWorkDialog = alertDialogBuilder.setIcon(R.drawable.symbol_exclamation).setTitle(R.string
                .faxout_no_network_dialog_title).setMessage(R.string.faxout_no_network_dialog_message)
                .setPositiveButton(R.string.save_draft, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mIsOnlySave = true;
                        mIsSaveAsTemp = false;
                        finishFragment();
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }

                }).create();
        noNetWorkDialog.show();
    }

    /**
     * Checks recipients in two passes. The first looks at contacts flagged invalid and blocks
     * special or emergency numbers with a dedicated dialog. The second runs the validator on every
     * number and reports the first failure, using single-recipient wording when the list has one
     * entry. An empty or null list shows the no-recipient dialog.
     */
    private boolean isSendFaxAvailable(ArrayList<ExpandableEditTextContact> contactList) {
        if (contactList != null && contactList.size() != 0) {
            for (ExpandableEditTextContact contact : contactList) {
                if (contact.isValid) {
                    continue;
                }
                int warningStringId = -1;
                int warningStringTitle = -1;

                // The parse result may be null; the special-number check requires a parsed number,
                // while the emergency check gets it as it is.
                PhoneNumber pn = PhoneUtils.getParser().parse(contact.number);
                if (UserInfo.isSupportSpecialNumber(mActivity)) {
                    ArrayList<String> specialNumbers = SpecialNumberCacheList.getFaxOutDisabledNumberList();
                    if (pn != null && SpecialNumberCacheList.isASpecialNumber(specialNumbers, pn)) {
                        warningStringId = R.string.send_fax_to_special_number_message;
                        warningStringTitle = R.string.send_fax_to_special_number_error_message_title;
                    }
                } else {
                    warningStringId = MessageValidator.emergencyNumberWarningMessage(mActivity, pn, true);
                    warningStringTitle = R.string.send_fax_emergency_number_title;
                }
                // A warning id of -1 means no special or emergency rule matched this contact.
                if (warningStringId > -1) {
                    onCreateDialog(getResources().getString(warningStringTitle),
                            getResources().getString(warningStringId, contact.number, contact.number)).show();
                    return false;
                }
            }

            for (ExpandableEditTextContact contact : contactList) {
                int validateValue = MessageValidator.validateToNumber(mActivity, contact.number, true);
                boolean valid = MessageValidator.isValid(validateValue) &&
                        validateValue != -2147483646;

                if (!valid) {
                    if(1 == contactList.size()) {
                        if (validateValue == -2147483646) {
                            onCreateDialog(getResources().getString(R.string.fax_out_alert_dialog_title),
                                    getResources().getString(R.string.fax_out_alert_dialog_message)).show();
                        } else {
                            onCreateDialog(getResources().getString(R.string.fax_out_alert_dialog_title),
                                    getResources().getString(R.string.faxout_invalid_recipient_message)).show();
                        }
                    } else {
                        onCreateDialog(getResources().getString(R.string.faxout_invalid_recipients),
                                getResources().getString(R.string.faxout_invalid_recipients_message)).show();
                    }
                    return valid;
                }
            }
        }else {
            onCreateDialog(getResources().getString(R.string.faxout_no_recipient),
                    getResources().getString(R.string.faxout_no_recipient_message)).show();
            return false;
        }
        return true;
    }

    /**
     * Builds an error dialog. OK gives the contact field its focus back so the user can fix the
     * recipient.
     */
    private Dialog onCreateDialog(String errorTitle, String errorMessage) {
        Dialog dialog = RcAlertDialog.getBuilder(mActivity).setTitle(errorTitle).setMessage(errorMessage)
                .setIcon(R.drawable.symbol_exclamation)
                .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (mEditContactArea != null) {
                            mEditContactArea.setFocusOn(true);
                        }
                    }
                }).create();
        return dialog;
    }

    /**
     * True when the note is non-empty or the page differs from the default; it lets a draft be
     * saved with no recipients and no documents.
     */
    private boolean isCoverPageChange() {
        return !TextUtils.isEmpty(mCoverPageNote) || mCoverPageIndex != mCoverPageConfig.getDefaultPage();
    }

    @Override
    public void onShowOrHideMenu(int flag) {
       // A flag of 0 marks the keyboard as hidden without calling the input manager.
       if (flag == 0) {
           mIsKeyBoardShow = 0;
       }
    }

    /**
     * Runs the exact contact search off the main thread and posts the cursor to EditContactHandler
     * as message 1.
     */
    private class VerifyContactRunnable implements Runnable {
        private String mTextValue;
        public  VerifyContactRunnable(String textValue) {
            mTextValue = textValue;
        }

        @Override
        public void run() {
            Cursor cursor = mActivity.getContentResolver().query(UriHelper.getSearchUri(
                    "exact_search_no_ext"), null, mTextValue, null, null);
            MessageStruct msgStuct = new MessageStruct(cursor, mTextValue);
            Message msg = mEditContactHandler.obtainMessage(1, msgStuct);
            mEditContactHandler.sendMessage(msg);
        }
    }

    /**
     * Carries the search cursor from VerifyContactRunnable to EditContactHandler.
     */
    private class MessageStruct {

        Cursor mSearchCursor;

        public MessageStruct(Cursor cursor, String textValue) {
            mSearchCursor = cursor;
        }
    }

    /**
     * After all recipients are shown, it scrolls to the bottom of the item container so the input
     * line stays visible.
     */
    @Override
    public void onAfterShowAllItems() {
        mToScrollView.setSmoothScrollingEnabled(true);
        mToScrollView.smoothScrollTo(0, mItemContiner.getMeasuredHeight());
    }

    @Override
    public boolean onDispatchKeyBack() {
        return onBackPressed();
    }

    /**
     * Receives lookup results on the main thread and applies them to the fragment through a weak
     * reference. Messages that arrive after the fragment is collected are dropped. Message 1 adds
     * the verified contact; message 2 shows the suggestion cursor, or hides the list when the
     * cursor is empty or closed.
     */
    protected static class EditContactHandler extends Handler {
        private final WeakReference<CreateNewFaxFragment> mActivityRef;

        public EditContactHandler(CreateNewFaxFragment activity) {
            mActivityRef = new WeakReference<CreateNewFaxFragment>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            CreateNewFaxFragment activity = mActivityRef.get();
            if (activity != null) {
                switch (msg.what) {
                case 1:
                    MessageStruct msgStruct = (MessageStruct) msg.obj;
                    activity.mEditContactArea.setContact(activity.getContactFromSearch(msgStruct.mSearchCursor));
                    break;
                case 2:
                    Cursor cursor = (Cursor) msg.obj;
                    if (cursor != null && !cursor.isClosed() && cursor.getCount() > 0) {
                        activity.setListViewVisibility(true);
                        activity.mAdapter.changeCursor(cursor);
                    } else {
                        activity.setListViewVisibility(false);
                    }
                    break;
                default:
                    break;
                }
            }
        }
    }
}
