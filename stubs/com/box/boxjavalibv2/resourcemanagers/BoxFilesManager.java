// Part of the small working replacement for the Box client (not served; see README, stubs/):
// reads and copies files of the local storage folder.
package com.box.boxjavalibv2.resourcemanagers;

import com.box.boxjavalibv2.dao.BoxFile;
import com.box.boxjavalibv2.exceptions.AuthFatalFailureException;
import com.box.boxjavalibv2.exceptions.BoxServerException;
import com.box.boxjavalibv2.interfaces.IFileTransferListener;
import com.box.boxjavalibv2.requests.requestobjects.BoxDefaultRequestObject;
import com.box.boxjavalibv2.utils.ISO8601DateParser;
import com.box.restclientv2.exceptions.BoxRestException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

public class BoxFilesManager {
    private final LocalBoxFolder mFolder;

    public BoxFilesManager(LocalBoxFolder folder) {
        mFolder = folder;
    }

    /**
     * This stub builds the file from the local folder and ignores request, where the Box client
     * fetches the file's information from the Box server.
     */
    public BoxFile getFile(String fileId, BoxDefaultRequestObject request)
            throws BoxRestException, BoxServerException, AuthFatalFailureException {
        File file = file(fileId);
        return new BoxFile(fileId, file.getName(), (double) file.length(),
                ISO8601DateParser.toString(new Date(file.lastModified())));
    }

    /** Copies the file, telling the listener the bytes copied so far; an interrupt cancels. */
    public void downloadFile(String fileId, File destination, IFileTransferListener listener,
            BoxDefaultRequestObject request) throws BoxRestException, BoxServerException, AuthFatalFailureException {
        // The bytes are copied from the local folder and request is ignored, where the Box client
        // downloads the file from the Box server.
        File file = file(fileId);
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(file);
            out = new FileOutputStream(destination);
            byte[] buffer = new byte[8192];
            long done = 0;
            int n;
            while ((n = in.read(buffer)) > 0) {
                if (Thread.currentThread().isInterrupted()) {
                    listener.onCanceled();
                    return;
                }
                out.write(buffer, 0, n);
                done += n;
                listener.onProgress(done);
            }
            out.close();
            out = null;
            listener.onComplete(true);
        } catch (IOException e) {
            listener.onIOException(e);
        } finally {
            close(in);
            close(out);
        }
    }

    private File file(String fileId) throws BoxRestException, BoxServerException, AuthFatalFailureException {
        File file = mFolder.find(fileId);
        if (file.isDirectory()) {
            throw new BoxServerException("not a file: " + fileId, 404);
        }
        return file;
    }

    private static void close(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }
}
