/*
 * Default callbacks for the outcome of an asynchronous command: local success, local failure with
 * a message, and the remote SIP response code, each only writing verbose log lines.
 */
package com.ixlevan.wtl.service.command;

import com.ixlevan.wtl.client.Logger;

abstract class AbstractAsyncCommandResult {

    public void onLocalSuccess() {
        Logger.v("onLocalSuccess start");
        Logger.v("AbstractAsyncCommandResult result success");
        Logger.v("onLocalSuccess stop");
    }

    public void onLocalFailed(String errorMessage) {
        Logger.v("onLocalFailed start");
        Logger.v(String.format("AbstractAsyncCommandResult result failed: %s", errorMessage));
        Logger.v("onLocalFailed stop");
    }

    public void onRemoteResult(int sipResponseCode) {
        Logger.v("onRemoteResult start");
        // Only 200 counts as SUCCESS; any other code, such as 180 or 404, is logged as FAILURE.
        String result = sipResponseCode == 200 ? "SUCCESS" : "FAILURE";
        Logger.v(String.format("AbstractAsyncCommandResult remote sip response: %d %s", sipResponseCode, result));
        Logger.v("onRemoteResult stop");
    }
}
