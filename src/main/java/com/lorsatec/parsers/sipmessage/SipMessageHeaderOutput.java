/*
 * Holds the header values of an outgoing message. The command is fixed at construction. The
 * session, request and routing fields stay null until fillFrom copies them from a received header.
 * The getAttr_ getters are named after the attributes they carry.
 */
package com.lorsatec.parsers.sipmessage;

import com.lorsatec.api.xml.XmlSerializableObjectAbstract;

/**
 * The Hdr element of an outgoing message: the command (Cmd) and, for an answer to a received
 * message, its session (SID) and request (Req) with sender and addressee swapped.
 */
public class SipMessageHeaderOutput extends XmlSerializableObjectAbstract {

    private final int m_Cmd;
    private String m_SID;
    private String m_Req;
    private String m_From;
    private String m_To;

    public SipMessageHeaderOutput(int cmd) {
        m_Cmd = cmd;
    }

    @Override
    public String getTagName() {
        return "Hdr";
    }

    public boolean isValid() {
        // A header built with sf_CMD_NONE is invalid whatever fillFrom has copied into it.
        return m_Cmd != SipMessage.sf_CMD_NONE;
    }

    /** Answers the received header: same session and request, back to its sender. */
    public void fillFrom(SipMessageHeaderInput input) {
        m_SID = input.getSID();
        m_Req = input.getReq();
        // From and To are crossed so the answer goes back to the sender. A received From=A To=B
        // gives an outgoing From=B To=A.
        m_From = input.getTo();
        m_To = input.getFrom();
    }

    public int getAttr_Cmd() {
        return m_Cmd;
    }

    public String getAttr_SID() {
        return m_SID;
    }

    public String getAttr_Req() {
        return m_Req;
    }

    public String getAttr_From() {
        return m_From;
    }

    public String getAttr_To() {
        return m_To;
    }
}
