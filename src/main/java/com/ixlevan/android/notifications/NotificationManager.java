/*
 * Manages push notifications for the app. It owns a PubNub connection and a platform connection,
 * registers Wi-Fi and connectivity receivers, and switches PollPolicy polling as notifications
 * start, stop or fail. Work runs through the CommandExecuter handler: public requests, receivers
 * and error paths post numbered messages, and onCommandCallBack sends each one on to the
 * connections, the session check or the polling policy. onInit must run before the other instance
 * methods, because it creates both connections and the receivers; onDestroy stops notifications
 * and undoes the registration. While mNotificationEnable is false, the only command that runs is
 * the start command, and any other non-null command calls start instead.
 */
package com.ixlevan.android.notifications;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Base64;
import android.util.JsonReader;

import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.restapi.RestApiErrorCodes;
import com.lorsatec.android.restapi.RestSession;
import com.lorsatec.android.restapi.RestSessionState;
import com.lorsatec.android.utils.wifi.WiFiWatcher;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.encryption.GeneralSettings;
import com.ixlevan.android.encryption.PasswordOperator;
import com.ixlevan.android.provider.RCMProviderBase;
import com.ixlevan.android.provider.RCMProviderHelper;
import com.ixlevan.android.utils.DateUtils;
import com.ixlevan.android.utils.NetworkUtils;
import com.ixlevan.android.utils.PollPolicy;

import java.io.IOException;
import java.io.StringReader;
import java.security.GeneralSecurityException;
import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 *   Notification management
 */
public class  NotificationManager implements CommandExecuterCallback
{
    /**
     * Created in onInit. It is told about subscriptions, resubscribes and decryption settings, and
     * onMessage calls its syncTime after every message.
     */
    private PubNubConnection mPNBConn;
    /**
     * Created in onInit. It handles connection commands, filter changes, network and session
     * changes, and provides the encryption settings that command 34 passes to mPNBConn.
     */
    private PlatformConnection mPlfConn;
    /**
     * Set by start and cleared by stop. onCommandCallBack reads it to decide whether a command
     * runs. onNetworkChanged and onSessionChanged read it to choose between polling and the
     * platform connection.
     */
    private boolean   mNotificationEnable = false;
    private boolean   mIsInit =  false;
    private Context   mContext = null;
    private WifiManager mWiFiManager;
    private WiFiWatcher mWiFiWatcher;

    /**
     * A null context is only logged, not rejected. onInit and the receivers would then fail on
     * their first use of mContext.
     */
    public NotificationManager(Context context){
        if(null == context){
            MktLog.e("[RC]NotificationManager","context=null");
        }
        mContext = context;
    }

    public boolean isInit(){
        return mIsInit;
    }

    /**
     * Both connections are rebuilt on every call. The receivers and the watcher are guarded by
     * null checks, so calling this again does not register a receiver twice.
     */
    public void onInit(){
        mIsInit = true;
        mPNBConn = new PubNubConnection(mContext);
        mPlfConn = new PlatformConnection(mContext);
        if(mWiFiManager == null)
        {
            mWiFiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        }

        // Registered before mWiFiWatcher is created. A broadcast handled before that point would
        // find the watcher still null.
        if(m_wifistateReceiver == null)
        {
            m_wifistateReceiver = new WifiStateChangedReceiver();

            IntentFilter intentFilterWifiState = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);

            mContext.registerReceiver(m_wifistateReceiver, intentFilterWifiState);
        }
        if (mWiFiWatcher == null)
        {
            mWiFiWatcher = new WiFiWatcher(mContext);
        }

