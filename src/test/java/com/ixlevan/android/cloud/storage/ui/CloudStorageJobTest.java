/*
 * Runs a Dropbox account through settings, fax and unlinking, using a temporary folder that the
 * DropboxAPI root property points at. Robolectric does not launch screens started for a result, so
 * startedForResult builds each one from its captured intent and returnResult hands its result code
 * and intent back to its caller. The fax part chains these from the main screen through the source
 * chooser, the explorer and the file loader. row and tapRow find list rows by their title text,
 * and sentFax reads the outbound fax back from the stub server's message store. tearDown clears
 * the root property after each test.
 */
package com.ixlevan.android.cloud.storage.ui;

import static com.ixlevan.android.host.AppSession.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dropbox.client2.DropboxAPI;
import com.google.gson.JsonObject;
import com.ixlevan.android.IxleVanMain;
import com.ixlevan.android.cloud.storage.ui.dropbox.DropboxCloudStorageLinkActivity;
import com.ixlevan.android.faxout.FaxOutSelectSourceActivity;
import com.ixlevan.android.host.AppSession;
import com.ixlevan.android.profile.MeScreenActivity;
import com.ixlevan.android.settings.Settings;
import com.ixlevan.android.settings.SettingsCloudStorageListActivity;
import com.ixlevan.android.settings.SettingsCloudStorageUnlinkAccountActivity;
import com.ixlevan.android.settings.SettingsLauncher;
import com.ixlevan.android.utils.ui.widget.ExpandableEditText;
import com.lorsatec.android.cloud.storage.CloudStorage;
import com.lorsatec.android.cloud.storage.CloudStorageManager;
import com.ringcentralapp.android.R;

