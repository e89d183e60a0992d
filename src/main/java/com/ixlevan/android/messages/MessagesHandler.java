/*
 * Keeps the local messages table in step with the server and fetches message attachments. A
 * refresh through updateList gets a session id, posts an XML list request and parses the reply.
 * storeMessages then diffs the returned messages against the stored rows: it inserts new rows,
 * copies the server's read flags, and marks missing rows deleted while removing their files. After
 * that, voice messages whose body or transcription is still unsynced are downloaded. Downloads
 * share one MessageBodyLoader, whose sorted pending set feeds a chain of BodyLoadedAsyncTask runs.
 * Each run starts the next from onPostExecute. The REST wrappers at the end retry with a full list
 * request when the incremental call returns -306.
 */
package com.ixlevan.android.messages;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;

import com.lorsatec.android.config.BUILD;
import com.lorsatec.android.logging.EngLog;
import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.logging.QaLog;
import com.lorsatec.android.restapi.MsgAPI;
import com.lorsatec.android.restapi.RestApiResult;
import com.ixlevan.android.RCMConfig;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.api.Utils;
import com.ixlevan.android.api.XMLHelper;
import com.ixlevan.android.api.network.NetworkManager;
import com.ixlevan.android.api.network.ServerConnector;
import com.ixlevan.android.api.parsers.MessageResponseHandler;
import com.ixlevan.android.api.pojo.MessagePOJO;
import com.ixlevan.android.contacts.ContactPhoneNumber;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.encryption.PasswordOperator;
import com.ixlevan.android.provider.RCMDataStore;
import com.ixlevan.android.provider.RCMProviderHelper;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.utils.FileUtils;
import com.ixlevan.android.utils.PhoneUtils;
import com.ixlevan.android.utils.ui.widget.PullDownUpRefresh;
import com.ringcentralapp.android.R;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.http.HttpResponse;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Only static members are used. The mutable state shared by every caller is the body loader and
 * the mPoolingTask flag.
 */
public class MessagesHandler {

    private MessagesHandler() {
    }

    //
    // == Body attachments loading based logic is here

    private static MessageBodyLoader m_msgLoader = new MessageBodyLoader();

    /**
     * The context is set on the shared loader before queuing because BodyLoadedAsyncTask returns
     * at once when the loader's context is null. The loader also drops its context each time its
     * queue drains, so every put has to set it again.
     */
    public static void put(Context context, long msg_id, int weight) {
        m_msgLoader.setContext(context);
        m_msgLoader.put(context, msg_id, weight);
    }

    /**
     * Also returns true when msgId is the message the running task is loading right now, not only
     * when it is waiting in the queue.
     */
    public static boolean isOnList(Context context, long msgId, int priority) {
        return m_msgLoader.isOnList(context, msgId, priority);
    }

    /**
     * Empties only the pending queue. A task already running finishes its message, then finds no
     * next id in onPostExecute, so the chain stops there.
     */
    public static void clearBodyLoaderTask() {
        m_msgLoader.clearAll();
    }

    //
    // == Messages loading logic is here

    public enum MessagesAction {DELETE, SESSION_ID, LIST, MARK_READ, MARK_UNREAD, MSG_BODY};

