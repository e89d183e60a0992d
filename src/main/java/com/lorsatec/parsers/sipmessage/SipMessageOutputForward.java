/*
 * Forward command whose body is built from the session handle at construction and returned by
 * getTag_2_Bdy.
 */
package com.lorsatec.parsers.sipmessage;

public class SipMessageOutputForward extends SipMessageOutputAbstract
{
	private	SipMessageOutputForwardBody m_body = null;

	public SipMessageOutputForward(String sessionHandle)
	{
		super(SipMessage.sf_CMD_ClientForward);
		m_body = new SipMessageOutputForwardBody(sessionHandle);
	}

	public	SipMessageOutputForwardBody	getTag_2_Bdy()
	{
		return m_body;
	}
}
