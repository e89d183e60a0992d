/*
 * Handles one message-content element inside a larger XML parse. On each closing child element it
 * either records the message id or writes the trimmed body text to the writer it was given. The
 * writer belongs to the caller; this class only writes to it and never flushes or closes it.
 */
package com.ixlevan.android.messages;

import com.lorsatec.android.logging.MktLog;
import com.ixlevan.android.api.XmlParsingObjectAbstract;

import java.io.IOException;
import java.io.Writer;

/**
 * Parses the MSGCONTENT element of the legacy message service's body answer (to a MSGCONTENTREQ):
 * the message id and the Base64 text of the body (MsgBody), which it writes to the given writer (a
 * temporary file that the caller decodes afterwards).
 */
public class MessageDataHandler extends XmlParsingObjectAbstract {

    private static final String TAG = "[RC]MessageDataHandler";

    private final Writer mWriter;
    /**
     * Stays -1 when the answer carries no MsgID element.
     */
    private long mMessageId = -1;

    public MessageDataHandler(XmlParsingObjectAbstract parent, Writer writer) {
        super(parent);
        mWriter = writer;
    }

    @Override
    public String getTagName() {
        return "MSGCONTENT";
    }

    public long getMessageID() {
        return mMessageId;
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        super.endElement(uri, localName, qName);
        String element = this.getElementName(localName, qName);
        // Child names are compared without regard to case.
        if (element.equalsIgnoreCase("MsgID")) {
            mMessageId = this.getLongValue();
        } else if (element.equalsIgnoreCase("MsgBody")) {
            String data = this.getValue();
            // A null body writes nothing. A failed write is only logged, so the caller is not told
            // and its file may hold a partial body. Several MsgBody elements would be appended in
            // order.
            if (data != null) {
                try {
                    mWriter.write(data.trim());
                } catch (IOException e) {
                    MktLog.e(TAG, "endElement(): could not write the body: " + e.getMessage());
                }
            }
        }
    }
}
