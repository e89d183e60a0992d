/*
 * Base of every outgoing message. It builds the header from the command id at construction, and
 * each subclass adds its own body getter. When the message answers a received one,
 * fillHeaderParameters must run before the text is produced; otherwise SID, Req, From and To stay
 * null.
 */
package com.lorsatec.parsers.sipmessage;

import com.lorsatec.api.xml.XmlSerializableObjectAbstract;

/**
 * An outgoing control message: &lt;Msg&gt; with the header (getTag_1_Hdr) and the body that each
 * kind adds as getTag_2_Bdy. toString gives the text to send.
 */
public abstract class SipMessageOutputAbstract extends XmlSerializableObjectAbstract {

    private final SipMessageHeaderOutput m_hdr;

    protected SipMessageOutputAbstract(int cmdID) {
        m_hdr = new SipMessageHeaderOutput(cmdID);
    }

    @Override
    public String getTagName() {
        return "Msg";
    }

    public SipMessageHeaderOutput getTag_1_Hdr() {
        return m_hdr;
    }

    /** Addresses the message as the answer to the received header. */
    public void fillHeaderParameters(SipMessageHeaderInput input) {
        // Delegates to the header, which copies SID and Req and crosses From and To.
        m_hdr.fillFrom(input);
    }
}
