/*
 * Reads the attributes of a header element into five fields and hands them out through getters.
 * Attribute names match in any case, and unknown attributes are skipped.
 * SipMessageHeaderOutput.fillFrom copies these values to address an answer. The values stay as
 * parsed until another header element is read into the same object.
 */
package com.lorsatec.parsers.sipmessage;

import com.lorsatec.api.xml.XmlParsingObjectAbstract;

import org.xml.sax.Attributes;

/**
 * The Hdr element of a control message: session id (SID), request id (Req), sender (From),
 * addressee (To) and command (Cmd, see SipMessage.sf_CMD_*).
 */
public class SipMessageHeaderInput extends XmlParsingObjectAbstract {

    private String m_SID;
    private String m_Req;
    private String m_From;
    private String m_To;
    /**
     * Stays sf_CMD_NONE when the element has no Cmd attribute. SipMessageHeaderOutput.isValid and
     * SipMessageInput.getCommand both treat that value as no command.
     */
    private int m_Cmd = SipMessage.sf_CMD_NONE;

    public SipMessageHeaderInput(XmlParsingObjectAbstract parent) {
        super(parent);
    }

    @Override
    public String getTagName() {
        return "Hdr";
    }

    @Override
    protected void parseAttributes(Attributes attributes) {
        // If a name repeats, the last value wins. An attribute missing from the element leaves its
        // field as it was, which is null on a fresh object.
        for (int i = 0; i < attributes.getLength(); i++) {
            String name = attributesGetName(attributes, i);
            if (name.equalsIgnoreCase("SID")) {
                m_SID = attributes.getValue(i);
            } else if (name.equalsIgnoreCase("Req")) {
                m_Req = attributes.getValue(i);
            } else if (name.equalsIgnoreCase("From")) {
                m_From = attributes.getValue(i);
            } else if (name.equalsIgnoreCase("To")) {
                m_To = attributes.getValue(i);
            } else if (name.equalsIgnoreCase("Cmd")) {
                // The text goes through the base class's getIntValue, so the command can be
                // compared as a number with the sf_CMD_* constants.
                m_Cmd = getIntValue(attributes.getValue(i));
            }
        }
    }

    public String getSID() {
        return m_SID;
    }

    public String getReq() {
        return m_Req;
    }

    public String getFrom() {
        return m_From;
    }

    public String getTo() {
        return m_To;
    }

    public int getCmd() {
        return m_Cmd;
    }
}
