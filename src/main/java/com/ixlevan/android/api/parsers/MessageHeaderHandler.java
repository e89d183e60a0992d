/*
 * SAX callbacks that build one MessagePOJO per MESSAGEHDR element. Opening that element creates a
 * fresh object. Each closing child tag converts the text gathered by the base class into a field.
 * Closing MESSAGEHDR logs the id, hands a valid message to the parent MessagesListHandler, and
 * drops the reference. Child tags therefore have to arrive between the opening and closing
 * MESSAGEHDR, where a current message exists. The parent passed in must be a MessagesListHandler,
 * because the finished message is added through a cast to that type.
 */
package com.ixlevan.android.api.parsers;

import com.lorsatec.android.logging.MktLog;
import com.ixlevan.android.api.Utils;
import com.ixlevan.android.api.XmlParsingObjectAbstract;
import com.ixlevan.android.api.pojo.MessagePOJO;
import com.ixlevan.android.api.pojo.MessagePOJO.CompType;
import com.ixlevan.android.api.pojo.MessagePOJO.MessageType;
import com.ixlevan.android.messages.MessagesListHandler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class MessageHeaderHandler extends XmlParsingObjectAbstract {

    /**
     * The message under construction. It is non-null only between the opening and closing
     * MESSAGEHDR tags.
     */
    private MessagePOJO m_msg = null;

    public MessageHeaderHandler(MessagesListHandler parent)
    {
        super(parent);
    }

    @Override
    public String getTagName() {
        return "MESSAGEHDR";
    }
    
    //=============================================================
    //    XML Callback methods
    //=============================================================

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
            throws SAXException
    {
        // The base-class call runs first, so its element tracking is updated before this handler
        // checks the tag.
        super.startElement(uri, localName, qName, attributes);
        String element = this.getElementName(localName, qName);
        if(isItself(element)){
            m_msg = new MessagePOJO();
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        super.endElement(uri, localName, qName);
        String element = this.getElementName(localName, qName);

        // Tag names are compared without regard to case, so "msgid" and "MsgID" fill the same
        // field.
        if(element.equalsIgnoreCase("MsgID")){

            m_msg.setId( this.getLongValue());

        }else if(element.equalsIgnoreCase("CreateDate")){

            // CreateDate text is converted to milliseconds by Utils.setCreateDate before it is
            // stored.
            m_msg.setTimeInMillis(Utils.setCreateDate( this.getValue() ));

        }else if(element.equalsIgnoreCase("FromName")){

            m_msg.setFromName(this.getValue());

        }else if(element.equalsIgnoreCase("FromPhone")){

            m_msg.setFromPhone(this.getValue());

        }else if(element.equalsIgnoreCase("ToName")){

            m_msg.setToName(this.getValue());

        }else if(element.equalsIgnoreCase("ToPhone")){

            m_msg.setToPhone(this.getValue());

        }else if(element.equalsIgnoreCase("FileExt")){

            m_msg.setFileExtension(this.getValue());

        }else if(element.equalsIgnoreCase("Status")){

            int status = this.getIntValue();

            // Any nonzero status is stored as 1 (read) and 0 stays 0, so a value of 2 becomes 1.
            m_msg.setReadStatus(status == 0 ? 0 : 1);

        }else if(element.equalsIgnoreCase("Duration")){

            m_msg.setDuration( this.getIntValue() );

        }else if(element.equalsIgnoreCase("BodySize")){

            m_msg.setBody_size( this.getLongValue() );

        }else if(element.equalsIgnoreCase("MsgType")){
            int msg_type = this.getIntValue();
            MessageType msgType = null;
            // Codes 0 to 5 map to fixed types. Any other code, such as 9, falls back to ANY.
            switch (msg_type)
            {
                case 0: msgType = MessageType.ANY; break;
                case 1: msgType = MessageType.VOICE; break;
                case 2: msgType = MessageType.FAX; break;
                case 3: msgType = MessageType.GENERIC; break;
                case 4: msgType = MessageType.CALL; break;
                case 5: msgType = MessageType.EXT; break;
                default: msgType = MessageType.ANY;
            }
            m_msg.setMessageType(msgType);

        }else if(element.equalsIgnoreCase("CompType")){

            int comp_type = this.getIntValue();
            CompType compType = null;
            // Codes 0 to 6 map to fixed compression types. Any other code falls back to UNDEF.
            switch (comp_type)
            {
                case 0: compType = CompType.UNDEF; break;
                case 1: compType = CompType.GSM; break;
                case 2: compType = CompType.WAVE; break;
                case 3: compType = CompType.AIFF; break;
                case 4: compType = CompType.GIF; break;
                case 5: compType = CompType.TIFF; break;
                case 6: compType = CompType.R0Z; break;
                default: compType = CompType.UNDEF;
            }
            m_msg.setCompType(compType);
        }

        // This runs after the field checks because MESSAGEHDR matches none of them. It finalizes
        // the message only when the container itself closes.
        if(isItself(element))
        {
            if (m_msg != null ) MktLog.d("MessageHeaderHandler", "Loaded message id:" + m_msg.getId());
            if (m_msg.isValid()) ((MessagesListHandler)getParent()).addMessage( m_msg );
            // Clearing the reference means a stray child tag after the header is not applied to
            // the finished message.
            m_msg= null;
        }
    }

}