import java.io.File;
import java.util.Arrays;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Cloud storage: settings link a Dropbox account, the running main screen's fax gets two downloaded files from it and is
 * sent with them to its typed recipient, settings unlink it.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudStorageJobTest {
    /**
     * The folder that serves as the cloud root; JUnit's TemporaryFolder deletes it after each
     * test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    @Rule
    public final AppSession session = new AppSession();

    @After
    public void tearDown() {
        // System properties are process-wide, so the root is cleared after every test, even one
        // that failed.
        System.clearProperty(DropboxAPI.ROOT_PROPERTY);
    }

    /** The row of a list whose title (of a storage or of a file) shows the text, or null. */
    private static View row(ListView list, String text) {
        // A null adapter ends the loop at once and returns null. This lets waitUntil poll a list
        // that is not filled yet without throwing.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView title = (TextView) row.findViewById(R.id.settings_cloud_storage_item_title);
            // One helper serves both lists: a settings row has the cloud storage title, an
            // explorer row the explorer title.
            title = title != null ? title : (TextView) row.findViewById(R.id.cloud_storage_explorer_item_title);
            // contentEquals compares the title's CharSequence directly, without converting it to a
            // String first.
            if (text.contentEquals(title.getText())) {
                return row;
            }
        }
        return null;
    }

    /** Waits until the list shows the row, then taps it. */
    private static void tapRow(ListView list, String text) {
        waitUntil("the row " + text, () -> row(list, text) != null);
        // The row is looked up again after the wait. Idling the main looper then runs the work the
        // click posted before the caller goes on.
        row(list, text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the screen that another started for a result, as Android would. */
    private static <T extends Activity> T startedForResult(Activity from, Class<T> type) {
        // peek leaves the request in the queue so it can be read again below; returnResult later
        // consumes it with getNext on the same activity.
        waitUntil("the start of " + type.getSimpleName(), () -> shadowOf(from).peekNextStartedActivityForResult() != null);
        Intent started = shadowOf(from).peekNextStartedActivityForResult().intent;
        assertEquals(type.getName(), started.getComponent().getClassName());
        // setup takes the screen through create, start and resume, so its views can be clicked at
        // once.
        return Robolectric.buildActivity(type, started).setup().get();
    }

    /** Waits until the screen finishes and hands its result to the one that started it. */
    private static void returnResult(Activity screen, Activity to) {
        // The result code and intent are read only once the screen is finishing, after it has set
        // them.
        waitUntil(screen.getClass().getSimpleName() + " finishing", screen::isFinishing);
        // The request intent is popped here so that the next startedForResult on the same caller
        // sees the following request, as in the fax loop.
        shadowOf(to).receiveResult(shadowOf(to).getNextStartedActivityForResult().intent,
                shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static JsonObject sentFax() {
        // The first fax stored as outbound for the test extension, or null while none has arrived,
        // so waitUntil can poll on it.
        return stubserver.Main.messages(AppSession.EXTENSION).stream().filter(m -> "Fax".equals(m.get("type").getAsString())
                && "Outbound".equals(m.get("direction").getAsString())).findFirst().orElse(null);
    }

    @Test
    public void accountLinkedInSettingsGivesAFaxItsFileAndIsUnlinked() throws Exception {
        File root = tmp.newFolder("cloud");
        new File(root, "Docs").mkdir();
        // Three pages and two pages. With the cover page the sent fax counts 1 + 3 + 2 = 6 pages,
        // as asserted at the end.
        AppSession.writePdf(new File(root, "Docs/Report.pdf"), 3);
        AppSession.writePdf(new File(root, "Docs/Notes.pdf"), 2);
        // The account linked below takes the name of this folder, "cloud", which its settings row
        // shows.
        System.setProperty(DropboxAPI.ROOT_PROPERTY, root.getPath());
        AppSession.mountExternalStorage();
        // The phone has a browser, where the Dropbox sign-in would run (its stand-in approves at once).
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.android.browser";
        // Only an ACTION_VIEW intent for exactly this URI resolves to the browser package.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.dropbox.com")), browser);
        IxleVanMain main = session.signIn();

        // Settings are reached as a user would reach them: the Me screen's general item, then the
        // cloud storage entry.
        SettingsLauncher.launch(main, "Messages");
        MeScreenActivity me = session.waitForStarted(MeScreenActivity.class);
        me.findViewById(R.id.item_general).performClick();
        Settings settings = session.waitForStarted(Settings.class);
        settings.findViewById(R.id.settings_cloud_storage).performClick();
        SettingsCloudStorageListActivity storages = session.waitForStarted(SettingsCloudStorageListActivity.class);
        ListView list = (ListView) storages.findViewById(R.id.cloud_storage_settings_listview);
        String name = storages.getString(R.string.cloud_storage_dropbox_display_name);
        tapRow(list, name);
        // With no account linked, tapping the Dropbox row starts the link screen for a result, and
        // its returned result updates the list.
        returnResult(startedForResult(storages, DropboxCloudStorageLinkActivity.class), storages);
        TextView label = (TextView) row(list, name).findViewById(R.id.settings_cloud_storage_item_label);
        // The row is fetched again here, and its label now names the linked account.
        assertEquals("the account's row", "cloud", label.getText().toString());

        // The running main screen's fax, to a typed number, gets two files from Dropbox, one after the other: each
        // is browsed to in Docs, downloaded, and handed back to the main screen.
        session.openSection(IxleVanMain.MainActivities.Fax);
        ExpandableEditText to = (ExpandableEditText) main.findViewById(R.id.edit_contact_area);
        to.setText("+16505550123");
        // Enter turns the typed number into a recipient, which getContact then counts.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        waitUntil("the recipient", () -> to.getContact().size() == 1);
        // One file is added per pass, so the attachments keep this array's order.
        for (String file : new String[] {"Report.pdf", "Notes.pdf"}) {
            main.findViewById(R.id.fax_out_add_files_button).performClick();
            FaxOutSelectSourceActivity source = startedForResult(main, FaxOutSelectSourceActivity.class);
            source.findViewById(R.id.fax_out_select_source_dropbox).performClick();
            CloudStorageExplorerActivity explorer = startedForResult(source, CloudStorageExplorerActivity.class);
            ListView files = (ListView) explorer.findViewById(R.id.cloud_storage_explorer_listview);
            tapRow(files, "Docs");
            tapRow(files, file);
            // The loading screen downloads the chosen file and returns to the explorer, which in
            // turn returns to the source chooser.
            returnResult(startedForResult(explorer, CloudStorageFileLoadingActivity.class), explorer);
            returnResult(explorer, source);
            // The chosen file reaches the running main screen as a new intent with
            // ACTION_OPEN_FRAGMENT, delivered to it through the session.
            session.newIntentToMain(AppSession.waitForIntent(IxleVanMain.ACTION_OPEN_FRAGMENT));
        }
        ListView attachments = (ListView) main.findViewById(R.id.fax_out_documents_listview);
        waitUntil("the attachments", () -> attachments.getAdapter() != null && attachments.getAdapter().getCount() == 2);
        assertEquals(Arrays.asList("Report.pdf", "Notes.pdf"), AppSession.texts(attachments, R.id.fax_out_document_name_view));
        // The top-right button asks for confirmation in a dialog, and its positive button sends
        // the fax.
        main.findViewById(R.id.btnTopRight).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("the fax on the server", () -> sentFax() != null);
        assertEquals("+16505550123", sentFax().getAsJsonArray("to").get(0).getAsJsonObject().get("phoneNumber").getAsString());
        // fileNames lists a cover page first, then the attachments in the order they were added.
        assertEquals("[\"cover.pdf\",\"Report.pdf\",\"Notes.pdf\"]", sentFax().get("fileNames").toString());
        assertEquals(6, sentFax().get("faxPageCount").getAsInt());

        // Back in the settings' list: the account's row unlinks it.
        tapRow(list, name);
        // With an account linked, the same row now starts the unlink screen instead of the link
        // screen.
        SettingsCloudStorageUnlinkAccountActivity unlink = startedForResult(storages, SettingsCloudStorageUnlinkAccountActivity.class);
        unlink.findViewById(R.id.cloud_storage_settings_unlink_account_item).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        returnResult(unlink, storages);
        // The storage manager is read directly, so the unlink is checked beyond the list's
        // display.
        assertFalse(CloudStorageManager.getInstance().getStorage(CloudStorage.Type.Dropbox).hasLinkedAccounts());
        // The label is hidden again once no account is linked.
        assertEquals("the row links again", View.GONE, row(list, name).findViewById(R.id.settings_cloud_storage_item_label).getVisibility());
    }
}
