/*
 * Parses a RESPONSE element. The constructor registers a RESULT child handler so that nested
 * result data goes to it. The session identity, session id, mailbox id, request interval and three
 * modification counters are taken from closing child tags. Only the message counter and the result
 * handler are exposed. Each counter stays 0 when its tag is absent.
 */
package com.ixlevan.android.api.parsers;

import com.ixlevan.android.api.XmlParsingObjectAbstract;

public class MessageResponseHandler extends XmlParsingObjectAbstract {

    private String m_sessionIdentity;
    private String m_sessionID;
    private String m_mailboxID;
    private long m_modificationCounterMsg = 0;        //on message service level
    private long m_modificationCounterExt = 0;        //on extension service level
    private long m_modificationCounterPNum = 0;
    private long m_request_interval = 0;

    private MessageResponseResultHandler m_result = null;
    public MessageResponseResultHandler getResult() {
        return m_result;
    }
    
    public MessageResponseHandler(XmlParsingObjectAbstract parent){
        super(parent);

        // The child is registered under its own tag name, RESULT, and that name is the key used
        // when the tag is reached.
        m_result = new MessageResponseResultHandler (this);
        addChild(m_result.getTagName(), m_result);
    }

    public long getModificationCounterMsg() {
        return m_modificationCounterMsg;
    }

    @Override
    public String getTagName() {
        return "RESPONSE";
    }
    
    @Override
    public void endElement(String uri, String localName, String qName) {
        super.endElement(uri, localName, qName);
        String element = this.getElementName(localName, qName);

        if( element.equalsIgnoreCase("SesIdentity")){
            m_sessionIdentity = this.getValue();
        }else if(element.equalsIgnoreCase("SessionID")){
            m_sessionID = this.getValue();
        } else if(element.equalsIgnoreCase("MailboxId")){
            m_mailboxID = this.getValue();
        } else if(element.equalsIgnoreCase("REQINTERVAL")) {
            m_request_interval = this.getLongValue();
        } else if(element.equalsIgnoreCase("ModificationCounter")) {
            // "ModificationCounter" feeds the message-level counter, which
            // getModificationCounterMsg returns.
            m_modificationCounterMsg = this.getLongValue();
        }
        else if(element.equalsIgnoreCase("ExtensionsModId")) {
            m_modificationCounterExt = this.getLongValue();
        }
        else if(element.equalsIgnoreCase("PNumListModificationCounter")) {
            m_modificationCounterPNum = this.getLongValue();
        }
    }
	
}
