/*
 * Keeps a mailbox's messages in step with a message server that takes XML requests over HTTP, and
 * mirrors the result into the messages content provider and into body files on storage.
 * buildRequestBody builds every request, and getSessionId is called first so that list and body
 * requests carry a session ID. loadMessagesListFromServer returns the server list, and
 * storeMessages compares it with the stored rows to insert, re-flag or mark them deleted.
 * loadAllMessages and loadMessage download bodies as Base64 temp files and decode them into
 * message files. State is shared through provider-stored values (modification counter, last loaded
 * ID) and each row's sync_status column.
 */
package com.lorsatec.android.restapi.messaging.legacy;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.lorsatec.android.logging.EngLog;
import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.logging.QaLog;
import com.ixlevan.android.RCMConfig;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.api.Base64Stream;
import com.ixlevan.android.api.Utils;
import com.ixlevan.android.api.XMLHelper;
import com.ixlevan.android.api.network.NetworkManager;
import com.ixlevan.android.api.network.ServerConnector;
import com.ixlevan.android.api.parsers.MessageResponseHandler;
import com.ixlevan.android.api.pojo.MessagePOJO;
import com.ixlevan.android.contacts.ContactPhoneNumber;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.encryption.FilesMigrator;
import com.ixlevan.android.encryption.PasswordOperator;
import com.ixlevan.android.encryption.keysManagement.MasterKeyProvider;
import com.ixlevan.android.messages.MessageDataHandler;
import com.ixlevan.android.messages.MessageItem;
import com.ixlevan.android.messages.MessageUtils;
import com.ixlevan.android.messages.MessagesHandler;
import com.ixlevan.android.messages.MessagesListHandler;
import com.ixlevan.android.messages.MessagesNotification;
import com.ixlevan.android.provider.RCMProviderHelper;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.utils.FileUtils;
import com.ixlevan.android.utils.PhoneUtils;
import com.ixlevan.android.utils.WaveCodecDetector;
import com.ixlevan.android.utils.ui.TextFormatUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * All members are static. Network calls block the caller, so the loaders are meant to run off the
 * UI thread.
 */
class MsgSyncHelper {
    private static final String TAG = "[RC]MsgSyncHelper";
    /**
     * The column order is used by index: readMessageListFromDb takes the key from index 0, and
     * storeMessages reads Status at index 1 and locally_deleted at index 2.
     */
    private static final String[] MSG_LIST_QUERY_PROJECTION = new String[] {
            "MsgID", "Status", "locally_deleted",
    };
    /**
     * deleteMessageFromSDCard reads FileExt from index 0 and sync_status from index 1, so this
     * order must not change.
     */
    private static final String[] CLEAR_MESSAGE_QUERY_PROJECTION = new String[] {
            "FileExt",
            "sync_status"
    };
    /**
     * Picks voice messages whose sync_status is neither 1 (being loaded) nor 2 (loaded). Negative
     * values pass this filter too, and loadMessage then returns early for them.
     */
    private static final String DB_QUERY_SELECTION_MESSAGES_DOWNLOAD =
            "sync_status!=2 AND sync_status!=1 AND MsgType=" + MessagePOJO.MessageType.VOICE.getValue();
    /**
     * Only the message ID is needed; loadAllMessages reads it as column 0.
     */
    private static final String[] DB_QUERY_PROJECTION_MESSAGES_DOWNLOAD =
            new String[]{"MsgID"};

    /**
     * Chooses both the command name and the extra XML block that buildRequestBody appends. LIST
     * adds no block, and MARK_READ and MARK_UNREAD share one command.
     */
    enum MessagesAction {
        DELETE, SESSION_ID, LIST, MARK_READ, MARK_UNREAD, MSG_BODY
    }