        if (mNetworkConnectivityActionReceiver == null) {
            mNetworkConnectivityActionReceiver = new NetworkConnectivityActionReceiver();
            mContext.registerReceiver(mNetworkConnectivityActionReceiver,
                    new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    /**
     * Runs only after onInit. stop() comes first, so the connections shut down and the polling
     * state is set before the receivers are unregistered.
     */
    public void onDestroy(){

        if( mIsInit){

            stop();

            mIsInit = false;

            if (m_wifistateReceiver != null)
            {
                mContext.unregisterReceiver(m_wifistateReceiver);

                m_wifistateReceiver = null;
            }
            if (mNetworkConnectivityActionReceiver != null) {
                mContext.unregisterReceiver(mNetworkConnectivityActionReceiver);
                mNetworkConnectivityActionReceiver = null;
            }
        }
    }
    /**
     * Turns a WifiManager state constant into a log label. WIFI_STATE_UNKNOWN falls through into
     * default, so it and any unlisted value both give "Unknown".
     */
    private static String getWiFiState(int wifiState)
    {
        String result;
        switch (wifiState) {

            case WifiManager.WIFI_STATE_DISABLING :

                result = "Disabling";

                break;

            case WifiManager.WIFI_STATE_DISABLED :

                result = "Disabled";

                break;

            case WifiManager.WIFI_STATE_ENABLING :

                result = "Enabling";

                break;

            case WifiManager.WIFI_STATE_ENABLED :

                result = "Enabled";

                break;

            case WifiManager.WIFI_STATE_UNKNOWN :

                ;

            default:

                result = "Unknown";

        }

        return result;

    }



    /**
     * One partial wake lock for the whole process, created lazily by acquireCPU and released by
     * onReleaseCpuAlarm.
     */
    private static PowerManager.WakeLock sWakeLock;
    /**
     * Elapsed-realtime moment of the latest scheduled CPU release. It only moves forward and is
     * never reset, so a shorter later request cannot bring the release earlier.
     */
    private static long latestWakeTime = 0L;
    /**
     * Runs command 22, using arg1 as a mode: 0 and 1 change the polling state without the second
     * flag, 2 triggers a poll after 100 ms, and 3 and 4 set the second flag with a 100 ms delay. A
     * null message or any other arg1 does nothing.
     */
    private void onPollingStateChanged(Message msg){
        PubNubLog.info("[RC]NotificationManager", "onPollingStateChanged()");
        if(msg != null){
            switch(msg.arg1){
                case 0:
                    PollPolicy.changePollingState(mContext,false,false,0L);
                    break;
                case 1:
                    PollPolicy.changePollingState(mContext,true,false,0L);
                    break;
                case 2:
                    // This case uses the application context from IxleVanApp instead of mContext.
                    PollPolicy.onPolling(IxleVanApp.getContextRC(),100L);
                    break;
                case 3:
                    PollPolicy.changePollingState(mContext,true,true,100L);
                    break;
                case 4:
                    PollPolicy.changePollingState(mContext,false,true,100L);
                    break;
            }
        }
    }
    /**
     * Starts or stops the Wi-Fi watcher when the Wi-Fi radio state changes.
     */
    private class WifiStateChangedReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)

        {

            int wifiState = intent.getIntExtra(
                    WifiManager.EXTRA_WIFI_STATE,
                    WifiManager.WIFI_STATE_UNKNOWN);

            if (mWiFiManager == null)
            {
                mWiFiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            }


            // The state acted on is read from WifiManager when the broadcast arrives, and it
            // replaces the extra read above. The log therefore shows the manager's current state.
            wifiState = mWiFiManager.getWifiState();

            int previousWifiState = intent.getIntExtra(WifiManager.EXTRA_PREVIOUS_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);

            // Only the settled states ENABLED and DISABLED change the watcher. Transitional and
            // unknown states are just logged.
            if (wifiState == WifiManager.WIFI_STATE_ENABLED)

            {

                mWiFiWatcher.startWatching();

            }

            else if (wifiState == WifiManager.WIFI_STATE_DISABLED)

            {

                mWiFiWatcher.stopWatching();

            }

            PubNubLog.info("[RC]NotificationManager","WifiStateChangedReceiver: "
                    +"State: "+getWiFiState(wifiState)
                    +" Previous: "+getWiFiState(previousWifiState));
        }
    }

    /**
     * Static, so the last seen network state outlives any one manager instance and supplies the
     * "from" half of the next CONN(old->new) log line.
     */
    private static NetworkUtils.NetworkState mNetState = NetworkUtils.NetworkState.NONE;
    private NetworkConnectivityActionReceiver mNetworkConnectivityActionReceiver;
    /**
     * Runs command 36. With notifications off it posts command 22 with arg1 3, which reaches case
     * 3 of onPollingStateChanged. With notifications on, the platform connection handles the
     * change.
     */
    private void onNetworkChanged()
    {
        PubNubLog.info("[RC]NotificationManager", "onNetworkChanged()");

        if(!mNotificationEnable){
            // notifications are off, switch back to polling
            Handler handle =  CommandExecuter.getInstance().getHandler();
            if(handle != null){
                Message cmd1 = handle.obtainMessage(22);
                cmd1.arg1 = 3;
                handle.sendMessage(cmd1);
            }
        }else{
            if(mPlfConn != null){
                mPlfConn.onNetworkChanged();
            }
        }
    }

