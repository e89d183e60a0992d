/*
 * Shows one voicemail or fax message in detail and lets the user play, download, forward, call
 * back, text, delete and step through neighbouring messages. onCreate reads the requested message
 * by id, inflates the voicemail or fax layout through updateView, then starts an AsyncQueryHandler
 * query for the whole list. onQueryComplete swaps in that list cursor, positions it on the current
 * message and redraws. Content observers, a load-body observer and a network receiver later
 * trigger requeries or redraws. mCursor and mMessageItem are the state that nearly every control
 * method reads, so updateView has to run before any listener that touches the inflated views.
 */
package com.ixlevan.android.messages;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lorsatec.android.activity.SwipeBackActivity;
import com.lorsatec.android.config.BUILD;
import com.lorsatec.android.logging.EngLog;
import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.logging.QaLog;
import com.lorsatec.android.restapi.MsgAPI;
import com.ixlevan.android.account.FaxOutPermissionControl;
import com.ixlevan.android.account.TextPermissionControl;
import com.ixlevan.android.api.pojo.MessagePOJO;
import com.ixlevan.android.contacts.Cont;
import com.ixlevan.android.contacts.ContactPhoneNumber;
import com.ixlevan.android.contacts.CreateNewMessageAgent;
import com.ixlevan.android.contacts.LocalSyncService;
import com.ixlevan.android.contacts.RcAlertDialog;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.encryption.TempFilesManager;
import com.ixlevan.android.faxout.FaxOutAlertDialog;
import com.ixlevan.android.faxout.FaxOutMainActivity;
import com.ixlevan.android.logs.ActivityDismissLog;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.ringout.RingOutAgent;
import com.ixlevan.android.statistics.FlurryTypes;
import com.ixlevan.android.titlebar.LorsaTecTitleBar;
import com.ixlevan.android.titlebar.RCMainTitleBar;
import com.ixlevan.android.utils.AudioSourceSetting;
import com.ixlevan.android.utils.FileUtils;
import com.ixlevan.android.utils.HeadsetStateReceiver;
import com.ixlevan.android.utils.LabelsUtils;
import com.ixlevan.android.utils.NetworkUtils;
import com.ixlevan.android.utils.RCMMediaPlayer;
import com.ixlevan.android.utils.RestartAppIntentReceiver;
import com.ixlevan.android.utils.SettingsFormatUtils;
import com.ixlevan.android.utils.StorageStateReceiver;
import com.ixlevan.android.utils.UserInfo;
import com.ixlevan.android.utils.ui.ActivityUtils;
import com.ixlevan.android.utils.ui.widget.ExpandableTextView;
import com.ixlevan.android.utils.ui.widget.RMenuWindow;
import com.ixlevan.android.utils.ui.widget.UiTransformer;
import com.ixlevan.wtl.client.CallState;
import com.ixlevan.wtl.client.PhoneManager;
import com.ixlevan.wtl.client.TelephonyCall;
import com.ringcentralapp.android.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Implements the title bar click callbacks and RCMMediaPlayer's progress listener, so playback
 * progress reaches the seek bar through progressChanged while the media player callbacks built
 * below drive start, completion and errors.
 */
public class MessageDetailActivity extends SwipeBackActivity implements LorsaTecTitleBar.HeaderClickListener, RCMMediaPlayer.ProgressUpdateListener {
    private static final String TAG = "[RC]MessageDetailActivity";
    /**
     * Tokens passed to MessagesQuery.startAsyncMsgListQuery. Whenever mSearchInfo is non-empty the
     * search token replaces whichever token was requested, and MessageListQueryHandler only logs
     * the token, so all three end in the same onQueryComplete.
     */
    private final int MESSAGE_LIST_INITIAL_QUERY_TOKEN = 1;
    private final int MESSAGE_LIST_REQUERY_TOKEN = 2;
    private final int MESSAGE_LIST_SEARCH_QUERY_TOKEN = 3;

    /**
     * What codes read by onUIHandleMessage. ZERO_PROGRESS is sent from the executor in
     * setPlaybackView2CannotPlay, and UPDATE_VIEW is sent by LoadMessageBodyObserver to request a
     * list requery.
     */
    private final int UI_HANDLER_MESSAGE_TYPE_ZERO_PROGRESS = 3;
    private final int UI_HANDLER_MESSAGE_TYPE_UPDATE_VIEW = 4;

    /**
     * FINISH and UPDATE are understood by both UIHandler and deleteHandler. The trash callback
     * sends them to deleteHandler with 300 ms and 500 ms delays.
     */
    private final int UI_HANDLER_MESSAGE_TYPE_FINISH = 1;
    private final int UI_HANDLER_MESSAGE_TYPE_UPDATE = 2;
    /**
     * Set the first time autoPlayMusic shows the storage error dialog, so that dialog appears at
     * most once for each instance of this activity.
     */
    private boolean mNoSDCardWarningShow = false;
    /**
     * Drawable ids for the play and pause states. They are chosen once in onCreate from the
     * transcription feature flag, so every place that swaps the button image uses the same icon
     * set.
     */
    private int mPlayBtnResource;
    private int mPauseBtnResource;
    private ImageButton mPlayButton;
    private RMenuWindow.DropdownMenu mDropdownMenu;
    /**
     * Starts as a one-row cursor for mMessageId and is replaced in onQueryComplete by the full
     * list cursor. It is kept on the row being shown, and column 2 of that row holds the message
     * id compared with mMessageId.
     */
    private Cursor mCursor;
    private long mMessageId;

    private SeekBar mPlaybackSeekBar;
    private TextView mPhoneTo;
    private TextView mFromLocation;
    private ExpandableTextView mMessage_details_name;
    /**
     * True from onCreate until the runnable posted by the first onResume runs. While it is true,
     * updateView skips autoplay, so the first playback starts only once, from that delayed
     * runnable.
     */
    private boolean mFromOnCreate = false;
    /**
     * Set to true when onCreate finds no matching row and finishes early. onDestroy reads and
     * clears it and then releases only the service fields, because nothing else was registered on
     * that path.
     */
    private AtomicBoolean mException = new AtomicBoolean(false);
    /**
     * List mode and mSearchInfo come from the launching intent and are passed to every list query
     * in startAsyncMsgListQuery.
     */
    private int mListMode;
    private LoadMessageBodyObserver mLoadMessageBodyObserver;
    /**
     * Row count of the list cursor; modifyCounterUI shows it next to mMessagePosition plus one.
     */
    private int mMessagesCount;
    private MessageListContentObserver mMessageListContentObserver;
    /**
     * Runs the list queries in the background. It is null after onDestroy, and
     * startAsyncMsgListQuery ignores a null handler.
     */
    private MessageListQueryHandler mQueryHandler;
    /**
     * Fax View button. onRestoreInstanceState clicks it again when the saved state says it was
     * showing.
     */
    private ImageButton mBtnView;
    private int mSortOrder;
    /**
     * Zero-based row of the current message in mCursor. Used to restore the cursor position before
     * stepping, and as the fallback row when the current message disappears from the list.
     */
    private int mMessagePosition;
    /**
     * Rebuilt by updateMenuItem each time the title bar right button opens the dropdown.
     */
    private ArrayList<RMenuWindow.DropdownMenu.TopMenuItem> mTopMenuList;
    /**
     * When non-empty, every list query uses the search token and this text as its filter.
     */
    private String mSearchInfo;
    /**
     * Observer registered on the batch_update_message URI. mMessageListContentObserver is the one
     * attached to the list cursor. Both trigger a list requery.
     */
    private MessageListContentObserver mMessagesContentObserver;
    /**
     * Snapshot of the current cursor row made by updateView. Most control methods read its
     * syncStatus, messageType and transcription fields directly and expect it to be set.
     */
    private MessageItem mMessageItem;
    private View mBtnLeft;
    private View mBtnRight;
    /**
     * Speaker or headset icon. Its image and enabled state are driven by updateVoiceButtonView,
     * setBtnSpeakerCompoundDrawablesWithIntrinsicBounds and the headset receiver.
     */
    private ImageView mAudioSoruceIcon;
    private BroadcastReceiver mNetworkChangeReceiver;
    /**
     * Whether voicemail transcription is on for the user. It decides which voicemail stub is
     * inflated, which play icons are used and whether transcription status is computed at all.
     */
    private boolean mVmtFeatureEnabled;
    private UiTransformer mUiTransformer;
    /**
     * Scheduled only for voicemails while transcription is on. It runs a message list sync and is
     * shut down in onDestroy.
     */
    ScheduledExecutorService mISyncExecutor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered before the early exit below. onDestroy unregisters it whether or not onCreate
        // completed.
        mNetworkChangeReceiver = new NetworkChangeReceiver();
        IntentFilter intentFilter = new IntentFilter("com.ringcentralapp.android.intent.action.NETWORK_STATE_CHANGED");
        registerReceiver(mNetworkChangeReceiver, intentFilter);

        mVmtFeatureEnabled = CurrentUserSettings.getSettings().isVmtFeatureEnabled();
        mPlayBtnResource = mVmtFeatureEnabled ? R.drawable.btn_player_play : R.drawable.btn_player_play_no_trans;
        mPauseBtnResource = mVmtFeatureEnabled ? R.drawable.btn_player_pause : R.drawable.btn_player_pause_no_trans;

        setContentView(R.layout.message_details_view);
        // intelligentAudio restores the stored speaker or internal route unless a VoIP or native
        // call is active.
        RCMMediaPlayer.getInstance().saveAudioState(false);
        intelligentAudio();

        final Intent intent = getIntent();

        // When the extras are absent the defaults are message id 0, position 0, count 1, list mode
        // 1 and sort order 1.
        mMessageId = intent.getLongExtra("com.ringcentralapp.android.intent.extra.MESSAGE_ID", 0L);
        mMessagePosition = intent.getIntExtra("com.ringcentralapp.android.intent.extra.MESSAGE_POSITION", 0);
        mMessagesCount = intent.getIntExtra("com.ringcentralapp.android.intent.extra.MESSAGES_COUNT", 1);

        mListMode = intent.getIntExtra("com.ringcentralapp.android.intent.extra.MESSAGES_LIST_MODE", 1);
        mSortOrder = intent.getIntExtra("com.ringcentralapp.android.intent.extra.MESSAGES_SORT_ORDER", 1);
        mSearchInfo = intent.getStringExtra("com.ringcentralapp.android.intent.extra.SEARCH_INFO");

        if (BUILD.TRACES_TO_LOGCAT_ENABLED) {
            EngLog.i(TAG, "onCreate(): mMessageId = " + mMessageId + "; mSortingOrder = " + mSortOrder);
        }

        // Selects the row for mMessageId whose deletion or availability flag, picked by the
        // RCM_REST_API column, marks it as still listed. The id is bound as a string selection
        // argument.
        String where = "MsgID = ? AND ((locally_deleted=0 AND RCM_REST_API= 0 ) OR (REST_availability=0 AND RCM_REST_API <> 0 ))";
        mCursor = getContentResolver().query(UriHelper.getUri("messages", CurrentUserSettings.getSettings().getCurrentMailboxId()),
                MessagesProjection.SUMMARY_PROJECTION, where, new String[]{String.valueOf(mMessageId)}, null);
        // With no matching row, the cursor is closed, mException is set so onDestroy skips the
        // unbinding and unregistering, and the activity finishes before any view or listener is
        // set up.
        if (mCursor == null || !mCursor.moveToFirst()) {
            MktLog.e(TAG, "onCreate(): empty cursor; finish");
            if (mCursor != null) {
                mCursor.close();
            }
            if (mException == null) {
                mException = new AtomicBoolean(false);
            }
            mException.set(true);
            finish();
            return;
        }

        // The handler has to exist before LoadMessageBodyObserver is built below, because that
        // observer posts UPDATE_VIEW to it.
        mHandler = new UIHandler(this);

        // Bound on the application context. mSyncSvcConn starts a message sync once connected, and
        // onDestroy unbinds through the same context.
        getApplicationContext().bindService(new Intent(this, LocalSyncService.class),
                mSyncSvcConn, BIND_AUTO_CREATE);

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        mDropdownMenu = new RMenuWindow.DropdownMenu(this);
        mBtnLeft = findViewById(R.id.btnLeft);
        mBtnRight = findViewById(R.id.btnRight);
        RCMainTitleBar headerBar = (RCMainTitleBar) findViewById(R.id.messages_details_top_tilte);
        headerBar.setButtonsClickCallback(this);
        headerBar.setLeftImageVisible();

