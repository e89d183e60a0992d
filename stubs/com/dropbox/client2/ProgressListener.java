// Stand-in for the Dropbox client's download progress callback (not served; see README, stubs/).
package com.dropbox.client2;

public abstract class ProgressListener {
    /** Milliseconds between two onProgress calls. */
    public long progressInterval() {
        return 500;
    }

    public abstract void onProgress(long bytes, long total);
}
