// Small working replacement for the Dropbox client's API (not served; see README, stubs/): the
// account's files are those of a folder of this machine, named by the system property
// "cloud.storage.root"; listing and download read that folder. Sign-in is the plain stand-in
// AndroidAuthSession.
package com.dropbox.client2;

import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxPartialFileException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.dropbox.client2.session.Session;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DropboxAPI<SESS_T extends Session> {
    public static final String ROOT_PROPERTY = "cloud.storage.root";

    public static class Account {
        public long uid;
        public String displayName;
    }

    public static class Entry {
        public boolean isDir;
        public String path;
        public long bytes;
        public String mimeType;
        public String modified;
        public List<Entry> contents;
    }

    private final SESS_T mSession;

    public DropboxAPI(SESS_T session) {
        mSession = session;
    }

    public SESS_T getSession() {
        return mSession;
    }

    /**
     * uid and displayName come from the storage folder here, not from the Dropbox account, and the
     * Dropbox client's other account fields are absent.
     */
    public Account accountInfo() throws DropboxException {
        File root = root();
        Account account = new Account();
        account.uid = root.getAbsolutePath().hashCode() & 0x7fffffffL;
        account.displayName = root.getName();
        return account;
    }

    /**
     * hash and rev are ignored here, and a folder with more than fileLimit children is cut short;
     * the Dropbox client sends both to the server, which answers 304 for an unchanged hash and 406
     * when fileLimit is exceeded.
     */
    public Entry metadata(String path, int fileLimit, String hash, boolean list, String rev)
            throws DropboxException {
        File file = resolve(path);
        Entry entry = entry(file, path);
        if (list && file.isDirectory()) {
            File[] children = file.listFiles();
            if (children == null) {
                throw new DropboxIOException("cannot read " + path);
            }
            Arrays.sort(children);
            entry.contents = new ArrayList<Entry>();
            String prefix = path.endsWith("/") ? path : path + "/";
            for (File child : children) {
                if (entry.contents.size() >= fileLimit) {
                    break;
                }
                entry.contents.add(entry(child, prefix + child.getName()));
            }
        }
        return entry;
    }

    /**
     * Returns nothing in this stub, while the Dropbox client's getFile returns a DropboxFileInfo;
     * rev is ignored and the bytes come from the local folder.
     */
    public void getFile(String path, String rev, OutputStream os, ProgressListener listener)
            throws DropboxException {
        File file = resolve(path);
        if (file.isDirectory()) {
            throw new DropboxServerException(DropboxServerException._404_NOT_FOUND, path + " is a folder");
        }
        long total = file.length();
        long done = 0;
        long lastReport = 0;
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                try {
                    os.write(buffer, 0, n);
                } catch (IOException e) {
                    throw new DropboxPartialFileException(done + " of " + total + " bytes");
                }
                done += n;
                long now = System.currentTimeMillis();
                if (listener != null && now - lastReport >= listener.progressInterval()) {
                    lastReport = now;
                    listener.onProgress(done, total);
                }
            }
            os.flush();
            if (listener != null) {
                listener.onProgress(done, total);
            }
        } catch (IOException e) {
            throw new DropboxIOException(e.toString());
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private File root() throws DropboxException {
        if (mSession == null || !mSession.isLinked()) {
            throw new DropboxUnlinkedException("session is not linked");
        }
        String root = System.getProperty(ROOT_PROPERTY);
        if (root == null || !new File(root).isDirectory()) {
            throw new DropboxIOException("no storage folder (" + ROOT_PROPERTY + "=" + root + ")");
        }
        return new File(root);
    }

    private File resolve(String path) throws DropboxException {
        File root = root();
        if (path == null || !path.startsWith("/") || Arrays.asList(path.split("/")).contains("..")) {
            throw new DropboxServerException(400, "bad path " + path);
        }
        File file = new File(root, path.substring(1));
        if (!file.exists()) {
            throw new DropboxServerException(DropboxServerException._404_NOT_FOUND, path);
        }
        return file;
    }

    private static Entry entry(File file, String path) {
        Entry entry = new Entry();
        entry.path = path;
        entry.isDir = file.isDirectory();
        if (!entry.isDir) {
            entry.bytes = file.length();
            entry.mimeType = URLConnection.getFileNameMap().getContentTypeFor(file.getName());
        }
        entry.modified = new SimpleDateFormat(RESTUtility.DATE_FORMAT, Locale.US).format(new Date(file.lastModified()));
        return entry;
    }
}