        // The arrows stay hidden until onQueryComplete finds that the list holds more than one
        // message.
        mBtnLeft.setVisibility(View.INVISIBLE);
        mBtnRight.setVisibility(View.INVISIBLE);

        mMessageListContentObserver = new MessageListContentObserver();
        mMessagesContentObserver = new MessageListContentObserver();
        mLoadMessageBodyObserver = new LoadMessageBodyObserver(mHandler);

        mHeadsetStateReceiver = new MsgDetailHeadsetStateReceiver();
        registerReceiver(mHeadsetStateReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));

        mRestartReceiver = RestartAppIntentReceiver.registerRestartEvent(this);

        setCallButtonVisibility();
        setSmsButtonVisibility();

        // Set before updateView so that the first draw does not autoplay. onResume starts playback
        // later instead.
        mFromOnCreate = true;

        // updateView reads mMessageItem and inflates the voicemail or fax stub. The voice and fax
        // listeners below need views from that inflation, so they are attached only after this
        // call.
        updateView(true, true);
        setListeners();

        mQueryHandler = new MessageListQueryHandler(this);
        // The one-row cursor stays in use until this query completes and onQueryComplete swaps in
        // the list cursor.
        startAsyncMsgListQuery(mQueryHandler, MESSAGE_LIST_INITIAL_QUERY_TOKEN);

        // Marks an unread message as read in the background when the service is reachable.
        setReadStatus();

        mRingOutAgent = new RingOutAgent(this);

        // mMessageItem is still null here if updateView returned early because the activity was
        // already finishing.
        if ((mMessageItem != null) && (mMessageItem.messageType.getValue() == MessagePOJO.MessageType.VOICE.getValue())) {
            if (mVmtFeatureEnabled) {
                // The executor syncs the message list immediately and then every 90 seconds, so
                // transcription statuses refresh while the voicemail is open.
                mISyncExecutor = Executors.newSingleThreadScheduledExecutor();
                mISyncExecutor.scheduleAtFixedRate(new Runnable() {
                    @Override
                    public void run() {
                        MktLog.e(TAG, "refreshing vocemail transcription statuses");
                        MsgAPI.getInstance().syncMessageList(MessageDetailActivity.this, 1);
                    }
                }, 0, 90, TimeUnit.SECONDS);
            }
            mRingOutAgent.setActivityFrom("Tap Call Icon in Voicemail Screen");
            setVoiceListeners();
        } else if ((mMessageItem != null) && (mMessageItem.messageType.getValue() == MessagePOJO.MessageType.FAX.getValue())) {
            mRingOutAgent.setActivityFrom("Tap Call Icon in Fax Screen");
            setFaxListeners();
        }

        // Loaded message bodies trigger a requery through UPDATE_VIEW on mHandler, and batch
        // updates trigger one through MessageListContentObserver. Both observers are unregistered
        // in onDestroy.
        getContentResolver().registerContentObserver(UriHelper.getUri("load_messages_body"), true, mLoadMessageBodyObserver);

        getContentResolver().registerContentObserver(UriHelper.getMessageUri("batch_update_message"), true, mMessagesContentObserver);

        // Used by reInitMargins to reapply dimensions after a tablet orientation change.
        mUiTransformer = new UiTransformer(getWindow().getDecorView().findViewById(android.R.id.content), this);
    }

    @Override
    protected void onResume() {
        // On the first resume after onCreate, autoplay is delayed 100 ms and passed
        // calledOnUserActivity true, so autoPlayMusic skips its foreground and focus checks. On
        // later resumes the view is only redrawn, with play false.
        if (mFromOnCreate) {
            mBtnLeft.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mFromOnCreate = false;
                    autoPlayMusic(true, true, true);
                }
            }, 100);
        } else {
            updateView(false, false);
        }
        // Once the service is connected, every resume requests a sync for the current mailbox.
        // Failures are only logged.
        if (mSyncService != null) {
            try {
                mSyncService.syncMessages(CurrentUserSettings.getSettings().getCurrentMailboxId());
            } catch (Throwable ex) {
                MktLog.e(TAG, "onResume() call sync failed: ", ex);
            }
        }
        intelligentAudio();
        updateVoiceButtonView();
        // The call listener is created lazily and listens only between onResume and onPause.
        if (mPhoneCallListener == null) {
            mPhoneCallListener = new PhoneCallListener(this);
        }
        mPhoneCallListener.enableListener();

        super.onResume();

    }

    @Override
    protected void onPause() {
        // Cancels pending temp file creation started by playMedia, closes any open menu and stops
        // call-state listening before playback is paused.
        TempFilesManager.getInstance().cancelCreationTmpFileTasks();
        if (mDropdownMenu != null) {
            mDropdownMenu.hideMenu();
        }

        if (mPhoneCallListener != null) {
            mPhoneCallListener.disableListener();
        }

        pauseMedia(false);

        // Audio is returned to its normal state only when neither a VoIP call nor a native call is
        // active.
        if (!isCallActive()) {
            RCMMediaPlayer.getInstance().setAudioToNormalState();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            MktLog.i(TAG, "destroy unregister mNetworkChangedReceiver");
            if (mNetworkChangeReceiver != null) {
                unregisterReceiver(mNetworkChangeReceiver);
            }
        } catch (Throwable t) {
            MktLog.w(TAG, "error unregister receiver", t);
        }

        if (mISyncExecutor != null) {
            mISyncExecutor.shutdown();
        }
        // If onCreate stopped after the empty query, only the service fields are cleared.
        // Otherwise the service, restart and headset receivers, observers, handlers, ring-out
        // agent, player and cursor are released.
        boolean from_oncreate = mException.getAndSet(false);
        if(from_oncreate){
            mSyncService = null;
            mSyncSvcConn = null;
        } else {
            if (mSyncService != null) {
                getApplicationContext().unbindService(mSyncSvcConn);
                mSyncService = null;
                mSyncSvcConn = null;
            }

            if (mRestartReceiver != null) {
                mRestartReceiver.destroy();
                mRestartReceiver = null;
            }

            if (mHeadsetStateReceiver != null) {
                unregisterReceiver(mHeadsetStateReceiver);
                mHeadsetStateReceiver = null;
            }

            // The list observer is detached first from the cursor and then from the content
            // resolver. Failures are caught, since it may not be registered with either one.
            if (mCursor != null && mMessageListContentObserver != null) {
                try {
                    mCursor.unregisterContentObserver(mMessageListContentObserver);
                } catch (Throwable ex) {
                    MktLog.e(TAG, "onDestroy(): unregisterContentObserver() failed: ", ex);
                }
            }

            if (mMessageListContentObserver != null) {
                try {
                    getContentResolver().unregisterContentObserver(mMessageListContentObserver);
                } catch (Exception ignored) {
                } finally {
                    mMessageListContentObserver = null;
                }
            }

            if (mMessagesContentObserver != null) {
                try {
                    getContentResolver().unregisterContentObserver(mMessagesContentObserver);
                } catch (Exception e) {
                    MktLog.e(TAG, "Can't unregister messages content observer.");
                } finally {
                    mMessagesContentObserver = null;
                }
            }

            if (mLoadMessageBodyObserver != null) {
                try {
                    getContentResolver().unregisterContentObserver(mLoadMessageBodyObserver);
                    mLoadMessageBodyObserver = null;
                } catch (Exception ignored) {
                }
            }

            // Pending UI and delete messages are dropped so that FINISH, UPDATE, ZERO_PROGRESS or
            // UPDATE_VIEW cannot run after teardown.
            if (mHandler != null) {
                try {
                    mHandler.removeCallbacksAndMessages(null);
                } catch (Throwable th) {
                    MktLog.e(TAG, "mHandler removeCallbacksAndMessages", th);
                }
                mHandler = null;
            }

            if (deleteHandler != null) {
                try {
                    deleteHandler.removeCallbacksAndMessages(null);
                } catch (Throwable th) {
                    MktLog.e(TAG, "deleteHandler removeCallbacksAndMessages", th);
                }
                deleteHandler = null;
            }

            if (mRingOutAgent != null) {
                mRingOutAgent.destroy();
                mRingOutAgent = null;
            }

            // Playback stops before the cursor is closed. The final audioRelease call is told
            // whether a call is active.
            RCMMediaPlayer.getInstance().stop();

            if (mCursor != null) {
                if (!mCursor.isClosed()) {
                    mCursor.close();
                }
            }

            mCursor = null;
            mHandler = null;
            mQueryHandler = null;

            RCMMediaPlayer.getInstance().audioRelease(isCallActive());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 returning result code -100 also closes this screen.
        if ((requestCode == 1) && (resultCode == -100)) {
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Replays a click on the fax View button when the saved state has isShowing set.
        boolean isShowing = savedInstanceState.getBoolean("isShowing");
        if (isShowing) {
            mBtnView.performClick();
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        SettingsFormatUtils.updateData(this);
        // Only landscape and portrait changes reposition the dropdown menu, and only tablets also
        // resize the controls container.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE || newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            mDropdownMenu.orientationChanged();
            if (ActivityUtils.isTablet()) {
                if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    initPortrait();
                } else {
                    initLandscape();
                }
            }
        }
    }

    private void initPortrait() {
        View contentHolder = findViewById(R.id.message_controls_container);
        // -1 equals ViewGroup.LayoutParams.MATCH_PARENT, so in portrait the container spans the
        // full width. Landscape uses the fixed voicemail_container_width dimension.
        contentHolder.getLayoutParams().width = -1;

        reInitMargins();
    }

    private void initLandscape() {
        View contentHolder = findViewById(R.id.message_controls_container);
        ViewGroup.LayoutParams contentParams = contentHolder.getLayoutParams();
        contentParams.width = getResources().getDimensionPixelSize(
                R.dimen.voicemail_container_width);

        reInitMargins();
    }

    /**
     * Reapplies margins and paddings through UiTransformer. Each optional view is checked first,
     * because only the voicemail or the fax layout, and only one voicemail variant, is inflated.
     */
    private void reInitMargins() {
        mUiTransformer.setTopMargin(R.id.message_details_to_name_container, R.dimen.message_details_info_to_value_top_margin);
        mUiTransformer.setBottomMargin(R.id.btn_options_layout, R.dimen.default_button_large_margin_top_bottom);

        if (findViewById(R.id.voicemail_view) != null) {
            mUiTransformer.setLeftPadding(R.id.voicemail_view, R.dimen.default_button_margin_left_right);
            mUiTransformer.setRightPadding(R.id.voicemail_view, R.dimen.default_button_margin_left_right);
            mUiTransformer.setBottomPadding(R.id.voicemail_view, R.dimen.voicemail_no_trans_padding_top_bottom);
        }

        if (findViewById(R.id.voicemail_view_no_trans) != null) {
            mUiTransformer.setLeftPadding(R.id.voicemail_view_no_trans, R.dimen.voicemail_content_padding_to_side);
            mUiTransformer.setRightPadding(R.id.voicemail_view_no_trans, R.dimen.voicemail_content_padding_to_side);
            mUiTransformer.setBottomPadding(R.id.voicemail_view_no_trans, R.dimen.voicemail_content_padding_to_side);
        }

        if (findViewById(R.id.messages_details_fax) != null) {
            mUiTransformer.setLeftPadding(R.id.messages_details_fax, R.dimen.default_button_margin_left_right);
            mUiTransformer.setRightPadding(R.id.messages_details_fax, R.dimen.default_button_margin_left_right);
            mUiTransformer.setBottomPadding(R.id.messages_details_fax, R.dimen.message_details_content_margin_top);
            mUiTransformer.setTopMargin(R.id.fax_controls_container, R.dimen.voicemail_play_button_margin_top);
        }
        if (findViewById(R.id.transcript_content) != null) {
            mUiTransformer.setBottomMargin(R.id.transcript_content, R.dimen.voicemail_translation_text_margin_bot);
        }

        // Without transcription, the playback controls get an extra bottom margin and the player
        // controls get an extra top padding.
        if (!mVmtFeatureEnabled && findViewById(R.id.playback_controls) != null) {
            mUiTransformer.setBottomMargin(R.id.playback_controls, R.dimen.voicemail_play_button_margin_top);
            mUiTransformer.setTopPadding(R.id.player_controls, R.dimen.voicemail_play_button_margin_top);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onBackPressed() {
        // Both back paths record their dismissal type before finishing: HARDWARE_BACK here and
        // BACK for the title bar button.
        addFinishFlurryEvent(ActivityDismissLog.ActionType.HARDWARE_BACK);
        super.onBackPressed();
    }

    @Override
    public void onLeftButtonClicked() {
        addFinishFlurryEvent(ActivityDismissLog.ActionType.BACK);
        finish();
    }

    @Override
    public void onRightButtonClicked() {
        // Playback is paused and the menu rebuilt on every open, because its entries depend on the
        // download state, storage, read status and contact binding at that moment.
        pauseMedia(false);
        updateMenuItem();
        mDropdownMenu.setDropdownList(mTopMenuList);
        mDropdownMenu.show();
    }

    /**
     * Runs for UIHandler. FINISH closes the screen; UPDATE redraws and marks the message read
     * unless the activity is finishing; ZERO_PROGRESS resets and disables the seek bar;
     * UPDATE_VIEW starts a list requery.
     */
    private void onUIHandleMessage(Message msg) {
        switch (msg.what) {
            case UI_HANDLER_MESSAGE_TYPE_FINISH: {
                finish();
                break;
            }
            case UI_HANDLER_MESSAGE_TYPE_UPDATE: {
                if (!isFinishing()) {
                    updateView(true, true);
                    setReadStatus();
                }
                break;
            }
            case UI_HANDLER_MESSAGE_TYPE_ZERO_PROGRESS: {
                mPlaybackSeekBar.setProgress(0);
                mPlaybackSeekBar.setEnabled(false);
                break;
            }
            case UI_HANDLER_MESSAGE_TYPE_UPDATE_VIEW: {
                startAsyncMsgListQuery(mQueryHandler, MESSAGE_LIST_REQUERY_TOKEN);
            }
            default:
                break;
        }
    }

    private void setCallButtonVisibility() {
        // Without the matching permission, the call and text buttons are removed from the layout
        // (GONE) rather than disabled.
        boolean shouldShowCallIcon = UserInfo.hasCallPermission(this);
        findViewById(R.id.btnCall).setVisibility(
                (shouldShowCallIcon) ? View.VISIBLE : View.GONE);
    }

    private void setSmsButtonVisibility() {
        boolean shouldShowSmsIcon = TextPermissionControl.getInstance()
                .isAccountHasTextPermission(this);
        findViewById(R.id.btnSms).setVisibility(
                (shouldShowSmsIcon) ? View.VISIBLE : View.GONE);
    }

    private void saveToAudioSourceSettingFile() {
        // 1 = speaker, 0 = internal
        int audioSourceType = RCMMediaPlayer.getInstance().isSpeakerphoneOn() ? 1 : 0;
        AudioSourceSetting.getInstance().saveAudioSourceType(audioSourceType);
    }

    /**
     * Collects the calls from PhoneManager whose state is neither FINISHED nor TERMINATED.
     */
    List<TelephonyCall> getActiveCalls() {
        List<TelephonyCall> callsActive = new ArrayList<>();
        for (TelephonyCall call : PhoneManager.calls()) {
            if ((call.state() != CallState.FINISHED) &&
                    (call.state() != CallState.TERMINATED)) {
                callsActive.add(call);
            }
        }
        return callsActive;
    }

    private boolean isCallActive() {
        // A call counts as active if PhoneManager has one or the player reports a native call.
        // While this is true, the saved speaker routing is not applied and the speaker toggle does
        // nothing.
        return getActiveCalls().size() > 0 || RCMMediaPlayer.getInstance().isNativeCallActive();
    }

    private void updateFromAudioSourceSettingFile() {
        // A stored 0 calls routeInternal and a stored 1 calls routeSpeaker. Any other value leaves
        // the current route as it is.
        int audioType = AudioSourceSetting.getInstance().getAudioSourceType();
        switch (audioType) {
            case 0:
                RCMMediaPlayer.getInstance().routeInternal();
                break;
            case 1:
                RCMMediaPlayer.getInstance().routeSpeaker();
                break;
            default:
                break;
        }
    }

    private void updateVoiceButtonView() {
        // On tablets the icon follows only the headset state. On phones the speaker icon appears
        // only when speakerphone is on and the headset receiver exists and reports no headset;
        // otherwise the headset icon is shown.
        if (mAudioSoruceIcon != null) {
            if (ActivityUtils.isTablet()) {
                if ((mHeadsetStateReceiver != null) && (mHeadsetStateReceiver.isConnected())) {
                    mAudioSoruceIcon.setImageResource(R.drawable.player_action_headset);
                } else {
                    mAudioSoruceIcon.setImageResource(R.drawable.player_action_speaker);
                }
            } else {
                if (RCMMediaPlayer.getInstance().isSpeakerphoneOn() &&
                        (mHeadsetStateReceiver != null && !mHeadsetStateReceiver.isConnected())) {
                    mAudioSoruceIcon.setImageResource(R.drawable.player_action_speaker);
                } else {
                    mAudioSoruceIcon.setImageResource(R.drawable.player_action_headset);
                }
            }
        }
    }

    /**
     * Re-reads mMessageItem from the current cursor row and redraws the whole screen for it. play
     * and calledOnUserActivity are passed on to autoPlayMusic. It does nothing when finishing or
     * without a cursor, and finishes on an empty cursor.
     */
    private void updateView(boolean play, boolean calledOnUserActivity) {
        MktLog.d(TAG, "updateView");

        if (isFinishing() || (mCursor == null)) {
            return;
        }

        if (!(mCursor.getCount() > 0)) {
            finish();
            return;
        }

        MessageItem oldMessage = mMessageItem;

        mMessageItem = MessagesQuery.readMessageItem(this, mCursor);

        MktLog.d(TAG, "AB-16217 tmp log: updateView: message item transcriptionSyncStatus: "
                + mMessageItem.transcriptionSyncStatus + " transcriptionStatus: " + mMessageItem.transcriptionStatus);

        // Availability 10 is logged as a deleted message and finishes the activity. The method
        // still goes on to draw the item.
        if (mMessageItem.availability == 10) {
            if (BUILD.TRACES_TO_LOGCAT_ENABLED) {
                MktLog.i(TAG, "message has been deleted, msgId=" + mMessageItem.msgId);
            }
            finish();
        }
        // Built from the normalized sender number. The SMS button and the add-contact menu entry
        // read it later.
        mMessageItem.cpn = new ContactPhoneNumber(mMessageItem.fromPhoneNormalizedNumber);

        // True on the first pass or when the cursor now points at a different id. It stops the
        // player, resets the played time and may start an automatic transcript download.
        boolean isAnotherMsg = !(oldMessage != null && oldMessage.msgId == mMessageItem.msgId);

        TextView title = (TextView) findViewById(R.id.title);

        // Only the stub that matches the feature flag is looked up. A ViewStub leaves the
        // hierarchy once inflated, so these lookups return null on later passes and each stub
        // inflates once; the inflated views are then found by their own ids.
        ViewStub voicemailStubWithTrans = (ViewStub) (mVmtFeatureEnabled ? findViewById(R.id.messages_details_voicemail) : null);
        ViewStub voicemailStabWithoutTrans = (ViewStub) (mVmtFeatureEnabled ? null : findViewById(R.id.messages_details_voicemail_no_trans));
        View voicemailViewWithTrans = mVmtFeatureEnabled ? findViewById(R.id.voicemail_view) : null;
        View voicemailViewWithoutTrans = mVmtFeatureEnabled ? null : findViewById(R.id.voicemail_view_no_trans);

        ViewStub faxStab = (ViewStub) findViewById(R.id.messages_details_fax_stab);
        View faxView = findViewById(R.id.messages_details_fax);



        if (mMessageItem.messageType.getValue() == MessagePOJO.MessageType.VOICE.getValue()) {
            if (voicemailStubWithTrans != null) {
                voicemailStubWithTrans.inflate();
            }
            if (voicemailStabWithoutTrans != null) {
                voicemailStabWithoutTrans.inflate();
            }
            if (voicemailViewWithTrans != null) {
                voicemailViewWithTrans.setVisibility(View.VISIBLE);
            }
            if (voicemailViewWithoutTrans != null) {
                voicemailViewWithoutTrans.setVisibility(View.VISIBLE);
            }
            if (faxView != null) {
                faxView.setVisibility(View.GONE);
            }
            // A partially completed transcript is shown through getPartialMessageText, trimmed and
            // ending in an ellipsis. A full transcript is shown as stored.
            if (mVmtFeatureEnabled) {
                TextView transcriptTextView = (TextView) findViewById(R.id.transcript_content);
                transcriptTextView.setText(calculateTranscriptionStatus() == TranscriptionVisualStatus.LOADED_PARTIALLY ?
                        getPartialMessageText(mMessageItem.transcriptionText) : mMessageItem.transcriptionText);
                // Double-tapping non-empty transcript text records its length and opens it full
                // screen with no transition animation. Touches the detector does not consume fall
                // through to the text view's own scrolling.
                final GestureDetector gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onDoubleTap(MotionEvent event) {
                        boolean isDoubleTapConsumed = false;
                        if (!TextUtils.isEmpty(mMessageItem.transcriptionText)) {
                            FlurryTypes.onEvent("View Transcript in Full Screen View", "Transcript Length", String.valueOf(mMessageItem.transcriptionText.length()));
                            TranscriptionDetailActivity.openActivity(
                                    MessageDetailActivity.this,
                                    calculateTranscriptionStatus() == TranscriptionVisualStatus.LOADED_PARTIALLY ?
                                            getPartialMessageText(mMessageItem.transcriptionText) : mMessageItem.transcriptionText);
                            overridePendingTransition(0, 0);
                            isDoubleTapConsumed = true;
                        }
                        return isDoubleTapConsumed;
                    }
                });
                transcriptTextView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        return gestureDetector.onTouchEvent(event);
                    }
                });

                transcriptTextView.setMovementMethod(ScrollingMovementMethod.getInstance());
            }

            title.setText(R.string.voice_info_title);

            RCMMediaPlayer.getInstance().focus();
        } else if (mMessageItem.messageType.getValue() == MessagePOJO.MessageType.FAX.getValue()) {
            if (faxStab != null) {
                faxStab.inflate();
            }
            if (faxView != null) {
                faxView.setVisibility(View.VISIBLE);
            }
            if (voicemailViewWithTrans != null) {
                voicemailViewWithTrans.setVisibility(View.GONE);
            }
            if (voicemailViewWithoutTrans != null) {
                voicemailViewWithoutTrans.setVisibility(View.GONE);
            }

            title.setText(R.string.fax_info_title);

            setPagesViewText();


            RCMMediaPlayer.getInstance().unFocus();
        }
        // The seek bar, icon, play button and text views are looked up again on every pass,
        // because a stub may just have been inflated.
        mPlaybackSeekBar = (SeekBar) findViewById(R.id.playback_seekbar);
        if (mPlaybackSeekBar != null) {
            mPlaybackSeekBar.setThumbOffset(getResources().getInteger(R.integer.VOICE_MESSAGE_DETAIL_SEEKBAR_THUMB_OFFSET));
        }

        mAudioSoruceIcon = (ImageView) findViewById(R.id.btnSpeaker);

        mPlayButton = (ImageButton) findViewById(R.id.playback_btnPlay);

        mMessage_details_name = (ExpandableTextView) findViewById(R.id.message_details_name);
        mPhoneTo = (TextView) findViewById(R.id.message_details_to_name);
        mFromLocation = (TextView) findViewById(R.id.from_location);

        mBtnView = (ImageButton) findViewById(R.id.btnView);
        // setControls needs mPlayButton, mPlaybackSeekBar and mAudioSoruceIcon from the lookups
        // above.
        setControls(isAnotherMsg);

        mMessage_details_name.setText(mMessageItem.displayName);
        // The recipient phone is preferred over the recipient name. When both are empty, the view
        // keeps whatever text it already had.
        if (!TextUtils.isEmpty(mMessageItem.toPhone)) {
            mPhoneTo.setText(mMessageItem.toPhone);
        } else if (!TextUtils.isEmpty(mMessageItem.toName)) {
            mPhoneTo.setText(mMessageItem.toName);
        }
        mFromLocation.setText(mMessageItem.fromLocation);

        // Date and time labels for the same timestamp, joined by two spaces.
        String tmpString = LabelsUtils.getDateLabel(mMessageItem.dateTime)
                + "  " + LabelsUtils.getTimeLabel(mMessageItem.dateTime);
        ((TextView) findViewById(R.id.message_details_date)).setText(tmpString);

        modifyCounterUI();
        // Skipped on the first pass from onCreate, where the delayed runnable posted in onResume
        // autoplays instead.
        if (!mFromOnCreate) {
            autoPlayMusic(play, calledOnUserActivity, false);
        }
        // With transcription on, a newly shown message whose transcript status is MANUAL_DOWNLOAD
        // starts downloading right away.
        if (mVmtFeatureEnabled && isAnotherMsg && calculateTranscriptionStatus() == TranscriptionVisualStatus.MANUAL_DOWNLOAD) {
            downloadMessage();
        }
    }

    /**
     * When play is false nothing starts. Calls not tied to user activity also need the app's task
     * on top and window focus. Missing storage shows a dialog once. After that, only a voicemail
     * whose syncStatus is 2 (checkMessageLoaded) is played.
     */
    private void autoPlayMusic(boolean play, boolean calledOnUserActivity, boolean fromOnCreate) {
        final boolean isSDAvailable = FileUtils.isStorageAccessible();

        boolean canPlay = true;
        if (!calledOnUserActivity) {
            canPlay = !isApplicationBroughtToBackground(this) && hasWindowFocus();
            MktLog.i(TAG, "canPlay = " + canPlay);
        }
        if (play && canPlay) {
            MktLog.d(TAG, "Playing");
            if (mMessageItem != null && !isSDAvailable && !mNoSDCardWarningShow) {
                MktLog.d(TAG, "SD Card error dialog showing");
                showMessageStorageErrorTitleDialog();
                mNoSDCardWarningShow = true;
            } else if (mMessageItem != null &&
                    mMessageItem.messageType.getValue() == MessagePOJO.MessageType.VOICE.getValue()) {
                if (checkMessageLoaded()) {
                    // An unread voicemail records a played event before it starts.
                    if (mMessageItem.readStatus == 0) {
                        FlurryTypes.onEvent("Voicemail Played");
                    }
                    MktLog.d(TAG, "Auto-playing");
                    // Autoplay uses the same toggle as the play button: it plays when the player
                    // is not ready, pauses when it is playing and resumes otherwise.
                    voicePlayButtonBeClick(true, fromOnCreate);
                }
            }
        } else {
            MktLog.d(TAG, "No playing.");
        }
    }

    private void setPagesViewText() {
        TextView pagesTextView = (TextView) findViewById(R.id.message_details_pages);

        pagesTextView.setVisibility(View.VISIBLE);
        // The fax page count is read from the duration field. 3 picks the plural string, while 1
        // or 0 picks the singular one.
        pagesTextView.setText(mMessageItem.duration > 1 ? getResources().getString(R.string.fax_pages, mMessageItem.duration) :
                getResources().getString(R.string.fax_page, mMessageItem.duration));
    }

    private void showMessageStorageErrorTitleDialog() {
        RcAlertDialog.getBuilder(this)
                .setNegativeButton(R.string.dialog_btn_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        })
                .setIcon(R.drawable.symbol_exclamation)
                .setTitle(R.string.messages_storage_error_title)
                .setMessage(StorageStateReceiver.getStateMessage(this)).show();
    }

    private void showNetworkUnavailableDialog() {
        // Returns without showing anything when the flag is off or a dialog from an earlier call
        // is still on screen. calculateTranscriptionStatus may call this on every redraw, and this
        // check keeps the dialogs from stacking.
        if (!mCanDisplayNoNetDialog || (mNetworkErrorDialog != null && mNetworkErrorDialog.isShowing())) {
            return;
        }
        mNetworkErrorDialog = RcAlertDialog.getBuilder(this)
                .setNegativeButton(R.string.dialog_btn_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        })
                .setIcon(R.drawable.symbol_exclamation)
                .setTitle(getString(R.string.error_code_alert_no_connection_title))
                .setMessage(getString(R.string.send_message_error_network)).create();
        mNetworkErrorDialog.show();
    }

    private void setReadStatus() {
        // Uses readStatus from the last updateView. Only unread items (0) are changed, and only
        // when the service is reachable; the change runs on a new thread.
        int fromStatus = mMessageItem.readStatus;

        boolean isAvaliable = NetworkUtils.isRCAvaliable(this);
        EngLog.d(TAG, "setReadStatus(): msg read status: " + fromStatus + "; network_available: " + isAvaliable);
        if ((fromStatus == 0) && (isAvaliable)) {
            Thread th = new Thread(new Runnable() {

                @Override
                public void run() {
                    MessagesHandler.changeReadStatus(MessageDetailActivity.this,
                            mMessageItem.msgId);
                }
            });
            th.start();
        }
    }

    /**
     * Stops the player when a different message is shown, enables the call button only for a valid
     * number, and then draws either the voice or the fax controls.
     */
    private void setControls(boolean isAnotherMsg) {
        final boolean isSDAvailable = FileUtils.isStorageAccessible();
        if (isAnotherMsg) {
            RCMMediaPlayer.getInstance().stop();
        }
        findViewById(R.id.btnCall).setEnabled(mMessageItem.isValidNumber);

        if (mMessageItem.messageType.getValue() == MessagePOJO.MessageType.VOICE.getValue()) {
            setVoiceMessageControls(isAnotherMsg, isSDAvailable);
        } else {
            setFaxMessageControls(isSDAvailable);
        }
    }

    /**
     * Draws the playback area for the current voicemail from its syncStatus and, with
     * transcription on, the transcript area.
     */
    private void setVoiceMessageControls(boolean isAnotherMsg, boolean isSDAvailable) {
        MktLog.d(TAG, "setVoiceMessageControls");

        // Guards against use for a fax item. The prepared, completion, duration and progress
        // callbacks repeat the same check.
        if (mMessageItem.messageType.getValue() != MessagePOJO.MessageType.VOICE.getValue()) {
            throw new IllegalStateException("this method should not be invoked for fax");
        }

        TextView totalDur = (TextView) findViewById(R.id.playback_txtTotalDuration);
        // Duration is stored in seconds and formatted from milliseconds, so 42 becomes 42000.
        totalDur.setText(RCMMediaPlayer.formatDuration(mMessageItem.duration * 1000));
        totalDur.setVisibility(View.VISIBLE);
        // The played time resets to zero only for a different message, so redrawing the same
        // message keeps it.
        if (isAnotherMsg) {
            TextView playedDur = (TextView) findViewById(R.id.playback_txtPlayedDuration);
            playedDur.setText(RCMMediaPlayer.formatDuration(0));
            playedDur.setVisibility(View.VISIBLE);
        }

        mAudioSoruceIcon.setVisibility(View.VISIBLE);

        if (isSDAvailable) {
            TranscriptionVisualStatus transcriptionVisualStatus = calculateTranscriptionStatus();

            findViewById(R.id.playback_sdcard_error_text).setVisibility(View.GONE);
            // Three states. Loaded: spinners hidden, seek bar enabled and play shown unless
            // already playing. Downloading: spinner shown and play hidden. Not loaded or failed:
            // download button shown and play hidden.
            if (checkMessageLoaded()) {
                setPlaybackLoadingAndDownloadVisibility(View.GONE, View.GONE);
                mPlaybackSeekBar.setEnabled(true);
                setBtnSpeakerCompoundDrawablesWithIntrinsicBounds();
                if (!RCMMediaPlayer.getInstance().isPlaying()) {
                    mPlayButton.setVisibility(View.VISIBLE);
                    mPlayButton.setImageResource(mPlayBtnResource);

                }
            } else if (checkMessageDownloading()) {
                setPlaybackLoadingAndDownloadVisibility(View.VISIBLE, View.GONE);
                setPlaybackView2CannotPlay();
            } else if (checkMessageNotLoaded() || checkMessageDownloadError()) {
                setPlaybackLoadingAndDownloadVisibility(View.GONE, View.VISIBLE);
                setPlaybackView2CannotPlay();
            }

            // Visibility follows calculatePlayerControlsVisible. Without transcription that means
            // only a loaded file shows the controls.
            findViewById(R.id.playback_controls).setVisibility(calculatePlayerControlsVisible() ? View.VISIBLE : View.GONE);

            // Example with status MANUAL_DOWNLOAD: with syncStatus 1, the spinner and
            // retrieve_preview show and the download container hides; with syncStatus 2, the
            // download container and retrieve_preview show; with syncStatus 0, only the download
            // container shows.
            if (mVmtFeatureEnabled) {
                findViewById(R.id.transcript_btn_download_container).setVisibility(
                        transcriptionVisualStatus == TranscriptionVisualStatus.MANUAL_DOWNLOAD && mMessageItem.syncStatus != 1 ?
                                View.VISIBLE : View.GONE);
                findViewById(R.id.retrieve_preview).
                        setVisibility(transcriptionVisualStatus == TranscriptionVisualStatus.MANUAL_DOWNLOAD
                                && mMessageItem.syncStatus != 0
                                && mMessageItem.syncStatus != 3 ? View.VISIBLE : View.GONE);
                findViewById(R.id.transcript_pro_loading).
                        setVisibility(transcriptionVisualStatus == TranscriptionVisualStatus.LOADING_PROGRESS
                                || (mMessageItem.syncStatus == 1
                                && transcriptionVisualStatus == TranscriptionVisualStatus.MANUAL_DOWNLOAD) ?
                                View.VISIBLE : View.GONE);
                findViewById(R.id.transcript_content).
                        setVisibility(transcriptionVisualStatus == TranscriptionVisualStatus.LOADED ||
                                                      transcriptionVisualStatus == TranscriptionVisualStatus.LOADED_PARTIALLY ?
                                                      View.VISIBLE : View.GONE);
                findViewById(R.id.transcript_unavailable).
                        setVisibility(transcriptionVisualStatus == TranscriptionVisualStatus.UNAVAILABLE ? View.VISIBLE : View.GONE);
            }
        } else {
            // Without accessible storage, only the error text is updated. The loaded-state text
            // says playback is impossible, and otherwise it says loading is impossible.
            findViewById(R.id.playback_sdcard_error_text).setVisibility(View.VISIBLE);
            setPlaybackSdcardErrorText();
        }
    }

    /**
     * Hides play and resets the seek bar through ZERO_PROGRESS. The message goes through the
     * single-thread executor to mHandler, which is null after onDestroy, so nothing is sent then.
     */
    private void setPlaybackView2CannotPlay() {
        mPlayButton.setVisibility(View.GONE);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (mHandler != null) {
                    Message m = mHandler.obtainMessage(UI_HANDLER_MESSAGE_TYPE_ZERO_PROGRESS);
                    mHandler.sendMessage(m);

                }
            }
        });
    }

    private void setPlaybackLoadingAndDownloadVisibility(int loadingVisibility, int downloadVisibility) {
        findViewById(R.id.playback_proLoading).setVisibility(loadingVisibility);
        findViewById(R.id.playback_btnDownload).setVisibility(downloadVisibility);
    }

    /**
     * These four checks compare syncStatus with 0, 2, 1 and 3. Only 2 lets a voicemail play or a
     * fax open.
     */
    private boolean checkMessageNotLoaded() {
        return mMessageItem.syncStatus == 0;
    }

    private boolean checkMessageLoaded() {
        return mMessageItem.syncStatus == 2;
    }

    private boolean checkMessageDownloading() {
        // Also true when MessagesHandler lists the id under the same value 1 that downloadMessage
        // passes to MessagesHandler.put.
        return mMessageItem.syncStatus == 1
                || MessagesHandler.isOnList(this, mMessageItem.msgId, 1);
    }

    private boolean checkMessageDownloadError() {
        return mMessageItem.syncStatus == 3;
    }

    /**
     * With storage: a loaded fax shows View, a downloading fax shows the spinner, and a not-loaded
     * or failed fax shows an enabled Load. Without storage: a loaded fax shows a disabled View,
     * and any other fax shows a disabled Load, each with the storage error text.
     */
    private void setFaxMessageControls(boolean isSDAvailable) {
        findViewById(R.id.playback_sdcard_error_text).setVisibility(View.GONE);

        findViewById(R.id.btnView).setEnabled(true);
        if (isSDAvailable) {
            if (checkMessageLoaded()) {
                setViewLoadAndLoadingVisibility(View.VISIBLE, View.GONE, View.GONE);
            } else if (checkMessageDownloading()) {
                setViewLoadAndLoadingVisibility(View.GONE, View.GONE, View.VISIBLE);
            } else if (checkMessageNotLoaded() || checkMessageDownloadError()) {
                setViewLoadAndLoadingVisibility(View.GONE, View.VISIBLE, View.GONE);
                findViewById(R.id.btnLoad).setEnabled(true);
                findViewById(R.id.btnLoad).setClickable(true);
            }

        } else {
            if (checkMessageLoaded()) {
                setViewLoadAndLoadingVisibility(View.VISIBLE, View.GONE,
                        View.GONE);
                findViewById(R.id.btnView).setEnabled(false);

            } else {
                setViewLoadAndLoadingVisibility(View.GONE, View.VISIBLE,
                        View.GONE);
                findViewById(R.id.btnLoad).setEnabled(false);

            }
            findViewById(R.id.playback_sdcard_error_text).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.playback_sdcard_error_text))
                    .setText(getString(R.string.messages_storage_cannot_load_fax));
        }
    }

    private void setPlaybackSdcardErrorText() {
        ((TextView) findViewById(R.id.playback_sdcard_error_text))
                .setText(checkMessageLoaded() ? getString(R.string.messages_storage_cannot_playback)
                        : getString(R.string.messages_storage_cannot_load));
    }

    /**
     * On tablets the icon follows the headset state and stays disabled. On phones the speaker
     * image is used only when speakerphone is on and the icon is enabled.
     */
    private void setBtnSpeakerCompoundDrawablesWithIntrinsicBounds() {
        if (mAudioSoruceIcon != null) {
            Resources resources = getResources();
            if (ActivityUtils.isTablet()) {
                mAudioSoruceIcon.setImageDrawable(resources.getDrawable((mHeadsetStateReceiver.isConnected()) ? R.drawable.player_action_headset : R.drawable.player_action_speaker));
                mAudioSoruceIcon.setEnabled(false);
            } else {
                if (RCMMediaPlayer.getInstance().isSpeakerphoneOn() && mAudioSoruceIcon.isEnabled()) {
                    mAudioSoruceIcon.setImageDrawable(resources.getDrawable(R.drawable.player_action_speaker));
                } else {
                    mAudioSoruceIcon.setImageDrawable(resources.getDrawable(R.drawable.player_action_headset));
                }
            }
        }
    }

    /**
     * The fax controls container hides only when all three controls are GONE, and otherwise it
     * shows.
     */
    private void setViewLoadAndLoadingVisibility(int viewVisibility,
                                                 int loadbVisibility, int loadingVisibility) {
        if (viewVisibility == View.GONE && loadbVisibility == View.GONE && loadingVisibility == View.GONE) {
            findViewById(R.id.fax_controls_container).setVisibility(View.GONE);
        } else {
            findViewById(R.id.fax_controls_container).setVisibility(View.VISIBLE);
        }
        findViewById(R.id.btnView).setVisibility(viewVisibility);
        findViewById(R.id.btnLoad).setVisibility(loadbVisibility);
        findViewById(R.id.proBarLoading).setVisibility(loadingVisibility);

    }

    private void setListeners() {
        // These listeners only need views present in the base layout, so they are set in onCreate
        // for both message types.
        setLeftButtonListener();
        setRightButtonListener();
        setCallButtonListener();
        setSmsButtonListener();
        setTrashButtonListener();
        setDropdownMenuOnDropdownClickListener();
    }

    private void setVoiceListeners() {
        // The voice listeners need the inflated voicemail views, so onCreate calls this only after
        // updateView.
        setVoicePlayButtonListener();
        setVoiceDownloadListener();
        setVoiceSpeakerListener();

    }

    private void setFaxListeners() {

        setFaxViewButtonListener();
        setFaxDownloadListener();
    }

    private void setDropdownMenuOnDropdownClickListener() {
        mDropdownMenu
                .setOnDropdownClickListener(
                        getWindow(),
                        new RMenuWindow.DropdownMenu.OnDropdownClickListener() {
                            public void onDropdownClick(
                                    RMenuWindow.DropdownMenu view, int option) {

                                // The contact binding is recomputed from the current cursor row on
                                // every click, so it reflects the message on screen.
                                Cont.Acts.ContactBinding bind = MessagesQuery
                                        .readSyncBind(MessageDetailActivity.this, mCursor);
                                Cont.Acts.BindSync bsync = Cont.Acts.syncBind(
                                        MessageDetailActivity.this,
                                        CurrentUserSettings.getSettings().getCurrentMailboxId(), bind);
                                switch (option) {
                                    case R.id.msg_details_forward_as_email: {
                                        MktLog.d(TAG, "User: Menu: Forward");
                                        MessageUtils.userActionForwardMSG(MessageDetailActivity.this, mMessageItem);
                                        break;
                                    }

                                    // Performs the same forward action as the forward-as-email
                                    // entry.
                                    case R.id.msg_details_forward: {
                                        MktLog.d(TAG, "User: Menu: Forward");
                                        MessageUtils.userActionForwardMSG(MessageDetailActivity.this, mMessageItem);
                                        break;
                                    }

                                    case R.id.msg_details_forward_as_fax: {
                                        // Without fax-out permission an alert is shown and the
                                        // click ends there.
                                        if (!UserInfo.isFaxOutAllowed(MessageDetailActivity.this)) {
                                            FaxOutAlertDialog.showNotAllowedFaxOutAlertDialog(MessageDetailActivity.this);
                                            return;
                                        }
                                        FlurryTypes.onEventWithOneParam("Forward Fax", "Way of Sending Fax", "Send as Fax");
                                        // The attachment path is built the same way as
                                        // getMediaFilePath, from the SD path, the message id and
                                        // the file extension.
                                        String filePath = FileUtils.getPath(FileUtils.getSDPath(MessageDetailActivity.this), String.valueOf(mMessageItem.msgId), mMessageItem.fileExtension);
                                        Intent intent = new Intent(MessageDetailActivity.this, FaxOutMainActivity.class);
                                        intent.putExtra("com.ringcentralapp.android.intent.extra.FAX_OUT_ATTACHMENT_PATH", filePath);
                                        intent.putExtra("com.ringcentralapp.android.intent.extra.FAX_OUT_ENTRIES", "Forward Fax in Fax Details Screen");
                                        intent.putExtra("com.ringcentralapp.android.intent.extra.FAX_OUT_ATTACHMENT_FROM", 8);
                                        startActivity(intent);
                                        break;
                                    }

                                    case R.id.msg_details_add_to_contact: {
                                        FlurryTypes.onEventWithOneParam("Create New Contact", "Entries", "Create New Contact in Messages Details");
                                        try {
                                            Intent saveIntent = Cont.acts()
                                                    .getCreateNewContactIntent(MessageDetailActivity.this,
                                                            mMessageItem.displayName,
                                                            mMessageItem.cpn.getNumRaw());
                                            startActivity(saveIntent);
                                        } catch (ActivityNotFoundException ignored) {
                                        }
                                        break;
                                    }

                                    case R.id.msg_details_add_to_existing_contact: {
                                        QaLog.i(TAG, "User: Menu : Add to Contact");
                                        if (bsync.bind.isValid) {
                                            FlurryTypes.onEventWithOneParam("Add to Existing Contact", "Entries", "Add to Existing Contact in Message Detail");
                                            MessageUtils.addToExistingContact(MessageDetailActivity.this, bsync);
                                        }
                                        break;
                                    }

                                    case R.id.msg_details_add_to_favorites: {
                                        QaLog.i(TAG, "User: Add to Favorites");
                                        // The event is recorded only for a contact that is not yet
                                        // a favourite, but addToFavorites is called either way.
                                        if (bsync.bind.hasContact && !bsync.bind.isPhoneNumberFavorite) {
                                            FlurryTypes.onEventWithOneParam("Add Favorites", "Entries", "Add Favorites in Message Details");
                                        }
                                        MessageUtils.addToFavorites(MessageDetailActivity.this,
                                                mMessageItem, bsync);
                                        break;
                                    }

                                    case R.id.msg_details_remove_from_favorites: {
                                        QaLog.i(TAG, "User: Remove from Favorites");
                                        if (bsync.bind.hasContact && bsync.bind.isPhoneNumberFavorite) {
                                            FlurryTypes.onEventWithOneParam("Delete Favorite", "Entries", "Delete Favorites in Message Details");
                                        }
                                        MessageUtils.removeFromFavorites(
                                                MessageDetailActivity.this, bsync);
                                        break;
                                    }

                                    case R.id.msg_details_change_read_status: {
                                        MktLog.d(TAG, "User: Menu: Mark read/unread");
                                        FlurryTypes.onEvent("Mark unopened", "Voicemail");
                                        // The same call serves both the mark-opened and
                                        // mark-unopened entries that updateMenuItem builds.
                                        MessagesHandler.changeReadStatus(MessageDetailActivity.this,
                                                mMessageItem.msgId);
                                        break;
                                    }
                                }
                            }

                        });
    }

    private void setTrashButtonListener() {
        findViewById(R.id.btnTrash).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                MktLog.d(TAG, "User: Menu: Delete");
                if (MessagePOJO.MessageType.VOICE.equals(mMessageItem.messageType)) {
                    FlurryTypes.onEvent("Delete Voicemail From Voicemail Player Screen");
                } else if (MessagePOJO.MessageType.FAX.equals(mMessageItem.messageType)) {
                    FlurryTypes.onEvent("Delete Fax From Fax Detail Screen");
                }

                // A voicemail is paused and its button reset before the delete starts.
                if (MessagePOJO.MessageType.VOICE.equals(mMessageItem.messageType)) {
                    RCMMediaPlayer.getInstance().pause();
                    mPlayButton.setImageResource(mPlayBtnResource);
                }
                MessageUtils.userActionDeleteMsg(MessageDetailActivity.this, mMessageItem, new MessageUtils.DeleteStartCallback() {
                    @Override
                    public void onDeleteStart() {
                        // When the delete starts, the cursor advances. With no next row, the
                        // screen finishes after 300 ms. Otherwise the next row's id and position
                        // become current and the view updates after 500 ms. Pending messages of
                        // the same kind are removed first so repeated deletes do not pile up.
                        if (!mCursor.moveToNext()) {
                            deleteHandler.removeMessages(UI_HANDLER_MESSAGE_TYPE_FINISH);
                            deleteHandler.sendEmptyMessageDelayed(
                                    UI_HANDLER_MESSAGE_TYPE_FINISH, 300);
                        } else {
                            deleteHandler.removeMessages(UI_HANDLER_MESSAGE_TYPE_UPDATE);
                            mMessageId = mCursor.getLong(2);
                            mMessagePosition = mCursor.getPosition();
                            deleteHandler.sendEmptyMessageDelayed(
                                    UI_HANDLER_MESSAGE_TYPE_UPDATE, 500);
                        }
                    }
                });
            }
        });
    }

    private void setVoiceSpeakerListener() {
        if (mAudioSoruceIcon != null) {
            mAudioSoruceIcon.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Does nothing during an active call. Audio that is playing is paused, the
                    // route toggled, the icon and stored setting updated, and playback resumed.
                    if (!isCallActive()) {
                        boolean isNeedResume = false;
                        if (RCMMediaPlayer.getInstance().isPlaying()) {
                            isNeedResume = true;
                            RCMMediaPlayer.getInstance().pause();
                        }
                        MktLog.d(TAG, "User: Speaker");
                        MktLog.d(TAG, "User:before set Speaker, Speaker = " + RCMMediaPlayer.getInstance().isSpeakerphoneOn());
                        if (RCMMediaPlayer.getInstance().isSpeakerphoneOn()) {
                            RCMMediaPlayer.getInstance().routeInternal();
                            FlurryTypes.onEvent("Speaker", "On");
                        } else {
                            RCMMediaPlayer.getInstance().routeSpeaker();
                            FlurryTypes.onEvent("Speaker", "Off");
                        }
                        MktLog.d(TAG, "User: after set SpeakerSpeaker = " + RCMMediaPlayer.getInstance().isSpeakerphoneOn());

                        updateVoiceButtonView();
                        saveToAudioSourceSettingFile();
                        if (isNeedResume) {
                            RCMMediaPlayer.getInstance().resume();
                        }
                    }
                }
            });
        }
    }

    private void setFaxDownloadListener() {
        findViewById(R.id.btnLoad).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                downloadMessage();
            }
        });
    }

    private void setVoiceDownloadListener() {
        findViewById(R.id.playback_btnDownload).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        // The event is recorded only when starting from syncStatus 0 or 3.
                        // downloadMessage runs in every case.
                        if (mMessageItem.syncStatus == 0
                                || mMessageItem.syncStatus == 3) {
                            if (calculateTranscriptionStatus() == TranscriptionVisualStatus.MANUAL_DOWNLOAD) {
                                FlurryTypes.onEvent("Initiate Download of Transcript and Audio File");
                            } else {
                                FlurryTypes.onEvent("Initiate Download of Audio File");
                            }
                        }
                        downloadMessage();
                    }
                });
        if (mVmtFeatureEnabled) {
            findViewById(R.id.transcript_btn_download).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Hidden player controls record the combined transcript-and-audio event;
                    // visible ones record the transcript-only event.
                    if (!calculatePlayerControlsVisible()) {
                        FlurryTypes.onEvent("Initiate Download of Transcript and Audio File");
                    } else {
                        FlurryTypes.onEvent("Initiate Download of Transcript");
                    }
                    downloadMessage();
                }
            });
        }
    }

    private void setVoicePlayButtonListener() {
        mPlayButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                voicePlayButtonBeClick(false, false);
            }
        });
    }

    /**
     * Three states: a player that is not ready loads the file through playMedia, a playing one
     * pauses, and a paused one resumes.
     */
    private void voicePlayButtonBeClick(boolean fromAutoplay, boolean fromOnCreate) {
        MktLog.d(TAG, "User: Play/Pause");

        if (!RCMMediaPlayer.getInstance().isReady()) {
            FlurryTypes.onEvent("PlayVoicemail");
            playMedia(fromAutoplay, fromOnCreate);
        } else if (RCMMediaPlayer.getInstance().isPlaying()) {
            pauseMedia(false);
        } else {
            resumeMedia();
        }
    }

    private void intelligentAudio() {
        // Applies the stored speaker or internal route only when no call is active.
        if (!isCallActive()) {
            updateFromAudioSourceSettingFile();
        }
    }

    /**
     * Checks that the downloaded file exists, then has TempFilesManager produce a temporary file
     * and plays that file in its callback. The media callbacks built below handle preparation,
     * completion and errors.
     */
    private void playMedia(final boolean fromAutoPlay, boolean fromOnCreate) {
        File fileToView = new File(getMediaFilePath());

        if (!fileToView.exists()) {
            MktLog.e(TAG, "View file failed, file is null or not exists.");
            // For a missing file, the dialog shows only for the first autoplay or a button press,
            // not for autoplay after switching messages.
            if (fromOnCreate || !fromAutoPlay) {
                MessageUtils.showFileNotInYourDeviceDialog(this);
            }
            return;
        } else {
            MktLog.d(TAG, "Media player. path=" + fileToView.getAbsolutePath());
            RCMMediaPlayer.getInstance().focus();
            intelligentAudio();
            TempFilesManager.getInstance().postGetTempFileTask(this, fileToView,
                    new TempFilesManager.DecryptionCallback() {
                        @Override
                        public void run(File decryptedFile) {
                            int d = RCMMediaPlayer.getInstance().play(decryptedFile.getAbsolutePath(), onMediaCompletionListener(),
                                    onMediaErrorListener(), onMediaPreparedListener(),
                                    MessageDetailActivity.this);
                            // A negative result from play shows the same error dialog as a player
                            // error.
                            if (d < 0) {
                                onLoadingMediaError();
                            }
                        }
                    });
        }
    }

    private void resumeMedia() {
        // Acts only when the play button exists and is shown. setPlaybackView2CannotPlay hides it
        // for voicemails that cannot play yet.
        if (mPlayButton != null && mPlayButton.isShown()) {
            MktLog.d(TAG, "Media resume.");
            RCMMediaPlayer.getInstance().focus();
            intelligentAudio();
            mPlayButton.setImageResource(mPauseBtnResource);
            RCMMediaPlayer.getInstance().resume();
        }
    }

    public void pauseMedia(boolean isFromSeek) {
        // Same gate as resumeMedia. A pause started by a seek drag skips unFocus; other pauses
        // call it before pausing.
        if (mPlayButton != null && mPlayButton.isShown()) {
            MktLog.d(TAG, "Media pause.");
            if (!isFromSeek) {
                RCMMediaPlayer.getInstance().unFocus();
            }
            mPlayButton.setImageResource(mPlayBtnResource);
            RCMMediaPlayer.getInstance().pause();
            intelligentAudio();
        }
    }

    public boolean isVoicemailDetails() {
        return MessagePOJO.MessageType.VOICE.equals(mMessageItem.messageType);
    }

    private void setTxtTotalAndPlayedDuration2Visible() {
        findViewById(R.id.playback_txtTotalDuration).setVisibility(View.VISIBLE);
        findViewById(R.id.playback_txtPlayedDuration).setVisibility(View.VISIBLE);
    }

    private SeekBar.OnSeekBarChangeListener onSeekBarChangeListener() {
        return new SeekBar.OnSeekBarChangeListener() {

            // Shows the player's current position text. The progress argument itself is not read.
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                ((TextView) findViewById(R.id.playback_txtPlayedDuration))
                        .setText(RCMMediaPlayer.getInstance().getCurrentPositionAtMin());
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
                pauseMedia(true);

            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                // The seek bar max is the player duration in milliseconds, set by durationChanged,
                // so the progress is used directly as a seek position: 15000 seeks to 15 s.
                RCMMediaPlayer.getInstance().seekTo(seekBar.getProgress());
                resumeMedia();
            }
        };
    }

    private MediaPlayer.OnErrorListener onMediaErrorListener() {
        return new MediaPlayer.OnErrorListener() {
            // Returning true tells MediaPlayer the error was handled, so its completion listener
            // is not called for this error.
            public boolean onError(MediaPlayer mp, int what, int extra) {
                onLoadingMediaError();
                return true;
            }
        };
    }

    private MediaPlayer.OnPreparedListener onMediaPreparedListener() {
        return new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
                if (mMessageItem.messageType.getValue() != MessagePOJO.MessageType.VOICE.getValue()) {
                    throw new IllegalStateException("this method should not be invoked for fax");
                }

                // Starts playback, sets the seek bar range and, for a non-negative duration,
                // stores it trimmed to seconds with the value -3. The seek listener is attached
                // only after preparation. A duration of 0 is displayed as 1000 ms; a negative one
                // shows the error dialog.
                if (mp != null) {
                    int duration = mp.getDuration();
                    MktLog.d("player", "duration = " + duration);
                    mp.start();
                    durationChanged(duration);
                    MktLog.d("player", "duration = " + duration);
                    if (duration >= 0) {
                        MessageUtils.setDurationProvidedByPlayer(MessageDetailActivity.this,
                                mMessageItem.msgId,
                                String.valueOf(RCMMediaPlayer.trimToSeconds(duration)),
                                -3);
                        mPlaybackSeekBar.setOnSeekBarChangeListener(onSeekBarChangeListener());
                        setTxtTotalAndPlayedDuration2Visible();
                        ((TextView) findViewById(R.id.playback_txtTotalDuration))
                                .setText(RCMMediaPlayer
                                        .formatDuration(duration == 0 ? 1000
                                                : duration));
                        mPlayButton.setImageResource(mPauseBtnResource);
                    } else {
                        onLoadingMediaError();
                    }
                }
            }
        };
    }

    private void onLoadingMediaError() {
        // Resets the button to play and shows a one-button error dialog.
        mPlayButton.setImageResource(mPlayBtnResource);
        MktLog.w(TAG, "Can't play message error dialog is shown");
        RcAlertDialog.getBuilder(this)
                .setNegativeButton(
                        android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                .setTitle(R.string.player_error)
                .setMessage(R.string.cannot_play_voice_message).show();
    }

    private MediaPlayer.OnCompletionListener onMediaCompletionListener() {
        return new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                if (mMessageItem.messageType.getValue() != MessagePOJO.MessageType.VOICE.getValue()) {
                    throw new IllegalStateException("this method should not be invoked for fax");
                }

                // Rewinds to the start and stops the progress timer. The bar shows as full for 500
                // ms, then empties. The button returns to play and focus is released.
                mp.seekTo(0);
                RCMMediaPlayer.getInstance().stopTimer();
                mPlaybackSeekBar.setProgress(mp.getDuration());
                mPlaybackSeekBar.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        mPlaybackSeekBar.setProgress(0);
                    }
                }, 500);
                mPlayButton.setImageResource(mPlayBtnResource);
                RCMMediaPlayer.getInstance().unFocus();
            }
        };
    }

    private String getMediaFilePath() {

        // Downloaded media lives under the SD path, named by message id and file extension.
        // playMedia and the fax View button check this file.
        return FileUtils.getPath(FileUtils.getSDPath(MessageDetailActivity.this), String.valueOf(mMessageItem.msgId),
                mMessageItem.fileExtension);
    }

    private void setFaxViewButtonListener() {
        mBtnView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MktLog.d(TAG, "User: View");
                File fileToView = new File(FileUtils.getPath(FileUtils.getSDPath(MessageDetailActivity.this), String.valueOf(mMessageItem.msgId),
                        mMessageItem.fileExtension));
                // A missing file shows the not-on-device dialog. An existing file opens only when
                // syncStatus is 2.
                if (!fileToView.exists()) {
                    MktLog.e(TAG, "View file failed, file is null or not exists.");
                    MessageUtils.showFileNotInYourDeviceDialog(MessageDetailActivity.this);
                    return;
                }

                if (mMessageItem.syncStatus == 2) {
                    MessageUtils.viewFaxMessage(mMessageItem, MessageDetailActivity.this);
                }

            }
        });
    }

    private void setCallButtonListener() {
        findViewById(R.id.btnCall).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MktLog.d(TAG, "User: Call");
                // Playback pauses first. When callBack reports success and the speakerphone is on,
                // routing switches to routeInternal.
                RCMMediaPlayer.getInstance().pause();
                if (mMessageItem.messageType.getValue() == MessagePOJO.MessageType.VOICE.getValue()) {
                    mPlayButton.setImageResource(mPlayBtnResource);
                }
                if (MessageUtils.callBack(MessageDetailActivity.this, mRingOutAgent, mMessageItem, mCursor, getCallFlurryEventName())) {
                    if (RCMMediaPlayer.getInstance().isSpeakerphoneOn()) {
                        RCMMediaPlayer.getInstance().routeInternal();
                    }
                }

            }

        });
    }

    private void setSmsButtonListener() {
        findViewById(R.id.btnSms).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                RCMMediaPlayer.getInstance().pause();
                // With permission, a new message is prefilled from the sender's original number
                // and name when cpn is set, and from no number otherwise. Without permission, an
                // alert is shown instead.
                if (TextPermissionControl.getInstance().isSendTextIconShow(MessageDetailActivity.this)) {
                    String toNumber = mMessageItem.toPhone;
                    if (mMessageItem.cpn != null) {
                        new CreateNewMessageAgent(MessageDetailActivity.this).createNewMessage(mMessageItem.cpn.getOriginalNumber(),
                                mMessageItem.displayName, null, 1, toNumber, getSendTextFlurryEventName());
                    } else {
                        new CreateNewMessageAgent(MessageDetailActivity.this).createNewMessage(null,
                                null, null, 1, toNumber, getSendTextFlurryEventName());
                    }
                } else {
                    RcAlertDialog.getBuilder(MessageDetailActivity.this)
                            .setTitle(R.string.sms_error_title_sms_error)
                            .setMessage(R.string.sms_no_permissions)
                            .setIcon(R.drawable.symbol_exclamation)
                            .setPositiveButton(R.string.dialog_btn_ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int whichButton) {
                                            dialog.dismiss();
                                        }
                                    }).create().show();
                }

            }
        });
    }

    private void setRightButtonListener() {
        mBtnRight.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                addSwitchMessageFlurry();
                if (mCursor != null) {
                    // After a requery the count is refreshed. With one row or none, only the
                    // position and counter change. Otherwise the cursor returns to the stored row
                    // and moves forward, wrapping: at position 4 of 5 rows, moveToNext fails and
                    // moveToFirst gives position 0.
                    if (!mCursor.requery()) {
                        MktLog.d(TAG, "left requery fair");
                    }
                    mMessagesCount = mCursor.getCount();
                    if (mMessagesCount <= 1) {
                        mMessagePosition = mMessagesCount;
                        modifyCounterUI();
                    } else {
                        // An out-of-range stored position leaves the cursor wherever requery left
                        // it before stepping.
                        if ((mMessagePosition >= 0)
                                && (mMessagePosition < mCursor.getCount())) {
                            mCursor.moveToPosition(mMessagePosition);
                        }
                        if (!mCursor.moveToNext()) {
                            mCursor.moveToFirst();
                        }
                        // The new row's id and position become current before updateView, which
                        // compares msgId to decide whether this is another message.
                        mMessageId = mCursor.getLong(2);
                        mMessagePosition = mCursor.getPosition();
                        mMessage_details_name.clearSetting();

                        updateView(true, true);
                        setReadStatus();

                    }
                }
            }
        });

    }

    private void addSwitchMessageFlurry() {
        // Records which message type the switch started from. Types other than voice and fax
        // record nothing.
        if (MessagePOJO.MessageType.VOICE.equals(mMessageItem.messageType)) {
            FlurryTypes.onEventWithOneParam("Turn Pages", "Switch Messages From", "Voicemail");
        } else if (MessagePOJO.MessageType.FAX.equals(mMessageItem.messageType)) {
            FlurryTypes.onEventWithOneParam("Turn Pages", "Switch Messages From", "Fax");
        }
    }

    private void modifyCounterUI() {
        TextView tmpView = (TextView) findViewById(R.id.message_counter);
        if (tmpView != null) {
            // Shows the one-based position: position 0 with count 5 gives "1", the of-string, then
            // "5".
            tmpView.setText((mMessagePosition + 1) + getString(R.string.of_in_message_detail)
                    + mMessagesCount);
        }
    }

    private void setLeftButtonListener() {
        mBtnLeft.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                MktLog.d(TAG, "User: Previous message");
                addSwitchMessageFlurry();
                if (mCursor != null) {
                    // Mirror of the right button, but steps backwards: at position 0 of 5 rows,
                    // moveToPrevious fails and moveToLast gives position 4.
                    if (!mCursor.requery()) {
                        MktLog.d(TAG, "left requery fair");
                    }
                    mMessagesCount = mCursor.getCount();
                    if (mMessagesCount <= 1) {
                        mMessagePosition = mMessagesCount;
                        modifyCounterUI();
                    } else {
                        if ((mMessagePosition >= 0)
                                && (mMessagePosition < mCursor.getCount())) {
                            mCursor.moveToPosition(mMessagePosition);
                        }

                        if (!mCursor.moveToPrevious()) {
                            mCursor.moveToLast();
                        }
                        mMessageId = mCursor.getLong(2);
                        mMessagePosition = mCursor.getPosition();
                        mMessage_details_name.clearSetting();

                        updateView(true, true);

                        setReadStatus();
                    }
                }

            }
        });
    }

    private void downloadMessage() {
        MktLog.d(TAG, "User: Load");
        // Only a message that is not locally deleted and has availability 0 is queued with
        // MessagesHandler.put. A fax disables the Load button's clicks, and setControls(true)
        // redraws the controls into the downloading state. Anything else gets the cannot-download
        // dialog.
        if ((mMessageItem.locallyDeleted != 1)
                && (mMessageItem.availability == 0)) {
            MessagesHandler.put(this, mMessageItem.msgId, 1);
            if (mMessageItem.messageType.getValue() == MessagePOJO.MessageType.FAX.getValue()) {
                findViewById(R.id.btnLoad).setClickable(false);
            }
            setControls(true);
        } else {
            MktLog.w(TAG, "Can't play deleted message error dialog is shown");
            RcAlertDialog
                    .getBuilder(this)
                    .setTitle(R.string.cannot_download_title)
                    .setMessage(R.string.cannot_download_deleted_message)
                    .setNegativeButton(
                            android.R.string.ok,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.dismiss();

                                }
                            }).show();
        }
    }

    private void updateMenuItem() {
        Cont.Acts.ContactBinding bind = MessagesQuery.readSyncBind(
                MessageDetailActivity.this, mCursor);
        Cont.Acts.BindSync bsync = Cont.Acts.syncBind(MessageDetailActivity.this,
                CurrentUserSettings.getSettings().getCurrentMailboxId(), bind);
        // The list is rebuilt from scratch on every call, so entries never carry over between
        // openings.
        mTopMenuList = new ArrayList<>();

        boolean isSDAvailable = FileUtils.isStorageAccessible();

        // Forward entries need a loaded file and accessible storage. Forward as email is also
        // hidden by the hide-encrypted-files setting, and forward as fax also needs a fax item and
        // fax-out permission.
        if (checkMessageLoaded() && isSDAvailable) {

            if (!CurrentUserSettings.getSettings().getHideOpenEncryptedFiles()) {
                mTopMenuList
                        .add(new RMenuWindow.DropdownMenu.TopMenuItem(
                                getString(R.string.messageview_menu_forward_as_email),
                                R.id.msg_details_forward_as_email));
            }
            if (MessagePOJO.MessageType.FAX.equals(mMessageItem.messageType) &&
                FaxOutPermissionControl.getInstance().isAccountHasFaxOutPermission(this)) {
                mTopMenuList
                        .add(new RMenuWindow.DropdownMenu.TopMenuItem(
                                getString(R.string.messageview_menu_forward_as_fax),
                                R.id.msg_details_forward_as_fax));
            }

        }

        // Read status is read from the database field Status rather than mMessageItem. 1 offers
        // mark unopened, and any other value offers mark opened.
        int fromStatus = MessageUtils.readIntMessageFieldFromDb(this,
                mMessageItem.msgId, "Status");

        if (fromStatus == 1) {
            mTopMenuList.add(new RMenuWindow.DropdownMenu.TopMenuItem(
                    getString(R.string.messageview_mark_unopened), R.id.msg_details_change_read_status));
        } else {
            mTopMenuList.add(new RMenuWindow.DropdownMenu.TopMenuItem(
                    getString(R.string.messageview_mark_opened), R.id.msg_details_change_read_status));
        }

        // A valid number with no contact offers new-contact and add-to-existing entries. A number
        // with a contact offers add to or remove from favourites, depending on its favourite flag.
        if ((!bsync.bind.hasContact) && (bsync.bind.isValid)) {
            mTopMenuList.add(new RMenuWindow.DropdownMenu.TopMenuItem(
                    getString(R.string.messageview_menu_contact),
                    R.id.msg_details_add_to_contact));
            mTopMenuList.add(new RMenuWindow.DropdownMenu.TopMenuItem(
                    getString(R.string.messageview_menu_add_to_existing),
                    R.id.msg_details_add_to_existing_contact));
        }

        if (bsync.bind.hasContact && bsync.bind.isPhoneNumberFavorite) {
            mTopMenuList
                    .add(new RMenuWindow.DropdownMenu.TopMenuItem(
                            getString(R.string.messageview_menu_remove_from_favorites),
                            R.id.msg_details_remove_from_favorites));
        } else if (bsync.bind.hasContact && !bsync.bind.isPhoneNumberFavorite) {
            mTopMenuList
                    .add(new RMenuWindow.DropdownMenu.TopMenuItem(
                            getString(R.string.messageview_menu_favorites),
                            R.id.msg_details_add_to_favorites));
        }
    }

    private boolean isApplicationBroughtToBackground(final Context context) {
        ActivityManager am = (ActivityManager) context
                .getSystemService(ACTIVITY_SERVICE);
        // Looks only at the top task from getRunningTasks(1). If its top activity belongs to
        // another package, the app counts as backgrounded; an empty list counts as foreground.
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (!tasks.isEmpty()) {
            ComponentName topActivity = tasks.get(0).topActivity;
            if (!topActivity.getPackageName().equals(context.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    private void startAsyncMsgListQuery(AsyncQueryHandler handler, int token) {
        // A null handler, which is the case after onDestroy, is ignored.
        if (handler != null) {
            if (!TextUtils.isEmpty(mSearchInfo)) {
                MessagesQuery.startAsyncMsgListQuery(handler,
                        MESSAGE_LIST_SEARCH_QUERY_TOKEN, mListMode, mSearchInfo);
            } else {
                MessagesQuery.startAsyncMsgListQuery(handler, token,
                        mListMode, null);
            }
        }

    }

    protected void onQueryComplete(final Cursor cursor) {
        MktLog.d(TAG, "onQueryComplete");
        // If finishing, the delivered cursor is closed and dropped, so it does not leak.
        if (isFinishing()) {
            QaLog.w(TAG, "onQueryComplete(): activity is finishing; return");
            if ((cursor != null) && !cursor.isClosed()) {
                cursor.close();
            }
            return;
        }

        // The old cursor's observer is unregistered and the field cleared before the cursor
        // closes. A new observer is created further down when needed.
        if (mCursor != null && !mCursor.isClosed()) {
            if (mMessageListContentObserver != null) {
                try {
                    mCursor.unregisterContentObserver(mMessageListContentObserver);
                    mMessageListContentObserver = null;
                } catch (Throwable ignored) {
                }
            }

            mCursor.close();
        }

        mCursor = cursor;

        // A null cursor leaves mCursor null, and later updateView calls then draw nothing.
        if (mCursor == null) {
            MktLog.e(TAG, "onQueryComplete(): cursor=null; finish");
            return;
        }

        // An empty list closes the cursor, clears mCursor and finishes the screen.
        if (!mCursor.moveToFirst()) {
            MktLog.e(TAG, "onQueryComplete(): empty cursor; finish");
            mCursor.close();
            mCursor = null;
            finish();
            return;
        }

        // Scans from the first row for mMessageId in column 2. If the id is not found, the cursor
        // ends after the last row.
        while (mCursor.getLong(2) != mMessageId) {
            if (!mCursor.moveToNext()) {
                break;
            }
        }
        // The current message is no longer in the list. The screen falls back to the stored
        // position. If that position is now past the end (for example, position 4 when the list
        // has 3 rows), the cursor is closed and the screen finishes.
        if (mCursor.isAfterLast()) {
            MktLog.e(TAG,
                    "onQueryComplete(): current message has been deleted externally; finish");
            if (mMessagePosition > (mCursor.getCount() - 1)) {
                mCursor.close();
                mCursor = null;
                finish();
                return;
            }
            mCursor.moveToPosition(mMessagePosition);
        }

        // Recreated if the swap above cleared it, then attached to the new cursor so list changes
        // trigger a requery.
        if (mMessageListContentObserver == null) {
            MktLog.e(TAG,
                    "onQueryComplete(): mMessageListContentObserver:" + mMessageListContentObserver);
            mMessageListContentObserver = new MessageListContentObserver();
        }
        mCursor.registerContentObserver(mMessageListContentObserver);

        // The previous and next arrows are shown only for a list of two or more messages.
        if (mCursor.getCount() <= 1) {
            mBtnLeft.setVisibility(View.INVISIBLE);
            mBtnRight.setVisibility(View.INVISIBLE);
        } else {
            mBtnLeft.setVisibility(View.VISIBLE);
            mBtnRight.setVisibility(View.VISIBLE);

        }
        // Position and count are refreshed before updateView, which also redraws the counter.
        // updateView(false, false) does not autoplay.
        mMessagePosition = mCursor.getPosition();
        mMessagesCount = mCursor.getCount();

        updateView(false, false);
    }

    private boolean calculatePlayerControlsVisible() {
        boolean isVisible;
        // Without transcription, only syncStatus 2 shows the controls. With it, they hide only
        // while the transcript is MANUAL_DOWNLOAD or LOADING_PROGRESS and the audio syncStatus is
        // 0, 1 or 3: LOADED with syncStatus 0 shows them, and MANUAL_DOWNLOAD with syncStatus 0
        // hides them.
        if (!mVmtFeatureEnabled) {
            MktLog.d(TAG, "calculatePlayerControlsVisible0: " + (mMessageItem.syncStatus == 2));
            isVisible = mMessageItem.syncStatus == 2;
        } else {
            MktLog.d(TAG, "calculatePlayerControlsVisible mMessage State" + mMessageItem.transcriptionSyncStatus + " transcriptionStatus: " +
                    mMessageItem.transcriptionStatus + mMessageItem.syncStatus);
            TranscriptionVisualStatus status = calculateTranscriptionStatus();
            isVisible =
                    !((status == TranscriptionVisualStatus.MANUAL_DOWNLOAD || status == TranscriptionVisualStatus.LOADING_PROGRESS)
                            &&
                            (mMessageItem.syncStatus == 3
                                    || mMessageItem.syncStatus == 0
                                    || mMessageItem.syncStatus == 1));
            MktLog.d(TAG, "calculatePlayerControlsVisible: " + isVisible);
        }
        return isVisible;
    }

    private TranscriptionVisualStatus calculateTranscriptionStatus() {
        TranscriptionVisualStatus status = TranscriptionVisualStatus.NOT_SET;
        // Maps the server transcription status and the local transcriptionSyncStatus to what the
        // transcript area shows. When the network is missing for InProgress or for a transcript
        // not yet loaded, it also shows the network dialog as a side effect.
        if (!mVmtFeatureEnabled) {
            status = TranscriptionVisualStatus.DISABLED;
        } else {
            boolean networkAvailable = NetworkUtils.getNetworkState(this) != NetworkUtils.NetworkState.NONE;
            switch (mMessageItem.transcriptionStatus) {
                case NotAvailable:
                    status = TranscriptionVisualStatus.UNAVAILABLE;
                    break;
                case InProgress:
                    if (!networkAvailable) {
                        status = TranscriptionVisualStatus.UNAVAILABLE;
                        showNetworkUnavailableDialog();
                    } else {
                        status = TranscriptionVisualStatus.LOADING_PROGRESS;
                    }
                    break;
                case TimedOut:
                    status = TranscriptionVisualStatus.UNAVAILABLE;
                    break;
                // Completed with transcriptionSyncStatus 2 is LOADED. Any other sync value falls
                // through to the CompletedPartially checks below.
                case Completed:
                    if (mMessageItem.transcriptionSyncStatus == 2) {
                        status = TranscriptionVisualStatus.LOADED;
                        break;
                    }
                case CompletedPartially:
                    // Traces: CompletedPartially with sync 2 gives LOADED_PARTIALLY; with sync 1
                    // and a network, LOADING_PROGRESS; with sync 0 or 3 and a network,
                    // MANUAL_DOWNLOAD; any other sync value falls through to UNAVAILABLE.
                    if (mMessageItem.transcriptionSyncStatus == 2) {
                        status = TranscriptionVisualStatus.LOADED_PARTIALLY;
                        break;
                    }
                    if (!networkAvailable) {
                        status = TranscriptionVisualStatus.UNAVAILABLE;
                        showNetworkUnavailableDialog();
                        break;
                    }
                    if (mMessageItem.transcriptionSyncStatus == 1) {
                        status = TranscriptionVisualStatus.LOADING_PROGRESS;
                        break;
                    }
                    // MANUAL_DOWNLOAD is the state that updateView and the transcript download
                    // button use to start a download.
                    if (mMessageItem.transcriptionSyncStatus == 0
                            || mMessageItem.transcriptionSyncStatus == 3) {
                        status = TranscriptionVisualStatus.MANUAL_DOWNLOAD;
                        break;
                    }
                case NotSet:
                case Failed:
                    status = TranscriptionVisualStatus.UNAVAILABLE;
                    break;
                default:
                    break;
            }
            MktLog.d(TAG, "calculateTranscriptionStatus " + status);
            // A status that no case handles leaves NOT_SET and throws here, with both fields in
            // the message.
            if (status == TranscriptionVisualStatus.NOT_SET) {
                throw new IllegalStateException("unknown state of message item transcriptionSyncStatus: "
                        + mMessageItem.transcriptionSyncStatus + " transcriptionStatus: "
                        + mMessageItem.transcriptionStatus);
            }
        }
        return status;
    }

    /**
     * Flurry methods
     * */
    private String getCallFlurryEventName(){
        // The voicemail label is returned for voice items and for any type other than fax; the fax
        // label only for fax.
        return mMessageItem.messageType.getValue() == MessagePOJO.MessageType.VOICE.getValue() ?
                "Tap Call Icon in Voicemail Screen"
                : mMessageItem.messageType.getValue() == MessagePOJO.MessageType.FAX.getValue() ?
                "Tap Call Icon in Fax Screen" : "Tap Call Icon in Voicemail Screen";
    }

    private String getSendTextFlurryEventName(){
        // Same choice as getCallFlurryEventName, with send-text labels.
        return mMessageItem.messageType.getValue() == MessagePOJO.MessageType.VOICE.getValue() ?
                "Tap Send Text Icon in Voicemail Screen" :
                mMessageItem.messageType.getValue() == MessagePOJO.MessageType.FAX.getValue() ?
                        "Tap Send Text Icon in Fax Screen" : "Tap Send Text Icon in Voicemail Screen";
    }

    /**
     * Created in onCreate and cleared in onDestroy. setPlaybackView2CannotPlay checks it for null
     * before posting.
     */
    private UIHandler mHandler = null;

    private RingOutAgent mRingOutAgent = null;

    /**
     * Called from onPrepared with the duration in milliseconds. It resets progress and makes that
     * duration the seek bar max.
     */
    public void durationChanged(int duration) {
        if (mMessageItem.messageType.getValue() != MessagePOJO.MessageType.VOICE.getValue()) {
            throw new IllegalStateException("this method should not be invoked for fax");
        }

        mPlaybackSeekBar.setProgress(0);
        mPlaybackSeekBar.setMax(duration);
    }

    @Override
    public void progressChanged(int progress) {
        if (mMessageItem.messageType.getValue() != MessagePOJO.MessageType.VOICE.getValue()) {
            throw new IllegalStateException("this method should not be invoked for fax");
        }

        mPlaybackSeekBar.setProgress(progress);
    }

    private ServiceConnection mSyncSvcConn = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // Stores the binder and starts a sync for the mailbox taken from settings looked up
            // through the service. Failures are only logged.
            mSyncService = (LocalSyncService.LocalSyncBinder) rawBinder;

            try {
                mSyncService.syncMessages(CurrentUserSettings.getSettings(
                        mSyncService.getService()).getCurrentMailboxId());
            } catch (Throwable ex) {
                QaLog.e(TAG, "onServiceConnected() call sync failed: ", ex);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clearing the binder stops onResume from calling sync until the service connects
            // again.
            mSyncService = null;
            EngLog.d(TAG, "Sync service disconnected.");
        }
    };

    private LocalSyncService.LocalSyncBinder mSyncService = null;
    private RestartAppIntentReceiver mRestartReceiver = null;
    private MsgDetailHeadsetStateReceiver mHeadsetStateReceiver = null;

    /**
     * Gates showNetworkUnavailableDialog. NetworkChangeReceiver sets it back to true whenever any
     * network is present.
     */
    private boolean mCanDisplayNoNetDialog = true;

    private AlertDialog mNetworkErrorDialog;
    /**
     * A single background thread, used only to post ZERO_PROGRESS to mHandler.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    private class MsgDetailHeadsetStateReceiver extends HeadsetStateReceiver {

        @Override
        protected void onHeadsetStateChange(int state) {
            boolean oldConnected = mConnected;
            // state 1 counts as connected. oldConnected lets the code react only to an unplug.
            mConnected = (state == 1);

            Resources resources = MessageDetailActivity.this.getResources();

            if (mAudioSoruceIcon != null) {
                if (ActivityUtils.isTablet()) {
                    // Tablets show the headset or speaker image and keep the icon disabled. Phones
                    // always show the headset image and enable the icon only while no headset is
                    // plugged in.
                    mAudioSoruceIcon.setImageDrawable(resources.getDrawable((isConnected()) ? R.drawable.player_action_headset : R.drawable.player_action_speaker));
                    mAudioSoruceIcon.setEnabled(false);
                } else {
                    mAudioSoruceIcon.setImageDrawable(resources.getDrawable(R.drawable.player_action_headset));
                    mAudioSoruceIcon.setEnabled(!isConnected());
                }
                mAudioSoruceIcon.setPressed(false);
            }

            // Unplugging while the speakerphone is on switches to routeInternal and stores that
            // choice.
            if (!isConnected() && oldConnected && RCMMediaPlayer.getInstance().isSpeakerphoneOn()) {
                RCMMediaPlayer.getInstance().routeInternal();
                saveToAudioSourceSettingFile();
            }
        }
    }

    private PhoneCallListener mPhoneCallListener = null;

    private class PhoneCallListener {

        private TelephonyManager mTelephonyManager;
        /**
         * Pauses playback when the phone goes off-hook or starts ringing. Listening is turned on
         * in onResume and off in onPause.
         */
        PhoneStateListener listener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                super.onCallStateChanged(state, incomingNumber);

                switch (state) {
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        pauseMedia(false);
                        break;
                    case TelephonyManager.CALL_STATE_RINGING:
                        pauseMedia(false);
                    default:
                        break;
                }
            }
        };

        PhoneCallListener(Context context) {
            mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        }

        private void enableListener() {
            mTelephonyManager.listen(listener,
                    PhoneStateListener.LISTEN_CALL_STATE);
        }

        private void disableListener() {
            mTelephonyManager.listen(listener, PhoneStateListener.LISTEN_NONE);
        }
    }

    /**
     * Static handler that forwards to the activity's onUIHandleMessage on the looper of the thread
     * that created it.
     */
    private static class UIHandler extends Handler {

        private MessageDetailActivity mHolder = null;

        public UIHandler(MessageDetailActivity context) {
            mHolder = context;
        }

        @Override
        public void handleMessage(Message msg) {
            if (mHolder != null) {
                mHolder.onUIHandleMessage(msg);
            }
        }
    }

    private static class MessageListQueryHandler extends AsyncQueryHandler {
        MessageDetailActivity mHolder = null;

        public MessageListQueryHandler(MessageDetailActivity context) {
            super(context.getContentResolver());
            mHolder = context;
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            if (BUILD.TRACES_TO_LOGCAT_ENABLED) {
                QaLog.d(TAG, "onQueryComplete(token = " + token + ")");
            }
            if (mHolder != null) {
                mHolder.onQueryComplete(cursor);
            }
        }
    }

    private class MessageListContentObserver extends ContentObserver {

        private MessageListContentObserver() {
            // Its Handler is created at construction, so onChange runs on the constructing
            // thread's looper.
            super(new Handler());
        }

        @Override
        public boolean deliverSelfNotifications() {
            // Self-change notifications are delivered too, so they also start a requery.
            return true;
        }

        @Override
        public void onChange(boolean selfChange) {
            // A change while finishing is ignored. Otherwise the list is requeried, and
            // onQueryComplete swaps the cursor.
            if (!isFinishing()) {
                MktLog.w(TAG, "MessageListContentObserver -> onChange()");
                startAsyncMsgListQuery(mQueryHandler,
                        MESSAGE_LIST_REQUERY_TOKEN);
            }
        }
    }

    private class LoadMessageBodyObserver extends ContentObserver {

        private Handler _handler;

        public LoadMessageBodyObserver(Handler handle) {
            super(handle);
            _handler = handle;
        }

        @Override
        public void onChange(boolean selfChange) {
            // Posts UPDATE_VIEW, which onUIHandleMessage turns into a list requery.
            if (_handler != null) {
                _handler.sendEmptyMessage(UI_HANDLER_MESSAGE_TYPE_UPDATE_VIEW);
            }
        }
    }

    /**
     * Separate from mHandler, so that removeMessages in the trash callback only drops
     * delete-driven FINISH and UPDATE messages. It uses the looper of the thread constructing the
     * activity.
     */
    private Handler deleteHandler = new Handler() {

        public void handleMessage(Message msg) {
            if (msg.what == UI_HANDLER_MESSAGE_TYPE_FINISH) {
                finish();
            }

            if (msg.what == UI_HANDLER_MESSAGE_TYPE_UPDATE) {

                updateView(true, true);
                setReadStatus();
            }
        }
    };

    /**
     * NOT_SET is only the starting value inside calculateTranscriptionStatus and is never
     * returned. DISABLED is returned whenever the transcription feature is off.
     */
    private enum TranscriptionVisualStatus {
        NOT_SET,
        DISABLED,
        UNAVAILABLE,
        LOADED,
        LOADED_PARTIALLY,
        MANUAL_DOWNLOAD,
        LOADING_PROGRESS
    }

    private class NetworkChangeReceiver extends BroadcastReceiver {

        private NetworkUtils.NetworkState mLastNetwork;

        @Override
        public void onReceive(Context context, Intent i) {
            final NetworkUtils.NetworkState networkState = NetworkUtils.getNetworkState(context);
            MktLog.d(TAG, "network changed " + networkState);

            if (networkState != NetworkUtils.NetworkState.NONE) {
                // Any network state other than NONE allows the no-network dialog again.
                mCanDisplayNoNetDialog = true;
            }
            // mLastNetwork starts null, so the first broadcast with a non-null state redraws the
            // view. Later broadcasts redraw only when the state changes.
            if (!(networkState == mLastNetwork)) {
                updateView(false, false);
            }
            mLastNetwork = networkState;
        }
    }

    private static String getPartialMessageText(String msg) {
        // Null stays null. Otherwise the text is trimmed, trailing periods are removed and an
        // ellipsis is added: "Call me back.  " becomes "Call me back" followed by the ellipsis.
        // Text that already ends in the ellipsis is returned trimmed.
        if (msg == null) {
            return null;
        }
        msg = msg.trim();

        if (!msg.endsWith("\u2026")) {
            msg = removeFromTheEnd(msg, ".");
            msg = msg + "\u2026";
        }

        return msg;
    }

    private static String removeFromTheEnd(String where, String what) {
        // Strips every trailing copy by recursing on the shortened string: ("ok...", ".") gives
        // "ok", and ("ok", ".") returns "ok" unchanged.
        if (where.endsWith(what)) {
            return removeFromTheEnd(where.substring(0, where.length() - what.length()), what);
        } else {
            return where;
        }
    }
}
