/*
 * Drives the app as a user would, through Robolectric. start points the app at the server
 * replacement and readies its providers and sync service. launch and signIn walk the sign-in
 * screen to the main screen, and waitForStarted and waitUntil advance the main looper until an
 * expected activity or state appears. The instance keeps the sign-in controller, the main screen
 * and its controller: launch must come before any intro handling, and signIn before backToMain or
 * newIntentToMain. The static helpers act as other users of the account by posting straight to the
 * server replacement over HTTP.
 */
package com.ixlevan.android.host;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlevan.android.IxleVanMain;
import com.ixlevan.android.LoginScreen;
import com.ixlevan.android.RCMConfig;
import com.ixlevan.android.contacts.LocalSyncService;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.whatsnew.WhatsNewActivity;
import com.ringcentralapp.android.R;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The harness of the job tests: starts the server replacement (stubs/stubserver), points the app's URL
 * settings at it, starts the launcher as a user would, signs in through the sign-in screen and hands the
 * test the main screen. Robolectric runs background threads for real; {@link #waitUntil} runs the main
 * looper (and its clock) until a condition holds. The app keeps its state in static fields: sign in once a
 * test class (surefire gives each class a JVM of its own).
 * <pre>
 *   AppSession session = AppSession.start();
 *   try {
 *       IxleVanMain main = session.signIn();                       // launcher, terms, sign-in, intro
 *       Fragment log = session.openSection(IxleVanMain.MainActivities.Calllog);
 *       AppSession.waitUntil("call log rows", () -> rowsOf(main, UriHelper.getUri("call_log")) > 0);
 *       session.openSection(IxleVanMain.MainActivities.Contacts);  // a screen of its own:
 *       ContactSelectorActivity contacts = session.waitForStarted(ContactSelectorActivity.class);
 *   } finally {
 *       session.stop();
 *   }
 * </pre>
 * or as a rule that starts the server before each test and stops it after:
 * {@code @Rule public final AppSession session = new AppSession();}
 */
public final class AppSession extends ExternalResource {

    /** The account's main number, typed in international form; after sign-in the app reads numbers by its country. */
    public static final String NUMBER = "+16505550100";
    /**
     * The extension and password that signIn uses; token pairs any extension with NUMBER as the
     * user name.
     */
    public static final String EXTENSION = "101";
    public static final String PASSWORD = "secret101";

    /**
     * The wall-clock time waitUntil allows a condition before it fails the test.
     */
    private static final long TIMEOUT_MS = 60000;
    /**
     * Indexed by digit value, so dial finds the button for '7' at DIGITS['7' - '0'].
     */
    private static final int[] DIGITS = {R.id.zero, R.id.one, R.id.two, R.id.three, R.id.four, R.id.five,
            R.id.six, R.id.seven, R.id.eight, R.id.nine};

    /**
     * Set only by launch. signIn launches while it is null, and waitForStartedController hands the
     * intro screen's result to it.
     */
    private ActivityController<LoginScreen> login;
    /**
     * Set by signIn and by importPdf; openSection, dial and main() read it.
     */
    private IxleVanMain main;
    /**
     * Set only by signIn, so backToMain and newIntentToMain need a sign-in through this same
     * instance.
     */
    private ActivityController<IxleVanMain> mainController;

    /** Starts the server (once a JVM) and writes its addresses into the app's settings, as ConfigURLActivity does. */
    public static AppSession start() throws Exception {
        // The system property appsession.log sends Robolectric's log and the app's traces to
        // standard output.
        if (Boolean.getBoolean("appsession.log")) {
            ShadowLog.stream = System.out;
            com.lorsatec.android.config.BUILD.TRACES_TO_LOGCAT_ENABLED = true;
        }
        stubserver.Main.start(0);
        Context context = RuntimeEnvironment.getApplication();
        // The server's addresses by setting key, each copied into the app's configuration below.
        Map<String, String> s = stubserver.Main.settings();
        RCMConfig.set_ENV_NAME(context, s.get("env_name"));
        RCMConfig.set_JEDI_URL(context, s.get("env_jedi_url"));
        RCMConfig.set_REST_URL(context, s.get("env_rest_url"));
        RCMConfig.set_MSGSYNC_URL(context, s.get("env_msgsync_url"));
        RCMConfig.set_SIGNUP_URL(context, s.get("env_signup_url"));
        RCMConfig.set_SETUP_URL(context, s.get("env_setup_url"));
        RCMConfig.set_SETUP_SIGNUP_SETTINGS_URL(context, s.get("env_setup_signup_settings_url"));
        RCMConfig.set_WEB_SETTINGS_BASE_URL(context, s.get("env_web_settings_base_url"));
        RCMConfig.set_WEB_SETTINGS_BASE_ENHANCE_URL(context, s.get("env_web_settings_base_enhance_url"));
        RCMConfig.set_Get_APP_VERSION_URL(context, s.get("get_app_version"));
        RCMConfig.set_HTTPREG_URL(context, s.get("env_httpreg_url"));
        // Android creates every provider of the manifest when the process starts; Robolectric only on first use.
        for (ProviderInfo provider : context.getPackageManager().getPackageInfo(context.getPackageName(),
                PackageManager.GET_PROVIDERS).providers) {
            // An authority attribute may list several names separated by semicolons, and the first
            // is enough to create the provider. The client is closed at once, since only the
            // creation is wanted.
            context.getContentResolver().acquireContentProviderClient(provider.authority.split(";")[0]).close();
        }
        // Binding gives the service's own binder, as Android does (Robolectric hands a null one otherwise).
        Intent sync = new Intent(context, LocalSyncService.class);
        // Registers the service's own binder for that intent, so a bindService from the app
        // receives a working binder.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(sync,
                sync.getComponent(), Robolectric.buildService(LocalSyncService.class, sync).create().get().onBind(sync));
        // A fresh session with no screens. before discards it, so a rule instance keeps its own
        // empty fields.
        return new AppSession();
    }

    @Override
    protected void before() throws Exception {
        start();
    }

    @Override
    protected void after() {
        stop();
    }

    /** Mounts the external storage with free space, as a phone has (Robolectric's is unmounted and empty). */
    public static void mountExternalStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers 100000 blocks for the storage directory, 50000 of them free and 50000
        // available, so free-space checks find room.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
    }

    /**
     * Writes a PDF of the given number of pages and opens it with the app, as another app would (the
     * sign-in screen hands it to the documents); returns the main screen's documents list once it shows
     * the file. The main screen that shows it becomes {@link #main()}.
     */
    public ListView importPdf(File pdf, int pages) throws IOException {
        writePdf(pdf, pages);
        return importPdf(Uri.fromFile(pdf));
    }

    /** Writes a PDF of the given number of pages. */
    public static void writePdf(File pdf, int pages) throws IOException {
        // ISO-8859-1 writes each char as one byte, so the text reaches the disk unchanged.
        Files.write(pdf.toPath(), pdf(pages).getBytes(StandardCharsets.ISO_8859_1));
    }

    /** The text of a PDF of the given number of pages. */
    private static String pdf(int pages) {
        StringBuilder kids = new StringBuilder();
        StringBuilder objects = new StringBuilder();
        // Page objects are numbered from 3, after the catalog (1) and page tree (2). For 2 pages,
        // Kids reads "3 0 R 4 0 R " and objects 3 and 4 follow.
        for (int i = 0; i < pages; i++) {
            kids.append(i + 3).append(" 0 R ");
            objects.append(i + 3).append(" 0 obj << /Type /Page /Parent 2 0 R >> endobj\n");
        }
        return "%PDF-1.4\n1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n2 0 obj << /Type /Pages /Kids ["
                + kids + "] /Count " + pages + " >> endobj\n" + objects + "%%EOF\n";
    }

    /** Opens the PDF of the uri (file:// or content://) with the app, as importPdf(File, int) does. */
    public ListView importPdf(Uri pdf) {
        Context context = RuntimeEnvironment.getApplication();
        // The sign-in screen receives the view intent as another app would send it; setup takes it
        // through create, start and resume.
        Robolectric.buildActivity(LoginScreen.class, new Intent(Intent.ACTION_VIEW)
                .setDataAndType(pdf, "application/pdf").setClass(context, LoginScreen.class)).setup();
        main = waitForStarted(IxleVanMain.class);
        // Answers any terms dialogs still showing before the list is awaited.
        acceptTerms();
        waitUntil("the documents list", () -> main.findViewById(R.id.fax_out_files_listview) != null);
        ListView list = (ListView) main.findViewById(R.id.fax_out_files_listview);
        // Ready once exactly one row besides the header views is counted; footers are not
        // subtracted.
        waitUntil("the imported document", () -> list.getAdapter() != null
                && list.getAdapter().getCount() - list.getHeaderViewsCount() == 1);
        return list;
    }

    /** Starts the launcher (the sign-in screen) and waits until it shows its fields. */
    public LoginScreen launch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        // The first activity the package declares for the launcher intent; get throws if none
        // matches.
        ResolveInfo launcher = context.getPackageManager().queryIntentActivities(intent, 0).get(0);
        intent.setClassName(context, launcher.activityInfo.name);
        // The launcher is built as LoginScreen, so the resolved class must be that screen.
        login = Robolectric.buildActivity(LoginScreen.class, intent).setup();
        final LoginScreen screen = login.get();
        // setup alone is not enough: the fields show only after queued work on the main looper has
        // run.
        waitUntil("the sign-in fields", () -> screen.findViewById(R.id.login_main_view) != null
                && screen.findViewById(R.id.login_main_view).getVisibility() == View.VISIBLE);
        return screen;
    }

    /**
     * Answers the dialogs that the sign-in screen shows before the first sign-in, as a user would: accepts
     * the terms (EULA, 911) and puts the app-update notice off ("later").
     */
    public void acceptTerms() {
        String update = RuntimeEnvironment.getApplication().getString(R.string.force_update_dialog_title);
        // At most five dialogs are answered, and the loop stops at the first latest dialog that is
        // not a showing AlertDialog.
        for (int i = 0; i < 5; i++) {
            Dialog d = ShadowDialog.getLatestDialog();
            if (!(d instanceof AlertDialog) || !d.isShowing()) {
                return;
            }
            // The update notice is put off with the negative button; every other dialog is
            // accepted with the positive one.
            boolean later = update.contentEquals(String.valueOf(shadowOf((AlertDialog) d).getTitle()));
            ((AlertDialog) d).getButton(later ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_POSITIVE).performClick();
            // Runs the main looper so the next dialog, if any, is showing before the next round
            // reads it.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Types the credentials into the sign-in screen and taps the sign-in button. */
    public void typeAndTapSignIn(String number, String extension, String password) {
        LoginScreen screen = login.get();
        ((EditText) screen.findViewById(R.id.phone)).setText(number);
        ((EditText) screen.findViewById(R.id.extension)).setText(extension);
        ((EditText) screen.findViewById(R.id.password)).setText(password);
        // Lets work posted by the text changes run before the tap reads the fields.
        shadowOf(Looper.getMainLooper()).idle();
        screen.findViewById(R.id.btnSignIn).performClick();
    }

    /** Launches, accepts the terms, signs in with the account's main user and returns the main screen. */
    public IxleVanMain signIn() {
        return signIn(NUMBER, EXTENSION, PASSWORD);
    }

    public IxleVanMain signIn(String number, String extension, String password) {
        // Only the first sign-in launches; later ones reuse the sign-in screen already built.
        if (login == null) {
            launch();
        }
        acceptTerms();
        typeAndTapSignIn(number, extension, password);
        mainController = waitForStartedController(IxleVanMain.class);
        main = mainController.get();
        return main;
    }

    /** Takes the main screen through a pause and a resume, as when a screen that it started closes. */
    public void backToMain() {
        // Robolectric does not cycle the main screen when another screen closes, so the test
        // drives pause, stop, restart and resume itself.
        mainController.pause().stop().restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands an intent to the running main screen, as Android does for that singleTask screen (pause, onNewIntent, resume). */
    public void newIntentToMain(Intent intent) {
        mainController.newIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the app until it starts an activity of the given class, then creates that activity and returns
     * it. On the way it answers the intro screens (What's New) that the first sign-in shows, as a user would:
     * "got it", and its result back to the sign-in screen.
     */
    public <T extends Activity> T waitForStarted(Class<T> type) {
        return waitForStartedController(type).get();
    }

    /** As waitForStarted, with the activity's controller, for a test that takes it through its lifecycle. */
    public <T extends Activity> ActivityController<T> waitForStartedController(Class<T> type) {
        // A one-slot array, since the lambda cannot assign a local variable.
        final Intent[] started = new Intent[1];
        waitUntil("the start of " + type.getSimpleName(), () -> {
            // Each call takes one intent off the queue of started activities, so intents of any
            // other class are consumed and lost.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // An explicit component names the class directly. Otherwise the intent is resolved
            // through the package manager, and null stands for an intent no activity matches.
            String name = next == null ? null : next.getComponent() != null ? next.getComponent().getClassName()
                    : next.resolveActivityInfo(RuntimeEnvironment.getApplication().getPackageManager(), 0) == null ? null
                    : next.resolveActivityInfo(RuntimeEnvironment.getApplication().getPackageManager(), 0).name;
            if (type.getName().equals(name)) {
                started[0] = next;
            } else if (WhatsNewActivity.class.getName().equals(name)) {
                WhatsNewActivity intro = Robolectric.buildActivity(WhatsNewActivity.class, next).setup().get();
                View gotIt = intro.findViewById(R.id.whats_new_button_left);
                // The intro's acknowledging button is the left one, or the right one when the left
                // is hidden.
                if (gotIt.getVisibility() != View.VISIBLE) {
                    gotIt = intro.findViewById(R.id.whats_new_button_right);
                }
                gotIt.performClick();
                // Hands the intro's result to the sign-in screen, as Android would when the intro
                // closes, so sign-in goes on.
                shadowOf(login.get()).receiveResult(next, shadowOf(intro).getResultCode(), shadowOf(intro).getResultIntent());
            }
            return started[0] != null;
        });
        // Builds the awaited activity from the very intent that started it, then runs the looper
        // so its posted work is done.
        ActivityController<T> activity = Robolectric.buildActivity(type, started[0]).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Signs in (once), taps the code on the main screen's dial pad and its call button, and returns the screen the code opens. */
    public <T extends Activity> T dialCode(String code, Class<T> type) {
        dial(code);
        return waitForStarted(type);
    }

    /** Signs in (once), taps the number on the main screen's dial pad and its call button. */
    public void dial(String number) {
        (main == null ? signIn() : main).findViewById(R.id.main_tab_dialpad).performClick();
        // The dial pad tab was tapped on the main screen, with a sign-in first when none is known;
        // the wait lets the pad's views appear.
        waitUntil("the dial pad", () -> main.findViewById(R.id.digits) != null);
        for (char c : number.toCharArray()) {
            // Star and pound have their own buttons; any other non-digit character indexes outside
            // DIGITS and throws.
            main.findViewById(c == '*' ? R.id.star : c == '#' ? R.id.pound : DIGITS[c - '0']).performClick();
        }
        main.findViewById(R.id.btnCall).performClick();
    }

    /** Runs the app until it starts an intent with the given action (a browser, a mail app's chooser) and returns it. */
    public static Intent waitForIntent(String action) {
        final Intent[] started = new Intent[1];
        waitUntil("an intent " + action, () -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // Intents with another action are consumed and dropped.
            if (next != null && action.equals(next.getAction())) {
                started[0] = next;
            }
            return started[0] != null;
        });
        return started[0];
    }

    /**
     * Opens a section of the main screen as a user would: its tab in the bottom bar where it has one, else
     * through the app's switch event (what the side menu and the app's links send). Returns the fragment
     * shown, or null for a section that is a screen of its own (Contacts: use waitForStarted).
     */
    public Fragment openSection(IxleVanMain.MainActivities section) {
        int tab;
        switch (section) {
            case Messages: tab = R.id.main_tab_messages; break;
            case Calllog: tab = R.id.main_tab_calllog; break;
            case Favorites: tab = R.id.main_tab_favorites; break;
            case Contacts: tab = R.id.main_tab_contacts; break;
            case Ringout: tab = R.id.main_tab_dialpad; break;
            // Sections without a tab case get 0 and go straight to the switch event.
            default: tab = 0;
        }
        View view = tab == 0 ? null : main.findViewById(tab);
        // A tab id absent from the current layout also falls back to the switch event, sent with
        // the section's ordinal.
        if (view != null) {
            view.performClick();
        } else {
            IxleVanMain.fireSwitchTabEvent(main, section.ordinal());
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Fragments are tagged with the section's name; Contacts opens an activity, so no fragment
        // is looked up.
        return section == IxleVanMain.MainActivities.Contacts ? null
                : main.getSupportFragmentManager().findFragmentByTag(section.toString());
    }

    /** Taps the entry of the given text in the dialogs that show (menus, confirmations); false if none shows it. */
    public static boolean tapInDialogs(String text) {
        boolean tapped = false;
        // Iterates over a copy, since a tap may open or close dialogs and change the shown list
        // while it is walked.
        for (Dialog shown : new ArrayList<Dialog>(ShadowDialog.getShownDialogs())) {
            // The |= keeps tapping in every showing dialog, not only the first match; a hidden
            // dialog is never searched.
            tapped |= shown.isShowing() && tapText(shown.getWindow().getDecorView(), text);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return tapped;
    }

    /**
     * Depth first, the first TextView whose text equals the given one is clicked. When its click
     * runs no listener, performClick gives false and the search goes on among later views.
     */
    private static boolean tapText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view.performClick();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (tapText(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** The texts that a list's rows show in the view of the given id (rows without one, as headers, left out). */
    public static List<String> texts(ListView list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build each row anew, headers included when the
            // list wraps them; rows lacking the id are skipped.
            TextView text = list.getAdapter().getView(i, null, list).findViewById(id);
            if (text != null) {
                texts.add(text.getText().toString());
            }
        }
        return texts;
    }

    /** Opens a title bar's filter drop-down (a tap on its title) and picks the entry at the position. */
    public static void pickFilter(View title, int position) {
        title.performClick();
        // The drop-down is the latest popup window, and its first ListView, found depth first, is
        // the one tapped.
        tapRow(findList(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()), position);
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = findList(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps a row of a list as a user would (its adapter position, headers counted). */
    public static void tapRow(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        // performItemClick runs the list's item-click listener with the adapter position and id,
        // with no layout or touch needed.
        list.performItemClick(row, position, list.getAdapter().getItemId(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    public IxleVanMain main() {
        return main;
    }

    public LoginScreen loginScreen() {
        return login.get();
    }

    /** The preview's page counter after a drag of its fast-scroll handle from the top to the bottom (the last page). */
    public static String lastPageCounter(Activity preview) {
        View viewer = preview.findViewById(R.id.controller);
        // A 480 by 800 layout gives the viewer a size, so x 475 lies at its right edge and y from
        // 5 to 799 spans its height.
        viewer.layout(0, 0, 480, 800);
        long t = SystemClock.uptimeMillis();
        viewer.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 475, 5, 0));
        viewer.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 475, 799, 0));
        return ((TextView) preview.findViewById(R.id.page_counter)).getText().toString();
    }

    /** Runs the main looper, its clock and the background threads until the condition holds. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        // The deadline uses the wall clock, since the looper's clock is advanced by the loop
        // itself.
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // Each round advances the looper's clock by 50 ms, running tasks then due, and sleeps
            // 20 ms so background threads can progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag before failing the test.
                Thread.currentThread().interrupt();
                throw new AssertionError(e);
            }
        }
        // One last run of the looper, so work posted as the condition came true is done before the
        // test reads on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** How many messages of the signed-in user the app's provider holds with the subject (all with null). */
    public static int storedMessages(String subject) {
        // A null subject gives no selection, so every message of the mailbox is counted.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                UriHelper.getUri("messages", CurrentUserSettings.getSettings().getCurrentMailboxId()), new String[] {"MsgID"},
                subject == null ? null : "REST_subject = ?", subject == null ? null : new String[] {subject}, null)) {
            return c.getCount();
        }
    }

    /** Another user of the account sends a text (a company-pager message) to an extension, as that user's own client would. */
    public static void sendText(String extension, String password, String toExtension, String text) throws Exception {
        String token = token(extension, password);
        // addProperty lets Gson escape the text, so quotes in it keep the JSON valid.
        JsonObject message = JsonParser.parseString("{\"to\":[{\"extensionNumber\":\"" + toExtension + "\"}]}").getAsJsonObject();
        message.addProperty("text", text);
        post("/restapi/v1.0/account/~/extension/~/company-pager", token, "application/json", message.toString());
    }

    /** Another user of the account faxes PDFs of the given numbers of pages and then a text file to a number, without a cover page, as the app sends one. */
    public static void sendFax(String extension, String password, String to, String text, int... pages) throws Exception {
        // A multipart body with boundary "fax": a JSON part with the recipient and coverIndex 0,
        // one PDF part per entry of pages, and the text part last. Pages 1 and 3 give doc1.pdf of
        // one page and doc2.pdf of three.
        StringBuilder body = new StringBuilder("--fax\r\nContent-Type: application/json\r\n\r\n{\"to\":[{\"phoneNumber\":\"" + to
                + "\"}],\"coverIndex\":\"0\"}\r\n");
        for (int i = 0; i < pages.length; i++) {
            body.append("--fax\r\nContent-Type: application/pdf\r\nContent-Disposition: form-data; filename=\"doc" + (i + 1) + ".pdf\"\r\n\r\n"
                    + pdf(pages[i]) + "\r\n");
        }
        body.append("--fax\r\nContent-Type: text/plain\r\nContent-Disposition: form-data; filename=\"note.txt\"\r\n\r\n" + text + "\r\n");
        // The closing boundary "--fax--" ends the body.
        post("/restapi/v1.0/account/~/extension/~/fax", token(extension, password), "multipart/form-data; boundary=fax", body + "--fax--\r\n");
    }

    /**
     * Another user of the account rings the number by RingOut from the server replacement and hangs up
     * before it is answered: a missed call in the log of the extension that owns the number.
     */
    public static void missedCall(String extension, String password, String to) throws Exception {
        String token = token(extension, password);
        String ringOut = post("/restapi/v1.0/account/~/extension/~/ringout", token, "application/json",
                "{\"from\":{\"phoneNumber\":\"+14155550121\"},\"to\":{\"phoneNumber\":\"" + to + "\"}}");
        // Ends the call by deleting the ringout resource by the id the POST answered with; a 204
        // is required.
        HttpURLConnection hangUp = (HttpURLConnection) new URL(stubserver.Main.url() + "/restapi/v1.0/account/~/extension/~/ringout/"
                + JsonParser.parseString(ringOut).getAsJsonObject().get("id").getAsString()).openConnection();
        hangUp.setRequestMethod("DELETE");
        hangUp.setRequestProperty("Authorization", "Bearer " + token);
        assertEquals(204, hangUp.getResponseCode());
    }

    /** The names of the company contacts starred as favorites, in their stored order. */
    public static List<String> companyFavorites() {
        Context context = RuntimeEnvironment.getApplication();
        List<String> names = new ArrayList<>();
        // Only starred rows, in the order of their sort column.
        try (Cursor c = context.getContentResolver().query(UriHelper.getUri("extensions",
                CurrentUserSettings.getSettings(context).getCurrentMailboxId()), new String[] {"display_name"},
                "starred = 1", null, "sort")) {
            while (c.moveToNext()) {
                names.add(c.getString(0));
            }
        }
        return names;
    }

    /** Signs another user of the account in to the server replacement, as that user's own client would. */
    private static String token(String extension, String password) throws Exception {
        // A password grant. The account NUMBER is URL-encoded, so its '+' is not read as a space;
        // the extension and password are sent as given.
        return JsonParser.parseString(post("/restapi/oauth/token", null, "application/x-www-form-urlencoded",
                "grant_type=password&username=" + URLEncoder.encode(NUMBER, "UTF-8") + "&extension=" + extension
                        + "&password=" + password)).getAsJsonObject().get("access_token").getAsString();
    }

    /** A POST to the server replacement; returns the answer's body. */
    private static String post(String path, String token, String contentType, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(stubserver.Main.url() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", contentType);
        if (token != null) {
            c.setRequestProperty("Authorization", "Bearer " + token);
        }
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        // Answers of 400 or more are read from the error stream, so their body is returned instead
        // of an exception being thrown.
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            in.transferTo(answer);
        }
        return answer.toString("UTF-8");
    }

    /** Stops the server replacement (the app's settings still point at its address). */
    public void stop() {
        // Leaves the app's settings as they are; a later start rewrites them.
        stubserver.Main.stop();
    }
}
