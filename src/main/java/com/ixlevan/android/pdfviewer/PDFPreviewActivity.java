/*
 * Displays a PDF in a PDFViewer, either a fax message (named by a messageId extra) or a local
 * document, and offers a header dropdown of actions on it. onCreate reads the intent extras and,
 * for a message, loads its row from the content provider. It then opens the file through a
 * PDFFileStream into a Document and hands that Document to the viewer. If parsing fails, an error
 * dialog offers an external viewer and closes the screen. The viewer reports page changes, scrolls
 * and taps back to this activity, which drive the page counter fade and the showing or hiding of
 * the header and system bars. Menu items are rebuilt each time the menu opens, and onDestroy
 * releases the viewer, document and stream in that order.
 */
package com.ixlevan.android.pdfviewer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.MimeTypeMap;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.radaee.pdf.Document;
import com.radaee.pdf.Global;
import com.radaee.util.PDFFileStream;
import com.lorsatec.android.activity.RCMFragmentActivity;
import com.lorsatec.android.logging.MktLog;
import com.ixlevan.android.account.FaxOutPermissionControl;
import com.ixlevan.android.account.TextPermissionControl;
import com.ixlevan.android.contacts.ContactPhoneNumber;
import com.ixlevan.android.contacts.CreateNewMessageAgent;
import com.ixlevan.android.contacts.RcAlertDialog;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.faxout.FaxOutAlertDialog;
import com.ixlevan.android.faxout.FaxOutMainActivity;
import com.ixlevan.android.faxout.FaxOutUtils;
import com.ixlevan.android.messages.MessageItem;
import com.ixlevan.android.messages.MessageUtils;
import com.ixlevan.android.messages.MessagesHandler;
import com.ixlevan.android.messages.MessagesProjection;
import com.ixlevan.android.messages.MessagesQuery;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.ringout.RingOutAgent;
import com.ixlevan.android.statistics.FlurryTypes;
import com.ixlevan.android.utils.EmailSender;
import com.ixlevan.android.utils.RCMMediaPlayer;
import com.ixlevan.android.utils.UserInfo;
import com.ixlevan.android.utils.ui.ActivityUtils;
import com.ixlevan.android.utils.ui.widget.HeaderViewBase;
import com.ixlevan.android.utils.ui.widget.OpenModeAppListDialog;
import com.ixlevan.android.utils.ui.widget.RMenuWindow;
import com.ixlevan.android.utils.ui.widget.RMenuWindow.DropdownMenu;
import com.ixlevan.android.utils.ui.widget.RMenuWindow.DropdownMenu.TopMenuItem;
import com.ringcentralapp.android.R;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;

/**
 * Serves as the listener for both the viewer's page, scroll, tap and long-press events and the
 * header's left, right and menu buttons, so both widgets report to this one activity.
 */
public class PDFPreviewActivity extends RCMFragmentActivity implements PDFViewer.IPDFViewerEvents, HeaderViewBase.HeaderButtons {

    private static final String TAG = "[RC]PDFPreviewActivity";

    /**
     * Immersive system UI flags exist from API 19 on; older releases use the FLAG_FULLSCREEN
     * window flag swap instead.
     */
    private static final boolean IMMERSIVE_MODE = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;

    /**
     * Stays null for local documents; read-status, call and text items that depend on it are only
     * added to the menu when isDocument is false.
     */
    private MessageItem mMessageItem;
    private HeaderViewBase mHeaderViewBase;
    private DropdownMenu mDropdownMenu;
    /**
     * Rebuilt by updateMenuItem before every show, so permission checks, settings and the
     * message's read status are read again each time.
     */
    private ArrayList<TopMenuItem> mTopMenuList;
    private PDFViewer mViewer = null;
    /**
     * Left open after loadMessageItem because callToContact passes it to MessageUtils.callBack; it
     * is closed here only when the query finds no row.
     */
    private Cursor mCursor;
    /**
     * Path of the rendered file, which is also the one emailed or opened externally;
     * mOriginalFilePath is used only as the fax-out attachment.
     */
    private String mFilePath;
    private String mOriginalFilePath;
    /**
     * Derived from mFilePath for messages but taken from the fileExtension extra for documents;
     * used to resolve the MIME type of the open-with intent.
     */
    private String mFileExtension;
    private OpenModeAppListDialog mAppListDialog;
    private TextView mPageCounter;

