/*
 * Wraps the session handle as the one attribute, Cln, of a Bdy element.
 */
package com.lorsatec.parsers.sipmessage;

import com.lorsatec.api.xml.XmlSerializableObjectAbstract;

/**
 * The Bdy of a command that carries only the session handle: the instance id of this client
 * (Cln), by which the other clients of the mailbox know who took the call.
 */
public class SipMessageOutputSimpleBody extends XmlSerializableObjectAbstract {

    /**
     * Stored as given, null included; the constructor makes no check.
     */
    private final String m_sessionHandle;

    public SipMessageOutputSimpleBody(String sessionHandle) {
        m_sessionHandle = sessionHandle;
    }

    @Override
    public String getTagName() {
        return "Bdy";
    }

    public String getAttr_Cln() {
        return m_sessionHandle;
    }
}