    /**
     * Does the same as onNetworkChanged, but passes a session change to the platform connection.
     */
    private void onSessionChanged(){
        PubNubLog.info("[RC]NotificationManager", "onSessionChanged()");

        if(!mNotificationEnable){
            // notifications are off, switch back to polling
            Handler handle =  CommandExecuter.getInstance().getHandler();
            if(handle != null){
                Message cmd1 = handle.obtainMessage(22);
                cmd1.arg1 = 3;
                handle.sendMessage(cmd1);
            }
        }else{
            if(mPlfConn != null){
                mPlfConn.onSessionChanged();
            }
        }
    }

    /**
     * Calls the platform connection directly instead of going through the handler, so it runs on
     * the caller's thread. It needs onInit first, because mPlfConn is null before that.
     */
    public void renewSubscription(){
        mPlfConn.requestRenewSubscription(0L);
    }

    /**
     * Posts command 21 with arg1 1 (add). Any filter command still queued is dropped first, so
     * only the newest request survives. This includes a remove-all queued by start. With no
     * handler, the request is lost silently.
     */
    public void requestAddFilters(ArrayList<SubscriptionFilter> filters){
        PubNubLog.info("[RC]NotificationManager", "requestAddSubscription: begin");
        Handler handle =  CommandExecuter.getInstance().getHandler();
        if(handle != null){
            handle.removeMessages(21);

            Message cmd = handle.obtainMessage(21, 1, 0, filters);
            handle.sendMessage(cmd);
            PubNubLog.info("[RC]NotificationManager", "requestAddSubscription: finish");
        }
    }

    /**
     * Posts command 21 with arg1 2 (remove). It drops any queued filter command, just as the add
     * request does.
     */
    public void requestRemoveFilters(ArrayList<SubscriptionFilter> filters){
        PubNubLog.info("[RC]NotificationManager", "requestRemoveSubscription: begin");
        Handler handle =  CommandExecuter.getInstance().getHandler();
        if(handle != null){
            handle.removeMessages(21);
            Message cmd = handle.obtainMessage(21, 2, 0, filters);
            handle.sendMessage(cmd);
            PubNubLog.info("[RC]NotificationManager", "requestRemoveSubscription: finish");
        }
    }

    /**
     * Posts command 21 with arg1 3 and no filter list, meaning remove every filter. It also drops
     * any filter command still queued.
     */
    public void removeAllFilters(){
        PubNubLog.info("[RC]NotificationManager", "requestRemoveSubscription: begin");
        Handler handle =  CommandExecuter.getInstance().getHandler();
        if(handle != null){
            handle.removeMessages(21);
            Message cmd = handle.obtainMessage(21, 3, 0, null);
            handle.sendMessage(cmd);
            PubNubLog.info("[RC]NotificationManager", "requestRemoveSubscription: finish");
        }
    }
   //  for test only
    public void testRemoveFilters(){
        // Builds a single presence filter for the current mailbox. The long mailbox id becomes a
        // string by concatenation with an empty string, and the request goes through
        // requestRemoveFilters.
        ArrayList<SubscriptionFilter> filter = new ArrayList<SubscriptionFilter>();
        String mailboxId =
                CurrentUserSettings.getSettings(mContext).getCurrentMailboxId() + "";
        SubscriptionFilter filter1 = new SubscriptionFilter("~",
                mailboxId, "presence");
        filter.add(filter1);
        requestRemoveFilters(filter);
    }

    /**
     * Stop the notification service
     */
    private void stop(){
        try{
            PubNubLog.info("[RC]NotificationManager", "stop()");
            if(mNotificationEnable) {
                mNotificationEnable = false;
                if(mPNBConn != null)
                    mPNBConn.shutdown();
                if(mPlfConn != null)
                    mPlfConn.disconnection();
            }
        }catch (Throwable t){
            PubNubLog.error("[RC]NotificationManager", "stop : error : "+t.toString());
        }finally{
            PollPolicy.changePollingState(mContext, true,false, 0L);
        }
    }