    /**
     * -1 when the intent has no messageId extra, which is what marks the screen as showing a local
     * document.
     */
    private long mMessageId;

    /**
     * True only when OpenStream returned 0; gates every delayed auto-hide of the header and bars.
     */
    private boolean mDocumentOpened;

    private boolean isDocument = false;

    private Document mPDFDocument = new Document();

    /**
     * Opened on the file path in openDocument and passed to Document.OpenStream; onDestroy closes
     * it after the document.
     */
    private PDFFileStream mDocumentStream = new PDFFileStream();

    /**
     * Main-thread handler; hideSystemControls clears all of its callbacks, which also drops a
     * pending initUi auto-hide.
     */
    private Handler mHandler = new Handler();
    /**
     * Hides the header and bars only while the dropdown is closed, so an open menu is not covered
     * by the auto-hide.
     */
    private Runnable initUi;
    /**
     * One background thread that only times the page counter fade-out; the view change itself is
     * posted to mHandler because views may only be touched on the UI thread.
     */
    private ScheduledExecutorService mExecutor = Executors.newSingleThreadScheduledExecutor();

    /**
     * layoutFit is anchored below the header, while layoutFull passes 0 as the BELOW anchor and so
     * has no anchor.
     */
    private RelativeLayout.LayoutParams layoutFit;
    private RelativeLayout.LayoutParams layoutFull;

    /**
     * Pixel height of the status bar, or 0 if the platform dimension is not found; checkRestricted
     * adds it to the header height.
     */
    private int statusBarHeight;

    private Animation mFadeInAnimation;
    private Animation mFadeOutAnimation;

    /**
     * Kept so that each new scroll can cancel the pending fade-out and restart the two-second
     * timer.
     */
    private ScheduledFuture mPageIndicatorHidingFuture;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Window features can only be requested before the content view is set, so this call comes
        // first.
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        mFilePath = intent.getStringExtra("filePath");
        mOriginalFilePath = intent.getStringExtra("originalFilePath");
        setContentView(R.layout.pdf_viewer);

        // Initializes the PDF library with this context before openDocument creates any document
        // below.
        Global.Init(this);

        // Created before anything else can use it, because initUi, onPause and
        // onConfigurationChanged call into mDropdownMenu without null checks.
        mDropdownMenu = new RMenuWindow.DropdownMenu(this);
        setDropdownMenuOnDropdownClickListener();

        mHeaderViewBase = (HeaderViewBase) findViewById(R.id.header);
        mHeaderViewBase.setButtonsClickCallback(this);
        mViewer = (PDFViewer) findViewById(R.id.controller);
        mPageCounter = (TextView) findViewById(R.id.page_counter);
        mMessageId = intent.getLongExtra("messageId", -1);

        // No message id means a local document rather than a received fax
        if (mMessageId == -1) {
            isDocument = true;
        }

        // loadMessageItem calls finish() when no matching row exists, but onCreate still runs to
        // the end and opens the file.
        if (!isDocument) {
            mMessageItem = loadMessageItem();
            mFileExtension = FaxOutUtils.getExtensionName(mFilePath);
        } else {
            Intent oldIntent = getIntent();
            // Documents pass their extension explicitly instead of deriving it from the path.
            mFileExtension = oldIntent.getExtras().getString("fileExtension");
        }

        // Follows the user's rotation setting; openDocument may override this with portrait on
        // phones when the file fails to open.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);

        mDocumentOpened = openDocument(mFilePath);

        // The counter fades in over 500 ms and out over 1000 ms; the null checks cover an
        // animation that fails to load.
        mFadeInAnimation = AnimationUtils.loadAnimation(PDFPreviewActivity.this, android.R.anim.fade_in);
        if (mFadeInAnimation != null) {
            mFadeInAnimation.setDuration(500);
        }

