/*
 * Reply command with a caller-chosen command code and a body built from the session handle and
 * message text.
 */
package com.lorsatec.parsers.sipmessage;

public class SipMessageOutputReply extends SipMessageOutputAbstract
{
	private	SipMessageOutputReplyBody m_body = null;
	
	public SipMessageOutputReply(int cmdID, String sessionHandle, String msgBody)
	{
		super(cmdID);
		m_body = new SipMessageOutputReplyBody(sessionHandle, msgBody);
	}

	public	SipMessageOutputReplyBody	getTag_2_Bdy()
	{
		return m_body;

	}
}
