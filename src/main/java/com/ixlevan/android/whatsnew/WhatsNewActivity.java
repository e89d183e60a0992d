/*
 * Shows a series of image screens in a pager, with one extra blank page at the end so that swiping
 * past the last screen closes the activity the same way the 'got it' buttons do. onCreate reads
 * the screen array and three flags from the launching intent. If a call is still running, it first
 * hands control to a call screen. It then wires the adapter, the indicator and the two buttons. A
 * page listener swaps which button is visible and closes on the blank page. When state saving is
 * on, the current page is written to shared preferences in onSaveInstanceState and restored by the
 * next onCreate.
 */
package com.ixlevan.android.whatsnew;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;

import com.lorsatec.android.activity.RCMFragmentActivity;
import com.lorsatec.android.logging.MktLog;
import com.ixlevan.android.RcmStatusNotification;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.voip.VoipCallStatusActivity;
import com.ixlevan.android.voip.VoipInCall;
import com.ixlevan.wtl.WtlInstance;
import com.ixlevan.wtl.client.CallState;
import com.ixlevan.wtl.client.PhoneManager;
import com.ixlevan.wtl.client.TelephonyCall;
import com.ringcentralapp.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Full-screen Activity which shows several (variable number) of screens in a pager.
 * Activity is finished if user taps a 'got it' button or swipes past the last screen.
 */
public class WhatsNewActivity extends RCMFragmentActivity {

    private static final String TAG = "[RC]WhatsNewActivity";

    /**
     * Intent extra holding the resource id of a typed array; each item of that array is the image
     * resource for one screen.
     */
    private static final String EXTRA_WHATS_NEW_SCREENS = "screens";
    // If true - app will go to background on 'Back' button press.
    private static final String EXTRA_WHATS_NEW_GO_TO_BACKGROUND_ON_BACK = "go_to_background_on_back";
    /**
     * When true, onCreate looks for unfinished calls and starts a call screen before building the
     * pager.
     */
    private static final String EXTRA_WHATS_NEW_SHOULD_CHECK_VOIP_CALLS = "should_check_voip_calls";
    /**
     * When true, the selected page is kept in shared preferences rather than the instance bundle,
     * so any later onCreate that also has this flag set restores it.
     */
    private static final String EXTRA_WHATS_NEW_SHOULD_SAVE_STATE = "should_save_state";
    /**
     * Result handed to the caller when the screens are closed by a button or by swiping past the
     * end; the back button does not set it.
     */
    private static final int RESULT_FINISH_APP = RESULT_FIRST_USER;

    private ViewPager mViewPager; // handles screen sliding
    private WhatsNewPagerAdapter mWhatsNewAdapter;
    private Button mLeftButton;
    private Button mRightButton;

    private View mLeftView;
    private View mRightView;
    private boolean mShouldGoToBackgroundOnBack;
    private boolean mShouldCheckActiveCall;
    private boolean mShouldSaveState;

    /**
     * Collects calls whose state is neither FINISHED nor TERMINATED. A fresh list is built on
     * every call, so each use sees the call table as it is at that moment.
     */
    private List<TelephonyCall> getOtherCalls() {
        List<TelephonyCall> calls = new ArrayList<>();
        for (TelephonyCall c : PhoneManager.calls()) {
            if ((c.state() != CallState.FINISHED) && (c.state() != CallState.TERMINATED)) {
                calls.add(c);
            }
        }
        return calls;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.whats_new_activity);
        MktLog.d(TAG, "WhatsNewActivity onCreate");
        // The adapter built below rejects a null or empty array with IllegalArgumentException, so
        // at least one screen is required.
        TypedArray screens = getResources().obtainTypedArray(
                getIntent().getIntExtra(EXTRA_WHATS_NEW_SCREENS, 0));
        mShouldGoToBackgroundOnBack = getIntent().getBooleanExtra(EXTRA_WHATS_NEW_GO_TO_BACKGROUND_ON_BACK, false);
        mShouldCheckActiveCall = getIntent().getBooleanExtra(EXTRA_WHATS_NEW_SHOULD_CHECK_VOIP_CALLS, false);
        mShouldSaveState = getIntent().getBooleanExtra(EXTRA_WHATS_NEW_SHOULD_SAVE_STATE, false);

