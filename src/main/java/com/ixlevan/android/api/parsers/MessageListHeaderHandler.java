/*
 * Reads the message count from the MsgNumber tag inside MESSAGESLISTHDR and exposes it through
 * getMsg_number. The count is 0 until that tag closes. If MsgNumber appears more than once, the
 * last value wins.
 */
package com.ixlevan.android.api.parsers;

import com.lorsatec.android.logging.QaLog;
import com.ixlevan.android.api.XmlParsingObjectAbstract;

public class MessageListHeaderHandler extends XmlParsingObjectAbstract {

    private long m_msg_number = 0;

    public long getMsg_number() {
        return m_msg_number;
    }

    public MessageListHeaderHandler(XmlParsingObjectAbstract parent){

        super(parent);

    }

    @Override
    public String getTagName() {
        return "MESSAGESLISTHDR";
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        super.endElement(uri, localName, qName);
        String element = this.getElementName(localName, qName);

        if( element.equalsIgnoreCase("MsgNumber") ) {

            m_msg_number = this.getLongValue() ;
            QaLog.i("MessageListHeader", "Number messages on list " + m_msg_number);

        }
    }

}
