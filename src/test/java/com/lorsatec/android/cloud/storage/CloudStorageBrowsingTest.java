/*
 * Builds a small folder tree in a temporary directory, points LocalBoxFolder.ROOT_PROPERTY at it
 * and activates CloudStorageManager, so the Box and Dropbox storages list and download from that
 * tree. Listings and downloads answer through listeners, so list and waitFor block by idling the
 * main looper until a listener sets its done flag, and list also records the result in mResult and
 * mListing. browseDownloadUnlink takes one linked account through the top-level listing, a
 * subfolder, a download and an unlink. The Box tests link through BoxAndroidClient and the Dropbox
 * test through DropboxAPI.
 */
package com.lorsatec.android.cloud.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.box.boxandroidlibv2.BoxAndroidClient;
import com.box.boxandroidlibv2.dao.BoxAndroidUser;
import com.box.boxjavalibv2.dao.BoxOAuthToken;
import com.box.boxjavalibv2.resourcemanagers.LocalBoxFolder;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;
import com.lorsatec.android.cloud.storage.box.BoxCloudStorage;
import com.lorsatec.android.cloud.storage.dropbox.DropboxCloudStorage;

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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Cloud storage: a linked Box account's folders are browsed, a file is downloaded to attach, and the
 * account is unlinked, after which it lists nothing. The storages serve the folder that
 * cloud.storage.root names (stubs/). Dropbox takes the same path through the screens: CloudStorageJobTest.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudStorageBrowsingTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set by the latest listing's listener. mListing is a copy, or null when the listener got no
     * list.
     */
    private CloudStorageResult mResult;
    private List<CloudFile> mListing;

    @Before
    public void setUp() throws Exception {
        File root = tmp.newFolder("cloud");
        new File(root, "Docs").mkdir();
        // ISO-8859-1 gives one byte per character, so the 15 characters of this text make 15
        // bytes, the size asserted later.
        Files.write(new File(root, "Docs/Report.PDF").toPath(), "%PDF-1.4 report".getBytes(StandardCharsets.ISO_8859_1));
        Files.write(new File(root, "notes.txt").toPath(), "notes".getBytes(StandardCharsets.ISO_8859_1));
        // Both storages serve the folder this property names. tearDown clears it.
        System.setProperty(LocalBoxFolder.ROOT_PROPERTY, root.getPath());
        CloudStorageManager.getInstance().activate(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // Deactivating and clearing the property lets the next test start from its own tree.
        CloudStorageManager.getInstance().deactivate();
        System.clearProperty(LocalBoxFolder.ROOT_PROPERTY);
    }

    private static void waitFor(boolean[] done) throws InterruptedException {
        // Polls up to 500 times at 10 ms, about five seconds, idling the main looper so callbacks
        // posted there run.
        for (int i = 0; i < 500 && !done[0]; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails if the listener never fired.
        assertTrue("no answer", done[0]);
    }

    private List<CloudFile> list(CloudAccount account, CloudFile folder) throws InterruptedException {
        final boolean[] done = {false};
        account.getTree(folder, new CloudFile.GetTreeListener() {
            public void onGetTree(CloudAccount a, CloudStorageResult result, CloudFile f, List<CloudFile> listing) {
                mResult = result;
                // A copy keeps the listing as it was when the callback ran.
                mListing = listing == null ? null : new ArrayList<CloudFile>(listing);
                done[0] = true;
            }
            // Auth errors are not expected here; one would leave done false and make waitFor fail.
            public void onRecoverableAuthErrorViaDialog(CloudAccount a, CloudFile f, Exception err) { }
            public void onRecoverableAuthErrorViaActivity(CloudAccount a, CloudFile f, Exception err) { }
        });
        waitFor(done);
        return mListing;
    }

    private static CloudFile named(List<CloudFile> files, String name) {
        for (CloudFile f : files) {
            if (name.equals(f.getName())) {
                return f;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    /** Browses to Docs/Report.PDF, downloads it and unlinks the account. */
    private void browseDownloadUnlink(CloudStorage storage, CloudAccount account) throws Exception {
        // A null folder lists the account's top level.
        List<CloudFile> top = list(account, null);
        assertEquals(CloudStorageResult.OK, mResult);
        // Only Docs and notes.txt were created at the top.
        assertEquals(2, top.size());
        assertTrue(named(top, "Docs").isFolder());
        assertEquals("txt", named(top, "notes.txt").getExtension());

        CloudFile report = named(list(account, named(top, "Docs")), "Report.PDF");
        // Extensions come back in lower case: Report.PDF gives pdf.
        assertEquals("pdf", report.getExtension());
        // 15 is the byte length of the text setUp wrote.
        assertEquals(15, report.getSize());

        // A new empty file, so its content can only come from the download.
        File dest = tmp.newFile("attachment.pdf");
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

        final boolean[] unlinked = {false};
        CloudStorageResult unlinking = account.unlink(new CloudAccount.UnlinkListener() {
            public void onUnlink(CloudAccount a, CloudStorageResult result) { unlinked[0] = true; }
        });
        // unlink either finishes at once or returns IN_PROGRESS and answers through the listener;
        // only the latter needs a wait.
        if (unlinking == CloudStorageResult.IN_PROGRESS) {
            waitFor(unlinked);
        }
        assertFalse(storage.hasLinkedAccounts());
        // After unlinking, a listing still answers, but with NOT_LINKED.
        list(account, null);
        assertEquals(CloudStorageResult.NOT_LINKED, mResult);
    }

    private CloudAccount linkBox(BoxCloudStorage storage) throws Exception {
        Map<String, Object> token = new HashMap<String, Object>();
        token.put("access_token", "token");
        BoxAndroidClient client = new BoxAndroidClient("id", "secret", null, null);
        // The token holds only an access token.
        client.authenticate(new BoxOAuthToken(token));
        BoxAndroidUser user = client.getUsersManager().getCurrentUser(null);
        // onAccountLink returns a pair whose second part gives the linked account.
        return storage.onAccountLink(CloudStorageResult.OK, client.getAuthData(), user, user.getStatus())
                .second.getAccount();
    }

    @Test
    public void boxAccountBrowsesDownloadsAndUnlinks() throws Exception {
        BoxCloudStorage storage = (BoxCloudStorage) CloudStorageManager.getInstance().getStorage(CloudStorage.Type.Box);
        browseDownloadUnlink(storage, linkBox(storage));
    }

    /** Box sends a folder 1000 items a page; a folder of 1001 lists all of them, the last page's one too. */
    @Test
    public void boxFolderOfMoreThanOnePageListsEveryItem() throws Exception {
        BoxCloudStorage storage = (BoxCloudStorage) CloudStorageManager.getInstance().getStorage(CloudStorage.Type.Box);
        CloudAccount account = linkBox(storage);
        File big = new File(System.getProperty(LocalBoxFolder.ROOT_PROPERTY), "Big");
        big.mkdir();
        for (int i = 0; i < 1001; i++) {
            // %04d pads to four digits, so name order matches number order and index 1000 holds
            // f1000.txt.
            new File(big, String.format("f%04d.txt", i)).createNewFile();
        }

        List<CloudFile> files = list(account, named(list(account, null), "Big"));
        assertEquals(CloudStorageResult.OK, mResult);
        assertEquals(1001, files.size());
        assertEquals("f1000.txt", files.get(1000).getName());
    }

    @Test
    public void dropboxFileIsListedByItsWholeName() throws Exception {
        // The space and # in this name must come through the listing unchanged.
        Files.write(new File(System.getProperty(LocalBoxFolder.ROOT_PROPERTY), "Docs/Minutes #2.txt").toPath(),
                "minutes".getBytes(StandardCharsets.ISO_8859_1));
        DropboxCloudStorage storage = (DropboxCloudStorage) CloudStorageManager.getInstance().getStorage(CloudStorage.Type.Dropbox);
        // Built from fixed key and token pairs. Its accountInfo supplies the account data that
        // onAccountLink takes.
        DropboxAPI<AndroidAuthSession> api = new DropboxAPI<AndroidAuthSession>(new AndroidAuthSession(
                new AppKeyPair("key", "secret"), Session.AccessType.DROPBOX, new AccessTokenPair("token", "secret")));
        CloudAccount account = storage.onAccountLink(CloudStorageResult.OK, api, api.accountInfo()).second.getAccount();

        CloudFile minutes = named(list(account, named(list(account, null), "Docs")), "Minutes #2.txt");
        assertEquals(CloudStorageResult.OK, mResult);
        assertEquals("txt", minutes.getExtension());
    }
}
