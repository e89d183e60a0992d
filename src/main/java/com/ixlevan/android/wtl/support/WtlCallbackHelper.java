/*
 * Wires the SIP telephony layer's callbacks into the app's incoming-call UI, registration status,
 * SIP control messages and audio routing. init must run before the callbacks it installs can fire.
 * It registers four listeners: incoming calls, registration results, SIP messages and media start
 * and stop. Incoming-call and message handling share call headers. The call header is parsed to
 * confirm receipt to the sender, and later messages are matched back to a pending call by their
 * From and SID fields. getConferenceCallback is separate and returns a per-call listener that,
 * once the call is confirmed, dials a conference access code through DTMF.
 */
package com.ixlevan.android.wtl.support;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.text.TextUtils;

import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.restapi.conference.ConferenceRecord;
import com.lorsatec.android.restapi.conference.RestConference;
import com.lorsatec.android.sip.service.IUserConfigurationInfo;
import com.lorsatec.android.sip.service.IncomingCallNotification;
import com.lorsatec.android.utils.media.RCMediaManager;
import com.lorsatec.api.xml.XmlParsingObjectAbstract;
import com.lorsatec.parsers.sipmessage.SipMessage;
import com.lorsatec.parsers.sipmessage.SipMessageBodyInput;
import com.lorsatec.parsers.sipmessage.SipMessageInput;
import com.lorsatec.parsers.sipmessage.SipMessageOutputSimple;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.encryption.InMemoryPreferences;
import com.ixlevan.android.provider.RCMProviderHelper;
import com.ixlevan.android.utils.UserInfo;
import com.ixlevan.android.utils.ui.TextFormatUtils;
import com.ixlevan.android.voip.RCUserConfigurationInfo;
import com.ixlevan.android.voip.VoipInCall;
import com.ixlevan.wtl.WtlInstance;
import com.ixlevan.wtl.client.CallState;
import com.ixlevan.wtl.client.Logger;
import com.ixlevan.wtl.client.PhoneManager;
import com.ixlevan.wtl.client.RegistrationManager;
import com.ixlevan.wtl.client.TelephonyCall;
import com.ixlevan.wtl.client.TelephonyCallback;
import com.ixlevan.wtl.client.TelephonyConstants;
import com.ixlevan.wtl.client.media.MediaManagerCallback;
import com.ixlevan.wtl.utils.AccountManagment;
import com.ixlevan.wtl.utils.InternetConnection;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class WtlCallbackHelper {

    private static final String TAG = "[RC]WtlCallbackHelper";

    /**
     * Every listener is added through PhoneManager, so calling this more than once may add
     * duplicate incoming-call, message and media listeners. The handler is where UI, SIP sends and
     * ringtone work are posted.
     */
    public static void init(final Handler handler){
        PhoneManager.registrationManager().addIncomingCallCallbacks(new RegistrationManager.IncomingCallCallback() {

            @Override
            public void onCall(final TelephonyCall call) {
                Logger.v("RcAndroid get new incoming call: onCall() invoked with call #"+ call.getId());
                // The instance id from this configuration identifies this device in the
                // receive-confirm command.
                IUserConfigurationInfo userInfo = new RCUserConfigurationInfo(IxleVanApp.getContextRC());
                SipMessageInput parsedHdr = null;
                // A call without a header skips the confirmation entirely but still gets the
                // incoming-call screen below.
                if (call.getPrcHeader() != null) {
                    parsedHdr = RcSipMessageParcer.parseRCMessage(call.getPrcHeader());
                    if (parsedHdr!= null && parsedHdr.getHdr() != null){
                        // The cast assumes prepareControlCallCommand yields a
                        // SipMessageOutputSimple for this command; the null check covers a command
                        // that could not be built.
                        SipMessageOutputSimple message = (SipMessageOutputSimple)
                                SipMessage.prepareControlCallCommand(SipMessage.sf_CMD_ClientReceiveConfirm, userInfo.getInstanceId(), parsedHdr);
                        if (message != null){
                            MktLog.w(TAG, "onCall RC CallId #"+call.getId()+" Send SIP Message ClientReceiveConfirm");
                            // The reply goes back to the From of the parsed header, reduced here
                            // to the user part of its SIP address.
                            String to = SipMessage.prepareToAddress(parsedHdr.getHdr().getFrom());
                            if (to.contains("sip:") && to.contains("@")) {
                                // For example, "sip:101@host" gives indexOf("sip:") = 0 and
                                // indexOf("@") = 7, so substring(4, 7) is "101".
                                String toNumber = to.substring(to.indexOf("sip:") + "sip:".length(), to.indexOf("@"));
                                // The send is posted to the handler instead of run on the callback
                                // thread.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        PhoneManager.sendSipMessage(toNumber, message.toString());
                                    }
                                });
                            } else if (to.contains("sip:")) {
                                // Without an "@", everything after "sip:" is taken, so "sip:101"
                                // gives "101". An address with no "sip:" at all sends nothing.
                                String toNumber = to.substring(to.indexOf("sip:") + "sip:".length());
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        PhoneManager.sendSipMessage(toNumber, message.toString());
                                    }
                                });
                            }
                        }
                    }
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Intent i_calls = new Intent(IxleVanApp.getContextRC(), VoipInCall.class);
                        i_calls.addFlags(276824068);

                        MktLog.w(TAG, "Start Incoming Call Activity call Id: " + call.getId());
                        i_calls.putExtra(WtlInstance.EXTRA_VOIP_INCOMING_CALL_INFO, call.getId());
                        // Counts calls that are neither FINISHED, TERMINATED nor INITIAL, so
                        // startRingtone learns whether another call is already under way.
                        int sum = 0;
                        for (TelephonyCall c : PhoneManager.calls()) {
                            if (c.state() != CallState.FINISHED
                                    && c.state() != CallState.TERMINATED
                                    && c.state() != CallState.INITIAL) {
                                sum++;
                            }
                        }

                        IncomingCallNotification.getInstance().startRingtone((sum > 0), call);
                        // The call-level listener stops the ringtone for this call once it
                        // finishes; confirm and media-routed events are ignored.
                        call.subscribe(new TelephonyCallback() {
                            @Override
                            public void onConfirmed() {

                            }

                            @Override
                            public void onMediaRouted() {

                            }

                            @Override
                            public void onFinished(int errorCode) {
                                IncomingCallNotification.getInstance().stopRingtone(call);
                            }
                        });
                        // The activity launches only after the ringtone has started and the finish
                        // listener is in place.
                        IxleVanApp.getContextRC().startActivity(i_calls);


                    }
                });





            }
        });

        PhoneManager.registrationManager().setRegistrationCallback(new RegistrationManager.RegistrationCallback() {
            @Override
            public void onRegistrationSuccess(int expire_time) {

                // Only a positive expiry marks VoIP available and broadcasts success; zero or a
                // negative value changes nothing.
                if (expire_time > 0) {
                    RCMProviderHelper.setVoipUnavailable(IxleVanApp.getContextRC(), false);
                    sendBroadcast(true);
                }
            }

            @Override
            public void onRegistrationFailed(int errorCode,final String reason) {
                // Failures are acted on only while the SIP instance is up and not being disposed,
                // the device is online, and an account exists. Otherwise the failure is dropped
                // silently.
                if (WtlInstance.isInitialized() && !WtlInstance.isDisposingState()
                        && InternetConnection.isConnected()
                        && AccountManagment.getAccount(IxleVanApp.getContextRC()) != null) {

                    // Only these PJSIP codes mark VoIP unavailable and broadcast failure; any
                    // other code is merely logged.
                    if (errorCode == TelephonyConstants.PJSIP_SERVICE_TIME_OUT || errorCode == TelephonyConstants.PJSIP_SERVICE_UNAVAILABLE
                            || errorCode == TelephonyConstants.PJSIP_CLIENT_REQUEST_TIME_OUT || errorCode == TelephonyConstants.PJSIP_CLIENT_NOT_FOUND
                            || errorCode == TelephonyConstants.PJSIP_CLIENT_FORBIDEN || errorCode == TelephonyConstants.PJSIP_CLIENT_BAD_EXT
                            || errorCode == TelephonyConstants.PJSIP_SERVER_INTERNAL_ERROR || errorCode == TelephonyConstants.PJSIP_SERVER_NOT_IMPLEMENTED
                            || errorCode == TelephonyConstants.PJSIP_SERVER_BAD_GW || errorCode == TelephonyConstants.PJSIP_BUSY_EVERYWHERE
                            || errorCode == TelephonyConstants.PJSIP_DECLINE) {

                        MktLog.e(TAG, "onRegistrationFailed, sendBroadcast.");
                        RCMProviderHelper.setVoipUnavailable(IxleVanApp.getContextRC(), true);
                        sendBroadcast(false);
                    }else
                        MktLog.w(TAG, "onRegistrationFailed with reason: "+reason+", but do nothing.");
                }

            }

            // Broadcasts the registration outcome as a boolean extra so other components can react
            // to success or failure.
            private void sendBroadcast(boolean isSucceed) {
                Intent intent = new Intent(
                        "com.ringcentralapp.android.intent.action.ACTION_SIP_REGISTER");
                intent.putExtra(
                        "com.ringcentralapp.android.intent.action.EXTRA_SIP_REGISTER_RESULT",
                        isSucceed);
                IxleVanApp.getContextRC().sendBroadcast(intent);
            }
        });

        PhoneManager.addNewMessageCallbacks(new PhoneManager.OnNewMessageCallback() {
            // Keeps msg up to and including the first sEnd. For "<Msg>a</Msg>x" the marker is at
            // 6, giving substring(0, 12) = "<Msg>a</Msg>". A marker at index 0 or an absent marker
            // returns null.
            protected String cutMessage (String msg, String sEnd){
                int offEnd = msg.indexOf(sEnd);
                return (offEnd > 0)?msg.substring(0, sEnd.length()+offEnd):null;
            }
            // Parses the XML text into a SipMessageInput, returning null for null input or any
            // parser, SAX or IO failure.
            protected SipMessageInput parseRCMessage(String msg) {
                SipMessageInput obj;
                if (msg == null) {
                    return null;
                } else {
                    ByteArrayInputStream bis = new ByteArrayInputStream(msg.getBytes());
                    XmlParsingObjectAbstract parent = null;
                    // The parser object is built with no parent.
                    obj = new SipMessageInput(parent);
                    try {
                        obj.parseResponse(bis);
                    } catch (ParserConfigurationException | SAXException | IOException e) {
                        obj = null;
                    }
                }

                return obj;
            }
            @Override
            public void onMessage(String prcHeader,String prcBody, final String callId) {
                Logger.d("start onMessage() callback");
                SipMessageInput parsedMessage = null;
                // Only a non-empty body is trimmed and parsed; the header argument is not read
                // here.
                if (prcBody != null && !TextUtils.isEmpty(prcBody)) {
                    String msg = cutMessage (prcBody, "</Msg>");
                    try {
                        parsedMessage = parseRCMessage(msg);
                    } catch (Exception e) {
                        MktLog.e(TAG, "error parseRCMessage(" + msg + ")", e);
                    }
                }
                // An unparseable or empty body leaves parsedMessage null, and the message is
                // ignored.
                if (parsedMessage != null) {

                        long rcCallId = -1L;
                        RCUserConfigurationInfo userInfo = new RCUserConfigurationInfo(IxleVanApp.getContextRC());
                        SipMessageBodyInput body = parsedMessage.getBody();

                        // An AlreadyProcessed or SessionClose command whose control client id is
                        // this device's own instance id is skipped.
                        if ((SipMessage.sf_CMD_AlreadyProcessed == parsedMessage.getCommand() ||
                                SipMessage.sf_CMD_SessionClose == parsedMessage.getCommand())
                                && body != null && body.getControlClientId() != null
                                && body.getControlClientId().equals(userInfo.getInstanceId())) {

                            Logger.w(TAG,"ignore disconnect message, control by other device");

                        } else {
                            try {
                                // The matching call is searched for only when no callId was
                                // passed. Otherwise rcCallId stays -1.
                                if (TextUtils.isEmpty(callId)) {
                                    for (TelephonyCall call : PhoneManager.calls()) {
                                        String callPrcHeader = call.getPrcHeader();
                                        if (callPrcHeader != null) {
                                            SipMessageInput callHeader = parseRCMessage(callPrcHeader);
                                            // A call matches when its own header has the same From
                                            // and SID as the message. If several match, the last
                                            // one wins.
                                            if (callHeader.getHdr() != null && callHeader.getHdr().getFrom().equals(parsedMessage.getHdr().getFrom())
                                                    && callHeader.getHdr().getSID().equals(parsedMessage.getHdr().getSID())) {

                                                rcCallId = call.getId();
                                            }
                                        }
                                    }

                                }
                            } catch (Exception e) {
                                // A parse or comparison error is logged, and the lookup continues
                                // with whatever rcCallId holds.
                                MktLog.e(TAG, "error parseRCMessage", e);
                            }
                            TelephonyCall rcCallInfo = PhoneManager.getTelephonyCallById(rcCallId);
                            // Removal applies only to an incoming call still in INITIAL that is
                            // not marked processed, and only for AlreadyProcessed or SessionClose.
                            // An answered or outgoing call is left alone.
                            if (rcCallInfo != null && rcCallInfo.callInfo().isIncoming() && rcCallInfo.state() == CallState.INITIAL && !rcCallInfo.callInfo().isProcessed() && (SipMessage.sf_CMD_AlreadyProcessed == parsedMessage.getCommand() || SipMessage.sf_CMD_SessionClose == parsedMessage.getCommand())) {
                                PhoneManager.removeCall(rcCallInfo);
                                // Two broadcasts follow removal: one stops the incoming-call
                                // notification, the other dismisses the screen for this call id.
                                IxleVanApp.getContextRC().sendBroadcast(new Intent(WtlInstance.ACTION_VOIP_STOP_NOTIFY_INCOMING_CALL));
                                sendBroadcastDismiss(rcCallId);
                            }
                        }
                    }

            }
            // Carries the call id in the same extra key used to open the incoming-call activity,
            // so receivers can pick out the screen to close.
            private void sendBroadcastDismiss(long callId){

                Intent intent = new Intent(WtlInstance.ACTION_VOIP_DISMISS_INCOMING_CALL);
                intent.putExtra(WtlInstance.EXTRA_VOIP_INCOMING_CALL_INFO, callId);
                IxleVanApp.getContextRC().sendBroadcast(intent);
            }
        });
        // Audio start and stop go to the application's media manager; if none exists, both
        // callbacks do nothing.
        PhoneManager.addMediaManagerCallbacks(new MediaManagerCallback() {
            @Override
            public void onAudioStart(boolean setCallerToMode) {
                RCMediaManager audioManager = ((IxleVanApp)IxleVanApp.getContextRC().getApplicationContext()).getMediaManager();
                if ( audioManager != null ){
                    // Starts audio in MODE_IN_COMMUNICATION, forwarding the caller's
                    // setCallerToMode flag unchanged.
                    audioManager.startAudio(AudioManager.MODE_IN_COMMUNICATION, setCallerToMode);
                }

            }

            @Override
            public void onAudioStop() {
                RCMediaManager audioManager = ((IxleVanApp)IxleVanApp.getContextRC().getApplicationContext()).getMediaManager();
                if ( audioManager != null ){
                    audioManager.stopAudio();
                }
            }
        });
    }

    /**
     * The returned listener acts only on confirmation; finish and media-routed events are ignored.
     * Call and handler are captured for the delayed DTMF.
     */
    public static TelephonyCallback getConferenceCallback(final Handler handler,final TelephonyCall call) {
        return new TelephonyCallback() {
            @Override
            public void onConfirmed() {
                Context context = IxleVanApp.getContextRC();
                InMemoryPreferences memPref = new InMemoryPreferences(context);
                // The dial-conference key and its source flag are read first, then cleared. Each
                // confirmation consumes them once, and a later confirmed call will not redial the
                // code.
                boolean dailConf = memPref.getConferenceKey();
                int oldFlag = memPref.getConferenceFromFlag();
                memPref.setConferenceKey(false);
                memPref.setConferenceFromFlag(0);
                if (dailConf) {
                    String conferenceNumber = null;
                    String conferenceCode = null;

                    // Flag 1 takes the number and code stored in memory. Any other value looks up
                    // the current mailbox's conference record instead.
                    if (oldFlag == 1) {
                        conferenceNumber = memPref.getConferenceNumber();
                        conferenceCode = memPref.getConferenceCode();
                    } else {
                        long userId = CurrentUserSettings.getSettings(context).getCurrentMailboxId();
                        ConferenceRecord record = RestConference.getConferenceByMailboxId(context, userId, false);
                        if (record != null) {
                            // When the record offers a dial-in number choice, the default number
                            // is used instead of the record's raw number.
                            if (record.mIsShowChooseDialInNumberIcon) {
                                conferenceNumber = RestConference.getDefaultNumber(context, CurrentUserSettings.getSettings(context).getCurrentMailboxId(), false);
                            } else {
                                conferenceNumber = record.getRawNumber();
                            }
                            // The host code is what gets dialed, not a participant code.
                            conferenceCode = record.hostCode;
                        }
                    }

                    // Without a conference number, for example when no record was found, no code
                    // is sent.
                    if (conferenceNumber != null) {

                        MktLog.e(TAG, " rcCallInfo.getPartyNumber()=" + call.callInfo().to());
                        MktLog.e(TAG, " record.getRawNumber()=" + TextFormatUtils.maskSensitiveInfoLeaveLast4(conferenceNumber));
                        // The call counts as a conference call when its destination contains the
                        // number, so a formatted destination with prefixes still matches.
                        if (call.callInfo().to().contains(conferenceNumber)) {
                            // conference number
                            memPref.setConference(false);
                            // UK accounts wait 5000 ms and send the code without checking call
                            // state. Others wait 3000 ms.
                            if (UserInfo.isUKAccount(context)) {
                                final String code = conferenceCode;

                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The code is followed by "#"; a null code would be sent
                                        // as the text "null#".
                                        call.getMedia().sendDtmf(code + "#");

                                    }
                                }, 5000);
                            } else {
                                final String _conferenceCode = conferenceCode;
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The non-UK path skips DTMF if the call has already
                                        // finished or terminated during the delay.
                                        if ( call.state() != CallState.FINISHED && call.state() != CallState.TERMINATED ) {
                                            call.getMedia().sendDtmf(_conferenceCode + "#");
                                        }
                                    }
                                }, 3000);
                            }
                        }

                    }
                }

                // Runs after every confirmation, whether or not a conference code was scheduled.
                call.subscribeGlobal(null);
            }

            @Override
            public void onMediaRouted() {

            }

            @Override
            public void onFinished(int errorCode) {

            }
        };
    }

}
