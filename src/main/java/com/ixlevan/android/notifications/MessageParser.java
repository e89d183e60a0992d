/*
 * Parses one notification JSON object from a JsonReader during construction, then refreshes stored
 * message lists on demand. The constructor walks the top level, storing timestamp, event and uuid,
 * and descends into body for the extension id, the last-updated stamp, a list of active calls and
 * the type of each change. onMessageNotify must be called after construction. It skips the refresh
 * when lastUpdated matches the static value left by an earlier parser, and otherwise refreshes
 * once per collected change type.
 */
package com.ixlevan.android.notifications;

import android.util.JsonReader;

import com.lorsatec.android.logging.MktLog;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.messages.MessagesHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class MessageParser {
    /**
     * Shared by all instances; starts empty and keeps the last lastUpdated value that
     * notifyMessage accepted.
     */
    public static String lastUpdatedTime = "";
    /**
     * Keys come from the JSON names; every value is a String except activeCalls, which maps to an
     * ArrayList of ActiveCalls.
     */
    protected HashMap<String, Object> mDataMap = new HashMap<String, Object>();
    ArrayList<String> _messageList = null;

    /**
     * Parsing runs inside the constructor, so the list must exist before onMessageParse is called.
     */
    public MessageParser(JsonReader jReader) {
        _messageList = new ArrayList<String>();
        onMessageParse(jReader);
    }

    private void notifyMessage() {
        // With no lastUpdated field, the duplicate check is skipped and the refresh always runs; a
        // repeat of the last stored value returns before any refresh.
        if (mDataMap.containsKey("lastUpdated")) {
            if (lastUpdatedTime.equals((String) mDataMap.get("lastUpdated"))) {
                return; // same body
            } else {
                lastUpdatedTime = (String) mDataMap.get("lastUpdated");
            }
        }

        // Runs one refresh per entry, so changes typed SMS and Pager in one body trigger two
        // identical refresh calls. Matching ignores case, and any other type is ignored.
        for (int i = 0; i < _messageList.size(); i++) {
            String _type = _messageList.get(i);
            if (_type.equalsIgnoreCase("SMS") || _type.equalsIgnoreCase("Pager")) {
                MessagesHandler.refreshMessageListByType(IxleVanApp.getContextRC(), 9999, 50);
            } else if (_type.equalsIgnoreCase("VoiceMail")) {
                MessagesHandler.refreshMessageListByType(IxleVanApp.getContextRC(), 1, 20);
            } else if (_type.equalsIgnoreCase("FAX")) {
                MessagesHandler.refreshMessageListByType(IxleVanApp.getContextRC(), 2, 20);
            }
        }
    }

    /**
     * @Title: onMessageParse
     * @Description: parse event and body
     */
    private void onMessageParse(JsonReader jReader) {
        String strName;
        // Only IOException is caught here; an IllegalStateException from a wrong token type at
        // this level leaves the constructor, while errors inside body are handled by onParseBody.
        try {
            jReader.beginObject();
            while (jReader.hasNext()) {
                strName = jReader.nextName();
                if (strName.equals("timestamp")) {
                    mDataMap.put(strName, jReader.nextString());
                } else if (strName.equals("body")) {
                    onParseBody(jReader);
                } else if (strName.equals("event")) {
                    mDataMap.put(strName, jReader.nextString());
                } else if (strName.equals("uuid")) {
                    mDataMap.put(strName, jReader.nextString());
                } else {
                    jReader.skipValue();
                }
            }
            jReader.endObject();
        } catch (IOException e) {
            MktLog.e("[RC]MessageParser", "error onMessageParse", e);
        }
    }

    /**
     * @Title: onParseBody
     * @Description: parse body
     */
    private void onParseBody(JsonReader jReader) {
        String strName;
        // Catches every Throwable, including IOException and IllegalStateException thrown by the
        // change and active-call parsers, logs it and returns; values already stored stay in the
        // map.
        try {
            jReader.beginObject();
            while (jReader.hasNext()) {
                strName = jReader.nextName();
                if ("extensionId".equals(strName)) {
                    mDataMap.put(strName, jReader.nextString());
                } else if ("activeCalls".equals(strName)) {
                    mDataMap.put("activeCalls", onParseActiveCalls(jReader));
                } else if ("lastUpdated".equals(strName)) {
                    mDataMap.put(strName, jReader.nextString());
                } else if ("changes".equals(strName)) {
                    onParseChanges(jReader);
                } else {
                    jReader.skipValue();
                    PubNubLog.info("[RC]MessageParser", " Unknown item " + strName);
                }
            }
            jReader.endObject();
        } catch (Throwable throwable) {
            PubNubLog.error("[RC]MessageParser", ".onPagingElementResponse processing : exception : " + throwable.toString());
        }
    }

    /**
     * @throws java.io.IOException
     * @Title: onParseChanges
     * @Description: parse changes
     */
    private void onParseChanges(JsonReader jReader) throws IOException {
        String strName;
        // Expects an array of objects; an object without a type key adds nothing, and any other
        // key is skipped.
        jReader.beginArray();
        while (jReader.hasNext()) {
            jReader.beginObject();
            while (jReader.hasNext()) {
                strName = jReader.nextName();
                if ("type".equals(strName)) {

                    _messageList.add(jReader.nextString());
                } else {
                    jReader.skipValue();
                }
            }
            jReader.endObject();
        }
        jReader.endArray();
    }

    /**
     * @throws java.io.IOException
     * @Title: onParseActiveCalls
     * @Description: parse active calls
     */
    private ArrayList<ActiveCalls> onParseActiveCalls(JsonReader jReader) throws IOException {
        String strName;
        ArrayList<ActiveCalls> activeCalls = new ArrayList<ActiveCalls>();
        jReader.beginArray();
        while (jReader.hasNext()) {
            jReader.beginObject();
            // Every object yields an entry, even an empty one; absent to, direction or from fields
            // stay null.
            ActiveCalls activeCall = new ActiveCalls();
            while (jReader.hasNext()) {
                strName = jReader.nextName();
                if ("to".equals(strName)) {
                    activeCall.to = jReader.nextString();
                } else if ("direction".equals(strName)) {
                    activeCall.direction = jReader.nextString();
                } else if ("from".equals(strName)) {
                    activeCall.from = jReader.nextString();
                } else {
                    jReader.skipValue();
                }
            }
            activeCalls.add(activeCall);
            jReader.endObject();
        }
        jReader.endArray();
        return activeCalls;
    }

    /**
     * @Title: onMessageNotify
     * @Description: notify the calling module
     */
    public boolean onMessageNotify() {
        // Always returns true; the outcome of the refresh is not reported.
        notifyMessage();
        return true;
    }

}
