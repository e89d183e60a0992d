package com.lorsatec.android.cloud.storage.dropbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Pair;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;
import com.lorsatec.android.cloud.storage.CloudAccount;
import com.lorsatec.android.cloud.storage.CloudFile;
import com.lorsatec.android.cloud.storage.CloudStorage;
import com.lorsatec.android.cloud.storage.CloudStorageManager;
import com.lorsatec.android.cloud.storage.CloudStorageResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Cloud storage: a Dropbox account is linked, its folders are browsed, a file is downloaded to attach, and it is unlinked. */
@RunWith(RobolectricTestRunner.class)
public class DropboxBrowsingTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private CloudStorageResult mResult;
    private List<CloudFile> mListing;

    @Before
    public void setUp() throws Exception {
        File root = tmp.newFolder("cloud");
        new File(root, "Docs").mkdir();
        Files.write(new File(root, "Docs/Report.PDF").toPath(), "%PDF-1.4 report".getBytes(StandardCharsets.ISO_8859_1));
        Files.write(new File(root, "notes.txt").toPath(), "notes".getBytes(StandardCharsets.ISO_8859_1));
        System.setProperty(DropboxAPI.ROOT_PROPERTY, root.getPath());
        CloudStorageManager.getInstance().activate(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        CloudStorageManager.getInstance().deactivate();
        System.clearProperty(DropboxAPI.ROOT_PROPERTY);
    }

    private void waitFor(boolean[] done) throws InterruptedException {
        for (int i = 0; i < 500 && !done[0]; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("no answer", done[0]);
    }

    private List<CloudFile> list(CloudAccount account, CloudFile folder) throws InterruptedException {
        final boolean[] done = {false};
        account.getTree(folder, new CloudFile.GetTreeListener() {
            public void onGetTree(CloudAccount a, CloudStorageResult result, CloudFile f, List<CloudFile> listing) {
                mResult = result;
                mListing = listing == null ? null : new ArrayList<CloudFile>(listing);
                done[0] = true;
            }
            public void onRecoverableAuthErrorViaDialog(CloudAccount a, CloudFile f, Exception err) { }
            public void onRecoverableAuthErrorViaActivity(CloudAccount a, CloudFile f, Exception err) { }
        });
        waitFor(done);
        return mListing;
    }

    @Test
    public void linkedAccountBrowsesDownloadsAndUnlinks() throws Exception {
        DropboxCloudStorage storage = (DropboxCloudStorage) CloudStorageManager.getInstance().getStorage(CloudStorage.Type.Dropbox);
        AndroidAuthSession session = new AndroidAuthSession(new AppKeyPair("key", "secret"), Session.AccessType.DROPBOX);
        session.startAuthentication(RuntimeEnvironment.getApplication());
        session.finishAuthentication();
        DropboxAPI<AndroidAuthSession> api = new DropboxAPI<AndroidAuthSession>(session);
        Pair<CloudStorageResult, CloudAccount.ID> linked = storage.onAccountLink(CloudStorageResult.OK, api, api.accountInfo());
        assertEquals(CloudStorageResult.OK, linked.first);
        CloudAccount account = linked.second.getAccount();
        assertNotNull(account);

        List<CloudFile> top = list(account, null);
        assertEquals(CloudStorageResult.OK, mResult);
        assertEquals(2, top.size());
        CloudFile docs = top.get(0);
        assertTrue(docs.isFolder());
        assertEquals("notes.txt", top.get(1).getName());
        assertEquals("txt", top.get(1).getExtension());

        List<CloudFile> inDocs = list(account, docs);
        CloudFile report = inDocs.get(0);
        assertEquals("pdf", report.getExtension());
        assertEquals(15, report.getSize());

        final File dest = tmp.newFile("attachment.pdf");
        final boolean[] done = {false};
        final CloudStorageResult[] downloaded = {null};
        report.download(dest, new CloudFile.DownloadListener() {
            public void onDownload(CloudFile f, File d, CloudStorageResult result) { downloaded[0] = result; done[0] = true; }
            public void onProgress(CloudFile f, File d, int percent) { }
            public void onRecoverableAuthErrorViaDialog(CloudFile f, File d, Exception err) { }
            public void onRecoverableAuthErrorViaActivity(CloudFile f, File d, Exception err) { }
        });
        waitFor(done);
        assertEquals(CloudStorageResult.OK, downloaded[0]);
        assertEquals("%PDF-1.4 report", new String(Files.readAllBytes(dest.toPath()), StandardCharsets.ISO_8859_1));

        assertEquals(CloudStorageResult.OK, account.unlink(null));
        assertFalse(storage.hasLinkedAccounts());
        list(account, null);
        assertEquals(CloudStorageResult.NOT_LINKED, mResult);
    }
}
