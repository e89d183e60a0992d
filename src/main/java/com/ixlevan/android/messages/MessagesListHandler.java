/*
 * Registers child handlers for the list header and for the message header, keyed by their own tag
 * names, so the parser routes those elements to them. The message-header child hands each parsed
 * message back through addMessage, and the caller reads the header and the collected map after
 * parsing.
 */
package com.ixlevan.android.messages;

import com.ixlevan.android.api.XmlParsingObjectAbstract;
import com.ixlevan.android.api.parsers.MessageHeaderHandler;
import com.ixlevan.android.api.parsers.MessageListHeaderHandler;
import com.ixlevan.android.api.pojo.MessagePOJO;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Parses the MESSAGESLIST element of the legacy message service's answer: its header (the count
 * that the server announces) and one MESSAGEHDR per message, kept by message id in server order.
 */
public class MessagesListHandler extends XmlParsingObjectAbstract {

    private final MessageListHeaderHandler mHeader;
    /**
     * LinkedHashMap keeps first-insertion order. A repeated id takes the new value but keeps the
     * first message's position.
     */
    private final Map<Long, MessagePOJO> mMessages = new LinkedHashMap<Long, MessagePOJO>();

    public MessagesListHandler(XmlParsingObjectAbstract parent) {
        super(parent);
        mHeader = new MessageListHeaderHandler(this);
        addChild(mHeader.getTagName(), mHeader);
        // One handler instance serves every message element in the list.
        MessageHeaderHandler message = new MessageHeaderHandler(this);
        addChild(message.getTagName(), message);
    }

    @Override
    public String getTagName() {
        return "MESSAGESLIST";
    }

    public MessageListHeaderHandler getHeader() {
        return mHeader;
    }

    /** Called by the MESSAGEHDR handler for each valid message; a repeated id replaces the first. */
    public void addMessage(MessagePOJO message) {
        mMessages.put(message.getId(), message);
    }

    /**
     * Returns the live map, not a copy, so later parses into this handler change what a caller
     * holds.
     */
    public Map<Long, MessagePOJO> getMsgList() {
        return mMessages;
    }
}