    /**
     * With backgroundTask true the whole refresh runs on a new named thread and this returns at
     * once. Otherwise it blocks the caller until list storing and body downloads end. The same
     * flag later decides whether bodies are queued or loaded inline.
     */
    public static void updateList(final Context context, final boolean backgroundTask) {
        if (backgroundTask) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    updateList0(context, backgroundTask);
                }
            }, "MSG:updateList").start();
        } else {
            updateList0(context, backgroundTask);
        }
    }

    /**
     * Any failure, including the forced exception for a null list, ends with refresh status 3, and
     * a normal run ends with 2. loadMessagesListFromServer also returns null when the server's
     * modification counter equals the stored one. That case also reports 3 and skips storing and
     * downloading.
     */
    private static void updateList0(Context context, boolean backgroundTask) {
        boolean exception = false;
        try {
            Map<Long, MessagePOJO> list = loadMessagesListFromServer(context);

            if (null == list) {
                throw new NullPointerException(" null messages list from server");
            }
            // Storing has to come first because downloadAllMessages picks its work from database
            // rows, so rows inserted here are downloaded in the same refresh.
            storeMessages(context, list);
            downloadAllMessages(context, backgroundTask);
        } catch (Exception e) {
            EngLog.e("[RC]MessagesHandler", " ", e);
            exception = true;
        } finally {
            // Runs whether or not a step threw. downloadAllMessages may already have sent its own
            // status, so the control can get more than one notification per refresh.
            if (exception) {
                NetworkManager.notificateMessagesRefreshControl(context, 3);
            } else {
                NetworkManager.notificateMessagesRefreshControl(context, 2);
            }
        }
    }

    //
    // == Server request logic is here

    private static String buildRequestBody(Context context, MessagesAction action, long msg_id,
                                           String sessionID) {

        // Falls back to "0" when no login number is stored. Otherwise the number is normalized
        // through ContactPhoneNumber and its raw form is used as UserID in SesIdentity and in
        // REQUESTHDR.
        String userID = "0";

        if(RCMProviderHelper.getLoginNumber(context) != null && !RCMProviderHelper.getLoginNumber(context).equals("")){
            ContactPhoneNumber Phone = new ContactPhoneNumber(RCMProviderHelper.getLoginNumber(context));
            userID = Phone.getNumRaw();
        }

        // StartMsgID is always "0" here, so every list request asks from the beginning.
        String lastID = "0";

        // A null session id, as passed for the SESSION_ID request itself, becomes "0". That "0" is
        // what both the SessionID element and the digital signature below are computed from.
        if (sessionID == null) {
            sessionID = "0";
        }

        String CompType = "";
        StringBuilder body = new StringBuilder();

        String CompTypeOfMsgBody = null;
        String MsgTypeOfMsgBody = null;

        String MailboxExt = RCMProviderHelper.getLoginExt(context);
        // The plain password goes into the request only through its numeric hash in Password and
        // through the signature over login number, session id and password.
        String Password = new PasswordOperator(context).getLoginPassword();
        long getPasswordHash = Utils.getPasswordHash(Password);
        String DgSignature = Utils.computeDigitalSignature(RCMProviderHelper.getLoginNumber(context), sessionID, Password);

        // Picks the MfcISAPICommand value. MARK_READ and MARK_UNREAD send the same command and
        // differ only in the Status field of the element added further down.
        switch (action) {
            case LIST:
                CompType = "GetMessagesList";
                break;
            case DELETE:
                CompType = "DeleteMessage";
                break;
            case SESSION_ID:
                CompType = "GetSessionID";
                break;
            case MSG_BODY:
                CompType = "GetMessage";
                break;
            case MARK_READ:
            case MARK_UNREAD:
                CompType = "ChangeMessageReadStatus";
                break;
            // Every enum value has a case, so this branch leaves CompType empty only if a value is
            // added to MessagesAction later.
            default:
                break;
        }

        // Folder and the phone-number list counter are fixed for all requests built here.
        String Folder = "0";
        String PNumListModificationCounter = "1";

        // Header shared by every action. The arguments fill the placeholders in order: SesIdentity
        // becomes userID:extension:13:REQ, RegId gets 0 and ModificationCounter gets 0. StartMsgID
        // takes lastID and Password takes the hash. The REQUEST element opened here is closed only
        // after the action-specific part is appended.
        body.append(String
                .format("MfcISAPICommand=%s&XMLREQ=\n"
                        + "<REQUEST>\n"
				        + "	<SesIdentity>%s:%s:%d:REQ</SesIdentity>\n"
                        + "	<RegId>%s</RegId>\n"
                        + "	<ProtocolVersion>%s</ProtocolVersion>\n"
                        + "	<AgentVersion>%s</AgentVersion>\n"
                        + "	<REQUESTHDR>\n"
                        + "		<UserID>%s</UserID>\n"
                        + "		<MailboxExt>%s</MailboxExt>\n"
                        + "		<DgSignature>%s</DgSignature>\n"
                        + "		<Password>%d</Password>\n"
                        + "		<StartMsgID>%s</StartMsgID>\n"
                        + "		<ModificationCounter>%s</ModificationCounter>\n"
                        + "		<SessionID>%s</SessionID>\n" + "		<Folder>%s</Folder>\n"
                        + "		<PNumListModificationCounter>%s</PNumListModificationCounter>\n" + "	</REQUESTHDR>\n", CompType,
                        userID,
                        RCMProviderHelper.getLoginExt(context), 13, 0, "1.4", "4.60.111.11", userID, MailboxExt, DgSignature, getPasswordHash, lastID, 0,
                sessionID, Folder, PNumListModificationCounter));

        String completed_body = null;

        // LIST falls to default and appends nothing, so a list request is the header alone
        // followed by the closing tag.
        switch (action) {
            case DELETE:
                // The delete element carries fixed CompType 2, Status 0 and MsgType 1. The message
                // id appears twice: as MsgID and inside Comment as deleted_ID=<id>.
                body.append(String.format("\t<MSGDELETEREQ>\n" + "		<CompType>%d</CompType>\n"
                        + "		<Status>%d</Status>\n" + "		<MsgType>%d</MsgType>\n" + "		<MsgID>%d</MsgID>\n"
                        + "		<Duration>%d</Duration>\n" + "		<BodySize>%d</BodySize>\n" + "		<FileExt>%s</FileExt>\n"
                        + "		<CreateDate>%s</CreateDate>\n" + "		<FromName>%s</FromName>\n" + "		<FromPhone>%s</FromPhone>\n"
                        + "		<ToName>%s</ToName>\n" + "		<ToPhone>%s</ToPhone>\n" + "		<Urgent>%d</Urgent>\n"
                        + "		<Comment>deleted_ID=%d</Comment>\n" + "	</MSGDELETEREQ>\n", 2, 0, 1, msg_id, 0, 0, "", "", "", "",
                        "", "", 0, msg_id));
                break;
            case SESSION_ID:
                // This element carries the unnormalized login number as stored, unlike the
                // header's UserID, together with the login extension.
                body.append(String.format("	<REQSESSIONID>\n" + "		<UserID>%s</UserID>\n"
                        + "		<MailboxExt>%s</MailboxExt>\n" + "	</REQSESSIONID>\n", RCMProviderHelper
                        .getLoginNumber(context), RCMProviderHelper.getLoginExt(context)));
                break;
            case MSG_BODY:
                // 1. read record parameters to memory

                String[] msg_attrs = MessageUtils.readMessageFieldsFromDb(context, msg_id,
                        new String[]{"CompType", "MsgType"});
                // The body request echoes the stored CompType and MsgType of the message. parseInt
                // throws NumberFormatException on a non-numeric stored value, and that exception
                // goes up to the caller of buildRequestBody.
                CompTypeOfMsgBody = msg_attrs[0];
                MsgTypeOfMsgBody = msg_attrs[1];

                int compTypeValue = Integer.parseInt(CompTypeOfMsgBody);
                int msgTypeValue = Integer.parseInt(MsgTypeOfMsgBody);


                // 2. forming request string
                body.append(String
                        .format("\t<MSGCONTENTREQ>\n" + "		<CompType>%d</CompType>\n" + "		<Status>%d</Status>\n"
                                + "		<MsgType>%d</MsgType>\n" + "		<MsgID>%d</MsgID>\n" + "		<Duration>%d</Duration>\n"
                                + "		<BodySize>%d</BodySize>\n" + "		<FileExt>%s</FileExt>\n"
                                + "		<CreateDate>%s</CreateDate>\n" + "		<FromName>%s</FromName>\n"
                                + "		<FromPhone>%s</FromPhone>\n" + "		<ToName>%s</ToName>\n"
                                + "		<ToPhone>%s</ToPhone>\n" + "		<Urgent>%d</Urgent>\n"
                                + "		<Comment></Comment>\n" + "	</MSGCONTENTREQ>\n", compTypeValue, 0, msgTypeValue, msg_id, 0, 0, "", "",
                                "", "", "", "", 0));
                break;
            case MARK_READ:
                // Read request: Status is 1. The unread branch below is identical except for
                // Status 0. Both send fixed CompType 2 and MsgType 1 rather than the stored
                // values.
                body.append(String.format("\t<MSGCHANGEREADREQ>\n" + "		<CompType>%d</CompType>\n"
                        + "		<Status>%d</Status>\n" + "		<MsgType>%d</MsgType>\n" + "		<MsgID>%d</MsgID>\n"
                        + "		<Duration>%d</Duration>\n" + "		<BodySize>%d</BodySize>\n" + "		<FileExt>%s</FileExt>\n"
                        + "		<CreateDate>%s</CreateDate>\n" + "		<FromName>%s</FromName>\n" + "		<FromPhone>%s</FromPhone>\n"
                        + "		<ToName>%s</ToName>\n" + "		<ToPhone>%s</ToPhone>\n" + "		<Urgent>%d</Urgent>\n"
                        + "		<Comment></Comment>\n" + "	</MSGCHANGEREADREQ>\n", 2, 1, 1, msg_id, 0, 0, "", "", "", "", "",
                        "", 0));

                break;
            case MARK_UNREAD:
                body.append(String.format("\t<MSGCHANGEREADREQ>\n" + "		<CompType>%d</CompType>\n"
                        + "		<Status>%d</Status>\n" + "		<MsgType>%d</MsgType>\n" + "		<MsgID>%d</MsgID>\n"
                        + "		<Duration>%d</Duration>\n" + "		<BodySize>%d</BodySize>\n" + "		<FileExt>%s</FileExt>\n"
                        + "		<CreateDate>%s</CreateDate>\n" + "		<FromName>%s</FromName>\n" + "		<FromPhone>%s</FromPhone>\n"
                        + "		<ToName>%s</ToName>\n" + "		<ToPhone>%s</ToPhone>\n" + "		<Urgent>%d</Urgent>\n"
                        + "		<Comment></Comment>\n" + "	</MSGCHANGEREADREQ>\n", 2, 0, 1, msg_id, 0, 0, "", "", "", "", "",
                        "", 0));

                break;
            default:
                break;
        }

        // The method returns a non-null string or throws, so the callers' null checks on the
        // request body can only log.
        body.append("</REQUEST>");
        completed_body = body.toString();
        return completed_body;
    }

    /**
     * Returns the parsed map keyed by message id only when the server code is 0 and the
     * modification counter changed. It returns null for a missing response or stream, a failed
     * parse, a non-zero code, an unchanged counter or any exception. The stream and entity are
     * released in every case.
     */
    private static Map<Long, MessagePOJO> loadMessagesListFromServer(Context context) {
        MktLog.i("[RC]MessagesHandler", "Loading Messages List mailBoxId:" + CurrentUserSettings.getSettings(context).getCurrentMailboxId());

        HttpResponse http_response = null;
        InputStream is = null;
        Map<Long, MessagePOJO> msg_list = null;
        // Step counter written only into the exception log, to show how far the method got. For
        // example, cnt=3 means the HTTP response arrived but reading its entity content threw.
        int cnt = 0;
        try {
            String sessionID = getSessionId(context);
            // A missing session id is only logged. The list request still goes out, with SessionID
            // and signature built from "0".
            if (sessionID == null) {
            	MktLog.w("[RC]MessagesHandler", "loadMessagesList():sessionID=null");
            }
            cnt++;

            String request = buildRequestBody(context, MessagesAction.LIST, 0, sessionID);
            if (request == null) {
            	MktLog.w("[RC]MessagesHandler", "loadMessagesList():listRequestBody=null");
            }
            cnt++;

            http_response = executeHttpRequest(request);
            if (http_response == null) {
            	MktLog.w("[RC]MessagesHandler", "loadMessagesList():http_response=null");
                return null;
            }
            cnt++;

            is = http_response.getEntity().getContent();
            if (is == null) {
            	MktLog.w("[RC]MessagesHandler", "loadMessagesList():istream=null");
                return null;
            }
            cnt++;

            // The list handler is registered with the response handler under its own tag name, so
            // its element is parsed by it and the parsed messages can be read back from it.
            MessageResponseHandler response_handler = new MessageResponseHandler(null);
            cnt++;

            // step 2. create messages list handler and attach it to response
            // handler
            MessagesListHandler msgListHandler = new MessagesListHandler(response_handler);
            cnt++;

            response_handler.addChild(msgListHandler.getTagName(), msgListHandler);
            cnt++;

            // step 3. parse stream and wait for response result
            try {
                // SAX and null-pointer errors from parsing are logged here and not rethrown, so
                // the isFailed check below decides. Other exceptions reach the outer catch and
                // make the method return null.
                response_handler.parseResponse(is);
                cnt++;
            } catch (SAXException s) {
                MktLog.e("[RC]MessagesHandler", "loadMessagesList():s: Could not parse server response");
            } catch (NullPointerException in) {
                MktLog.e("[RC]MessagesHandler", "loadMessagesList():in: Could not parse server response");
            }

            if (response_handler.isFailed()) {
                return null;
            }
            cnt++;

            int ret_code = response_handler.getResult().getCode();
            cnt++;

            // step 4. process results
            if (BUILD.TRACES_TO_LOGCAT_ENABLED) {
                // Trace-only logging. It is wrapped so that a missing header can never abort the
                // load.
                try {
                    MktLog.i("[RC]MessagesHandler", "loadMessagesList result: " + ret_code + " number messages on server list: "
                            + msgListHandler.getHeader().getMsg_number());
                } catch (Throwable th) {
                    // nop
                }
            }
            if (ret_code == 0) {
                long current_mod_counter = RCMProviderHelper.getMsgModCounter(context);
                long mod_counter = response_handler.getModificationCounterMsg();
                MktLog.i("[RC]MessagesHandler", "loadMessagesList Modification counter: current: " + current_mod_counter + " received: "
                        + mod_counter);
                // The received counter is saved and the list returned unless a positive counter is
                // stored and equals it. Stored 0, received 5: save 5, return the list. Stored 5,
                // received 5: nothing saved, return null. Stored 5, received 6: save 6, return the
                // list.
                if (!(current_mod_counter > 0 && current_mod_counter == mod_counter)) {
                    RCMProviderHelper.saveMsgModCounter(context, mod_counter);
                    msg_list = msgListHandler.getMsgList();
                }
            }

            return msg_list;
        } catch (Exception e) {
            QaLog.e("[RC]MessagesHandler", "loadMessagesList():cnt=" + cnt + ":", e);
            return null;
        } finally {
            // Closes the stream and consumes the entity so the connection is released. Errors are
            // ignored because the result is already decided.
            if (is != null) {
                try {
                    is.close();
                } catch (Throwable th1) {
                    // nop
                }
            }
            if (http_response != null) {
                try {
                    http_response.getEntity().consumeContent();
                } catch (Throwable th1) {
                    // nop
                }
            }
        }
    }

    /**
     * Joins the lines with no separators, which drops newlines; that is harmless for the XML
     * parsed from it. A null stream gives null. On an IOException the text read up to that point
     * is returned.
     */
    private static String streamToString(InputStream in) {
        String result_str = null;
        if (in != null) {
            String line;
            try {
                BufferedReader rd = new BufferedReader(new InputStreamReader(in), 8192);
                StringBuffer res = new StringBuffer();
                try {
                    while ((line = rd.readLine()) != null) {
                        res.append(line);
                    }
                } catch (IOException e) {
                    QaLog.e("[RC]MessagesHandler", "streamToString()", e);
                }
                result_str = res.toString();
            } catch (NullPointerException nl) {
                // nop
            }
        }
        return result_str;
    }

    /**
     * The URL is resolved with the application context, not the caller's, so it does not depend on
     * which context started the request.
     */
    private static HttpResponse executeHttpRequest(String body) {
        String url_string = RCMConfig.get_MSGSYNC_URL(IxleVanApp.getContextRC());

        return ServerConnector.makeRequest(url_string, body);
    }

    /**
     * Never throws. It returns the sessionID value from the RESPONSE element, or null when any
     * step fails or the element is absent. Exceptions also push refresh status 3, so during
     * updateList a failure here can notify before the list request goes ahead with "0".
     */
    public static String getSessionId(Context context) {
        HttpResponse http_response = null;
        InputStream is = null;
        String sessionId = null;
        int cnt = 0;
        try {
        String sessionIdRequest = buildRequestBody(context, MessagesAction.SESSION_ID, 0, null);
        if (sessionIdRequest == null) {
            MktLog.w("[RC]MessagesHandler", "getSessionId():sessionIdRequest=null");
        }
        cnt++;

        http_response = executeHttpRequest(sessionIdRequest);
        if (http_response == null) {
            MktLog.w("[RC]MessagesHandler", "getSessionId():http_response=null");
        }
        cnt++;

        if (http_response != null) {
            is = http_response.getEntity().getContent();
        }

        if (is == null) {
            MktLog.w("[RC]MessagesHandler", "getSessionId():is=null");
        }
        cnt++;

            String response = streamToString(is);
        cnt++;
        if (response != null) {
            cnt++;
            // The string is turned back into bytes with the platform default charset before DOM
            // parsing.
            Document document = XMLHelper.getDocumentBuilder().parse(new ByteArrayInputStream(response.getBytes()));
            cnt++;
            sessionId = getNodeValue(document, "sessionID");
            cnt++;
        } else {
                MktLog.e("[RC]MessagesHandler", "getSessionId():response is null ");
        }
        } catch (Exception e) {
            MktLog.e("[RC]MessagesHandler", "getSessionId():cnt=" + cnt + ":"  + e.getMessage());
            NetworkManager.notificateMessagesRefreshControl(context, 3);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Throwable th1) {
                    // nop
                }
            }
            if (http_response != null) {
                try {
                    http_response.getEntity().consumeContent();
                } catch (Throwable th1) {
                    // nop
                }
            }
        }
        return sessionId;
    }

    /**
     * Two-level lookup: first the RESPONSE child of the document, then the key under it. It
     * returns null when either element is missing.
     */
    private static String getNodeValue(Document document, String key) {
        String nodeValue = null;
        Node response = XMLHelper.findchildByElement(document, "RESPONSE");
        if (response == null) {
            return null;
        }
        Node node = XMLHelper.findchildByElement(response, key);
        if (node != null) {
            nodeValue = XMLHelper.getNodeValue(node);
        }
        return nodeValue;
    }

    /**
     * Index order matters: deleteMessageFromSDCard reads [0] as FileExt and [1] as sync_status.
     */
    private final static String[] CLEAR_MESSAGE_QUERY_PROJECTION = {"FileExt", "sync_status"};

    /**
     * The path is built from the SD root, the message id and the extension. The file is removed
     * only if it exists, and the result of delete is ignored.
     */
    private static void clearMessageBody(Context context, long msg_id, String extension) {
        String fileExt = extension;

        String filePath = FileUtils.getFilePathForMsg(FileUtils.getSDPath(context), String.valueOf(msg_id),
                fileExt);

        File file = new File(filePath);
        if (file.exists() == true) {
            file.delete();
        }
    }

    /**
     * The database is flipped first, then the opposite of the previous value goes to the REST API.
     * Current 1 gives setReadStatus(false). Any other current value, such as 0, gives
     * setReadStatus(true).
     */
    public static void changeReadStatus(Context context, long msg_id) {
        // 1. read message status from message database and toggle it
        int current_status = MessageUtils.readIntMessageFieldFromDb(context, msg_id, "Status");
        if (BUILD.TRACES_TO_LOGCAT_ENABLED) {
            MktLog.d("[RC]MessagesHandler", "changeReadStatus(): msgId = " + msg_id + "; current_status = " + current_status);
        }
        MessageUtils.toggleMessageReadStatusInDb(context, msg_id, current_status);
        //2 update message status by rest api
        int newStauts = (current_status == 1) ? 0 : 1;
        MsgAPI.getInstance().setReadStatus(context, msg_id, newStauts == 1);
    }
    
    //
    // for conversation
    public static void changeReadStatus(Context context, long _id, int readStatus, int type) {
        // readStatus is the row's present state. With 1, only the single message row _id is
        // handled and the server is told unread. Otherwise, for SMS or pager, every unread row of
        // thread _id is handled and the server is told read. Other types fall back to the single
        // message row. Rows whose RCM_SEND_STATUS is 1 are excluded in both queries.
        Cursor cursor = null;
        Uri uri = null;
        ArrayList<Long> msgIds = new ArrayList<Long>();

        if (readStatus == 1) {
            uri = UriHelper.getUri("messages", CurrentUserSettings.getSettings(context).getCurrentMailboxId(), _id);
        } else if (type == MessagePOJO.MessageType.SMS.getValue() || type == MessagePOJO.MessageType.PAGER.getValue()) {
            uri = UriHelper.getMessageUri("query_text_message_thread_by_id", _id);
        } else {
            uri = UriHelper.getUri("messages", CurrentUserSettings.getSettings(context).getCurrentMailboxId(), _id);
        }

        try {
            if (readStatus == 1) {
                cursor = context.getContentResolver().query(uri, MessagesProjection.SUMMARY_PROJECTION, "RCM_SEND_STATUS <> ?", new String[] { String
                        .valueOf(1) }, null);
            } else {
                cursor = context.getContentResolver().query(uri, MessagesProjection.SUMMARY_PROJECTION, "RCM_SEND_STATUS <> ? AND Status =? ",
                        new String[] { String.valueOf(1), String.valueOf(0) }, null);
            }
            if (null != cursor && cursor.moveToNext()) {

                if (readStatus == 1) {
                    MessageUtils.toggleTextMessageReadStatusInDb(context, _id, readStatus);
                    // Column 2 of the summary projection is taken as the server message id. Values
                    // of 0 or less stay local and are not sent to the API.
                    long msgId = cursor.getLong(2);
                    if (msgId >0) {
                        msgIds.add(msgId) ;
                    }
                } else {
                    // Column 0 of each row is joined into a comma list for one bulk database
                    // update. Rows with values 11, 12 and 13 give "11 , 12 , 13", and the last row
                    // gets no trailing separator.
                    StringBuilder where = new StringBuilder();
                    do {
                        if (cursor.isLast()) {
                            where.append(cursor.getString(0));
                        } else {
                            where.append(cursor.getString(0) + " , ");
                        }
                        long msgId = cursor.getLong(2);
                        if (msgId >0) {
                            msgIds.add(msgId) ;
                        }
                    } while (cursor.moveToNext());
                    MessageUtils.toggleMultipleTextMessageReadStatusInDb(context, where.toString(), 0);
                }
            }
        } finally {
            // Closing is guarded separately so that a close failure is only logged and never hides
            // an exception from the query.
            try {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            } catch (Exception e){
                MktLog.e("[RC]MessagesHandler", " close cursor error: " + e.toString());
            }
        }
        int newStauts = (readStatus == 1) ? 0 : 1;
        // More than one id uses the batch call, exactly one uses the single call, and no ids means
        // no REST request at all.
        if (msgIds.size() > 1) {
            MsgAPI.getInstance().batchSetReadStatus(context, msgIds.toArray(new Long[0]), newStauts == 1);
        } else if (msgIds.size() == 1) {
            MsgAPI.getInstance().setReadStatus(context, msgIds.get(0), newStauts == 1);
        }
    }

    //

    private final static String DB_QUERY_SELECTION_MESSAGES_DOWNLOAD = "((sync_status <> 2 AND sync_status <> 1)"
            + " OR (REST_transcription_sync_status<> 2 AND REST_transcription_sync_status<> 1"
            + " AND COALESCE (REST_transcription_content_uri, '') <> '')"
            + " AND (REST_transcription_status='" + RCMDataStore.TranscriptionStatusEnum.Completed + "' OR REST_transcription_status='" + RCMDataStore.TranscriptionStatusEnum.CompletedPartially + "')) AND "
            + "MsgType = " + MessagePOJO.MessageType.VOICE.getValue();
    /**
     * Only MsgID is read for rows matching DB_QUERY_SELECTION_MESSAGES_DOWNLOAD. Because AND binds
     * tighter than OR, it selects voice messages whose sync_status is neither 1 nor 2. It also
     * selects voice messages whose transcription has a non-empty content uri, a Completed or
     * CompletedPartially status and a transcription sync status that is neither 1 nor 2.
     */
    private final static String[] DB_QUERY_PROJECTION_MESSAGES_DOWNLOAD = {"MsgID"};
    /**
     * Volatile because downloadAllMessages can run on the refresh thread and on the caller's
     * thread at once. It is only set and read inside downloadAllMessages.
     */
    private static volatile boolean mPoolingTask = false;

    static void downloadAllMessages(Context context, boolean backgroundTask) {

        MktLog.i("[RC]MessagesHandler", "downloadAllMessages(backgroundTask = " + backgroundTask + "): mPoolingTask = "
                + mPoolingTask);

        // Checked before any query. When external storage is not mounted, the method sends status
        // 3 and nothing is queued or downloaded.
        String sdcard_state = Environment.getExternalStorageState();
        if (!sdcard_state.equals(Environment.MEDIA_MOUNTED)) {
            MktLog.w("[RC]MessagesHandler", "downloadAllMessages(): SD card state not valid: " + sdcard_state + "; return");
            NetworkManager.notificateMessagesRefreshControl(context, 3);
            return;
        }

        // Foreground calls set the flag true, background calls set it false.
        mPoolingTask = !backgroundTask;

        Cursor c = context.getContentResolver().query(
                UriHelper.getUri("messages", CurrentUserSettings.getSettings(context).getCurrentMailboxId()),
                DB_QUERY_PROJECTION_MESSAGES_DOWNLOAD, DB_QUERY_SELECTION_MESSAGES_DOWNLOAD, null, null);
        // Status 2 is sent right after the query, before any download starts and even when no rows
        // match.
        NetworkManager.notificateMessagesRefreshControl(context, 2);
        if (null == c || c.getCount() <= 0) {
            MktLog.w("[RC]MessagesHandler", "downloadAllMessages(): no messages to download; return");
            if (c != null) {
                c.close();
            }
            return;
        }
        c.moveToFirst();
        do {
            long msg_id = c.getLong(0);
            if (backgroundTask) {
                // Background path: every matching id is queued with weight 0, and the shared
                // loader downloads them one at a time on its own tasks.
                MessagesHandler.put(context, msg_id, 0);
            } else {
                m_msgLoader.setContext(context);
                // doInBackground is called directly, so the download runs on the current thread
                // and lowers that thread's priority. onPostExecute never runs, so the shared queue
                // is not advanced by this task.
                BodyLoadedAsyncTask body_loder = new BodyLoadedAsyncTask(m_msgLoader);
                body_loder.doInBackground(msg_id);
                // For a single caller: pass one loads a body, sees the flag still true and clears
                // it below. Pass two loads the next body and breaks here. So the inline path loads
                // at most two messages per call, unless another call sets the flag again in
                // between.
                if (!mPoolingTask) {
                    break;
                }
            }

            if (!backgroundTask) {
                mPoolingTask = false;
            }

        } while (c.moveToNext());
        c.close();
    }

    /**
     * Synchronized so two refreshes cannot interleave the diff. The previous highest loaded id is
     * the boundary. Example: stored max 100, server sends 98, 101 and 102. Rows 101 and 102 are
     * inserted, 98 only has its read flag compared, and a local 97 missing from the server is
     * marked deleted.
     */
    private static synchronized void storeMessages(Context context, Map<Long, MessagePOJO> _msgs) {
        MktLog.d("[RC]MessagesHandler", "storeMessages(): server list has " + _msgs.size() + " messages.");
        long mailbox_id = CurrentUserSettings.getSettings(context).getCurrentMailboxId();
        // Without a mailbox nothing is stored and the last loaded id is left unchanged.
        if (mailbox_id <= 0) {
            MktLog.e("[RC]MessagesHandler", "storeMessages(): failed. Mailbox ID is not detected ");
            return;
        }
        
        // Read before the save below so that the loop still classifies ids against the old
        // boundary.
        long max_stored_msg_id = RCMProviderHelper.getLastLoadedMsgId(context);
        if (BUILD.TRACES_TO_LOGCAT_ENABLED) {
            MktLog.i("[RC]MessagesHandler", "storeMessages(): max_stored_msg_id = " + max_stored_msg_id);
        }
        long max_received_msg_id = 0;
        if (_msgs.size() > 0) {
            max_received_msg_id = Collections.max(_msgs.keySet());
        }
        if (BUILD.TRACES_TO_LOGCAT_ENABLED) {
            MktLog.i("[RC]MessagesHandler", "storeMessages(): max_received_msg_id = " + max_received_msg_id);
        }
        // The boundary only moves forward. An empty or older server list leaves it as it was.
        if (max_received_msg_id > max_stored_msg_id) {
            RCMProviderHelper.saveLastLoadedMsgId(context, max_received_msg_id);
        }
        
        ArrayList<ContentValues> new_messages_to_store = new ArrayList<ContentValues>();
        ArrayList<Long> messages_to_delete_locally = new ArrayList<Long>();
        ArrayList<Long> messages_to_set_read = new ArrayList<Long>();
        ArrayList<Long> messages_to_set_unread = new ArrayList<Long>();
        // Check whether new record has the unread status and
        // it will be processed after storing into DB
        int new_unread_count = 0;

        // Each value follows MSG_LIST_QUERY_PROJECTION: [0] MsgID, [1] Status, [2]
        // locally_deleted.
        Map<Long, String[]> stored_message_list = readMessageListFromDb(context);
        QaLog.i("[RC]MessagesHandler", "storeMessages(): stored_message_list.size() = " + stored_message_list.size());
        Set<Map.Entry<Long, String[]>> stored_message_set = stored_message_list.entrySet();
        Set<Map.Entry<Long, MessagePOJO>> received_messages_set = _msgs.entrySet();

        for (Map.Entry<Long, MessagePOJO> map_entry: received_messages_set) {
            ContentValues values;
            long msg_id = map_entry.getKey();
            MessagePOJO received_msj_pojo = map_entry.getValue();
            if (msg_id > max_stored_msg_id) {
                // store new record
                values = fillContentValues(mailbox_id, received_msj_pojo);
                new_messages_to_store.add(values);
                // Only new unread messages are counted, and only this count can trigger the
                // notification update at the end.
                if (received_msj_pojo.getReadStatus() == 0) {
                    new_unread_count++;
                }
            } else {
                // Ids at or below the boundary that have no local row are ignored. A differing
                // read flag takes the server's value: stored 1 and received 0 queues the id for
                // unread.
                String[] stored_msg = stored_message_list.get(msg_id);
                if (stored_msg != null) {
                    int stored_read_status = Integer.parseInt(stored_msg[1]);
                    if (stored_read_status != received_msj_pojo.getReadStatus()) {
                        if (stored_read_status == 1) {
                            messages_to_set_unread.add(msg_id);
                        } else {
                            messages_to_set_read.add(msg_id);
                        }
                    }
                }
            }
        }

        QaLog.i("[RC]MessagesHandler", "storeMessages(): new_messages_to_store.size() = " + new_messages_to_store.size());

        for (Map.Entry<Long, String[]> map_entry: stored_message_set) {
            long msg_id = map_entry.getKey();
            // Rows already flagged locally_deleted 1 are left alone. Any other stored row whose id
            // is absent from the server map is queued for deletion.
            int msg_locally_deleted_status = Integer.parseInt(map_entry.getValue()[2]);
            if (msg_locally_deleted_status != 1 && !_msgs.containsKey(msg_id)) {
                messages_to_delete_locally.add(msg_id);
            }
        }

        int db_rows_changed = 0;

        // Each queued message first has its file removed, using the row's FileExt and sync_status.
        // Then all queued rows are flagged deleted in one call.
        if (messages_to_delete_locally.size() > 0) {
            for (long msgId: messages_to_delete_locally) {
                deleteMessageFromSDCard(context, msgId);
            }
            int count = MessageUtils.setMessagesDeletedStatus(context, mailbox_id, messages_to_delete_locally);
            MktLog.i("[RC]MessagesHandler", "storeMessages(): " + count + " records deleted");
            db_rows_changed += count;
        }
        if (messages_to_set_read.size() > 0) {
            int count = MessageUtils.setMessagesReadStatus(context, mailbox_id, messages_to_set_read, 1);
            MktLog.i("[RC]MessagesHandler", "storeMessages(): " + count + " records set READ");
            db_rows_changed += count;
        }
        if (messages_to_set_unread.size() > 0) {
            int count = MessageUtils.setMessagesReadStatus(context, mailbox_id, messages_to_set_unread, 0);
            MktLog.i("[RC]MessagesHandler", "storeMessages(): " + count + " records set UNREAD");
            db_rows_changed += count;
        }

        // All new rows go in one bulk insert on the generic messages uri. The mailbox is carried
        // in each row's mailboxId value.
        if (new_messages_to_store != null && new_messages_to_store.size() > 0) {
            ContentValues[] values = new_messages_to_store.toArray(new ContentValues[new_messages_to_store.size()]);
            int count = context.getContentResolver().bulkInsert(UriHelper.getUri("messages"), values);
            MktLog.i("[RC]MessagesHandler", "storeMessages(): " + count + " records added");
            db_rows_changed += count;
        }
        MktLog.i("[RC]MessagesHandler", "storeMessages(): Total DB rows changed: " + db_rows_changed);

        // Read-flag changes and deletions never trigger this. Only newly inserted unread messages
        // update the notification.
        if (new_unread_count > 0) {
            MktLog.d("[RC]MessagesHandler", "storeMessages(): Received new messages : " + new_unread_count + " , updating notifications");
            MessagesNotification.updateNotification(context);
        }

    }

    /**
     * Returns false only when the row is not found. A found row returns true even if no file was
     * removed, since only sync_status 2 leads to a file deletion.
     */
    private static boolean deleteMessageFromSDCard(Context context, long msg_id) {

        boolean deleted = false;

        String[] _msg_attrs = MessageUtils.readMessageFieldsFromDb(context, msg_id, CLEAR_MESSAGE_QUERY_PROJECTION);
        if (_msg_attrs == null) {
            if (BUILD.TRACES_TO_LOGCAT_ENABLED) {
                MktLog.e("[RC]MessagesHandler", "clearMessage(msgId = " + msg_id + "): message not found; return");
            }
            return deleted;
        }

        int sync_status = Integer.parseInt(_msg_attrs[1]);
        String fileExt = _msg_attrs[0];

        if (sync_status == 2) {
            clearMessageBody(context, msg_id, fileExt);
        }
        deleted = true;
        return deleted;
    }

    private final static String[] CLEAR_ALL_MESSAGES_QUERY_PROJECTION = {"MsgID", "FileExt", "sync_status"};

    /**
     * Builds a map from MsgID to the row's projected columns as strings for the current mailbox.
     * With no rows it returns an empty map, not null, so callers can iterate without checks.
     */
    static Map<Long, String[]> readMessageListFromDb(Context context) {
        Map<Long, String[]> msg_list = new HashMap<Long, String[]>();
        long mailbox_id = CurrentUserSettings.getSettings(context).getCurrentMailboxId();

        Cursor cursor = context.getContentResolver().query(
                UriHelper.getUri("messages", mailbox_id),
                MSG_LIST_QUERY_PROJECTION,
                null,
                null,
                "CreateDate DESC ");

        if (null == cursor || cursor.getCount() <= 0) {
            MktLog.w("[RC]MessagesHandler", "readMessagesFromDb(): no messages; return null");
            if (cursor != null) {
                cursor.close();
            }
            return msg_list;
        }

        cursor.moveToFirst();
        do {
            // Every projected column is copied as a string, including MsgID at index 0, so callers
            // parse the numeric values themselves.
            String[] item = new String[MSG_LIST_QUERY_PROJECTION.length];
            long msg_id = cursor.getLong(0);
            for (int i = 0; i < MSG_LIST_QUERY_PROJECTION.length; i++) {
                item[i] = cursor.getString(i);
            }
            msg_list.put(msg_id, item);
        } while (cursor.moveToNext());
        cursor.close();
        return msg_list;
    }

    /**
     * Builds one insert row from a server message. FromPhone_normalizedNumber holds the raw digits
     * when ContactPhoneNumber marks the number valid, with the flag set to 1. Otherwise it holds
     * the original string with the flag set to 0.
     */
    private static ContentValues fillContentValues(long mailbox_id, MessagePOJO msg) {
        ContentValues values = new ContentValues();
        values.put("mailboxId", mailbox_id);
        values.put("Duration", msg.getDuration());
        values.put("CreateDate", msg.getTimeInMillis());
        values.put("FileExt", msg.getFileExtension());
        values.put("FromName", msg.getFromName());
       
        String bindDisplayName = msg.getFromName();
        values.put("FromPhone", msg.getFromPhone());
        values.put("MsgID", msg.getId());
        values.put("MsgType", msg.getMessageType().getValue());
        values.put("Status", msg.getReadStatus());
        values.put("CompType", msg.getCompType().getValue());
        values.put("locally_deleted", msg.getDeletedLocally());
        values.put("duration_synchronized", msg.getDurationSyncState());
        values.put("sync_status", msg.getSyncStatus());
        values.put("ToName", msg.getToPhone());
        values.put("ToPhone", msg.getToName());
        
        // The MessageItem only serves as scratch space to work out the display name; it is not
        // stored.
        MessageItem item = new MessageItem();
        String from_number = msg.getFromPhone();
        ContactPhoneNumber cpn = new ContactPhoneNumber(from_number);
        if (cpn != null && cpn.isValid) {
            values.put("FromPhone_normalizedNumber", cpn.getNumRaw());
            values.put("FromPhone_isValidNumber", 1);
        } else {
            values.put("FromPhone_normalizedNumber", from_number);
            values.put("FromPhone_isValidNumber", 0);
        }
        item.isValidNumber = cpn == null || !cpn.isValid ? false : true;
        // bind for server contact
        item.fromName = bindDisplayName;
        if (item != null) {
            // Display name precedence: a non-blank sender name, then the local canonical form of a
            // valid number, then a non-blank raw number, then the localized unknown label.
            // Example: an empty name with a valid number uses the local canonical form.
            item.displayName = item.fromName;
            if (item.fromName == null || item.fromName.trim().length() == 0) {
                if (item.isValidNumber)
                    item.displayName = cpn.getLocalCanonical();
                else if (cpn != null && cpn.getNumRaw() != null && cpn.getNumRaw().trim().length() > 0)
                    item.displayName = cpn.getNumRaw();
                else {
                    item.displayName = IxleVanApp.getContextRC().getString(R.string.calllog_display_name_unknown);
                }
            }
        }
        // fill bind display name into DB, if it has contact match
        values.put("bind_display_name", item.displayName);
        // if the number can match, bind contact or server contact
        item.displayName = PhoneUtils.parseDisplayName(item.displayName);
        // fill display name into DB to query displays for items
        values.put("display_name", item.displayName);
        return values;
    }
    
    /**
     * Index order matters because storeMessages reads [1] as the read flag and [2] as
     * locally_deleted.
     */
    private final static String[] MSG_LIST_QUERY_PROJECTION = {"MsgID", "Status",
            "locally_deleted"};


    /**
     * Runs at most one BodyLoadedAsyncTask at a time. m_loader is non-null while a chain is
     * active. put starts a chain only when m_loader is null, and each finished task either starts
     * the next pending id or sets the loader and context to null.
     */
    public static class MessageBodyLoader {

        public MessageBodyLoader() {
        }

        private long getID() {
            // 0 means idle, or that the current task has finished its message and is waiting for
            // onPostExecute.
            return m_loader == null ? 0 : m_loader.getId();
        }

        /**
         * Passing null marks the loader idle so that the next put starts a fresh chain. A non-null
         * task is executed right away with the given id.
         */
        public synchronized void setLoader(BodyLoadedAsyncTask loader, long id) {
            m_loader = loader;
            if (null != m_loader) {
                m_loader.execute(id);
            }
        }

        public void setContext(Context context) {
            this.m_context = context;
        }

        public Context getContext() {
            return m_context;
        }

        // will not put on list message with already loaded body attachments
        public synchronized boolean isOnList(Context context, long msg_id, int weight) {
            // Looks for a record built from id and weight only, compared with
            // WeightMessagePOJO.equals through a linear scan rather than a sorted-set lookup.
            boolean onList = false;
            if (msg_id != getID()) {
                WeightMessagePOJO search_record = new WeightMessagePOJO(msg_id, weight);
                for (WeightMessagePOJO item: m_msg_list) {
                    if (item != null && item.equals(search_record)) {
                        onList = true;
                        break;
                    }
                }
            } else {
                onList = true;
            }
            return onList;
        }

        synchronized void put(Context context, long msg_id, int weight) {
            // The stored CreateDate goes into the record so the comparator can order pending
            // entries. Duplicates found by equals are dropped silently.
            long msg_time = MessageUtils
                    .readLongMessageFieldFromDb(context, msg_id, "CreateDate");
            WeightMessagePOJO item = new WeightMessagePOJO(msg_id, msg_time, weight);
            for (WeightMessagePOJO _item: m_msg_list) {
                if (_item != null && item.equals(_item)) {
                    return;
                } 
            }
            m_msg_list.add(item);
            // A new chain starts from getNext, which takes the top entry by comparator order. That
            // entry is not necessarily the one just added.
            if (null == m_loader) {
                setLoader(new BodyLoadedAsyncTask(this), getNext());
            }
        }

        /**
         * Removes and returns the last entry in comparator order, or 0 when nothing is pending.
         * Callers treat 0 as the end of the chain.
         */
        private synchronized long getNext() {
            long id = 0;

            if (!m_msg_list.isEmpty()) {
                WeightMessagePOJO item = m_msg_list.last();
                id = item.getMsgId();
                m_msg_list.remove(item);
            }
            return id;
        }

        private synchronized void clearAll() {
            m_msg_list.clear();
        }

        private Context m_context;
        private BodyLoadedAsyncTask m_loader = null;
        /**
         * The TreeSet uses the comparator to decide duplicates and order, not equals, so entries
         * the comparator ranks equal cannot both be stored.
         */
        private SortedSet<WeightMessagePOJO> m_msg_list = new TreeSet<WeightMessagePOJO>(
                new MessagePOJOComparator());
    };

    /**
     * Downloads one message's attachment through MsgAPI and then updates its stored duration.
     * After each run it asks its owner for the next id, so a chain keeps going until the pending
     * set is empty.
     */
    public static class BodyLoadedAsyncTask extends AsyncTask<Long, Void, Integer> {

        MessageBodyLoader m_owner;

        /**
         * Set while a download is in progress and reset to 0 afterwards. The owner reads it
         * through getId to answer isOnList.
         */
        private long m_curr_msg_id = 0;

        public long getId() {
            return m_curr_msg_id;
        }

        public BodyLoadedAsyncTask(MessageBodyLoader owner) {
            m_owner = owner;
        }

        @Override
        protected Integer doInBackground(Long... params) {
            // This lowers the priority of whatever thread runs the method, including a caller that
            // invokes it directly.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

            IxleVanApp.setLogout(false);
            Integer res = 0;
            // AsyncTask can start stop without owner permission
            // ui thread clean-up MessageBodyLoader states
            // make exit

            if (null == params || params.length <= 0 || params[0] == null || m_owner == null
                    || m_owner.getContext() == null) {
                // Invalid input or a loader with no context returns 0 without a download. When
                // started through execute, onPostExecute still runs and moves the chain on.
                return res;
            }

            m_curr_msg_id = params[0];

            try {
                FileUtils.createNomediaFileIfNotExist();
                RestApiResult result = MsgAPI.getInstance().getMessageAttachment(m_owner.getContext(),
                        params[0]);
                // The result is 1 when the attachment call reports success and 0 otherwise.
                // Duration is updated even after an unsuccessful result, but it is skipped when
                // the call throws.
                res = result.success ? 1 : 0;
                MessageUtils.updateDuration(m_owner.getContext(), params[0]);
            } catch (Exception e) {
                if (BUILD.TRACES_TO_LOGCAT_ENABLED) {
                    MktLog.e("[RC]MessagesHandler", "BodyLoadedAsyncTask:doInBackground: msg ID: " + m_curr_msg_id + " exc:" + e);
                }
            }

            // Reset after success and after a caught exception alike, so the owner never reports a
            // finished id as loading.
            m_curr_msg_id = 0;
            return res;
        }

        @Override
        protected void onPostExecute(Integer res) {
            // Runs on the UI thread after each download. Id 0 means the queue is empty, so the
            // loader and its context are cleared and the next put must set both again.
            long id = m_owner.getNext();
            if (id != 0) {
                m_owner.setLoader(new BodyLoadedAsyncTask(m_owner), id);
            } else {
                m_owner.setLoader(null, 0);
                m_owner.setContext(null);
            }
        }
    }
    
    // Refresh messages by type
    public static RestApiResult refreshMessageListByType(Context context, int messageType, int recordCount) {

        // Incremental sync comes first. On -306 a full list is requested: types 1 and 2 ask for 10
        // records, types 10, 20 and 9999 for 50, and any other type keeps the caller's
        // recordCount. Any throwable becomes a RestApiResult with -306, so callers see the same
        // code either way.
        RestApiResult result;
        try {
            result = MsgAPI.getInstance().syncMessageList(context, messageType);
            if (result.errorCode == -306) {
                // On -306, fall back to a full message list request

                if (messageType == 1 || messageType == 2) {
                    recordCount = 10;
                } else if (messageType == 10 || messageType == 20 || messageType == 9999) {
                    recordCount = 50;
                }

                result = MsgAPI.getInstance().getMessageList(context, messageType, recordCount);
            }
        } catch (Throwable e) {
            MktLog.e("[RC]MessagesHandler", "Refreshing message list failed : " + e.toString());
            result = new RestApiResult(-306);
        }
        return result;
    }

    // Load History Messages by type
    public static RestApiResult loadHistoryMessagesByType(Context context, int messageType, int recordCount) {
        // Returns null if the expand call throws before a result exists, so callers have to check
        // for null. recordCount is passed to both the expand call and the fallback.
        RestApiResult result = null;
        try {
            result = MsgAPI.getInstance().expandMessageList(context, messageType, recordCount);
            if (result.errorCode == -306) {
                // On -306, fall back to a full message list request
                result = MsgAPI.getInstance().getMessageList(context, messageType, recordCount);
            }
        } catch (Throwable e) {
            MktLog.e("[RC]MessagesHandler", "Loading history message list failed : " + e.toString());
        }
        return result;

    }

    // Refresh messages for a conversation
    public static RestApiResult refreshConversationMessages(Context context, long conversationId, int recordCount) {
        // A non-positive conversation id skips the API, sends the completed broadcast and returns
        // -305. An exception sends the error broadcast and may return null. A result that is not
        // successful also sends the error broadcast.
        RestApiResult result = null;
        if (conversationId <= 0) {
            PullDownUpRefresh.sendCompletedBroadcastTextMessages(context);
            return new RestApiResult(-305);
        }
        try {
            result = MsgAPI.getInstance().syncConversationList(context, conversationId);
            if (result.errorCode == -306) {
                // On -306, fall back to a full conversation list request
                result = MsgAPI.getInstance().getConversationList(context, conversationId, recordCount);
            }
        } catch (Throwable e) {
            PullDownUpRefresh.sendErrorBroadcastTextMessages(context);
        }
        if (result != null && !result.success) {
            PullDownUpRefresh.sendErrorBroadcastTextMessages(context);
        }
        return result;
    }

    // Load history messages for a conversation
    public static RestApiResult loadHistoryConversationMessages(Context context, long conversationId, int recordCount) {
        RestApiResult result = null;
        if (conversationId <= 0) {
            PullDownUpRefresh.sendCompletedBroadcastTextMessages(context);
            return new RestApiResult(-305);
        }

        try {
            if (conversationId <= 0) {
                result = MsgAPI.getInstance().expandConversationList(context, 0, 50);
            } else {
                // Expansion always asks for 50 records. recordCount is used only by the full-list
                // fallback after -306.
                result = MsgAPI.getInstance().expandConversationList(context, conversationId, 50);
            }

            if (result.errorCode == -306) {
                // On -306, fall back to a full conversation list request
                result = MsgAPI.getInstance().getConversationList(context, conversationId, recordCount);
            }
        } catch (Throwable e) {
            // As in the refresh method, a throw leaves the result null or holding the earlier
            // result, and the error broadcast is sent from here.
            PullDownUpRefresh.sendErrorBroadcastTextMessages(context);
        }
        if (result != null && !result.success) {
            PullDownUpRefresh.sendErrorBroadcastTextMessages(context);
        }
        return result;
    }
}
