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
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dropbox.client2.DropboxAPI;
import com.ixlevan.android.IxleVanMain;
import com.ixlevan.android.cloud.storage.ui.dropbox.DropboxCloudStorageLinkActivity;
import com.ixlevan.android.faxout.FaxOutSelectSourceActivity;
import com.ixlevan.android.host.AppSession;
import com.ixlevan.android.profile.MeScreenActivity;
import com.ixlevan.android.settings.Settings;
import com.ixlevan.android.settings.SettingsCloudStorageListActivity;
import com.ixlevan.android.settings.SettingsCloudStorageUnlinkAccountActivity;
import com.ixlevan.android.settings.SettingsLauncher;
import com.lorsatec.android.cloud.storage.CloudStorage;
import com.lorsatec.android.cloud.storage.CloudStorageManager;
import com.ringcentralapp.android.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Cloud storage: settings link a Dropbox account, the fax screen browses it and attaches a downloaded file, settings unlink it. */
@RunWith(RobolectricTestRunner.class)
public class CloudStorageJobTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    @Rule
    public final AppSession session = new AppSession();

    @After
    public void tearDown() {
        System.clearProperty(DropboxAPI.ROOT_PROPERTY);
    }

    /** The row of a list whose title (of a storage or of a file) shows the text, or null. */
    private static View row(ListView list, String text) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView title = (TextView) row.findViewById(R.id.settings_cloud_storage_item_title);
            title = title != null ? title : (TextView) row.findViewById(R.id.cloud_storage_explorer_item_title);
            if (text.contentEquals(title.getText())) {
                return row;
            }
        }
        return null;
    }

    /** Waits until the list shows the row, then taps it. */
    private static void tapRow(ListView list, String text) {
        waitUntil("the row " + text, () -> row(list, text) != null);
        row(list, text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the screen that another started for a result, as Android would. */
    private static <T extends Activity> T startedForResult(Activity from, Class<T> type) {
        waitUntil("the start of " + type.getSimpleName(), () -> shadowOf(from).peekNextStartedActivityForResult() != null);
        Intent started = shadowOf(from).peekNextStartedActivityForResult().intent;
        assertEquals(type.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(type, started).setup().get();
    }

    /** Waits until the screen finishes and hands its result to the one that started it. */
    private static void returnResult(Activity screen, Activity to) {
        waitUntil(screen.getClass().getSimpleName() + " finishing", screen::isFinishing);
        shadowOf(to).receiveResult(shadowOf(to).getNextStartedActivityForResult().intent,
                shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void accountLinkedInSettingsGivesAFaxItsFileAndIsUnlinked() throws Exception {
        File root = tmp.newFolder("cloud");
        new File(root, "Docs").mkdir();
        Files.write(new File(root, "Docs/Report.pdf").toPath(), "%PDF-1.4 report".getBytes(StandardCharsets.ISO_8859_1));
        System.setProperty(DropboxAPI.ROOT_PROPERTY, root.getPath());
        AppSession.mountExternalStorage();
        // The phone has a browser, where the Dropbox sign-in would run (its stand-in approves at once).
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.android.browser";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.dropbox.com")), browser);
        IxleVanMain main = session.signIn();

        SettingsLauncher.launch(main, "Messages");
        MeScreenActivity me = session.waitForStarted(MeScreenActivity.class);
        me.findViewById(R.id.item_general).performClick();
        Settings settings = session.waitForStarted(Settings.class);
        settings.findViewById(R.id.settings_cloud_storage).performClick();
        SettingsCloudStorageListActivity storages = session.waitForStarted(SettingsCloudStorageListActivity.class);
        ListView list = (ListView) storages.findViewById(R.id.cloud_storage_settings_listview);
        String name = storages.getString(R.string.cloud_storage_dropbox_display_name);
        tapRow(list, name);
        returnResult(startedForResult(storages, DropboxCloudStorageLinkActivity.class), storages);
        TextView label = (TextView) row(list, name).findViewById(R.id.settings_cloud_storage_item_label);
        assertEquals("the account's row", "cloud", label.getText().toString());

        // The main screen's fax adds a file from Dropbox: browses to Docs, takes Report.pdf, which is downloaded.
        Fragment fax = session.openSection(IxleVanMain.MainActivities.Fax);
        fax.getView().findViewById(R.id.fax_out_add_files_button).performClick();
        FaxOutSelectSourceActivity source = startedForResult(main, FaxOutSelectSourceActivity.class);
        source.findViewById(R.id.fax_out_select_source_dropbox).performClick();
        CloudStorageExplorerActivity explorer = startedForResult(source, CloudStorageExplorerActivity.class);
        ListView files = (ListView) explorer.findViewById(R.id.cloud_storage_explorer_listview);
        tapRow(files, "Docs");
        tapRow(files, "Report.pdf");
        returnResult(startedForResult(explorer, CloudStorageFileLoadingActivity.class), explorer);
        returnResult(explorer, source);
        IxleVanMain withFile = session.waitForStarted(IxleVanMain.class);
        ListView attachments = (ListView) withFile.findViewById(R.id.fax_out_documents_listview);
        waitUntil("the attachment", () -> attachments.getAdapter() != null && attachments.getAdapter().getCount() == 1);
        assertEquals("Report.pdf", ((TextView) attachments.getAdapter().getView(0, null, attachments)
                .findViewById(R.id.fax_out_document_name_view)).getText().toString());

        // Back in the settings' list: the account's row unlinks it.
        tapRow(list, name);
        SettingsCloudStorageUnlinkAccountActivity unlink = startedForResult(storages, SettingsCloudStorageUnlinkAccountActivity.class);
        unlink.findViewById(R.id.cloud_storage_settings_unlink_account_item).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        returnResult(unlink, storages);
        assertFalse(CloudStorageManager.getInstance().getStorage(CloudStorage.Type.Dropbox).hasLinkedAccounts());
        assertEquals("the row links again", View.GONE, row(list, name).findViewById(R.id.settings_cloud_storage_item_label).getVisibility());
    }
}
