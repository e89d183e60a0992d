/*
 * Parses a legacy list answer through a MessagesListHandler attached to a MessageResponseHandler.
 * The answer holds a list header and three message headers.
 */
package com.ixlevan.android.messages;

import static org.junit.Assert.assertEquals;

import com.ixlevan.android.api.parsers.MessageResponseHandler;
import com.ixlevan.android.api.pojo.MessagePOJO;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Map;

import org.junit.Test;

/** The legacy message service's list of message headers. */
public class MessagesListHandlerTest {

    @Test
    public void keepsEachValidHeaderByItsIdInServerOrder() throws Exception {
        // Trace: MsgNumber 3 is taken from the list header no matter how many entries are kept.
        // The header with MsgID 0 is dropped, leaving 9 and 4 in document order, and 9 keeps its
        // FromPhone value.
        String answer = "<RESPONSE><RESULT><ErrorCode>0</ErrorCode></RESULT><MESSAGESLIST>"
                + "<MESSAGESLISTHDR><MsgNumber>3</MsgNumber></MESSAGESLISTHDR>"
                + "<MESSAGEHDR><MsgID>9</MsgID><MsgType>1</MsgType><FromPhone>6505550100</FromPhone></MESSAGEHDR>"
                + "<MESSAGEHDR><MsgID>0</MsgID><MsgType>1</MsgType></MESSAGEHDR>"
                + "<MESSAGEHDR><MsgID>4</MsgID><MsgType>2</MsgType></MESSAGEHDR>"
                + "</MESSAGESLIST></RESPONSE>";
        MessageResponseHandler response = new MessageResponseHandler(null);
        MessagesListHandler list = new MessagesListHandler(response);
        response.addChild(list.getTagName(), list);
        response.parseResponse(new ByteArrayInputStream(answer.getBytes("UTF-8")));

        assertEquals(3, list.getHeader().getMsg_number());
        Map<Long, MessagePOJO> messages = list.getMsgList();
        // Copying keySet into a list makes the assertion check order as well as content, so the
        // map must keep insertion order.
        assertEquals(java.util.Arrays.asList(9L, 4L), new ArrayList<Long>(messages.keySet()));
        assertEquals("6505550100", messages.get(9L).getFromPhone());
    }
}
