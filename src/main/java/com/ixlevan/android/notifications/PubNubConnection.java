/*
 * Manages one PubNub subscription that feeds notifications into the app's CommandExecuter handler.
 * The public subscribe(Message) unpacks a PlfSubscriptionInfo, then builds the Pubnub client once
 * (retry settings, persisted UUID), clears old channels and subscribes mChannel with a fresh
 * SubsrcribeCallBack. Library callbacks are reposted to the CommandExecuter handler when it
 * exists. There the private on* methods hold the CPU through NotificationManager.acquireCPU,
 * update mState, forward messages as handler message 35, and start or stop polling through handler
 * message 22. error() maps PubnubError codes to enabling polling, in several cases only when
 * NetworkUtils.isRCAvaliable is true. disconnectAndResubscribe, unsubscribeAll, printfChannels and
 * onSyncTime do nothing until subscribe has created the client, and nothing again after shutdown.
 */
package com.ixlevan.android.notifications;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import com.pubnub.api.Callback;
import com.pubnub.api.Pubnub;
import com.pubnub.api.PubnubError;
import com.lorsatec.android.restapi.notification.PlfSubscriptionInfo;
import com.ixlevan.android.utils.NetworkUtils;

/**
 * The on* handlers and error() are only invoked from Runnables posted to the CommandExecuter
 * handler, so they run on that handler's thread and read or write mState and mChannel there.
 */
public class PubNubConnection {

    /**
     * Created lazily by the first subscribe and reset to null by shutdown. Several methods copy it
     * into a local and skip their work while it is null.
     */
    private Pubnub mPubnub;
    /**
     * The channel currently wanted. The connect, disconnect, fail and reconnect handlers ignore
     * events for any other channel, and onChannelConnect unsubscribes every other channel. Message
     * delivery does not filter on it.
     */
    private String mChannel;
    /**
     * Used for the private SharedPreferences that hold the UUID and for the NetworkUtils state and
     * availability checks.
     */
    private Context mContext;
    /**
     * Passed to setRetryInterval and setMaxRetries. Together with the next constant, the client
     * retries up to 5 times, 5 * 1000 ms apart, before it reports an error.
     */
    private final int PUBNUB_SUBSRIBE_RETRY_INTERVAL = 5 * 1000;
    private final int PUBNUB_SUBSRIBE_RETRY_TIME = 5;               // retry 5 times if error happened.
    /**
     * Evaluates to 310000 and is handed to setSubscribeTimeout when the client is first built.
     */
    private final int PUBNUB_SUBSRIBE_TIMEOUT = 310 * 1000;
    /**
     * Replaced on every subscribe, so onDecryptChanged only reaches the latest callback. It stays
     * null until a subscribe gets past client setup.
     */
    private SubsrcribeCallBack mCallback = null;

    /**
     * Carrier for one received message plus the encryption flag, key and algorithm attached when
     * it was forwarded. It has no setters and travels as the obj of handler message 35.
     */
    public class PubNubNotification {
        private String _channel;
        private boolean _isEncrypted;
        private String _decryptKey;
        private String _decryptAlgorithm;
        private Object _message;

        public PubNubNotification(String channel, boolean isEncrypted, String decryptKey, String decryptAlgorithm, Object message) {
            _channel = channel;
            _isEncrypted = isEncrypted;
            _decryptKey = decryptKey;
            _decryptAlgorithm = decryptAlgorithm;
            _message = message;
        }

        public String getChannel() {
            return _channel;
        }

        public boolean isEncrypted() {
            return _isEncrypted;
        }

        public String getDecriptKey() {
            return _decryptKey;
        }

        public String getDecriptAlgorithm() {
            return _decryptAlgorithm;
        }

        public Object getMessage() {
            return _message;
        }

    }

    /**
     * Bridges Pubnub callbacks onto the CommandExecuter handler. The encryption fields are read
     * when the posted Runnable runs, not when the library delivered the message.
     */
    private class SubsrcribeCallBack extends Callback {
        private boolean _isEncrypted;
        private String _decryptKey;
        private String _decryptAlgorithm;

