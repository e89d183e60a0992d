/*
 * Hosts one section at a time in main_fragment_container, building the fragment from its
 * MainActivities ordinal; Contacts instead starts an activity of its own. Every route to a section
 * (bottom-bar taps, the tab-changed broadcast, intents at create or new intent, and fragments
 * calling openFragment) ends in showSection. showSection records the section in the menu-state
 * preferences, replaces the fragment and then posts the URI hand-off and a loaded broadcast. A
 * receiver registered in onCreate and unregistered in onDestroy listens for the switch and
 * open-menu actions. Back, key, result, dialog, save and restart events go to the shown fragment
 * first, whichever of the two fragment base classes it extends.
 */
package com.ixlevan.android;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.lorsatec.android.activity.NeedCheckPopUpDialogInterface;
import com.lorsatec.android.activity.RCMFragmentActivity;
import com.lorsatec.android.fragment.RCFragment;
import com.lorsatec.android.fragment.RCListFragment;
import com.lorsatec.android.fragment.RCMainInterface;
import com.lorsatec.android.logging.MktLog;
import com.ixlevan.android.contacts.ContactsListActivity;
import com.ixlevan.android.faxout.FaxOutDAO;
import com.ixlevan.android.provider.RCMProviderHelper;
import com.ixlevan.android.rcfragments.CallLogsFragment;
import com.ixlevan.android.rcfragments.ConferenceFragment;
import com.ixlevan.android.rcfragments.CreateNewFaxFragment;
import com.ixlevan.android.rcfragments.CreateNewMessageFragment;
import com.ixlevan.android.rcfragments.DocumentsFragment;
import com.ixlevan.android.rcfragments.FavoritesFragment;
import com.ixlevan.android.rcfragments.MessagesFragment;
import com.ixlevan.android.rcfragments.RingOutFragment;
import com.ixlevan.android.api.Utils;
import com.ixlevan.android.utils.RCMBanner;
import com.ixlevan.android.utils.ui.widget.RCMListSwitcher;
import com.ixlevan.android.utils.ui.widget.RCMSlidingDrawer;
import com.ringcentralapp.android.R;

/**
 * The main screen after sign-in (IxleVan is its older name): it shows one section at a time as a
 * fragment (MainActivities), switches section on the bottom bar, on the CURRENT_TAB_CHANGED broadcast with the section's name
 * in TAB_TAG (which the sliding menu sends), on an ACTION_OPEN_FRAGMENT intent with its ordinal in
 * EXTRA_FRAGMENT_TAB, on an app URI and when a fragment asks through openFragment; it opens the
 * menu on ACTION_OPEN_MAIN_MENU (the title bars' menu button) and hands the screen's events on to
 * the section shown.
 */
public class IxleVanMain extends RCMFragmentActivity implements RCMainInterface, NeedCheckPopUpDialogInterface {

    /** The sections of the main screen; their ordinals are kept in the preferences. */
    public enum MainActivities {
        /**
         * Ordinals travel in EXTRA_FRAGMENT_TAB, openFragment and current_tab, and names travel in
         * TAB_TAG and the "state" preference. Reordering or renaming entries therefore changes
         * what stored and sent values mean.
         */
        Messages, Calllog, Contacts, Favorites, RCDocuments, Ringout, Conferencing, Text, Fax
    }

    public static final String ACTION_CURRENT_TAB_CHANGED = "com.ringcentralapp.android.intent.action.CURRENT_TAB_CHANGED";
    public static final String ACTION_IMPORTING_FILE_TO_APP = "com.ringcentralapp.android.intent.action.ACTION_IMPORTING_FILE_TO_APP";
    public static final String EXTRA_FAX_OUT_IMPORT_EXT = "com.ringcentralapp.android.intent.extra.EXTRA_FAX_OUT_IMPORT_EXT";

    /** A file shared into the app waits here until the documents screen takes it. */
    public static boolean isFromImporting = false;
    /**
     * Null while no import is waiting; set together with the other two fields by takeImporting and
     * reset together by initImporting.
     */
    public static Uri mImportingUri = null;
    public static String mFileExt = "";

    public static void initImporting() {
        isFromImporting = false;
        mImportingUri = null;
        mFileExt = "";
    }