    /**
     * Returns a form-encoded body: the MfcISAPICommand field plus an XMLREQ field holding a
     * REQUEST document with a common header and an action-specific block. msgId is used only by
     * the DELETE, MSG_BODY and mark actions.
     */
    static String buildRequestBody(Context context, MessagesAction action, long msgId, String sessionID) {

        // Falls back to "0" when no login number is stored; otherwise ContactPhoneNumber reduces
        // the stored number to its raw form.
        String LoginNumber = "0";
        if (!TextUtils.isEmpty(RCMProviderHelper.getLoginNumber(context))) {
            LoginNumber = new ContactPhoneNumber(RCMProviderHelper.getLoginNumber(context)).getNumRaw();
        }
        // getSessionId passes null, which is sent as "0". The signature below is computed from
        // this substituted value.
        if (sessionID == null) {
            sessionID = "0";
        }
        String Command = "";
        String UserID = LoginNumber;
        String MailboxExt;
        String DgSignature;
        long PasswordHash;

        // The hash and signature are recomputed on every call from the stored password. The
        // signature uses the login number as stored, not the raw form placed in SesIdentity and
        // UserID.
        final String password = new PasswordOperator(context).getLoginPassword();
        MailboxExt = RCMProviderHelper.getLoginExt(context);
        PasswordHash = Utils.getPasswordHash(password);
        DgSignature = Utils.computeDigitalSignature(RCMProviderHelper.getLoginNumber(context), sessionID, password);

        // Each of the six actions sets a command. The two read-status actions map to the same one.
        switch (action) {
            case LIST:
                Command = "GetMessagesList";
                break;
            case DELETE:
                Command = "DeleteMessage";
                break;
            case SESSION_ID:
                Command = "GetSessionID";
                break;
            case MSG_BODY:
                Command = "GetMessage";
                break;
            case MARK_READ:
            case MARK_UNREAD:
                Command = "ChangeMessageReadStatus";
                break;
        }

        // These header fields are sent with the same fixed values on every request, whatever the
        // action.
        String Folder = "0";
        int StartMessageID = 0, ModificationCounter = 0;
        String PNumListModificationCounter = "1";

        // The header is the same for all actions, and the arguments fill the placeholders in
        // order. For example, the first %s becomes the command, and the next two become the raw
        // login number and the extension. REQUEST is opened here and closed after the action
        // block.
        String data = String.format(
                "MfcISAPICommand=%s&XMLREQ=\n"
                + "<REQUEST>\n"
                + "	<SesIdentity>%s:%s:%d:REQ</SesIdentity>\n"// LoginNumber, MailboxExt
                + "	<RegId>%d</RegId>\n"// regId
                + "	<ProtocolVersion>%s</ProtocolVersion>\n"
                + "	<AgentVersion>%s</AgentVersion>\n"
                + "	<REQUESTHDR>\n"
                + "		<UserID>%s</UserID>\n"// UserID
                + "		<MailboxExt>%s</MailboxExt>\n"// MailboxExt
                + "		<DgSignature>%s</DgSignature>\n"// DgSignature
                + "		<Password>%d</Password>\n"// PasswordHash
                + "		<StartMsgID>%d</StartMsgID>\n"
                + "		<ModificationCounter>%d</ModificationCounter>\n"
                + "		<SessionID>%s</SessionID>\n"
                + "		<Folder>%s</Folder>\n"
                + "		<PNumListModificationCounter>%s</PNumListModificationCounter>\n"
                + "	</REQUESTHDR>\n",

                Command, LoginNumber, RCMProviderHelper.getLoginExt(context), Integer.valueOf(13), Integer.valueOf(0),
                "1.4", "4.60.111.11", UserID, MailboxExt, DgSignature, Long.valueOf(PasswordHash),
                StartMessageID, ModificationCounter, sessionID, Folder, PNumListModificationCounter
        );

        // Appends the action-specific block. LIST has no case here, so its request is just the
        // header.
        switch (action) {
            // The ID is written twice. For example, msgId 42 gives <MsgID>42</MsgID> and the
            // comment text deleted_ID=42.
            case DELETE:
                data += String.format(
                    "	<MSGDELETEREQ>\n"
                    + "		<CompType>2</CompType>\n"
                    + "		<Status>0</Status>\n"
                    + "		<MsgType>1</MsgType>\n"
                    + "		<MsgID>%d</MsgID>\n" // deleted msg id
                    + "		<Duration>0</Duration>\n"
                    + "		<BodySize>0</BodySize>\n"
                    + "		<FileExt></FileExt>\n"
                    + "		<CreateDate></CreateDate>\n"
                    + "		<FromName></FromName>\n"
                    + "		<FromPhone></FromPhone>\n"
                    + "		<ToName></ToName>\n"
                    + "		<ToPhone></ToPhone>\n"
                    + "		<Urgent>0</Urgent>\n"
                    + "		<Comment>deleted_ID=%d</Comment>\n" // deleted msg id
                    + "	</MSGDELETEREQ>\n",
                        Long.valueOf(msgId), Long.valueOf(msgId));
                break;

            // Repeats the login number as stored, unlike the header's UserID, which carries the
            // raw form.
            case SESSION_ID:
                data += String.format(
                    "	<REQSESSIONID>\n"
                    + "		<UserID>%s</UserID>\n" // login number
                    + "		<MailboxExt>%s</MailboxExt>\n" // ext number
                    + "	</REQSESSIONID>\n",
                        RCMProviderHelper.getLoginNumber(context), RCMProviderHelper.getLoginExt(context));
                break;

            // Unlike the other blocks, this one reads CompType and MsgType from the stored row.
            // Both must hold integer text, or parseInt throws NumberFormatException out of this
            // method.
            case MSG_BODY:
                String[] msg_attrs = MessageUtils.readMessageFieldsFromDb(context, msgId,
                        new String[]{"CompType", "MsgType"});
                int comp_type = Integer.parseInt(msg_attrs[0]);
                int msg_type = Integer.parseInt(msg_attrs[1]);
                data += String.format(
                        "	<MSGCONTENTREQ>\n"
                                + "		<CompType>%d</CompType>\n" // comp type
                                + "		<Status>0</Status>\n"
                                + "		<MsgType>%d</MsgType>\n" // message type
                                + "		<MsgID>%d</MsgID>\n" // msg id
                                + "		<Duration>0</Duration>\n"
                                + "		<BodySize>0</BodySize>\n"
                                + "		<FileExt></FileExt>\n"
                                + "		<CreateDate></CreateDate>\n"
                                + "		<FromName></FromName>\n"
                                + "		<FromPhone></FromPhone>\n"
                                + "		<ToName></ToName>\n"
                                + "		<ToPhone></ToPhone>\n"
                                + "		<Urgent>0</Urgent>\n"
                                + "		<Comment></Comment>\n"
                                + "	</MSGCONTENTREQ>\n",
                        Integer.valueOf(comp_type), Integer.valueOf(msg_type), Long.valueOf(msgId));
                break;

            // The read and unread blocks differ only in Status: 1 here and 0 for MARK_UNREAD.
            case MARK_READ:
                data += String.format(
                    "	<MSGCHANGEREADREQ>\n"
                    + "		<CompType>2</CompType>\n"
                    + "		<Status>%d</Status>\n"
                    + "		<MsgType>1</MsgType>\n"
                    + "		<MsgID>%d</MsgID>\n" // read msg id
                    + "		<Duration>0</Duration>\n"
                    + "		<BodySize>0</BodySize>\n"
                    + "		<FileExt></FileExt>\n"
                    + "		<CreateDate></CreateDate>\n"
                    + "		<FromName></FromName>\n"
                    + "		<FromPhone></FromPhone>\n"
                    + "		<ToName></ToName>\n"
                    + "		<ToPhone></ToPhone>\n"
                    + "		<Urgent>0</Urgent>\n"
                    + "		<Comment></Comment>\n"
                    + "	</MSGCHANGEREADREQ>\n",
                    Integer.valueOf(1), Long.valueOf(msgId));
                break;

            case MARK_UNREAD:
                data += String.format(
                    "	<MSGCHANGEREADREQ>\n"
                    + "		<CompType>2</CompType>\n"
                    + "		<Status>%d</Status>\n"
                    + "		<MsgType>1</MsgType>\n"
                    + "		<MsgID>%d</MsgID>\n" // unread msg id
                    + "		<Duration>0</Duration>\n"
                    + "		<BodySize>0</BodySize>\n"
                    + "		<FileExt></FileExt>\n"
                    + "		<CreateDate></CreateDate>\n"
                    + "		<FromName></FromName>\n"
                    + "		<FromPhone></FromPhone>\n"
                    + "		<ToName></ToName>\n"
                    + "		<ToPhone></ToPhone>\n"
                    + "		<Urgent>0</Urgent>\n"
                    + "		<Comment></Comment>\n"
                    + "	</MSGCHANGEREADREQ>\n",
                    Integer.valueOf(0), Long.valueOf(msgId));
                break;
        }

        // Closes the REQUEST element opened in the header.
        data += "</REQUEST>";
        return data;
    }