        /**
         * init with encryption info.
         *
         * @param isEncrypted
         * @param decryptKey
         * @param decryptAlgorithm
         */
        public SubsrcribeCallBack(boolean isEncrypted, String decryptKey, String decryptAlgorithm) {
            _isEncrypted = isEncrypted;
            _decryptKey = decryptKey;
            _decryptAlgorithm = decryptAlgorithm;
        }

        /**
         * set encryption info.
         *
         * @param isEncrypted
         * @param decryptKey
         * @param decryptAlgorithm
         */
        public void setParseAlgorithm(boolean isEncrypted, String decryptKey, String decryptAlgorithm) {
            // Reached through onDecryptChanged. New values also apply to successCallback Runnables
            // already posted but not yet run, because they read these fields at run time.
            _isEncrypted = isEncrypted;
            _decryptKey = decryptKey;
            _decryptAlgorithm = decryptAlgorithm;
        }

        @Override
        public void connectCallback(final String channel, final Object message) {
            try {
                // When CommandExecuter has no handler yet, the event is dropped. Any Throwable
                // while posting is swallowed, so nothing propagates back into the Pubnub library's
                // caller.
                Handler handler = CommandExecuter.getInstance().getHandler();
                if (null != handler) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            PubNubConnection.this.onChannelConnect(channel, message);
                        }
                    });
                }
            } catch (Throwable ignor) {
            }
        }

        @Override
        public void disconnectCallback(final String channel, final Object message) {
            try {
                Handler handler = CommandExecuter.getInstance().getHandler();
                if (null != handler) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            PubNubConnection.this.onChannelDisconnect(channel, message);
                        }
                    });
                }
            } catch (Throwable ignor) {
            }
        }

        @Override
        public void errorCallback(final String channel, final PubnubError error) {
            try {
                Handler handler = CommandExecuter.getInstance().getHandler();
                if (null != handler) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            PubNubConnection.this.onChannelFail(channel, error);
                        }
                    });
                }
            } catch (Throwable ignor) {
            }
        }

        @Override
        public void reconnectCallback(final String channel, final Object message) {
            try {
                Handler handler = CommandExecuter.getInstance().getHandler();
                if (null != handler) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            PubNubConnection.this.onChannelReconnect(channel, message);
                        }
                    });
                }
            } catch (Throwable ignor) {
            }
        }

        @Override
        public void successCallback(final String channel, final Object message) {
            try {
                Handler handler = CommandExecuter.getInstance().getHandler();
                if (null != handler) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The encryption settings are passed along with the raw message. This
                            // class never decrypts the payload, leaving that to whoever handles
                            // message 35.
                            PubNubConnection.this.onChannelMessage(channel, _isEncrypted, _decryptKey, _decryptAlgorithm, message);
                        }
                    });
                }
            } catch (Throwable ignor) {
            }
        }
    }

    /**
     * Callback for pubnub.time(). Each event only goes to PubNubLog.info, except an error on
     * mChannel, which goes through error() and may switch to polling.
     */
    private class TimeCallBack extends Callback {
        private long mElapsedTime = 0;

        TimeCallBack(long elapsedTime) {
            mElapsedTime = elapsedTime;
        }

        @Override
        public void connectCallback(String channel, Object message) {
            try {
                // Unlike SubsrcribeCallBack, the handler is not null-checked. A null handler
                // throws inside the try and the event is dropped by the catch.
                CommandExecuter.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        PubNubLog.info("[RC]PubNubConnection", "time : connectCallback");
                    }
                });
            } catch (Throwable ignor) {
            }
        }

        @Override
        public void disconnectCallback(String channel, Object message) {
            try {
                CommandExecuter.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        PubNubLog.info("[RC]PubNubConnection", "time : disconnectCallback");
                    }
                });
            } catch (Throwable ignor) {
            }
        }

        @Override
        public void errorCallback(final String channel, final PubnubError error) {
            try {
                CommandExecuter.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        PubNubLog.info("[RC]PubNubConnection", "time : errorCallback : " + error);
                        // A null channel, or an error for a channel other than the subscribed one,
                        // does nothing beyond the log call.
                        if (channel != null && channel.equals(mChannel)) {
                            PubNubConnection.this.error(error);
                        }
                    }
                });
            } catch (Throwable ignor) {
            }
        }

        @Override
        public void reconnectCallback(String channel, Object message) {
            try {
                CommandExecuter.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        PubNubLog.info("[RC]PubNubConnection", "time : reconnectCallback");
                    }
                });
            } catch (Throwable ignor) {
            }
        }

        @Override
        public void successCallback(String channel, Object message) {
            try {
                CommandExecuter.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        PubNubLog.info("[RC]PubNubConnection", "time:successCallback");
                    }
                });
            } catch (Throwable ignor) {
            }
        }

    }

    /**
     * subscribe sets 1 or 6. The on* handlers set 2, 3, 4 or 5 only for events on mChannel.
     */
    private int mState = 0;  //0:disconnectted;1:subscribing;2:connectted;3.diconnect;4:fail;5:rconnect;6.fault

    /**
     * Only stores the context. No client exists until subscribe runs.
     */
    public PubNubConnection(Context context) {
        mContext = context;
        mState = 0;
    }

    /**
     * pubnub subscribe handler.
     *
     * @param msg
     */
    public void subscribe(Message msg) {
        // Messages whose obj is null or not a PlfSubscriptionInfo are ignored. The info's address
        // becomes the channel name.
        if ((msg.obj != null) && (msg.obj instanceof PlfSubscriptionInfo)) {
            PlfSubscriptionInfo reqResponse = (PlfSubscriptionInfo) msg.obj;
            subscribe(reqResponse.getSubscriberKey(), reqResponse.getSecretKey(), reqResponse.getAddress(), reqResponse.getEncryption(), reqResponse.getEncryptionKey(), reqResponse.getEncryptionAlgorithm());
        }
    }

    /**
     * Subscribe to subchannel.
     *
     * @param subKey
     * @param secKey
     * @param channel
     * @param isEncrypted
     * @param cryptKey
     * @param decryptAlgorithm
     */
    private void subscribe(String subKey, String secKey, String channel, boolean isEncrypted, String cryptKey, String decryptAlgorithm) {
        PubNubLog.info("[RC]PubNubConnection", "subscribe");

        // Updated on every call, even when the client already exists, so later events are matched
        // against the new channel.
        mChannel = channel;
        // create pubnub
        if (mPubnub == null) {
            mPubnub = new Pubnub("", subKey, secKey, isEncrypted);
            mPubnub.setRetryInterval(PUBNUB_SUBSRIBE_RETRY_INTERVAL);
            mPubnub.setMaxRetries(PUBNUB_SUBSRIBE_RETRY_TIME);
            mPubnub.setSubscribeTimeout(PUBNUB_SUBSRIBE_TIMEOUT);

            // set a persistent pubnub UUID.
            SharedPreferences preference = mContext.getSharedPreferences("PUBNUB_CONFIG", Context.MODE_PRIVATE);
            // Stored under key "UUID" in the private preferences file "PUBNUB_CONFIG", so the same
            // identity is reused across client rebuilds and app restarts. An empty stored value is
            // treated as missing.
            String uuid = preference.getString("UUID", "");
            //if no uuid record, generate a new one and save it into preference.
            if (uuid.isEmpty()) {
                // Only when nothing is stored is the client asked for a new UUID. apply() writes
                // in the background, and the value is already held in the local variable for
                // setUUID below.
                uuid = mPubnub.uuid();
                SharedPreferences.Editor editor = preference.edit();
                editor.putString("UUID", uuid);
                editor.apply();
            }
            mPubnub.setUUID(uuid);

            // print debug info
            PubNubLog.info("[RC]PubNubConnection",
                    "heart beat=" + mPubnub.getHeartbeat() +
                            "; heart beat interval=" + mPubnub.getHeartbeatInterval() +
                            "; max retires=" + mPubnub.getMaxRetries() +
                            "; non subscribe timeout=" + mPubnub.getNonSubscribeTimeout() +
                            "; origin=" + mPubnub.getOrigin() +
                            "; pnExpires" + mPubnub.getPnExpires() +
                            "; retry interval=" + mPubnub.getRetryInterval() +
                            "; subscribe timeout" + mPubnub.getSubscribeTimeout() +
                            "; uuid=" + uuid);
        }
        // Runs on every call, so a resubscribe starts from an empty channel set. Errors are logged
        // and swallowed inside clearSubscribedChannels.
        clearSubscribedChannels();
        mPubnub.setResumeOnReconnect(true);
        try {
            // State becomes 1 before the subscribe call. If anything below throws, the catch
            // overwrites it with 6.
            mState = 1;
            // A new callback carries this call's encryption settings. onDecryptChanged later edits
            // this instance rather than creating another.
            mCallback = new SubsrcribeCallBack(isEncrypted, cryptKey, decryptAlgorithm);
            mPubnub.subscribe(mChannel, mCallback);
            // Asks NotificationManager to hold the CPU for 60 * 1000 while the subscription comes
            // up. The connect handler later asks for another 5 * 1000.
            NotificationManager.acquireCPU(60 * 1000);
        } catch (Throwable e) {
            PubNubLog.error("[RC]PubNubConnection", "subscribe : error : " + e.toString());
            // Failure path: the client is torn down (mPubnub becomes null), the state becomes 6,
            // and message 22 with arg1 1 asks the handler to start polling.
            shutdown();
            mState = 6;
            enablePolling();
        }
    }

    /**
     * shutdown pubnub connect.
     */
    public void shutdown() {
        // clear pubnub protocol
        try {
            if (null != mPubnub) {
                // Channels are unsubscribed before the client is shut down. An exception from
                // either is only logged.
                clearSubscribedChannels();
                mPubnub.shutdown();
            }
        } catch (Throwable e) {
            PubNubLog.error("[RC]PubNubConnection", "shutdown() error =" + e.toString());
        } finally {
            // Cleared even if shutdown threw, so the next subscribe always builds a new client and
            // re-reads the stored UUID.
            mPubnub = null;
        }
    }

    /**
     * clear subscribed channels.
     */
    private void clearSubscribedChannels() {
        // Logs the current channels, then unsubscribes them all. Both calls do nothing while
        // mPubnub is null, and only Exception (not Error) is caught here.
        try {
            printfChannels();
            unsubscribeAll();
        } catch (Exception error) {
            PubNubLog.error("[RC]PubNubConnection", "clear subscribed channels error:" + error.toString());
        }
    }

    /**
     * on encrypted info changed.
     *
     * @param isEncrypted
     * @param decryptKey
     * @param decryptAlgorithm
     */
    public void onDecryptChanged(boolean isEncrypted, String decryptKey, String decryptAlgorithm) {
        // Before the first subscribe there is no callback, so the settings are dropped. The next
        // subscribe uses its own arguments instead.
        if (mCallback != null) {
            mCallback.setParseAlgorithm(isEncrypted, decryptKey, decryptAlgorithm);
        }
    }

    /**
     * manual disconnect and resubscribe again.
     */
    public void disconnectAndResubscribe() {
        // Reads mPubnub once. A null client means subscribe never ran or shutdown cleared it, and
        // the call then does nothing.
        Pubnub pubnub = mPubnub;
        if (pubnub != null) {
            PubNubLog.info("[RC]PubNubConnection", "disconnectAndResubscribe");
            pubnub.disconnectAndResubscribe();
            // Same 60 * 1000 CPU hold as a fresh subscribe, covering the reconnection.
            NotificationManager.acquireCPU(60 * 1000);
        }
    }

    public void unsubscribeAll() {
        PubNubLog.info("[RC]PubNubConnection", "unsubscribeAll");
        Pubnub pubnub = mPubnub;
        if (pubnub != null) {
            pubnub.unsubscribeAll();
        }
    }

    public void printfChannels() {
        Pubnub pubnub = mPubnub;
        if (pubnub != null) {
            PubNubLog.info("[RC]PubNubConnection", "printfChannels");
            // Each subscribed channel is passed to PubNubLog.info under the same tag.
            String[] channels = pubnub.getSubscribedChannelsArray();
            int i = 0;
            for (String channel : channels) {
                PubNubLog.info("[RC]PubNubConnection", "printfChannels(), current channel:" + i + "=" + channel);
            }
        }
    }

    /**
     * stop polling if have any.
     */
    private void disablePolling() {
        // Sends message code 22 with arg1 0; enablePolling sends the same code with arg1 1.
        // Without a handler the request is dropped silently.
        Handler handler = CommandExecuter.getInstance().getHandler();
        if (null != handler) {
            Message msg = handler.obtainMessage(22);
            msg.arg1 = 0;
            handler.sendMessage(msg);
        }
    }

    /**
     * start polling
     */
    private void enablePolling() {
        Handler handler = CommandExecuter.getInstance().getHandler();
        if (null != handler) {
            Message msg = handler.obtainMessage(22);
            msg.arg1 = 1;
            handler.sendMessage(msg);
        }
    }

    /**
     * Is called when channel is connectted.
     *
     * @param channel
     * @param message
     */
    private void onChannelConnect(final String channel, final Object message) {
        // Holds the CPU for 5 * 1000 for this event. The same amount is used for disconnect, fail
        // and reconnect.
        NotificationManager.acquireCPU(5 * 1000);
        //unsubscribe others
        Pubnub pubnub = mPubnub;
        if (pubnub != null) {
            try {
                // Cleanup runs for a connect on any channel. Every subscribed channel other than
                // mChannel is unsubscribed: subscribed {A, B} with mChannel B leaves only B. An
                // exception is logged and the state update below still runs.
                if (mChannel != null) {
                    String[] channels = pubnub.getSubscribedChannelsArray();
                    if ((channels != null) && (channels.length > 0)) {
                        for (String subscribedChannel : channels) {
                            if ((subscribedChannel != null) && (!mChannel.equals(subscribedChannel))) {
                                pubnub.unsubscribe(subscribedChannel);
                            }
                        }
                    }
                }
            } catch (Exception err) {
                PubNubLog.error("[RC]PubNubConnection", "onChannelConnect err=" + err.toString());
            }
        }

        //current channel connected.
        if ((channel != null) && (channel.equals(mChannel))) {
            PubNubLog.info("[RC]PubNubConnection", "onChannelConnect() channel:" + channel +
                    " messge:" + (message == null ? "null" : message.toString()) +
                    " network:" + NetworkUtils.getNetworkState(mContext).name());

            //stop polling
            mState = 2;
            disablePolling();
        }
    }

    /**
     * Is called when channel is disconnected.
     *
     * @param channel
     * @param message
     */
    private void onChannelDisconnect(String channel, Object message) {
        NotificationManager.acquireCPU(5 * 1000);
        // A disconnect only records state 3. Polling is not started here; that happens only
        // through error().
        if ((channel != null) && (channel.equals(mChannel))) {
            PubNubLog.info("[RC]PubNubConnection", "onChannelDisconnect() channel:" + channel +
                    " messge:" + (message == null ? "null" : message.toString()) +
                    " network:" + NetworkUtils.getNetworkState(mContext).name());
            mState = 3;
        }
    }

    /**
     * Is called when pubnub happen some exception.
     *
     * @param channel
     * @param error
     */
    private void onChannelFail(String channel, PubnubError error) {
        NotificationManager.acquireCPU(5 * 1000);
        // Only failures on the current channel set state 4 and go through error(), which decides
        // whether to poll.
        if ((channel != null) && (channel.equals(mChannel))) {
            PubNubLog.info("[RC]PubNubConnection", "onChannelFail() channel:" + channel +
                    " messge:" + (error == null ? "null" : error.getErrorString()) +
                    " network:" + NetworkUtils.getNetworkState(mContext).name());
            mState = 4;
            error(error);
        }
    }

    /**
     * Is called when reconnnect current channel.
     *
     * @param channel
     * @param message
     */
    private void onChannelReconnect(String channel, Object message) {
        NotificationManager.acquireCPU(5 * 1000);
        // A reconnect stops polling the same way a connect does, but records state 5.
        if ((channel != null) && (channel.equals(mChannel))) {
            PubNubLog.info("[RC]PubNubConnection", "onChannelReconnect() channel:" + channel +
                    " messge:" + (message == null ? "null" : message.toString()) +
                    " network:" + NetworkUtils.getNetworkState(mContext).name());
            mState = 5;
            disablePolling();
        }
    }

    /**
     * Is called when pubnub receive a message.
     *
     * @param channel
     * @param isEncrypted
     * @param decryptKey
     * @param descryptAlgorithm
     * @param message
     */
    private void onChannelMessage(String channel, boolean isEncrypted, String decryptKey, String descryptAlgorithm, Object message) {
        // Gets a longer CPU hold (10 * 1000) than the other events. There is no channel check, so
        // a message on any still-subscribed channel is forwarded as message 35.
        NotificationManager.acquireCPU(10 * 1000);
        //notify main thread, received a PubnubNotification.
        Handler handler = CommandExecuter.getInstance().getHandler();
        if (null != handler) {
            Message msg = handler.obtainMessage(35,
                    new PubNubNotification(channel, isEncrypted, decryptKey, descryptAlgorithm, message));
            handler.sendMessage(msg);
        }
    }

    /**
     * Called when happen some errors. switch to polling if needed.
     *
     * @param error
     */
    private void error(PubnubError error) {
        // Without an error object there is no code to inspect, so polling is enabled
        // unconditionally.
        if (error == null) {
            PubNubLog.info("[RC]PubNubConnection", "error: error=null");
            enablePolling();
            return;
        }
        // Error codes
        switch (error.errorCode) {
            case 100: {
                PubNubLog.info("[RC]PubNubConnection", "error: Timeout Error");
                if (NetworkUtils.isRCAvaliable(mContext)) {
                    enablePolling();
                } else {
                    PubNubLog.info("[RC]PubNubConnection", "error: + due to network is not avaliable");
                }
            }
            break;
            case 101: {
                PubNubLog.info("[RC]PubNubConnection", "error: Pubnub Error");
                enablePolling();
            }
            break;
            case 102: {
                PubNubLog.info("[RC]PubNubConnection", "error: Connect Exception. Network Unreachable");
                if (NetworkUtils.isRCAvaliable(mContext)) {
                    enablePolling();
                } else {
                    PubNubLog.info("[RC]PubNubConnection", "error: + due to network is not avaliable");
                }
            }
            break;
            case 103: {
                PubNubLog.info("[RC]PubNubConnection", "error: Please check network connectivity. Please contact support with error details if issue persists");
                if (NetworkUtils.isRCAvaliable(mContext)) {
                    enablePolling();
                } else {
                    PubNubLog.info("[RC]PubNubConnection", "error: + due to network is not avaliable");
                }
            }
            break;
            case 104: {
                PubNubLog.info("[RC]PubNubConnection", "error: Client Timeout");
                if (NetworkUtils.isRCAvaliable(mContext)) {
                    enablePolling();
                } else {
                    PubNubLog.info("[RC]PubNubConnection", "error: + due to network is not avaliable");
                }
            }
            break;
            case 106: {
                PubNubLog.info("[RC]PubNubConnection", "error: Please verify if network is reachable");
                if (NetworkUtils.isRCAvaliable(mContext)) {
                    enablePolling();
                } else {
                    PubNubLog.info("[RC]PubNubConnection", "error: + due to network is not avaliable");
                }
            }
            break;
            case 108: {
                PubNubLog.info("[RC]PubNubConnection", "error: Pubnub Exception");
                enablePolling();
            }
            break;
            case 109: {
                PubNubLog.info("[RC]PubNubConnection", "error: Disconnect " + error.getErrorString());
                if (NetworkUtils.isRCAvaliable(mContext)) {
                    enablePolling();
                } else {
                    PubNubLog.info("[RC]PubNubConnection", "error: + due to network is not avaliable");
                }
            }
            break;
            case 110: {
                PubNubLog.info("[RC]PubNubConnection", "error: Disconnect and Resubscribe Received " + error.getErrorString());
            }
            break;
            case 111: {
                PubNubLog.info("[RC]PubNubConnection", "error: Gateway Timeout");
                enablePolling();
            }
            break;
            case 112: {
                PubNubLog.info("[RC]PubNubConnection", "error: Pubnub server returned HTTP 403 forbidden status code. Happens when wrong authentication key is used");
                enablePolling();
            }
            break;
            case 113: {
                PubNubLog.info("[RC]PubNubConnection", "Pubnub server returned HTTP 401 unauthorized status code Happens when authentication key is missing");
                enablePolling();
            }
            break;
            case 114: {
                PubNubLog.info("[RC]PubNubConnection", "Secret key not configured");
                enablePolling();
            }
            break;
            case 115: {
                PubNubLog.info("[RC]PubNubConnection", "Error while encrypting message to be published to Pubnub Cloud. Please contact support with error details");
                enablePolling();
            }
            break;
            case 116: {
                PubNubLog.info("[RC]PubNubConnection", "Error Decryption Error. Please contact support with error details");
                enablePolling();
            }
            break;
            case 117: {
                PubNubLog.info("[RC]PubNubConnection", "Error Invalid Json. Please contact support with error details");
                enablePolling();
            }
            break;
            case 120: {
                PubNubLog.info("[RC]PubNubConnection", "Error in opening URL. Please contact support with error details");
                enablePolling();
            }
            break;
            default: {
                PubNubLog.info("[RC]PubNubConnection", "Error unknow");
                enablePolling();
            }
            break;
        }

    }

    /**
     * Start to sync time with pubnub server.
     */
    public void syncTime() {
        // The timestamp is taken when the request is made, before the hop through the handler, and
        // travels as the message obj.
        long elapsedTime = SystemClock.elapsedRealtime();
        try {
            Handler handler = CommandExecuter.getInstance().getHandler();
            // Removing pending code-1 messages first collapses repeated calls into one outstanding
            // request carrying the latest timestamp. A null handler throws here and is logged by
            // the catch.
            handler.removeMessages(1);
            Message msg = handler.obtainMessage(1);
            msg.obj = Long.valueOf(elapsedTime);
            handler.sendMessage(msg);
        } catch (Throwable ignor) {
            PubNubLog.error("[RC]PubNubConnection", "syncTime : error :" + ignor.toString());
        }
    }

    /**
     * Request time from pubnub server.
     *
     * @param elapsedTime
     */
    public void onSyncTime(Long elapsedTime) {
        try {
            Pubnub pubnub = mPubnub;
            // Requires both network availability and an existing client; otherwise the request is
            // skipped without logging.
            if (NetworkUtils.isRCAvaliable(mContext) && pubnub != null) {
                // A null elapsedTime throws on unboxing here and is caught and logged below.
                TimeCallBack task = new TimeCallBack(elapsedTime);
                pubnub.time(task);
            }
        } catch (Throwable error) {
            PubNubLog.error("[RC]PubNubConnection", "onSyncTime : error :" + error.toString());
        }
    }
}
