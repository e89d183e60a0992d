/*
 * Parses a legacy XML answer through a MessageResponseHandler with a MessageDataHandler attached
 * as a child under its tag name. The test checks that the result code is read as success, that the
 * message id is taken from MsgID, and that the body text is written to the supplied writer.
 */
package com.ixlevan.android.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.ixlevan.android.api.parsers.MessageResponseHandler;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;

import org.junit.Test;

/** The legacy message service's answer with a message body. */
public class MessageDataHandlerTest {

    @Test
    public void writesTheBodyOfTheAnsweredMessage() throws Exception {
        // The body is wrapped in a newline and a space, so the expected "QUJD" shows the handler
        // writes the text trimmed.
        String answer = "<RESPONSE><RESULT><ErrorCode>0</ErrorCode></RESULT>"
                + "<MSGCONTENT><MsgID>42</MsgID><MsgType>1</MsgType><MsgBody>\n QUJD\n</MsgBody></MSGCONTENT></RESPONSE>";
        StringWriter body = new StringWriter();
        MessageResponseHandler response = new MessageResponseHandler(null);
        MessageDataHandler data = new MessageDataHandler(response, body);
        response.addChild(data.getTagName(), data);
        response.parseResponse(new ByteArrayInputStream(answer.getBytes("UTF-8")));

        assertFalse(response.isFailed());
        assertEquals(0, response.getResult().getCode());
        assertEquals(42, data.getMessageID());
        assertEquals("QUJD", body.toString());
    }
}