    /**
     * Sends a SESSION_ID request and returns the text of RESPONSE/sessionID, or null on any
     * failure. A null response or stream leads streamToString to return null, so that case only
     * logs an error. Only a thrown exception also sends refresh-control code 3.
     */
    static String getSessionId(Context context) {
        HttpResponse http_response = null;
        InputStream istream = null;
        String response;
        // Counts completed steps so that the exception log shows how far the call got.
        int monitorPoint = 0;
        String result = null;

        try {
            String body = buildRequestBody(context, MessagesAction.SESSION_ID, 0, null);
            monitorPoint++;
            http_response = executeHttpRequest(body);
            if (http_response == null) {
                MktLog.w(TAG, "getSessionId():http_response=null");
            }
            monitorPoint++;
            if (http_response != null) {
                istream = http_response.getEntity().getContent();
            }
            if (istream == null) {
                MktLog.w(TAG, "getSessionId():is=null");
            }
            monitorPoint++;
            // The whole reply is read into memory before parsing. Line breaks are dropped while
            // the lines are joined.
            response = streamToString(istream);
            monitorPoint++;
            if (response != null) {
                monitorPoint++;
                // getBytes uses the platform default charset, which is UTF-8 on Android.
                Document dom = XMLHelper.getDocumentBuilder().parse(new ByteArrayInputStream(response.getBytes()));
                monitorPoint++;
                result = getNodeValue(dom, "sessionID");
                monitorPoint++;
            } else {
                MktLog.e(TAG, "getSessionId():response is null ");
            }
        } catch (Exception e) {
            MktLog.e(TAG, "getSessionId():cnt=" + monitorPoint + ":"+e.getMessage());
            NetworkManager.notificateMessagesRefreshControl(context, 3);
        } finally {
            try {
                istream.close();
            } catch (Throwable e) {
            }
            try {
                http_response.getEntity().consumeContent();
            } catch (Throwable e) {
            }
        }
        return result;
    }

    /**
     * Checks the current modification counter in DB. If it is less than new
     * one, send update message
     * 
     * @param context
     * @param mod_counter
     */
    static void checkMessageModificationCounter(Context context, long mod_counter) {
        // The comparison is strict. For example, a stored 10 and a given 12 trigger updateList,
        // while a given 10 does nothing. The stored counter is not changed here.
        long current_mod_counter = RCMProviderHelper.getMsgModCounter(context);
        if (current_mod_counter < mod_counter) {
            MktLog.i(TAG, "checkMessageModificationCounter: Sent notification (changed)");
            MessagesHandler.updateList(context, true);
        }
    }

