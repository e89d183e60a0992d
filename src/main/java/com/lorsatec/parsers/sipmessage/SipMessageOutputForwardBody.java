/*
 * Carries the same single Cln attribute as SipMessageOutputSimpleBody and adds no fields, giving
 * the forward command a type of its own.
 */
package com.lorsatec.parsers.sipmessage;

/**
 * The Bdy of a forward command: the session handle, as for the simple commands.
 */
public class SipMessageOutputForwardBody extends SipMessageOutputSimpleBody {

    public SipMessageOutputForwardBody(String sessionHandle) {
        super(sessionHandle);
    }
}
