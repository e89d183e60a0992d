/*
 * Extends the simple body with a reply type, time value, time units, direction type and reply
 * message text. The constructor stores the session handle through the parent and the text through
 * setReplyMessage. The other fields hold CALLER_RESPONSE_TYPE_EMPTY or zero until their setters
 * are called, and each getAttr_ accessor returns its matching field.
 */
package com.lorsatec.parsers.sipmessage;

public class SipMessageOutputReplyBody extends SipMessageOutputSimpleBody
{
	private	int		m_replyType     = SipMessage.CALLER_RESPONSE_TYPE_EMPTY;
	private	int		m_timeValue     = 0;
	private	int		m_timeUnits     = 0;
	private	int		m_directionType = 0;
	private	String	m_replyMessage;


	public SipMessageOutputReplyBody(String sessionHandle, String msgBody)
	{
		super(sessionHandle);

		setReplyMessage(msgBody);
	}

	public int	getAttr_RepTp()
	{
		return m_replyType;
	}

	public void	setReplyType(int value)
	{
		m_replyType = value;
	}

	public final int getAttr_Vl()
	{
		return m_timeValue;
	}

	public void	setTimeValue(int value)
	{
		m_timeValue = value;
	}

	public final int getAttr_Units()
	{
		return m_timeUnits;
	}

	public void setTimeUnits(int value)
	{
		m_timeUnits = value;
	}

	public final int getAttr_Dir()
	{
		return m_directionType;
	}

	public void	setDirectionType(int value)
	{
		m_directionType = value;
	}

	public final String	getAttr_Bdy()
	{
		return m_replyMessage;
	}

	public void	setReplyMessage(String value)
	{
		m_replyMessage = value;
	}
}
