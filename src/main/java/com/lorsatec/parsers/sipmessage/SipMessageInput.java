/*
 * Parses a Msg element by registering a header parser and a body parser as children, keyed by
 * their tag names. The parent hands Hdr and Bdy elements to them. Each child is an anonymous
 * subclass whose endElement only sets a flag. The getters return a child only once its flag is
 * set, so a message without Hdr or Bdy reports null rather than an unfilled object.
 */
package com.lorsatec.parsers.sipmessage;

import com.lorsatec.api.xml.XmlParsingObjectAbstract;

/**
 * A control message as the service sends it in SIP headers and messages:
 * &lt;Msg&gt;&lt;Hdr SID=".." Req=".." From=".." To=".." Cmd=".."/&gt;&lt;Bdy Cln=".." Nm=".." ToPhn=".."/&gt;&lt;/Msg&gt;.
 * getHdr and getBody are null until parseResponse has read those elements.
 */
public class SipMessageInput extends XmlParsingObjectAbstract {

    private final SipMessageHeaderInput m_hdr;
    private final SipMessageBodyInput m_body;
    private boolean m_hasHdr;
    private boolean m_hasBody;

    public SipMessageInput(XmlParsingObjectAbstract parent) {
        super(parent);
        // The override makes no super call, so closing Hdr does nothing but record that the header
        // was seen.
        m_hdr = new SipMessageHeaderInput(this) {
            @Override
            public void endElement(String uri, String localName, String qName) {
                m_hasHdr = true;
            }
        };
        m_body = new SipMessageBodyInput(this) {
            @Override
            public void endElement(String uri, String localName, String qName) {
                m_hasBody = true;
            }
        };
        // The keys come from each child's getTagName, so the element names are written in one
        // place only.
        addChild(m_hdr.getTagName(), m_hdr);
        addChild(m_body.getTagName(), m_body);
    }

    @Override
    public String getTagName() {
        return "Msg";
    }

    public SipMessageHeaderInput getHdr() {
        return m_hasHdr ? m_hdr : null;
    }

    public SipMessageBodyInput getBody() {
        return m_hasBody ? m_body : null;
    }

    /** The header's command, sf_CMD_NONE without a header. */
    public int getCommand() {
        // Tests the flag rather than m_hdr, which is never null. A message without Hdr therefore
        // gives sf_CMD_NONE even though the header object exists.
        return m_hasHdr ? m_hdr.getCmd() : SipMessage.sf_CMD_NONE;
    }
}