    /**
     * Issues HTTP post request, waits for a response and loads list of messages
     * 
     * @param context
     * @return Map<Long, MessagePOJO> list of downloaded messages with ID (key)
     */
    static Map<Long, MessagePOJO> loadMessagesListFromServer(Context context) {
        MktLog.i(TAG, "l Messages List mailBoxId:"+ CurrentUserSettings.getSettings(context).getCurrentMailboxId());
        HttpResponse http_response = null;
        InputStream istream = null;
        int monitorPoint = 0;
        try {
            // A null session ID is only logged. The list request then goes out with session "0".
            String sessionID = getSessionId(context);
            if (sessionID == null) {
                MktLog.w(TAG, "loadMessagesList():sessionID=null");
            }
            monitorPoint++;
            String body = buildRequestBody(context, MessagesAction.LIST, 0, sessionID);
            monitorPoint++;
            http_response = executeHttpRequest(body);
            // A null response or stream ends the call with code 3 and a null result; the finally
            // block still runs.
            if (http_response == null) {
                MktLog.w(TAG, "loadMessagesList():http_response=null");
                NetworkManager.notificateMessagesRefreshControl(context, 3);
                return null;
            }
            monitorPoint++;
            istream = http_response.getEntity().getContent();
            if (istream == null) {
                MktLog.w(TAG, "loadMessagesList():istream=null");
                NetworkManager.notificateMessagesRefreshControl(context, 3);
                return null;
            }
            monitorPoint++;
            // The list handler registers under its own tag as a child of the response handler, so
            // parseResponse passes that element to it and msgList collects the messages.
            MessageResponseHandler response = new MessageResponseHandler(null);
            monitorPoint++;
            MessagesListHandler msgList = new MessagesListHandler(response);
            monitorPoint++;
            response.addChild(msgList.getTagName(), msgList);
            monitorPoint++;
            // Parse errors are only logged. What follows depends on response.isFailed().
            try {
                response.parseResponse(istream);
                monitorPoint++;
            } catch (SAXException e) {
                MktLog.e(TAG, "loadMessagesList():s: Could not parse server response");
            } catch (NullPointerException e) {
                MktLog.e(TAG, "loadMessagesList():in: Could not parse server response");
            }
            if (!response.isFailed()) {
                monitorPoint++;
                int ret_code = response.getResult().getCode();
                monitorPoint++;
                // Any throw while building this log line is swallowed, so logging cannot abort the
                // sync.
                try {
                    MktLog.i(TAG, "loadMessagesList result: " + ret_code + " number messages on server list: "+msgList.getHeader().getMsg_number());
                } catch (Throwable t){}
                // The list is returned only for result code 0 when no counter is stored yet or the
                // counter differs. For example, stored 0 and received 15 saves 15 and returns the
                // list, while stored 15 and received 15 returns null. The counter is saved before
                // the caller stores the list.
                if (ret_code == 0) {
                    long current_mod_counter = RCMProviderHelper.getMsgModCounter(context);
                    long mod_counter = response.getModificationCounterMsg();
                    MktLog.i(TAG, "loadMessagesList Modification counter: current: "
                            + current_mod_counter + " received: " + mod_counter);

                    if (current_mod_counter <= 0 || current_mod_counter != mod_counter) {
                        RCMProviderHelper.saveMsgModCounter(context, mod_counter);
                        return msgList.getMsgList();
                    }
                }
                // Reached for a nonzero code or an unchanged counter; the caller gets null in both
                // cases.
                NetworkManager.notificateMessagesRefreshControl(context, 2);
            } else {
                NetworkManager.notificateMessagesRefreshControl(context, 3);
            }
        } catch (Exception e) {
            // Other exceptions are logged with the step count and end in a null result, with no
            // refresh-control notification from this catch.
            QaLog.e(TAG, "loadMessagesList():cnt=" + monitorPoint + ":", e);
        } finally {
            try {
                istream.close();
            } catch (Throwable e) {
            }
            try {
                http_response.getEntity().consumeContent();
            } catch (Throwable e) {
            }
        }
        return null;
    }