        mFadeOutAnimation = AnimationUtils.loadAnimation(PDFPreviewActivity.this, android.R.anim.fade_out);
        if (mFadeOutAnimation != null) {
            mFadeOutAnimation.setDuration(1000);
        }

        initUi = new Runnable() {
            @Override
            public void run() {
                if (!mDropdownMenu.isShowing()) {
                    initialHideUiState();
                }
            }
        };

        // The header and bars are hidden one second after a successful open; on failure the error
        // dialog is up instead and the bars stay visible.
        if (mDocumentOpened) {
            mHandler.postDelayed(initUi, 1000);
        }

        initSlideAnimation();

        statusBarHeight = getStatusBarHeight();
    }

    /**
     * On API 19 and later, sets immersive flags and installs a listener on the decor view. When
     * the bars come back the header is shown and flags are reset to LAYOUT_STABLE; otherwise the
     * slide area is hidden. The header's right button stays disabled until the first callback
     * arrives, which also makes dispatchKeyEvent ignore the menu key meanwhile.
     */
    private void initialHideUiState() {
        final View decorView = getWindow().getDecorView();
        if (IMMERSIVE_MODE) {
            mHeaderViewBase.setRightImageBtnEnabled(false);
            mHeaderViewBase.setSlideVisibility(View.GONE);
            int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE;
            decorView.setSystemUiVisibility(uiOptions);
            decorView.setOnSystemUiVisibilityChangeListener
                    (new View.OnSystemUiVisibilityChangeListener() {
                        @Override
                        public void onSystemUiVisibilityChange(int visibility) {
                            // For example, an edge swipe reveals the bars and clears
                            // SYSTEM_UI_FLAG_FULLSCREEN, so the header reappears together with
                            // them.
                            if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                                mHeaderViewBase.setVisibility(View.VISIBLE);
                                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                            } else {
                                mHeaderViewBase.setSlideVisibility(View.GONE);
                            }
                            mHeaderViewBase.setRightImageBtnEnabled(true);
                        }
                    });
        } else {
            // Below API 19 the force-not-fullscreen flag is swapped for FLAG_FULLSCREEN to hide
            // the status bar.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            mHeaderViewBase.setSlideVisibility(View.GONE);
        }
    }

    /**
     * Removes every pending handler task first, so a queued initUi cannot fire after the user's
     * own toggle.
     */
    private void hideSystemControls(MotionEvent event) {
        mHandler.removeCallbacksAndMessages(null);
        final View decorView = getWindow().getDecorView();
        if (IMMERSIVE_MODE) {
            mHeaderViewBase.setSlideVisibility(View.GONE);
            // Flags are reapplied only for a touch-down below the header and status bar. With a 56
            // px header and a 24 px status bar, a tap at y=70 leaves the bars up, while one at
            // y=100 (above 80) hides them.
            if (IMMERSIVE_MODE && event.getAction() == MotionEvent.ACTION_DOWN && checkRestricted((int) event.getY())) {
                int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_IMMERSIVE;
                getWindow().getDecorView().setSystemUiVisibility(uiOptions);
            }
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            mHeaderViewBase.setSlideVisibility(View.GONE);
        }
    }

    /**
     * Clearing all flags except LAYOUT_STABLE brings back the status and navigation bars; the
     * window flag swap matters only without immersive mode.
     */
    private void showSystemControls() {
        mHeaderViewBase.setVisibility(View.VISIBLE);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        if (!IMMERSIVE_MODE) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        }
    }

    /**
     * Builds two full-size layout params that differ only in whether they are anchored below the
     * header.
     */
    private void initSlideAnimation() {
        layoutFull = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutFull.addRule(RelativeLayout.BELOW, 0);
        layoutFit = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutFit.addRule(RelativeLayout.BELOW, R.id.header);
    }

    /**
     * Looks up the platform's status_bar_height dimension by name; an identifier of 0 means it was
     * not found, and 0 is returned.
     */
    private int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Opens the stream on the path and parses it. A return code of 0 hands the document to the
     * viewer and reports true. Any other code fixes the orientation, shows the error dialog and
     * returns false.
     */
    private boolean openDocument(String file) {
        boolean opened = true;
        mDocumentStream.open(file);
        int ret = mPDFDocument.OpenStream(mDocumentStream, null);
        if (ret == 0) {
            mViewer.open(mPDFDocument, this);
        } else {
            // On failure phones are locked to portrait, while tablets keep following the user's
            // rotation.
            if (ActivityUtils.isTablet()) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            showErrorDialog();
            opened = false;
        }
        return opened;
    }

    /**
     * Turning to landscape while the header is visible queues the one-second auto-hide again; both
     * orientations notify the dropdown.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (mHeaderViewBase.getVisibility() == View.VISIBLE && mDocumentOpened) {
                mHandler.postDelayed(initUi, 1000);
            }
            mDropdownMenu.orientationChanged();
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            mDropdownMenu.orientationChanged();
        }
    }

    /**
     * Closes an open dropdown whenever the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (mDropdownMenu.isShowing()) {
            mDropdownMenu.close();
        }
    }

    /**
     * A menu key press-down opens the same dropdown as the header's right button, but only while
     * that button is enabled. The menu and search keys are both consumed even when ignored, so
     * they never reach the default handling.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_MENU && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (mHeaderViewBase.isRighImageBtnEnabled()) {
                mHeaderViewBase.setVisibility(View.VISIBLE);
                // The header and bars are restored first, so the menu opens with the header
                // showing.
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                updateMenuItem();
                mDropdownMenu.setDropdownList(mTopMenuList);
                mDropdownMenu.show();
            }
            return true;
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_SEARCH) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Releases the viewer, then the document, then the stream it reads from, then the library's
     * temporary files; nulling each field skips it if this runs again.
     */
    @Override
    public void onDestroy() {
        if (mViewer != null) {
            mViewer.close();
            mViewer = null;
        }
        if (mPDFDocument != null) {
            mPDFDocument.Close();
            mPDFDocument = null;
        }
        if (mDocumentStream != null) {
            mDocumentStream.close();
            mDocumentStream = null;
        }
        Global.RemoveTmp();
        super.onDestroy();
    }

    @Override
    public void onRightButtonClicked() {
        updateMenuItem();
        mDropdownMenu.setDropdownList(mTopMenuList);
        mDropdownMenu.show();
    }

    @Override
    public void onLeftButtonClicked() {
        finish();
    }

    @Override
    public void onMenuButtonClicked() {
        // Only broadcasts the action; this activity does not act on it itself.
        sendBroadcast(new Intent("com.ringcentralapp.android.intent.action.ACTION_OPEN_MAIN_MENU"));
    }

    /**
     * Wraps an ACTION_VIEW intent for the rendered file in the open-with dialog. The MIME type
     * comes from the platform map, with FaxOutUtils as the fallback when the platform has no
     * mapping for the extension. NEW_TASK lets the chosen app start in its own task.
     */
    private void prepareOpenWithDialog() {
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        String type = mime.getMimeTypeFromExtension(mFileExtension);

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (type == null) {
            type = FaxOutUtils.getContentType(mFileExtension);
        }
        intent.setDataAndType(Uri.fromFile(new File(mFilePath)), type);

        mAppListDialog = new OpenModeAppListDialog(this, intent, mFileExtension, true, false);
    }

    /**
     * Queries the current mailbox's messages for this id. A row matches when RCM_REST_API is 0 and
     * locally_deleted is 0, or when RCM_REST_API is nonzero and REST_availability is 0. Only the
     * first row is read, and a phone number wrapper is built for calling and texting. With no row
     * it logs, closes the cursor, finishes and returns null.
     */
    private MessageItem loadMessageItem() {
        String selection = "MsgID = ? AND ((locally_deleted=0 AND RCM_REST_API= 0 ) OR (REST_availability=0 AND RCM_REST_API <> 0 ))";
        mCursor = getContentResolver().query(UriHelper.getUri("messages", CurrentUserSettings.getSettings().getCurrentMailboxId()),
                MessagesProjection.SUMMARY_PROJECTION, selection,
                new String[] { String.valueOf(mMessageId) }, null);

        MessageItem messageItem = null;

        if (mCursor != null && mCursor.moveToFirst()) {
            messageItem = MessagesQuery.readMessageItem(this, mCursor);
            messageItem.cpn = new ContactPhoneNumber(messageItem.fromPhoneNormalizedNumber);
        } else {
            MktLog.e(TAG, "onCreate(): empty cursor; finish");
            if (mCursor != null) {
                mCursor.close();
            }
            finish();
        }
        return messageItem;
    }

    /**
     * Documents get fax-out when permitted, email unless encrypted-file opening is hidden, and
     * delete. Messages get email and fax under the same checks, a read-status toggle and delete,
     * plus call and text when a sender number exists. The external viewer item comes last in both
     * cases.
     */
    private void updateMenuItem() {

        mTopMenuList = new ArrayList<TopMenuItem>();

        if (isDocument) {
            if (FaxOutPermissionControl.getInstance().isAccountHasFaxOutPermission(this)) {
                mTopMenuList.add(new TopMenuItem(getString(R.string.faxout_document_context_menu_faxout), R.id.msg_details_forward_as_fax));
            }

            if (!CurrentUserSettings.getSettings().getHideOpenEncryptedFiles()) {
                mTopMenuList.add(new TopMenuItem(getString(R.string.faxout_document_context_menu_email), R.id.msg_details_forward_as_email));
            }
            mTopMenuList.add(new TopMenuItem(getString(R.string.fax_preview_menu_delete_fax), R.id.fax_preview_delete_fax));
        } else {
            if (!CurrentUserSettings.getSettings().getHideOpenEncryptedFiles()) {
                mTopMenuList.add(new TopMenuItem(getString(R.string.messageview_menu_forward_as_email), R.id.msg_details_forward_as_email));
            }
            if (FaxOutPermissionControl.getInstance().isAccountHasFaxOutPermission(this)) {
                mTopMenuList.add(new TopMenuItem(getString(R.string.messageview_menu_forward_as_fax), R.id.msg_details_forward_as_fax));
            }

            // A Status of 1 offers "mark unopened" and any other value offers "mark opened"; both
            // share one id because the handler simply toggles the status.
            if (MessageUtils.readIntMessageFieldFromDb(this, mMessageId, "Status") == 1) {
                mTopMenuList.add(new TopMenuItem(getString(R.string.messageview_mark_unopened), R.id.msg_details_change_read_status));
            } else {
                mTopMenuList.add(new TopMenuItem(getString(R.string.messageview_mark_opened), R.id.msg_details_change_read_status));
            }

            mTopMenuList.add(new TopMenuItem(getString(R.string.fax_preview_menu_delete_fax), R.id.fax_preview_delete_fax));

            // Call and text both need a sender number; text also needs the account's text
            // permission.
            if (!StringUtils.isEmpty(mMessageItem.fromPhone)) {
                mTopMenuList.add(new TopMenuItem(getString(R.string.fax_preview_menu_call), R.id.fax_preview_call));

                if (TextPermissionControl.getInstance().isAccountHasTextPermission(this)) {
                    mTopMenuList.add(new TopMenuItem(getString(R.string.fax_preview_menu_text), R.id.fax_preview_text));
                }
            }
        }

        // Rebuilt on each menu build, so hasAtLeastOneApplication below is checked against a newly
        // created dialog.
        prepareOpenWithDialog();

        if (mAppListDialog.hasAtLeastOneApplication() && !CurrentUserSettings.getSettings().getHideOpenEncryptedFiles()) {
            mTopMenuList.add(new TopMenuItem(getString(R.string.fax_preview_menu_open_in_external_viewer), R.id.fax_preview_open_in_external_viewer));
        }
    }

    /**
     * Maps item ids to actions; the email id and the delete action behave differently for
     * documents and for messages.
     */
    private void setDropdownMenuOnDropdownClickListener() {

        mDropdownMenu.setOnDropdownClickListener(getWindow(), new DropdownMenu.OnDropdownClickListener() {
            @Override
            public void onDropdownClick(DropdownMenu view, int id) {
                switch (id) {
                    case R.id.msg_details_change_read_status:
                        MktLog.d(TAG, "User: Menu: Mark read/unread");
                        FlurryTypes.onEvent("Mark unopened", "Voicemail");
                        MessagesHandler.changeReadStatus(PDFPreviewActivity.this, mMessageItem.msgId);
                        break;

                    case R.id.msg_details_forward_as_email:
                        MktLog.d(TAG, "User: Menu: Forward");
                        if (isDocument) {
                            forwardAsEmail();
                        } else {
                            MessageUtils.userActionForwardMSG(PDFPreviewActivity.this, mMessageItem);
                        }
                        break;
                    case R.id.msg_details_forward_as_fax:
                        forwardAsFax();
                        break;
                    case R.id.fax_preview_call:
                        callToContact();
                        break;
                    case R.id.fax_preview_text:
                        sendMessageToContact();
                        break;
                    case R.id.fax_preview_delete_fax:
                        deleteFaxMessage();
                        break;
                    case R.id.fax_preview_open_in_external_viewer:
                        MktLog.d(TAG, "User: Menu: Open In External Viewer");
                        openInExternalViewer();
                        break;
                }
            }
        });
    }

    private void sendMessageToContact() {

        // Starts a new text to the sender's original number, passing the display name, the
        // message's recipient number and a source label.
        new CreateNewMessageAgent(PDFPreviewActivity.this).createNewMessage(mMessageItem.cpn.getOriginalNumber(), mMessageItem.displayName, null, 1, mMessageItem.toPhone, "Select Text Fax Preview Screen");

    }

    private void callToContact() {

        RingOutAgent agent = new RingOutAgent(PDFPreviewActivity.this);
        // When MessageUtils.callBack returns true and the speakerphone is on, audio is switched
        // with routeInternal.
        if (MessageUtils.callBack(PDFPreviewActivity.this, agent, mMessageItem, mCursor, "Select Call Fax Preview Screen") &&
                RCMMediaPlayer.getInstance().isSpeakerphoneOn()) {

            RCMMediaPlayer.getInstance().routeInternal();
        }
    }

    private void openInExternalViewer() {
        // Builds the dialog on demand if neither a menu build nor the error dialog has created it
        // yet.
        if (mAppListDialog == null) {
            prepareOpenWithDialog();
        }
        mAppListDialog.loadData(false, true);
    }

    /**
     * Shows the not-allowed alert when fax-out is disallowed; otherwise opens the fax-out screen
     * with the original file path as the attachment and a source label.
     */
    private void forwardAsFax() {
        if (!UserInfo.isFaxOutAllowed(this)) {
            FaxOutAlertDialog.showNotAllowedFaxOutAlertDialog(this);
        } else {
            FlurryTypes.onEventWithOneParam("Forward Fax", "Way of Sending Fax", "Send as Fax");
            Intent intent = new Intent(this, FaxOutMainActivity.class);
            intent.putExtra("com.ringcentralapp.android.intent.extra.FAX_OUT_ATTACHMENT_PATH", mOriginalFilePath);
            intent.putExtra("com.ringcentralapp.android.intent.extra.FAX_OUT_ENTRIES", "Forward Fax in Fax Details Screen");
            intent.putExtra("com.ringcentralapp.android.intent.extra.FAX_OUT_ATTACHMENT_FROM", 8);
            startActivity(intent);
        }
    }

    private void forwardAsEmail() {
        // The subject is filled from string resources and the body is left empty; the recipient is
        // null and the rendered file is attached.
        String subject = String.format(getResources().getString(R.string.message_fwd_from), getResources().getString(R.string.message_type_label_fax), getResources().getString(R.string.company_name_in_email));
        String body = "";

        MktLog.d(TAG, "Forward: Start email client");
        FlurryTypes.onEventWithOneParam("Forward Fax", "Way of Sending Fax", "Send as Email");

        EmailSender emailSender = new EmailSender(this);
        emailSender.sendEmail(null, subject, body, mFilePath);
        Toast.makeText(this, "Switching to Email client...", Toast.LENGTH_SHORT).show();
    }

    /**
     * Nothing is deleted here for a document: after confirmation the caller's filePosition extra
     * is echoed back so the caller knows which entry to remove. For a message, MessageUtils calls
     * back when deletion starts, and the screen then closes with the same result code.
     */
    private void deleteFaxMessage() {

        if (isDocument) {
            RcAlertDialog.getBuilder(this)
                    .setTitle(R.string.delete)
                    .setMessage(R.string.faxout_delete_document_dialog_message)
                    .setIcon(R.drawable.symbol_exclamation)
                    .setPositiveButton(R.string.dialog_btn_delete,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    Intent returnIntent = new Intent();
                                    returnIntent.putExtra("position", getIntent().getExtras().getInt("filePosition"));
                                    // -100 tells the caller that the item was deleted
                                    setResult(-100, returnIntent);
                                    finish();
                                }
                            }
                    )
                    .setNegativeButton(R.string.dialog_btn_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {

                        }
                    })
                    .show();
        } else {
            MessageUtils.userActionDeleteMsg(PDFPreviewActivity.this, mMessageItem, new MessageUtils.DeleteStartCallback() {
                @Override
                public void onDeleteStart() {
                    setResult(-100);
                    finish();
                }
            });
        }
    }

    /**
     * Shown when the file cannot be parsed. OK, cancelling the dialog, and dismissing the app
     * chooser opened by "Open" all finish the activity.
     */
    private void showErrorDialog() {
        prepareOpenWithDialog();
        mAppListDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(this, 3)
                .setTitle(getResources().getString(R.string.fax_preview_error_alert_title))
                .setIcon(R.drawable.symbol_exclamation);
        builder.setMessage(getResources().getString(R.string.fax_preview_error_alert_message));

        // "Open" is offered only when some app can handle the file and opening of encrypted files
        // is not hidden.
        if (mAppListDialog.hasAtLeastOneApplication() && !CurrentUserSettings.getSettings().getHideOpenEncryptedFiles()) {
            builder.setPositiveButton(getResources().getString(R.string.fax_preview_error_alert_open),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            openInExternalViewer();
                        }
                    });
        }
        builder.setNegativeButton(getResources().getString(R.string.dialog_btn_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });

        AlertDialog deleteAlertDialog = builder.create();
        deleteAlertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        deleteAlertDialog.show();
    }

    @Override
    public void onPageChanged(final int page, final int total) {
        // The viewer reports a zero-based page, shown one-based: page 0 of 12 reads "1" of 12.
        String text = getString(R.string.fax_preview_page_counter, page + 1, total);
        mPageCounter.setText(text);
    }

    @Override
    public void onScrollStarted() {
        scheduleFadeOutTask();
        if (mPageCounter.getVisibility() != View.VISIBLE) {
            mPageCounter.startAnimation(mFadeInAnimation);
            mPageCounter.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onSingleTap(MotionEvent event) {
        // The header's visibility decides the toggle: a hidden header brings back the header and
        // bars, a visible one hides them.
        if (mHeaderViewBase.getVisibility() != View.VISIBLE) {
            showSystemControls();
        } else {
            hideSystemControls(event);
        }
    }

    /**
     * Long presses are received but ignored.
     */
    @Override
    public void onLongPressed(final int pageNo, final float x, final float y) {

    }

    /**
     * Takes a touch y coordinate and returns true only when it lies below the combined height of
     * the header and the status bar.
     */
    private boolean checkRestricted(int event) {
        return event > mHeaderViewBase.getHeight() + statusBarHeight;
    }

    /**
     * cancel(false) does not interrupt a task that is already running; otherwise the previous
     * timer is dropped and a new two-second one starts.
     */
    private void scheduleFadeOutTask() {
        if (mPageIndicatorHidingFuture != null) {
            mPageIndicatorHidingFuture.cancel(false);
        }
        mPageIndicatorHidingFuture = mExecutor.schedule(new Runnable() {
            @Override
            public void run() {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again on the UI thread because the counter may have changed
                        // state since the task was scheduled.
                        if (mPageCounter.getVisibility() == View.VISIBLE) {
                            mPageCounter.startAnimation(mFadeOutAnimation);
                            mPageCounter.setVisibility(View.INVISIBLE);
                        }
                    }
                });
            }
        }, 2, TimeUnit.SECONDS);
    }
}