    /**
     * Start the notification service
     */
    private void start(){
        PubNubLog.info("[RC]NotificationManager", "start()");

        if(!mNotificationEnable){
            mNotificationEnable = true;
            PollPolicy.changePollingState(mContext, true,false, 0L);

            // Sends remove-all followed by add. The add is queued directly behind the remove-all,
            // without dropping it, so the old filters are cleared before the new one is added.
            removeAllFilters();
            ArrayList<SubscriptionFilter> filter = new ArrayList<SubscriptionFilter>();
            SubscriptionFilter filter1 = new SubscriptionFilter("~",
                    "~", "message-store");
            filter.add(filter1);

            Handler handle =  CommandExecuter.getInstance().getHandler();
            if(handle != null){
                // Posted directly instead of through requestAddFilters, because that method calls
                // removeMessages(21) and would drop the remove-all just queued.
                handle.sendMessage(handle.obtainMessage(21, 1, 0, filter));
            }
        }
    }

    /**
     * Parse notification message
     *
     * @param jReader msg reader
     */
    private void parseNotification(JsonReader jReader)
    		throws IOException {
        
       // The JSON text is consumed by MessageParser. The caller owns the reader and closes it.
       MessageParser message = new MessageParser(jReader);
       message.onMessageNotify();
    }

    /**
     * Callback for PubNub messages
     *
     * @param msg PubNub message
     */
    private void onMessage(Object msg){
        JsonReader jReader = null;
        try{
            if(msg != null && msg instanceof PubNubConnection.PubNubNotification){
                String text;
                PubNubConnection.PubNubNotification notify = (PubNubConnection.PubNubNotification)msg;
                if(notify.getMessage() == null){
                    PubNubLog.error("[RC]NotificationManager", "onMessage: error msg.message=null");
                }else{
                    // The key and algorithm travel with each notification. They come from the
                    // settings that command 34 copied from the platform connection.
                    if(notify.isEncrypted()){
                        text = decrypt(notify.getMessage().toString(),
                                notify.getDecriptKey(), notify.getDecriptAlgorithm());
                    }else{
                        text = notify.getMessage().toString();
                    }
                    PubNubLog.info("[RC]NotificationManager", "onMessage channel:" + notify.getChannel() + " ;text:" + text + "  checking  : " + notify.getMessage().toString());
                    jReader = new JsonReader(new StringReader(text));
                    parseNotification(jReader);
                }
            }else{
                PubNubLog.error("[RC]NotificationManager", "onMessage: error msg=null");
            }
        }catch (Throwable t){
            PubNubLog.error("[RC]NotificationManager", "onMessage : checking error : "+t.toString());
            Handler handle =  CommandExecuter.getInstance().getHandler();
            if(handle != null){
                Message cmd = handle.obtainMessage(22);
                cmd.arg1 = 2;
                handle.sendMessage(cmd);
            }
        }finally {
            if (jReader != null){
                try {
                    jReader.close();
                } catch (IOException e) {
                    MktLog.e("[RC]NotificationManager","error closing reader",e);
                }
            }

            // Runs for every call, including null or invalid input and parse failures.
            mPNBConn.syncTime();
        }
    }

    /**
     * Decrypt the data by specific encryption algorithm
     *
     * @param data encrypted data
     * @param keys encrypt key
     * @param algorithm encrypt algorithm
     * @return original data, or the input data if decryption fails
     */
    public static String decrypt(String data, String keys, String algorithm){
        try{
            SecretKey secretKey = new SecretKeySpec(Base64.decode(keys.getBytes(), Base64.DEFAULT) , algorithm);
            // The transformation is just the algorithm name, so the mode and padding are the
            // provider defaults for that name.
            Cipher cipher = Cipher.getInstance(algorithm);
            cipher.init(Cipher.DECRYPT_MODE, secretKey);
            byte[] enc = Base64.decode(data, Base64.DEFAULT);
            byte[] utf8 = cipher.doFinal(enc);
            String codedtext = new String(utf8);
            return codedtext;
        }catch(GeneralSecurityException gse){
            return data;
        }
    }

    /**
     * Takes fireAt as an absolute elapsedRealtime value. Cancelling first and using the same
     * PendingIntent (same receiver, request code 0) means only one release alarm is ever pending.
     */
    private static void scheduleCpuReleaseAlarm(Context context, long fireAt)
    {
        Intent intent = new Intent(context, PubNubReleaseCpuReceiver.class);

        PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, intent, 0);

        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        manager.cancel(pIntent);

