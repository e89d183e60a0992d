// Plain stand-in for the Radaee PDF library's file stream (a renderer; not served; see README,
// stubs/): it only remembers which file is open.
package com.radaee.util;

import java.io.File;

public class PDFFileStream {
    private File mFile;

    public boolean open(String path) {
        mFile = path == null ? null : new File(path);
        // True when the file can be read; no stream is opened in this stub.
        return mFile != null && mFile.canRead();
    }

    public void close() {
        mFile = null;
    }

    public File getFile() {
        return mFile;
    }
}
