/*
 * Runs the whole encryption path after sign-in. A known attachment file is written, the settings
 * toggle opens the start screen, and its button opens the progress screen. The test waits until
 * that screen reports done, then checks the settings flags and that the attachment no longer holds
 * its plain bytes. The same settings screen then copies the database, and the copy's file names
 * must match those of the app's files folder.
 */
package com.ixlevan.android.encryption;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.ixlevan.android.host.AppSession;
import com.ixlevan.android.settings.ConfigEncryptionActivity;
import com.ringcentralapp.android.R;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Encrypting the local data after sign-in: the settings' toggle, the start screen, the progress screen, the database copy. */
@RunWith(RobolectricTestRunner.class)
public class EncryptionJobTest {
    @Rule
    public final AppSession session = new AppSession();

    @Test
    public void encryptsDatabaseAndFilesWithANewKey() throws Exception {
        // The device's free storage, which the start screen checks.
        AppSession.mountExternalStorage();
        session.signIn();
        // mkdirs creates the attachment folder, which may not exist yet, so the write below does
        // not fail.
        File attachment = new File(com.ixlevan.android.utils.FileUtils.getAttachmentPath(session.main()), "vm.wav");
        attachment.getParentFile().mkdirs();
        Files.write(attachment.toPath(), "voicemail".getBytes("UTF-8"));

        // setup() takes the activity through create, start and resume, so its views can be clicked
        // at once.
        ConfigEncryptionActivity config = Robolectric.buildActivity(ConfigEncryptionActivity.class).setup().get();
        config.findViewById(R.id.config_screen_encryption).findViewById(R.id.toggle).performClick();
        final EncryptionStartActivity start = session.waitForStarted(EncryptionStartActivity.class);
        AppSession.waitUntil("the start button", () -> start.findViewById(R.id.btnStart).isEnabled());
        start.findViewById(R.id.btnStart).performClick();

        final EncryptionProgressActivity progress = session.waitForStarted(EncryptionProgressActivity.class);
        final String done = start.getString(R.string.encryption_done);
        // contentEquals compares against the view's CharSequence, which need not be a String.
        AppSession.waitUntil("the migration", () -> done.contentEquals(
                ((TextView) progress.findViewById(R.id.txtPercentage)).getText()));

        assertTrue(CurrentUserSettings.getSettings().isEncrypted());
        assertFalse(GeneralSettings.getSettings().getMigrationInProgress());
        assertFalse(Arrays.equals("voicemail".getBytes("UTF-8"), Files.readAllBytes(attachment.toPath())));

        // The copy of the database stays in the app's own folder of the external storage.
        config.findViewById(R.id.config_screen_copy_database_to_sd_card).performClick();
        File copy = new File(config.getExternalFilesDir(null), "internalStorage");
        // Sets ignore the order that list() returns. A missing copy becomes an empty set, so the
        // check fails on the names rather than on a null array.
        assertEquals(new TreeSet<>(Arrays.asList(config.getFilesDir().list())),
                new TreeSet<>(Arrays.asList(copy.exists() ? copy.list() : new String[0])));
    }
}