    /**
     * Reconciles the server list with the current mailbox's rows. Because the method is static
     * synchronized, calls are serialized on the class lock, so two runs cannot interleave their
     * comparison and writes.
     */
    static synchronized void storeMessages(Context context, Map<Long, MessagePOJO> receivedMessagesList, int type) {
        MktLog.d(TAG, "storeMessages(): server list has " + receivedMessagesList.size() + " messages.");

        // With no mailbox ID (zero or negative), nothing is written, not even the last loaded ID.
        long mailbox_id = CurrentUserSettings.getSettings(context).getCurrentMailboxId();

        if (mailbox_id <= 0) {
            MktLog.e(TAG, "storeMessages(): failed. Mailbox ID is not detected ");
            return;
        }

        // The old high mark is read before the new one is saved, so the loop below still uses the
        // old value to decide which messages are new.
        long max_stored_msg_id = RCMProviderHelper.getLastLoadedMsgId(context);
        MktLog.i(TAG, "storeMessages(): max_stored_msg_id = " + max_stored_msg_id);
        long max_received_msg_id = 0;
        if (receivedMessagesList.size() > 0) {
            // An empty list leaves the maximum at 0, so the saved mark never decreases.
            max_received_msg_id = Collections.max(receivedMessagesList.keySet());
        }
        MktLog.i(TAG, "storeMessages(): max_received_msg_id = " + max_received_msg_id);
        // For example, a stored mark of 100 and received IDs 95, 101 and 102 save 102. Later runs
        // then treat only IDs above 102 as new.
        if (max_received_msg_id > max_stored_msg_id) {
            RCMProviderHelper.saveLastLoadedMsgId(context, max_received_msg_id);
        }

        //compare 2 lists
        ArrayList<ContentValues> new_messages_to_store = new ArrayList<ContentValues>();
        ArrayList<Long> messages_to_delete_locally = new ArrayList<Long>();
        ArrayList<Long> messages_to_set_read = new ArrayList<Long>();
        ArrayList<Long> messages_to_set_unread = new ArrayList<Long>();

        long msg_id;
        MessagePOJO received_msj_pojo;
        String[] stored_msg;

        int new_unread_count = 0;

        int stored_read_status;
        Map<Long, String[]> stored_message_list = readMessageListFromDb(context);
        QaLog.i(TAG, "storeMessages(): stored_message_list.size() = " + stored_message_list.size());
        Set<Map.Entry<Long, String[]>> stored_message_set = stored_message_list.entrySet();
        Set<Map.Entry<Long, MessagePOJO>> received_messages_set = receivedMessagesList.entrySet();

        // IDs above the old mark become new rows. Other IDs are matched with stored rows, and only
        // their read status is compared. An ID at or below the mark with no stored row is ignored.
        for (Map.Entry<Long, MessagePOJO> map_entry : received_messages_set) {
            msg_id = map_entry.getKey();
            received_msj_pojo = map_entry.getValue();
            if (msg_id > max_stored_msg_id) {
                ContentValues values = fillContentValues(mailbox_id, received_msj_pojo);
                new_messages_to_store.add(values);
                // Only new unread messages count toward the notification update at the end.
                if(received_msj_pojo.getReadStatus() == 0) {
                    new_unread_count++;
                }
            } else {
                stored_msg = stored_message_list.get(msg_id);
                if (stored_msg != null) {
                    // The stored Status must be integer text. For example, stored 1 against server
                    // 0 queues the ID for unread, and stored 0 against server 1 queues it for
                    // read.
                    stored_read_status = Integer.parseInt(stored_msg[1]);
                    if ((stored_read_status != received_msj_pojo.getReadStatus())) {
                        if (stored_read_status == 1) {
                            messages_to_set_unread.add(msg_id);
                        } else {
                            messages_to_set_read.add(msg_id);
                        }
                    }
                }
            }
        }

        QaLog.i(TAG, "storeMessages(): new_messages_to_store.size() = " + new_messages_to_store.size());

        int msg_locally_deleted_status;
        // Stored rows missing from the server list are marked deleted unless locally_deleted is
        // already 1. An empty server list therefore marks every such row.
        for (Map.Entry<Long, String[]> map_entry : stored_message_set) {
            msg_id = map_entry.getKey();
            msg_locally_deleted_status = Integer.parseInt(map_entry.getValue()[2]);
            // if message does not exists on the server and was not deleted locally
            if (msg_locally_deleted_status != 1
                    && !receivedMessagesList.containsKey(msg_id)) {
                messages_to_delete_locally.add(msg_id);
            }
        }

        // Body files are removed before the rows are flagged, because the file removal relies on
        // each row's sync_status to know whether a file exists.
        int db_rows_changed = 0;
        if (messages_to_delete_locally.size() > 0) {
            deleteMessagesFromSDCard(context, messages_to_delete_locally);

            int count = MessageUtils.setMessagesDeletedStatus(context, mailbox_id, messages_to_delete_locally);
            MktLog.i(TAG, "storeMessages(): " + count + " records deleted");
            db_rows_changed += count;
        }

        if (messages_to_set_read.size() > 0) {
            int count = MessageUtils.setMessagesReadStatus(context, mailbox_id, messages_to_set_read, 1);
            MktLog.i(TAG, "storeMessages(): " + count + " records set READ");
            db_rows_changed += count;
        }

        if (messages_to_set_unread.size() > 0) {
            int count = MessageUtils.setMessagesReadStatus(context, mailbox_id, messages_to_set_unread, 0);
            MktLog.i(TAG, "storeMessages(): " + count + " records set UNREAD");
            db_rows_changed += count;
        }

        // All new rows go in one bulkInsert on a URI without a mailbox ID; each row carries its
        // own mailboxId column instead.
        if (new_messages_to_store != null && new_messages_to_store.size() > 0) {
            ContentValues th[] = new ContentValues[new_messages_to_store.size()];
            new_messages_to_store.toArray(th);

            int count = context.getContentResolver().bulkInsert(
                    UriHelper.getUri("messages"),
                    th);
            MktLog.i(TAG, "storeMessages(): " + count + " records added");
            db_rows_changed += count;
        }

        MktLog.i(TAG, "storeMessages(): Total DB rows changed: " + db_rows_changed);

        // Only newly inserted unread messages refresh the notification. Read-status changes and
        // deletions do not.
        if(new_unread_count > 0) {
            MktLog.d(TAG, "storeMessages(): Received new messages : " + new_unread_count + " , updating notifications");
            MessagesNotification.updateNotification(context);
        }
    }

