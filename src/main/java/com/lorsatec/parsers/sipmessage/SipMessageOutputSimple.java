/*
 * Pairs the header for any command id with a body that carries only the session handle. Both parts
 * are fixed once the constructor returns.
 */
package com.lorsatec.parsers.sipmessage;

/**
 * A command with no content but the session handle (reject, to voicemail, receive confirm...).
 */
public class SipMessageOutputSimple extends SipMessageOutputAbstract {

    private final SipMessageOutputSimpleBody m_body;

    public SipMessageOutputSimple(int cmdID, String sessionHandle) {
        super(cmdID);
        // The body is created once and never replaced, so getTag_2_Bdy always returns the same
        // object.
        m_body = new SipMessageOutputSimpleBody(sessionHandle);
    }

    public SipMessageOutputSimpleBody getTag_2_Bdy() {
        return m_body;
    }
}
