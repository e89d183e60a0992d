// Stand-in for the Box client's download callback (not served; see README, stubs/).
package com.box.boxjavalibv2.interfaces;

import java.io.IOException;

public interface IFileTransferListener {
    void onComplete(boolean status);

    void onCanceled();

    void onProgress(long totalDownloaded);

    void onIOException(IOException e);
}