    /**
     * Downloads bodies one at a time, on the calling thread, for each voice message of the current
     * mailbox whose status is not 1 or 2. Before any download starts, refresh-control code 2 is
     * sent, even when no message matches. Each loadMessage makes its own session and body
     * requests, so this call blocks until all are done.
     */
    static void loadAllMessages(Context context) {
        Cursor cursor = context.getContentResolver().query(
                UriHelper.getUri("messages", CurrentUserSettings.getSettings(context).getCurrentMailboxId()),
                        DB_QUERY_PROJECTION_MESSAGES_DOWNLOAD,
                        DB_QUERY_SELECTION_MESSAGES_DOWNLOAD, null, null);

        // We are loading all messages - indicate that we are refreshing request control has stopped
        NetworkManager.notificateMessagesRefreshControl(context, 2);

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();

            do {
                long msgId = cursor.getLong(0);
                loadMessage(context, msgId);
            } while (cursor.moveToNext());

            cursor.close();
        } else {
            MktLog.w(TAG, "loadAllMessages(): no messages to download; return");

            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Fetches and decodes one body. Returns true when a download produced a Base64 file or a valid
     * stored body already exists. sync_status works as a marker: it is set to 1 before the
     * download, then to 2 on success or back to 0 on failure.
     */
    static boolean loadMessage(Context context, long msgId) {
        boolean result;

        // Without accessible storage, nothing is read or changed and the result is false.
        if (!FileUtils.isStorageAccessible()) {
            EngLog.i(TAG, "loadMessage(): Do nothing because storage is not accessible");
            return false;
        }

        // Both fields are read before the status check. MsgType matters only for the duration
        // update at the end.
        int current_status = MessageUtils.readIntMessageFieldFromDb(context, msgId, "sync_status");
        int message_type = MessageUtils.readIntMessageFieldFromDb(context, msgId, "MsgType");

        // A negative status marks a message that has been deleted.
        if (current_status < 0) {
            QaLog.w(TAG, "loadMessage(): Do nothing because message: " +
                    TextFormatUtils.maskSensitiveInfoLeave4(msgId) + " has been deleted");
            return false;
        }

        // 0 - not loaded yet: proceed with download
        if (current_status != 0) {
            QaLog.i(TAG, "loadMessage(): Do nothing because message: " +
                    TextFormatUtils.maskSensitiveInfoLeave4(msgId) +
                    (current_status == 2 ?
                            " is loaded already." : " is being loading"));

            if (current_status == 1) {
                // 1 - being loaded right now: return false
                return false;
            } else if (current_status == 2) {
                // 2 - loaded: return true if there are valid data, otherwise continue download process
                if (MessageUtils.isValidMessageBody(context, msgId)) {
                    return true;
                }
            }
        }

        // Marks the message as being loaded before any network work, so a later call for the same
        // ID stops at the status-1 check.
        MessageUtils.setMessageSyncStatus(context, msgId, 1, true);
        result = false;

        String real_file_path = null;
        try {
            // The server body lands in a temporary Base64 file. A null or empty path means the
            // download gave nothing.
            String base64FilePath = getMessageBody(context, msgId);
            QaLog.i(TAG, "loadMessage(): body message loaded: " +
                    TextFormatUtils.maskSensitiveInfoLeave4(msgId) + " : " + base64FilePath);

            if (!TextUtils.isEmpty(base64FilePath)) {
                // The row may have been deleted during the download. In that case the temp file is
                // removed and nothing is decoded.
                if (!MessageUtils.checkMessageExists(context, msgId)) {
                    MktLog.w(TAG, "loadMessage(): Message " + TextFormatUtils.maskSensitiveInfoLeave4(msgId) +
                            " has been deleted while downloading; deleting TMP file...");

                    File file = new File(base64FilePath);

                    if (file == null || !file.delete()) {
                        MktLog.e(TAG, "Failed to delete file " + base64FilePath);
                    }
                } else {
                    real_file_path = decodeFile(context, msgId, base64FilePath);
                    QaLog.i(TAG, "loadMessage(): body message decoded: " +
                            TextFormatUtils.maskSensitiveInfoLeave4(msgId) + " : " + real_file_path);
                }
                // result depends only on the Base64 download producing a path. A null from
                // decodeFile does not change it.
                result = true;
            }
        } catch (Throwable e) {
            // Any throw, including from decodeFile, leaves result false.
            MktLog.e(TAG, "loadMessage() Failed to load file: " + e.getMessage());
        }

        // Existence is checked again after decoding. If the row was deleted meanwhile, its decoded
        // file is removed and no status is written back.
        final boolean message_exists = MessageUtils.checkMessageExists(context, msgId);

        if (!TextUtils.isEmpty(real_file_path) && !message_exists) {
            MktLog.w(TAG, "loadMessage(): Message " + msgId + " has been deleted while decoding; deleting body file...");
            File file = new File(real_file_path);

            if (file == null || !file.delete()) {
                MktLog.e(TAG, "Failed to delete file " + real_file_path);
            }
        }

        QaLog.i(TAG, "loadMessage()finished: " + msgId + " result:" + (result ? "TRUE" : "FALSE"));

        // For example, a successful download sets status 2, while a failure resets it to 0 so that
        // loadAllMessages picks the message up again.
        if (message_exists) {
            MessageUtils.setMessageSyncStatus(context, msgId, result ? 2 : 0, true);
        }

        // The duration is refreshed for voice messages whatever the result.
        if(message_type == MessagePOJO.MessageType.VOICE.getValue()) {
            MessageUtils.updateDuration(context, msgId);
        }

        return result;
    }

    /**
     * Decodes the Base64 temp file into the body file named from the message ID and FileExt. The
     * body is encrypted when the user settings say so, and the temp file is deleted. Returns the
     * body path, or null when nothing was decoded.
     */
    private static String decodeFile(Context context, long msgId, String base64FilePath)
            throws IOException {

        String msg_file_ext;
        int msg_comp_type;

        String[] attrs = MessageUtils.readMessageFieldsFromDb(context, msgId,
                new String[]{"FileExt", "CompType"});
        msg_file_ext = attrs[0];
        msg_comp_type = Integer.parseInt(attrs[1]);

        //Decoding stream from base64 file
        String realFilePath = FileUtils.getFilePathForMsg(FileUtils.getSDPath(context),
                                                          String.valueOf(msgId), msg_file_ext);
        File file_out = new File(realFilePath);
        File file_in = new File(base64FilePath);

        int decoded_size = 0;

        try {
            // Both streams use buffers of 500 * 1024 = 512000 bytes. An IOException is only logged
            // and leaves decoded_size at 0, so the empty-output check below decides the result.
            BufferedInputStream in_buf_stream = new BufferedInputStream(
                    new FileInputStream(file_in), 500*1024);

            BufferedOutputStream out_buf_stream = new BufferedOutputStream(
                    new FileOutputStream(file_out), 500*1024);

            decoded_size = Base64Stream.decodeBase64(in_buf_stream, out_buf_stream);
            in_buf_stream.close();
            out_buf_stream.close();

        } catch (IOException e) {
            MktLog.e(TAG,"unable to decode base 64 file");
        }

        // Encryption runs on the output path before the size check below, with the master key
        // currently held in memory.
        if ( CurrentUserSettings.getSettings().isEncrypted() ){
            FilesMigrator filesMigrator = FilesMigrator.getEncryptorMigrator(FileUtils.getSDPath(IxleVanApp.getContextRC()),
                    MasterKeyProvider.getMasterKeyFromMemory());
            filesMigrator.processSingleFile(new File(realFilePath));
        }

        // The temp file is deleted whatever the decode outcome. A failed delete is only logged.
        if (!file_in.delete()) {
            try {
                MktLog.e(TAG, "decodeFile Could not delete Base64 file: " + file_in.getCanonicalPath());
            } catch (Throwable t) {
            }
        }

        String result = realFilePath;

        try {
            // A negative size from the decoder or an empty output file counts as failure: the
            // output is deleted and null is returned.
            if (decoded_size < 0 || file_out.length() == 0) {
                MktLog.e(
                        TAG,
                        "decodeFile Could not detect message body: "
                                + TextFormatUtils.maskSensitiveInfoLeave4(msgId));
                result = null;
                file_out.delete();
            } else {
                // a WAVE message may actually contain GSM audio
                if (msg_comp_type == MessagePOJO.CompType.WAVE.getValue() && WaveCodecDetector.isGSM(file_out)) {
                    // Rewrites the stored CompType, so a later MSG_BODY request for this message
                    // sends the GSM value.
                    MessageUtils.updateMessageField(context, msgId, "CompType", MessagePOJO.CompType.GSM.getValue());
                }
            }
        } catch (SecurityException e_se) {
            // A SecurityException is logged, and the path computed so far is still returned.
            QaLog.e(TAG,"Security exception occurred during work with : " + realFilePath + " error:" + e_se.getMessage());
        }
        return result;
    }

    /**
     * Gets a fresh session, sends a MSG_BODY request and streams the reply through
     * MessageDataHandler into a temp Base64 file for this ID. Returns the file path, or null when
     * there is no response or stream, the result code is 4, 7 or 9, or anything inside the parsing
     * block throws. An IOException from getContent propagates to loadMessage.
     */
    private static String getMessageBody(Context context, long msgId)
            throws IOException,
            ParserConfigurationException, SAXException {
            String sessionID = getSessionId(context);
            String body = buildRequestBody(context, MessagesAction.MSG_BODY, msgId, sessionID);
            final HttpResponse http_response = executeHttpRequest(body);

            if (http_response == null) {
                return null;
            }

            InputStream is = http_response.getEntity().getContent();

            if (is == null)
                return null;

            String tmpFilePath = null;

            try {
                tmpFilePath = FileUtils.getTmpBase64File(FileUtils.getSDPath(context),
                        msgId);
                Writer wr = FileUtils.getStreamForBase64(tmpFilePath);

                MessageResponseHandler response = new MessageResponseHandler(null);
                MessageDataHandler msgBodyLoader = new MessageDataHandler(response, wr);
                response.addChild(msgBodyLoader.getTagName(), msgBodyLoader);

                // Parsing writes the body text through wr. The writer is closed before the result
                // code is read, so the file is complete at that point.
                response.parseResponse(is);

                wr.close();

                try {
                    is.close();
                } catch (IOException e) {
                }

                int errorCode = response.getResult().getCode();

                // Only these three codes discard the path; every other code keeps it.
                if (errorCode == 4
                        || errorCode == 7
                        || errorCode == 9) {

                    try {
                        MktLog.w(TAG, "getMessageBody Error: "
                                + response.getResult().getCode()
                                + ", msg.getId() =  "
                                + TextFormatUtils.maskSensitiveInfoLeave4(msgId));
                    } catch(Throwable t){

                    }

                    tmpFilePath = null;
                } else {
                    QaLog.d(TAG, "LOADING MESSAGE BODY COMPLETE received message id: " +
                            msgBodyLoader.getMessageID()+" encoded file path: "+tmpFilePath);
                }
            } catch (Throwable t) {
                // Any throw during file setup, parsing or closing gives null.
                tmpFilePath = null;
            } finally {
                // The stream may already be closed above. Any error from closing it again is
                // swallowed.
                try {
                    is.close();
                } catch (Throwable e) {
                }
                try {
                    http_response.getEntity().consumeContent();
                } catch (Throwable e) {
                }
            }
            return tmpFilePath;
    }


    /**
     * Maps each MsgID of the current mailbox to its projection values as strings. Returns an empty
     * map, not null, when there are no rows. The CreateDate order is lost in the HashMap, and a
     * repeated MsgID keeps the last row read.
     */
    private static Map<Long, String[]> readMessageListFromDb(Context context) {
        HashMap<Long, String[]> msg_list = new HashMap<Long, String[]>();

        final long mailbox_id = CurrentUserSettings.getSettings(context).getCurrentMailboxId();

        Cursor cursor = context.getContentResolver().query(
                UriHelper.getUri("messages", mailbox_id),
                MSG_LIST_QUERY_PROJECTION, null, null,
                "CreateDate DESC ");

        if (cursor != null && cursor.getCount() > 0) {
            String[] item;
            long msg_id;

            cursor.moveToFirst();

            do {
                item = new String[MSG_LIST_QUERY_PROJECTION.length];
                msg_id = cursor.getLong(0);

                for (int i = 0; i < MSG_LIST_QUERY_PROJECTION.length; i++) {
                    item[i] = cursor.getString(i);
                }
                msg_list.put(msg_id, item);
            } while (cursor.moveToNext());
            cursor.close();
        } else {
            MktLog.w(TAG, "readMessagesFromDb(): no messages; return null");

            if (cursor != null) {
                cursor.close();
            }
        }

        return msg_list;
    }

    /**
     * Builds the provider row for one server message. Sync fields such as sync_status and
     * locally_deleted are copied from the POJO, and the display-name columns are derived from the
     * sender.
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
        values.put("CompType",  msg.getCompType().getValue());
        values.put("locally_deleted", msg.getDeletedLocally());
        values.put("duration_synchronized", msg.getDurationSyncState());
        values.put("sync_status", msg.getSyncStatus());
        values.put("ToName", msg.getToPhone()); // TO FIELD is always
                                                                // number
        values.put("ToPhone", msg.getToName()); // always phone
                                                                // number

        MessageItem item = new MessageItem();
        // The from number is stored unchanged as the normalized number. Its validity, judged by
        // ContactPhoneNumber, is stored as 1 or 0.
        String from_number = msg.getFromPhone();
        ContactPhoneNumber cpn = new ContactPhoneNumber(from_number);
        values.put("FromPhone_normalizedNumber", from_number);
        if (cpn != null && cpn.isValid) {
            values.put("FromPhone_isValidNumber", 1);
        } else {
            values.put("FromPhone_isValidNumber", 0);
        }

        item.isValidNumber = cpn != null && cpn.isValid;
        item.fromName = bindDisplayName;
        // We want to keep the bindDispayName for clearly seeing and debugging
        // the original from_name
        item.displayName = item.fromName;

        // A blank from name falls back to the local canonical form of a valid number, then to the
        // raw number, then to "Unknown". For example, the name "  " with an invalid but non-empty
        // raw number shows that raw number.
        if (item.fromName == null || (item.fromName.trim().length() == 0)) {
            if (item.isValidNumber) {
                item.displayName = cpn.getLocalCanonical();
            } else if (cpn != null && cpn.getNumRaw() != null && cpn.getNumRaw().trim().length() > 0) {
                item.displayName = cpn.getNumRaw();
            } else {
                item.displayName = "Unknown";
            }
        }
        // bind_display_name keeps the name chosen above, and display_name holds the result of
        // parseDisplayName on it.
        values.put("bind_display_name", item.displayName);
        item.displayName = PhoneUtils.parseDisplayName(item.displayName);
        values.put("display_name", item.displayName);
        return values;
    }

    /**
     * Removes the body file only when sync_status is 2. Returns false only when the row is not
     * found, and true even if no file was deleted.
     */
    static boolean deleteMessageFromSDCard(Context context, long msgId) {
        String[] msg_attrs = MessageUtils.readMessageFieldsFromDb(context, msgId, CLEAR_MESSAGE_QUERY_PROJECTION);

        if (msg_attrs == null) {
            MktLog.e(TAG, "clearMessage(msgId = " + TextFormatUtils.maskSensitiveInfoLeave4(msgId) +
                    "): message not found; return");
            return false;
        }

        int sync_status = Integer.parseInt(msg_attrs[1]);
        String file_ext = msg_attrs[0];

        // if file is not present, no need to delete body
        if (sync_status == 2) {
            clearMessageBody(context, msgId, file_ext);
            MktLog.e(TAG, "clearMessage(msgId = " + TextFormatUtils.maskSensitiveInfoLeave4(msgId) + ")");
        }

        return true;
    }

    /**
     * Deletes each message's file in turn; the per-message results are ignored.
     */
    static void deleteMessagesFromSDCard(Context context, Collection<Long> msgIds) {
        for (long id : msgIds) {
            deleteMessageFromSDCard(context, id);
        }
    }

    /**
     * Wraps the single ID in a list so both entry points build the same IN clause.
     */
    static void deleteMessageFromDb(Context context, long msgId) {
        ArrayList<Long> ids = new ArrayList<Long>();
        ids.add(msgId);
        deleteMessagesFromDb(context, ids);
    }

    /**
     * Deletes the current mailbox's rows by MsgID with one IN clause; body files are not touched
     * here.
     */
    static void deleteMessagesFromDb(Context context, Collection<Long> msgIds) {
        ContentResolver resolver = context.getContentResolver();
        long mailbox_id = CurrentUserSettings.getSettings(context).getCurrentMailboxId();

        // The loop leaves a trailing comma, which the replace turns into the closing parenthesis.
        // For example, IDs 5 and 7 give "MsgID in  ( 5,7)". An empty collection replaces the space
        // instead, giving "MsgID in  ()".
        StringBuilder where = new StringBuilder("MsgID in  ( ");
        for (long id : msgIds) {
            where.append(id + ",");
        }
        where.replace(where.length() - 1, where.length(), ")");

        resolver.delete(UriHelper.getUri("messages", mailbox_id), where.toString(), null);

        MktLog.e(TAG, "deleteMessagesFromDb(where = " + where.toString() + ")");
    }

    /**
     * Deletes the file at the path derived from the ID and extension, if it exists. The delete
     * result is not checked.
     */
    private static void clearMessageBody(Context context, long msgId, String fileExt) {
        String filePath = FileUtils.getFilePathForMsg(FileUtils.getSDPath(context),
                String.valueOf(msgId), fileExt);
        File file = new File(filePath);

        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Looks for RESPONSE under the document and then the named element under it. Returns null if
     * either is absent.
     */
    private static String getNodeValue(Document document, String nodeName) {
        String result = null;

        Node response = XMLHelper.findchildByElement(document, "RESPONSE");
        if (response != null) {
            Node node = XMLHelper.findchildByElement(response, nodeName);
            if (node != null) {
                result = XMLHelper.getNodeValue(node);
            }
        }
        return result;
    }

    /**
     * Every request goes to the message sync URL from the app config, resolved with the
     * application context rather than any caller's.
     */
    static HttpResponse executeHttpRequest(String body) {
        return ServerConnector.makeRequest(
                RCMConfig.get_MSGSYNC_URL(IxleVanApp.getContextRC()), body);
    }

    /**
     * Joins lines without separators, so line breaks vanish. An IOException mid-read returns what
     * was read so far, and a null stream gives null. The reader uses the platform default charset.
     */
    private static String streamToString(InputStream in) {
        String s = null;
        if (in != null) {
            try {
                BufferedReader rd = new BufferedReader(new InputStreamReader(in), 8192);
                StringBuffer res = new StringBuffer();
                String line;
                try {
                    while ((line = rd.readLine()) != null) {
                        res.append(line);
                    }
                } catch (IOException e) {
                    QaLog.e(TAG, "streamToString()",e);
                }

                s = res.toString();
            } catch (NullPointerException npe) {
            }
        }
        return s;
    }

}