        IxleVanApp rcApp = (IxleVanApp) getApplication();
        // A call screen is started on top when an unfinished call exists; the setup below still
        // runs, so this activity remains underneath it.
        if (mShouldCheckActiveCall && getOtherCalls().size() > 0) {
            // At this point we should pass control to another voip call activity in order to process it
            long callId = RcmStatusNotification.getInstance().getCurrentCallId();
            TelephonyCall call = null;
            // Prefers the call whose id matches the notification's current call, and the loop
            // keeps the last match. If nothing matches, the first unfinished call is used.
            for (TelephonyCall c : getOtherCalls()) {
                if (callId == c.getId()) {
                    call = c;
                }
            }
            if (call == null) {
                call = getOtherCalls().get(0);
            }
            Intent voipCallIntent;
            // An incoming call still in INITIAL state goes to the incoming-call screen along with
            // the number of unfinished calls. Any other call goes to the status screen, typed 2
            // for incoming and 1 for outgoing, with the matching id extra.
            if (call.callInfo().isIncoming() && call.state() == CallState.INITIAL) {
                voipCallIntent = new Intent(this, VoipInCall.class);
                voipCallIntent.putExtra(WtlInstance.EXTRA_VOIP_INCOMING_CALL_INFO, call.getId());
                voipCallIntent.putExtra("com.ringcentralapp.android.intent.extra.VOIP_INCOMING_CALL_INFO_CALL_COUNT",
                        getOtherCalls().size());
            } else {
                voipCallIntent = new Intent(this, VoipCallStatusActivity.class);
                if (call.callInfo().isIncoming()) {
                    voipCallIntent.putExtra("com.ringcentralapp.android.intent.extra.VOIP_CALL_TYPE", 2);
                    voipCallIntent.putExtra(WtlInstance.EXTRA_VOIP_INCOMING_CALL_INFO, call.getId());
                } else {
                    voipCallIntent.putExtra("com.ringcentralapp.android.intent.extra.VOIP_CALL_TYPE", 1);
                    voipCallIntent.putExtra("com.ringcentralapp.android.intent.extra.VOIP_OUTGOING_CALL_ID",
                            call.getId());
                }
            }
            Intent intent = getIntent();
            if (intent != null) {
                int flags = intent.getFlags();
                // The importing flag is set only for an ACTION_VIEW launch with a file or content
                // URI that was not relaunched from history (FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY).
                if ((flags & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0
                        && intent.getAction() != null && Intent.ACTION_VIEW.equals(intent.getAction()) &&
                        ("file".equals(intent.getScheme()) || "content".equals(intent.getScheme()))) {
                    rcApp.setIsImportingFile(true);
                }
            }
            startActivity(voipCallIntent);
        }
        // 'got it' button on the right side is hidden by default
        mRightButton = (Button) findViewById(R.id.whats_new_button_right);
        mRightView = findViewById(R.id.whats_new_divider_right);
        mRightButton.setVisibility(View.GONE);
        mRightView.setVisibility(View.GONE);

        // Both buttons go through closeActivity, so either one sets the result before finishing.
        mRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeActivity();
            }
        });

        // 'got it' button on the left side is shown while not on the last screen
        mLeftButton = (Button) findViewById(R.id.whats_new_button_left);
        mLeftView = findViewById(R.id.whats_new_divider_left);
        mLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeActivity();
            }
        });

        // The adapter reports one more page than there are screens. The trailing blank page is
        // what lets a swipe past the last screen be detected.
        mWhatsNewAdapter = new WhatsNewPagerAdapter(getSupportFragmentManager(), screens);

        // Initializing booth instances: ViewPager and indicator
        mViewPager = (ViewPager) findViewById(R.id.whats_new_viewpager);
        mViewPager.setAdapter(mWhatsNewAdapter);

        // single screen: show only the right button
        if (screens != null && screens.length() == 1) {
            mRightButton.setVisibility(View.VISIBLE);
            mRightView.setVisibility(View.VISIBLE);
            mLeftButton.setVisibility(View.GONE);
            mLeftView.setVisibility(View.GONE);
        }
        WhatsNewPagerIndicator mWhatsNewIndicator = (WhatsNewPagerIndicator) findViewById(R.id.whats_new_pages_indicator);
        mWhatsNewIndicator.setViewPager(mViewPager);
        mWhatsNewIndicator.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Example with three screens: the adapter has four pages and the last visible
                // index is 2. Positions 0 and 1 show the left button, 2 shows the right button,
                // and 3, the blank page, closes the activity.
                int lastPageInx = mWhatsNewAdapter.getLastVisiblePageIndex();
                // position of a final page is always mScreens.length()
                if (position > lastPageInx) {
                    closeActivity();
                } else if (position == lastPageInx) {
                    mRightButton.setVisibility(View.VISIBLE);
                    mRightView.setVisibility(View.VISIBLE);
                    mLeftButton.setVisibility(View.GONE);
                    mLeftView.setVisibility(View.GONE);
                } else {
                    mRightButton.setVisibility(View.GONE);
                    mRightView.setVisibility(View.GONE);
                    mLeftButton.setVisibility(View.VISIBLE);
                    mLeftView.setVisibility(View.VISIBLE);
                }
            }
        });
        if (mShouldSaveState) {
            SharedPreferences sharedPref =
                    getSharedPreferences("com.ringcentralapp.android.whatsnew", Context.MODE_PRIVATE);
            // -1 marks that nothing has been saved yet; a stored index is passed to the pager as
            // is.
            int tabPosition = sharedPref.getInt("current_tab", -1);
            if (tabPosition != -1) {
                mViewPager.setCurrentItem(tabPosition);
            }
        }
    }

    /**
     * The result is set before finish() so that it is delivered with this activity's exit.
     */
    private void closeActivity() {
        setResult(RESULT_FINISH_APP);
        finish();
    }

    @Override
    public void onBackPressed() {
        // moveTaskToBack(true) moves the whole task back even when this activity is not its root.
        // The activity stays alive and keeps its current page.
        if (mShouldGoToBackgroundOnBack) {// just move task to the background - don't finish activity
            moveTaskToBack(true);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // apply() writes asynchronously; onCreate reads the value back from the same preferences
        // file and key.
        if (mShouldSaveState) {
            int currentItem = mViewPager.getCurrentItem();
            SharedPreferences sharedPref =
                    getSharedPreferences("com.ringcentralapp.android.whatsnew", Context.MODE_PRIVATE);
            sharedPref.edit().putInt("current_tab", currentItem).apply();
        }
        super.onSaveInstanceState(outState);
    }
}