    /** Takes the file of an ACTION_IMPORTING_FILE_TO_APP intent for the documents screen. */
    static void takeImporting(Intent intent) {
        // An intent with another action or without data leaves any import already waiting
        // untouched; a missing extension extra becomes the empty string.
        if (intent != null && ACTION_IMPORTING_FILE_TO_APP.equals(intent.getAction()) && intent.getData() != null) {
            isFromImporting = true;
            mImportingUri = intent.getData();
            String ext = intent.getStringExtra(EXTRA_FAX_OUT_IMPORT_EXT);
            mFileExt = ext == null ? "" : ext;
        }
    }

    public static int getUnreadMessageAccount(Context context) {
        // Any runtime failure while reading the counters reports 0 instead of throwing into the
        // caller.
        try {
            return RCMProviderHelper.getUnreadMessagesCounters(context);
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** The faxes that failed to go out and that the user has not been told of. */
    public static int getUnreadFailedFaxAmount(Context context) {
        Cursor cursor = FaxOutDAO.getOutBoxFailedNotificationCursor(context);
        // A null cursor counts as none. The finally closes the cursor even if getCount throws.
        if (cursor == null) {
            return 0;
        }
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    private static final String TAG = "[RC]IxleVanMain";
    public static final String ACTION_OPEN_FRAGMENT = "com.ringcentralapp.android.intent.action.ACTION_OPEN_FRAGMENT";
    public static final String EXTRA_FRAGMENT_TAB = "com.ringcentralapp.android.intent.extra.EXTRA_FRAGMENT_TAB";
    public static final String ACTION_OPEN_MAIN_MENU = "com.ringcentralapp.android.intent.action.ACTION_OPEN_MAIN_MENU";
    public static final String ACTION_TAB_VIEW_LOADED = "com.ringcentralapp.android.intent.action.CURRENT_TAB_CHANGED_VIEW_LOADED";
    /**
     * Preferences file that holds "state", the name of the section last shown, and
     * "previous_state", the ordinal of the one shown before it.
     */
    static final String MENU_STATE_PREFS = "com.ringcentralapp.android.main_menu_state";

    /**
     * True from a completed onCreate until onDestroy.
     */
    private static boolean sAlive = false;
    /**
     * Set by IxleVanApp.restartApplicationUi and read back through isRestart.
     */
    private static boolean sRestart = false;

    /**
     * Stays -1 until a section is shown in the container, then holds its ordinal. Contacts never
     * sets it, because it starts an activity.
     */
    private int mCurrentTab = -1;
    private RCMBanner mBanner;
    private View mBottomBar;
    private boolean mMenuShowing = false;
    private BroadcastReceiver mSwitchTabReceiver;
    /**
     * Posting to the main thread makes the work at the end of showSection run after the fragment
     * transaction.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private RCMSlidingDrawer mAboveLayout;
    private RCMListSwitcher mBehindLayout;

    public static boolean isAlive() {
        return sAlive;
    }

    public static void setRestart(boolean restart) {
        sRestart = restart;
    }

    public static boolean isRestart() {
        return sRestart;
    }

    /**
     * Switches the main screen to the section; the section is also kept as the one shown, so that
     * a main screen that is only starting opens it.
     */
    public static void fireSwitchTabEvent(Context context, int tab) {
        // An out-of-range tab throws ArrayIndexOutOfBoundsException here, before anything is
        // stored or sent.
        String name = MainActivities.values()[tab].toString();
        // The name is written before the broadcast, so a main screen that is not running yet opens
        // it from the preference in handleIntent; apply writes asynchronously.
        context.getSharedPreferences(MENU_STATE_PREFS, MODE_PRIVATE).edit().putString("state", name).apply();
        context.sendBroadcast(new Intent(ACTION_CURRENT_TAB_CHANGED).putExtra("TAB_TAG", name));
    }

    /** Switches to the section and asks the documents screen to open its outbox. */
    public static void fireSwitchTabEventToOutbox(Context context, int tab) {
        IxleVanApp.setSwitchOutbox(true);
        fireSwitchTabEvent(context, tab);
    }

    /** The section of a TAB_TAG name, or -1. */
    static int tabOf(String name) {
        if (name != null) {
            for (MainActivities section : MainActivities.values()) {
                // The match against the enum's toString is exact. Example: "Calllog" gives 1,
                // while "calllog" or null gives -1.
                if (section.toString().equals(name)) {
                    return section.ordinal();
                }
            }
        }
        return -1;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the superclass is already finishing, the layout, receiver and sliding menu are
        // never set up; the null checks in the later callbacks cover that.
        if (isFinishing()) {
            return;
        }
        setContentView(R.layout.ixlevan_main);
        sAlive = true;
        initSlidingMenu();
        mBanner = (RCMBanner) findViewById(R.id.main_banner);
        mBottomBar = findViewById(R.id.main_bottom_bar);
        // bindTab skips any of these views that the layout lacks; the other sections have no bar
        // tab here.
        bindTab(R.id.main_tab_messages, MainActivities.Messages);
        bindTab(R.id.main_tab_calllog, MainActivities.Calllog);
        bindTab(R.id.main_tab_favorites, MainActivities.Favorites);
        bindTab(R.id.main_tab_contacts, MainActivities.Contacts);
        bindTab(R.id.main_tab_dialpad, MainActivities.Ringout);

        mSwitchTabReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (ACTION_OPEN_MAIN_MENU.equals(intent.getAction())) {
                    // Item 0 of the drawer shows the menu and item 1 shows the content; here the
                    // menu slides in with animation.
                    mAboveLayout.setCurrentItem(0, true);
                    return;
                }
                // A broadcast whose TAB_TAG names no section is ignored.
                int tab = tabOf(intent.getStringExtra("TAB_TAG"));
                if (tab != -1) {
                    openFragment(tab, null);
                }
            }
        };
        IntentFilter filter = new IntentFilter(ACTION_CURRENT_TAB_CHANGED);
        filter.addAction(ACTION_OPEN_MAIN_MENU);
        registerReceiver(mSwitchTabReceiver, filter);

        // A saved current_tab means the activity is being recreated, so the saved section reopens
        // and the start intent is not handled again.
        int tab = savedInstanceState == null ? -1 : savedInstanceState.getInt("current_tab", -1);
        if (tab == -1) {
            handleIntent(getIntent());
        } else {
            openFragment(tab, null);
        }
    }

    /** The menu of the sections and screens, behind the content, which slides aside to show it. */
    private void initSlidingMenu() {
        mAboveLayout = (RCMSlidingDrawer) findViewById(R.id.tab_manager);
        mAboveLayout.setContent(findViewById(R.id.above_content));
        mBehindLayout = (RCMListSwitcher) findViewById(R.id.layout_behind);
        mAboveLayout.setCustomViewBehind(mBehindLayout);
        // Starts on item 1, with the content shown and the menu closed; the drawer and the list
        // switcher are linked to each other both ways.
        mAboveLayout.setCurrentItem(1);
        mBehindLayout.setContent(mBehindLayout);
        mBehindLayout.setAboveView(mAboveLayout);
        ((TextView) findViewById(R.id.version)).setText(Utils.getVersionName(this));
    }

    private void bindTab(int viewId, final MainActivities section) {
        View view = findViewById(viewId);
        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openFragment(section.ordinal(), null);
                }
            });
        }
    }

    /** Opens the section that an intent asks for, else the last one shown, else Messages. */
    private void handleIntent(Intent intent) {
        // The import is taken first, so the isFromImporting branch below sees this intent's file.
        takeImporting(intent);
        int tab = -1;
        boolean byScheme = false;
        // Precedence: an app URI, then ACTION_OPEN_FRAGMENT, then a waiting import, then TAB_TAG.
        // byScheme is true only when the URI mapped to a section.
        if (intent != null && LaunchHelper.isNeedOpenByScheme(intent)) {
            tab = LaunchHelper.startActivityByScheme(intent, this);
            byScheme = tab != -1;
        } else if (intent != null && ACTION_OPEN_FRAGMENT.equals(intent.getAction())) {
            tab = intent.getIntExtra(EXTRA_FRAGMENT_TAB, -1);
        } else if (isFromImporting) {
            tab = MainActivities.RCDocuments.ordinal();
        } else if (intent != null && intent.hasExtra("TAB_TAG")) {
            tab = tabOf(intent.getStringExtra("TAB_TAG"));
        }
        // The fallback to the stored section, and then to Messages, applies only while nothing is
        // shown yet. Example: on a first start with "state" set to "Fax", section 8 opens. On a
        // later intent that names no section, the current section stays.
        if (tab == -1 && mCurrentTab == -1) {
            tab = tabOf(getSharedPreferences(MENU_STATE_PREFS, MODE_PRIVATE).getString("state", null));
            if (tab == -1) {
                tab = MainActivities.Messages.ordinal();
            }
        }
        if (tab != -1) {
            showSection(tab, intent, byScheme);
        }
    }

    @Override
    public void openFragment(int fragmentId, Intent intent) {
        showSection(fragmentId, intent, false);
    }

    private void showSection(int tab, Intent intent, boolean byScheme) {
        // Catches -1 and stray ordinals from intents or callers; nothing changes in that case.
        if (tab < 0 || tab >= MainActivities.values().length) {
            MktLog.w(TAG, "showSection: no section " + tab);
            return;
        }
        MainActivities section = MainActivities.values()[tab];
        // Any section request closes the sliding menu, Contacts included.
        if (mAboveLayout != null) {
            mAboveLayout.setCurrentItem(1);
        }
        // Contacts is an activity, so mCurrentTab and the stored state still name the previous
        // section.
        if (section == MainActivities.Contacts) {
            startActivity(new Intent(this, ContactsListActivity.class));
            return;
        }
        FragmentManager fm = getSupportFragmentManager();
        Fragment current = fm.findFragmentById(R.id.main_fragment_container);
        // Choosing the shown section again, with no intent and not from a URI, does nothing and
        // keeps the fragment's state. An intent or a URI always builds a fresh fragment.
        if (tab == mCurrentTab && current != null && intent == null && !byScheme) {
            return;
        }
        Fragment fragment = newFragment(section);
        Bundle args = new Bundle();
        // The fragment reads the intent and the scheme flag from its arguments, which have to be
        // set before the transaction.
        if (intent != null) {
            args.putParcelable("FRAGMENT_ARGUMENT_INTENT", intent);
        }
        args.putBoolean("FRAGMENT_ARGUMENT_SCHEME", byScheme);
        fragment.setArguments(args);
        // Both fragment base classes get the shared banner and their section ordinal.
        if (fragment instanceof RCFragment) {
            ((RCFragment) fragment).setBannerView(mBanner);
            ((RCFragment) fragment).setFragmentId(tab);
        } else if (fragment instanceof RCListFragment) {
            ((RCListFragment) fragment).setBannerView(mBanner);
            ((RCListFragment) fragment).setFragmentId(tab);
        }
        SharedPreferences prefs = getSharedPreferences(MENU_STATE_PREFS, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // previous_state changes only on a real switch, so opening the same section again keeps
        // the earlier value. Example: going from Messages (0) to Fax (8) stores previous_state 0
        // and state "Fax".
        if (mCurrentTab != -1 && mCurrentTab != tab) {
            editor.putInt("previous_state", mCurrentTab);
        }
        editor.putString("state", section.toString()).apply();
        mCurrentTab = tab;
        // commitAllowingStateLoss lets a switch go through even after onSaveInstanceState, but the
        // change is not saved if the activity is killed afterwards.
        fm.beginTransaction().replace(R.id.main_fragment_container, fragment, section.toString()).commitAllowingStateLoss();
        // The transaction runs on the main thread after this call; what follows waits for it, so
        // a fragment may ask for another section from its own callbacks.
        final Fragment shown = fragment;
        // Only a switch started by a URI passes its intent on to onProcessUriScheme.
        final Intent schemeIntent = byScheme ? intent : null;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (schemeIntent != null) {
                    if (shown instanceof RCFragment) {
                        ((RCFragment) shown).onProcessUriScheme(true, schemeIntent);
                    } else if (shown instanceof RCListFragment) {
                        ((RCListFragment) shown).onProcessUriScheme(true, schemeIntent);
                    }
                }
                // Sent after every switch that builds a fragment, and limited to this package.
                sendBroadcast(new Intent(ACTION_TAB_VIEW_LOADED).setPackage(getPackageName()));
            }
        });
    }

    /**
     * showSection never passes Contacts here; Messages and any unmatched section both give the
     * messages list.
     */
    private static Fragment newFragment(MainActivities section) {
        switch (section) {
            case Calllog:
                return new CallLogsFragment();
            case Favorites:
                return new FavoritesFragment();
            case RCDocuments:
                return new DocumentsFragment();
            case Ringout:
                return new RingOutFragment();
            case Conferencing:
                return new ConferenceFragment();
            case Text:
                return new CreateNewMessageFragment();
            case Fax:
                return new CreateNewFaxFragment();
            case Messages:
            default:
                return new MessagesFragment();
        }
    }

    private Fragment currentFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
    }

    public int getCurrentTab() {
        return mCurrentTab;
    }

    /** Shows or hides the bottom bar (View.VISIBLE, View.GONE ...). */
    public void changeBottomBar(int visibility) {
        // Null when the layout lacks the bar or onCreate returned early.
        if (mBottomBar != null) {
            mBottomBar.setVisibility(visibility);
        }
    }

    /** The options menu of the screen is open. */
    public boolean isPopMenuShowing() {
        return mMenuShowing;
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        mMenuShowing = true;
        return super.onMenuOpened(featureId, menu);
    }

    @Override
    public void onPanelClosed(int featureId, Menu menu) {
        mMenuShowing = false;
        super.onPanelClosed(featureId, menu);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this newest intent.
        setIntent(intent);
        // The shown fragment sees every new intent first.
        Fragment current = currentFragment();
        if (current instanceof RCFragment) {
            ((RCFragment) current).onNewIntent(intent);
        } else if (current instanceof RCListFragment) {
            ((RCListFragment) current).onNewIntent(intent);
        }
        // The section shown takes an intent for itself in its own onNewIntent, keeping what it holds.
        if (intent.getIntExtra(EXTRA_FRAGMENT_TAB, -1) != mCurrentTab) {
            // Example: with Fax (8) shown, an intent carrying EXTRA_FRAGMENT_TAB 8 stops here. One
            // without the extra gives -1 and goes through handleIntent, where a URI, an import or
            // a TAB_TAG can still switch section.
            handleIntent(intent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mBehindLayout != null) {
            mBehindLayout.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mBehindLayout != null) {
            mBehindLayout.onPause();
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open menu first and does not reach the fragment.
        if (mAboveLayout != null && mAboveLayout.isMenuOpen()) {
            mAboveLayout.setCurrentItem(1);
            return;
        }
        Fragment current = currentFragment();
        boolean handled = current instanceof RCFragment ? ((RCFragment) current).onBackPressed()
                : current instanceof RCListFragment && ((RCListFragment) current).onBackPressed();
        if (!handled) {
            // When the fragment does not take back, the task moves to the background instead of
            // finishing, so the screen and its section stay.
            moveTaskToBack(true);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the key-down of MENU is consumed here and toggles the menu; its key-up still goes
        // to the fragment and then to the default handling.
        if (mAboveLayout != null && event.getKeyCode() == KeyEvent.KEYCODE_MENU
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            mAboveLayout.setCurrentItem(mAboveLayout.isMenuOpen() ? 1 : 0, true);
            return true;
        }
        Fragment current = currentFragment();
        // A fragment that returns true consumes the key before the activity's default handling.
        if (current instanceof RCFragment && ((RCFragment) current).fragmentDispatchKeyEvent(event)) {
            return true;
        }
        if (current instanceof RCListFragment && ((RCListFragment) current).fragmentDispatchKeyEvent(event)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for requests that a fragment started come back to the activity and are passed to
        // the fragment now shown.
        Fragment current = currentFragment();
        if (current instanceof RCFragment) {
            ((RCFragment) current).onFragmentActivityResult(requestCode, resultCode, data);
        } else if (current instanceof RCListFragment) {
            ((RCListFragment) current).onFragmentActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Fragment current = currentFragment();
        Dialog dialog = null;
        if (current instanceof RCFragment) {
            dialog = ((RCFragment) current).onCreateDialog(id);
        } else if (current instanceof RCListFragment) {
            dialog = ((RCListFragment) current).onCreateDialog(id);
        }
        // When the fragment returns null for an id, the default handling takes it.
        return dialog != null ? dialog : super.onCreateDialog(id);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate reads current_tab back to reopen the same section after recreation.
        outState.putInt("current_tab", mCurrentTab);
        Fragment current = currentFragment();
        if (current instanceof RCFragment) {
            ((RCFragment) current).onFragmentSaveInstanceState(outState);
        } else if (current instanceof RCListFragment) {
            ((RCListFragment) current).onFragmentSaveInstanceState(outState);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Fragment current = currentFragment();
        if (current instanceof RCFragment) {
            ((RCFragment) current).onFragmentRestart();
        } else if (current instanceof RCListFragment) {
            ((RCListFragment) current).onFragmentRestart();
        }
    }

    @Override
    protected void onDestroy() {
        // The null check covers an onCreate that returned early before registering; clearing the
        // field prevents a second unregister.
        if (mSwitchTabReceiver != null) {
            unregisterReceiver(mSwitchTabReceiver);
            mSwitchTabReceiver = null;
        }
        if (mBehindLayout != null) {
            mBehindLayout.onDestroy();
        }
        sAlive = false;
        super.onDestroy();
    }
}