        manager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, fireAt, pIntent);
    }

    /**
     * The second argument is a delay, not a time: it is added to elapsedRealtime. For example,
     * 600000 from onWakeUpEvent gives an alarm ten minutes out. Any earlier wake-up alarm is
     * replaced, and ELAPSED_REALTIME_WAKEUP wakes the device even when it is asleep.
     */
    public static synchronized void scheduleWakeUpAlarm(Context context, long now)
    {
        long NPT = SystemClock.elapsedRealtime() + now;
        PubNubLog.info("[RC]NotificationManager", "scheduleWakeUpAlarm(): next "+DateUtils.getLabelForEventInTime(now));

        Intent intent = new Intent(context, PubNubWakeUpReceiver.class);

        PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, intent, 0);

        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        manager.cancel(pIntent);
        manager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, NPT, pIntent);
    }

    /**
     * Reschedules itself only while the network is unavailable, retrying every 600000 ms (ten
     * minutes). With a network, nothing more is scheduled here.
     */
    public void onWakeUpEvent() {
        PubNubLog.info("[RC]NotificationManager", "onWakeUpEvent()");

        if(!NetworkUtils.isRCAvaliable(mContext)){
            PubNubLog.info("[RC]NotificationManager", "onWakeUpEvent(),no network");
            scheduleWakeUpAlarm(mContext,600000L);
        }
    }


    /**
     * Holds the CPU for at least duration ms. The lock is not reference counted, so repeated
     * acquires are undone by one release. For example, duration 5000 at elapsed time 10000
     * schedules the release for 15000; a later call at 12000 with 1000 gives 13000, which is not
     * later, so the release stays at 15000.
     */
    public static void acquireCPU(long duration)
    {
        Context ctx = IxleVanApp.getContextRC();
        if(ctx == null){
            return;
        }

        // The lock is created on first use. If creation fails, the call returns without holding
        // the CPU and leaves sWakeLock null, so the next call tries again.
        if (sWakeLock == null) {
            try {
                PowerManager pm = ((PowerManager)ctx.getSystemService(Context.POWER_SERVICE));

                sWakeLock  = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PubNub WakeLock");

                sWakeLock.setReferenceCounted(false);
            }
            catch (Throwable t)
            {
                PubNubLog.error("[RC]NotificationManager","acquireCPU : create lock error : "+t.toString());
                return;
            }
        }

        try {
            sWakeLock.acquire();

            long fireTime = SystemClock.elapsedRealtime()+duration;

            if(fireTime > latestWakeTime){
                latestWakeTime = fireTime;

                PubNubLog.info("[RC]NotificationManager",".scheduleCpuReleaseAlarm(): release " + DateUtils.getLabelForEventInTime(duration));

                scheduleCpuReleaseAlarm(ctx,fireTime);
            }
        }catch (Throwable t){
            PubNubLog.error("[RC]NotificationManager","acquireCPU : acquire error : "+t.toString());
        }

    }

    /**
     * Called when the release alarm fires. Because the lock is not reference counted, one release
     * frees it however many times acquireCPU ran. latestWakeTime is left unchanged.
     */
    public static void onReleaseCpuAlarm(Context ctx){
        if(null != ctx && sWakeLock != null){
            try{
                PubNubLog.info("[RC]NotificationManager","onReleaseCpuAlarm()");
                sWakeLock.release();
            }catch (Throwable t){
                PubNubLog.error("[RC]NotificationManager","onReleaseCpuAlarm : error : "+t.toString());
            }
        }
    }


    /**
     * Decides whether a platform connection command may run. A mailbox id of 0 gives false. An
     * encrypted setup gives true only if the database is usable after opening or reconnecting.
     * Otherwise the REST session decides.
     */
    private boolean validateSession(){
        MktLog.i("[RC]NotificationManager", "NotificationManager validateSession");
        boolean ret = false;
        long currentLoginId =
                CurrentUserSettings.getSettings(mContext).getCurrentMailboxId();
        if(0L != currentLoginId)
        {
            // encrypted db is not connected yet
            if ( CurrentUserSettings.getSettings(mContext).isEncrypted() &&
                    !RCMProviderBase.isDatabaseConnected() )
            {
                // For an encrypted setup whose database is not connected, the connection is opened
                // here. The check is true only if the real database, not the temporary one, is in
                // use afterward.
                RCMProviderBase.openDatabaseConnectionIfNeeded();

                if (!RCMProviderBase.isTempDataBaseUsed(mContext)) {
                    ret = true;
                }

            }else if(CurrentUserSettings.getSettings(mContext).isEncrypted()
                    && RCMProviderBase.isTempDataBaseUsed(mContext)){
                // When the temporary database is in use, the result is the key_success flag in the
                // extras returned by the reconnect attempt.
                ret = RCMProviderBase.tryReconnectForEncryptedDb(mContext).getExtras().getBoolean("key_success");

            }else {
                RestSession session = RestSession.get(currentLoginId);
                if (session == null) {
                    MktLog.i("[RC]NotificationManager", "NotificationManager validateSession restAuthorization");

                    // A missing session starts authorization and this check returns false. The
                    // pending connection command is dropped, not retried.
                    restAuthorization();
                }
                else {
                    //Check account state
                    if (session.getState() == RestSessionState.AUTHORIZATION_FAILED
                            && session.getStatusCode() == RestApiErrorCodes.AUTHORIZATION_FAILED)
                    {
                        PubNubLog.error("[RC]NotificationManager","validateSession(): session is in un-recoverable authorization failed state (account) for mailboxId:" + currentLoginId+"; stop checking account state.");
                        ret = false;
                    }
                    else {
                        ret = true;
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Creates a REST session for the current mailbox and starts authorization. The outcome is only
     * logged, and exceptions are caught, so callers learn nothing from it.
     */
    private void restAuthorization(){
        try{
            RestSession session = RestSession.createSession(CurrentUserSettings.getSettings(mContext).getCurrentMailboxId());
            if (session == null) {
                PubNubLog.info("[RC]NotificationManager","restAuthorization : invalid session.");
            } else {
                boolean bResult;
                // SSO login refreshes tokens only. A full login with number, extension and
                // password is used when data is not encrypted, or when the real encrypted database
                // is connected. Otherwise only tokens are refreshed, since the stored credentials
                // may not be readable.
                if( GeneralSettings.getSettings().isSSOLogin() ) {
                    bResult = (session.authorizeTokensOnly() == RestSession.AuthorizeRetCodes.OK);
                } else if(!CurrentUserSettings.getSettings().isEncrypted()
                        || (RCMProviderBase.isDatabaseConnected()&& !RCMProviderBase.isTempDataBaseUsed(mContext))) {
                    bResult  = session.authorize(
                            RCMProviderHelper.getLoginNumber(mContext),
                            RCMProviderHelper.getLoginExt(mContext),
                            new PasswordOperator(mContext).getLoginPassword(), false );
                } else {
                    bResult = (session.authorizeTokensOnly() == RestSession.AuthorizeRetCodes.OK);
                }

                if(bResult ) {
                    PubNubLog.info("[RC]NotificationManager","restAuthorization : request sent.");
                } else {
                    PubNubLog.info("[RC]NotificationManager","restAuthorization : sending failed.");
                }
            }
        }catch (Throwable t){
            PubNubLog.error("[RC]NotificationManager","restAuthorization : exception "+t.toString());
        }
    }

    @Override
	 public void onCommandCallBack(Message cmd){
        try{
            if(cmd == null){
                PubNubLog.error("[RC]NotificationManager","onCommandCallBack : cmd =null");
            }else if(!mNotificationEnable && cmd.what != 38){
                PubNubLog.error("[RC]NotificationManager","onCommandCallBack : cmd is illegal. cmd:"+cmd.what);
                start();
            }else {
                switch(cmd.what){
                    case 1:
                        if(cmd.obj != null && cmd.obj instanceof Long){
                            mPNBConn.onSyncTime((Long)cmd.obj);
                        }
                        break;


                    // Even codes 2 to 10 ask the platform connection to act. They run only with
                    // network access and a valid session, and are dropped otherwise.
                    case 2:  // pass to PlatformConnection
                    case 4:
                    case 6:
                    case 8:
                    case 10:
                        PubNubLog.info("[RC]NotificationManager", "EVENT_PLATFORM_CREATE_CONNECTION");
                        if(NetworkUtils.isRCAvaliable(mContext)){
                            if(validateSession())
                            {
                                PubNubLog.info("[RC]NotificationManager", "onCommandCallBack: validate Session");
                                mPlfConn.onExecutePlatformConnection(cmd);
                            }else{
                                PubNubLog.info("[RC]NotificationManager", "onCommandCallBack: invalidate Session");
                            }
                        }else{
                            PubNubLog.info("[RC]NotificationManager", "onCommandCallBack: network is not available");
                        }
                        break;

                    // Odd codes 3 to 11 are results for those requests and go to the platform
                    // connection without further checks.
                    case 3:
                    case 5:
                    case 7:
                    case 9:
                    case 11:
                        PubNubLog.info("[RC]NotificationManager", "EVENT_PLATFORM_CONNECTION_FINISH");
                        if(mPlfConn != null){
                            mPlfConn.onPlatformConnectionCallback(cmd);
                        }
                        break;

                    case 20:
                        PubNubLog.info("[RC]NotificationManager", "EVENT_PLATFORM_CONNECTION_TRY");
                        if(mPlfConn != null){
                            mPlfConn.onPlatformConnectionTry();
                        }
                        break;
                    case 12:
                        PubNubLog.info("[RC]NotificationManager","EVENT_PLATFORM_CONNECTION_FINISH");
                        Handler handle =  CommandExecuter.getInstance().getHandler();
                        if(handle != null){
                            // Command 12 is turned into command 20, so the retry runs as a
                            // separate handler message through onPlatformConnectionTry.
                            handle.sendEmptyMessage(20);
                        }
                        break;
                    case 30:
                        PubNubLog.info("[RC]NotificationManager","pubnub--logout!");
                        break;

                    case 21:  // pass it to PlatformConnection
                        PubNubLog.info("[RC]NotificationManager", "EVENT_PLATFORM_EVENT_FILTER_CHANGED");

                        if(mPlfConn != null){
                            mPlfConn.onPlatformEventFilterChanged(cmd);
                        }
                        break;
                    case 22:  // give back to host
                        PubNubLog.info("[RC]NotificationManager", "EVENT_PLATFORM_POLLING_STATE_CHANGED");
                        onPollingStateChanged(cmd);
                        break;
                    case 32:   // pass it to PubNubConnection
                        PubNubLog.info("[RC]NotificationManager", "EVENT_PUBNUB_SUBSCRIPTION");
                        if(mPNBConn != null) {
                            mPNBConn.subscribe(cmd);
                        }
                        break;
                    case 33:
                        PubNubLog.info("[RC]NotificationManager","EVENT_PUBNUB_DISCONNECTANDRESUBSCRIBE");
                        if(mPNBConn != null) {
                            mPNBConn.disconnectAndResubscribe();
                        }
                        break;
                    case 34:    // pass it to PubNubConnection
                        PubNubLog.info("[RC]NotificationManager", "EVENT_PUBNUB_DELIVERY_ENCRYPT_CHANGED");
                        if(mPNBConn != null) {
                            // Copies the encryption settings from the platform connection before
                            // resubscribing, so messages arriving after the resubscribe are
                            // decrypted with the new key. mPlfConn is dereferenced here without a
                            // null check.
                            mPNBConn.onDecryptChanged(mPlfConn.isEncrypt(),mPlfConn.getEncryptionKey(),mPlfConn.getEncryptionAlgorithm());
                            mPNBConn.disconnectAndResubscribe();
                        }
                        break;
                    case 35:  // give back to MessageParser, and call it to next state
                        onMessage(cmd.obj);
                        break;

                    case 36:
                        onNetworkChanged();
                        break;
                    case 37:
                        onSessionChanged();
                        break;
                    case 38:
                        start();
                        break;
                    case 39:
                        stop();
                        break;
                }
            }
        }catch (Throwable t){
            PubNubLog.error("[RC]NotificationManager","onCommandCallBack : error ;"+t.toString());
            PollPolicy.changePollingState(mContext, true,false, 0L);
        }
    }

    /**
     * WiFi and GPRS Connection detect
     */
    private class NetworkConnectivityActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            StringBuffer sb = new StringBuffer("CONN(");
            sb.append(mNetState.name()).append("->");

            mNetState = NetworkUtils.getNetworkState(context);
            sb.append(mNetState.name()).append(")");

            PubNubLog.info("[RC]NotificationManager", sb.toString());
            if (mNetState != NetworkUtils.NetworkState.NONE) {
                Handler handle =  CommandExecuter.getInstance().getHandler();
                if(handle != null){
                    handle.sendEmptyMessage(36);
                }
            }
        }
    }



    /**
     * Non-null only between onInit and onDestroy; the null check in onInit uses it so the receiver
     * is registered once.
     */
    private WifiStateChangedReceiver m_wifistateReceiver;
}
