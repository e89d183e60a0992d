/*
 * Takes a Bdy element when registered as a child of an XmlParsingObjectAbstract parser and copies
 * three of its attributes into fields as the element opens. Callers read them through the getters
 * after parseResponse returns. Attribute names are matched ignoring case, so cln and CLN count
 * too, and a missing attribute leaves its field null.
 */
package com.lorsatec.parsers.sipmessage;

import com.lorsatec.api.xml.XmlParsingObjectAbstract;

import org.xml.sax.Attributes;

/**
 * The Bdy element of a control message: the instance id of the client that took the call (Cln,
 * as the client writes it in its own messages), the caller's name (Nm) and the number of this
 * account that the caller dialled (ToPhn).
 */
public class SipMessageBodyInput extends XmlParsingObjectAbstract {

    /**
     * Each field keeps what the last matching Bdy element set, since the same object takes every
     * Bdy inside its parent.
     */
    private String m_ControlClientId;
    private String m_FromName;
    private String m_ToPhone;

    public SipMessageBodyInput(XmlParsingObjectAbstract parent) {
        super(parent);
    }

    @Override
    public String getTagName() {
        return "Bdy";
    }

    @Override
    protected void parseAttributes(Attributes attributes) {
        // Other attributes are ignored; if both Cln and cln appear, the one that comes later wins.
        for (int i = 0; i < attributes.getLength(); i++) {
            String name = attributesGetName(attributes, i);
            if (name.equalsIgnoreCase("Cln")) {
                m_ControlClientId = attributes.getValue(i);
            } else if (name.equalsIgnoreCase("Nm")) {
                m_FromName = attributes.getValue(i);
            } else if (name.equalsIgnoreCase("ToPhn")) {
                m_ToPhone = attributes.getValue(i);
            }
        }
    }

    public String getControlClientId() {
        return m_ControlClientId;
    }

    public String getFromName() {
        return m_FromName;
    }

    public String getToPhone() {
        return m_ToPhone;
    }
}
