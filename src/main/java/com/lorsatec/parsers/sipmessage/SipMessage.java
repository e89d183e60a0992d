/*
 * Holds integer codes for control commands, message types, priorities, caller responses, close
 * statuses and phone types, and builds outgoing control messages from them.
 * prepareControlCallCommand maps a command code to one of three output classes, then copies header
 * parameters from the incoming message's header into the new message; the three-argument form
 * passes an empty body. prepareToAddress turns a plain address into a sip: URI.
 */
package com.lorsatec.parsers.sipmessage;

public final class SipMessage
{
    public static final int sf_CMD_NONE									= 0;
    public static final int sf_CMD_ChangeMsg							= 1;
    public static final int sf_CMD_FreeResources							= 2;
    public static final int sf_CMD_NewMsg								= 3;
    public static final int sf_CMD_ReLogin								= 4;
    public static final int sf_CMD_ChangePhones							= 5;
    public static final int sf_CMD_IncomingCall							= 6;
    public static final int sf_CMD_AlreadyProcessed						= 7;
    public static final int sf_CMD_ClientMinimize						= 8;
    public static final int sf_CMD_SessionClose							= 9;
    public static final int sf_CMD_ClientForward						= 10;
    public static final int sf_CMD_ClientVoiceMail						= 11;
    public static final int sf_CMD_ClientReject							= 12;
    public static final int sf_CMD_ClientStartReply						= 13;
    public static final int sf_CMD_ClientReply							= 14;
    public static final int sf_CMD_ClientNotProcessed					= 15;
    public static final int sf_CMD_ClientClosed							= 16;
    public static final int sf_CMD_ClientReceiveConfirm					= 17;
    public static final int sf_CMD_HTTP_Registration                     = 18;
    public static final int sf_CMD_HTTP_AgentInfo                        = 19;
    public static final int sf_CMD_AnswerCallVMScreening				= 26;
    public static final int sf_CMD_StopVMScreening						= 27;
    public static final int sf_CMD_ChangeAB								= 28;
    public static final int sf_CMD_ChangeExtension                       = 29;
    public static final int sf_CMD_AVLChanged                            = 30;
    public static final int sf_CMD_StartCallRecording                    = 31;
    public static final int sf_CMD_StopCallRecording                     = 32;

	public static final int MSG_TYPE_VOICE          = 0;
	public static final int MSG_TYPE_FAX            = 1;
	public static final int MSG_TYPE_GENERIC        = 2;

	public static final int MSG_PRIORITY_NORMAL     = 0;
	public static final int MSG_PRIORITY_LOW        = 1;
	public static final int MSG_PRIORITY_HIGH       = 2;

	public static final int CALLER_RESPONSE_TYPE_EMPTY      = 0;
	public static final int CALLER_RESPONSE_TYPE_YES        = 1;
	public static final int CALLER_RESPONSE_TYPE_NO	        = 2;
	public static final int CALLER_RESPONSE_TYPE_URGENT     = 3;
	public static final int CALLER_RESPONSE_TYPE_CALLBACK   = 4;

	public static final int CALLER_CLOSE_STATUS_OK      	= 0;
	public static final int CALLER_CLOSE_STATUS_HANGUP   	= 1;
	public static final int CALLER_CLOSE_STATUS_VOICEMAIL	= 2;
	public static final int CALLER_CLOSE_STATUS_FINDME     	= 3;
	public static final int CALLER_CLOSE_STATUS_INCOMINGFAX	= 4;
	public static final int CALLER_CLOSE_STATUS_SUBSCRIBER_WENT_TO_MAILBOX	= 5;

	public static final int PHONE_TYPE_HOME     = 0;
	public static final int PHONE_TYPE_OFFICE   = 1;
	public static final int PHONE_TYPE_CELL     = 2;
	public static final int PHONE_TYPE_OTHER    = 3;

	public static SipMessageOutputAbstract prepareControlCallCommand(int cmdID, String sessionID, SipMessageInput msgInput)
	{
		return prepareControlCallCommand(cmdID, sessionID, msgInput, "");
	}

	// Builds an outgoing control-call message for the given command, or null if the command is not supported
	public static SipMessageOutputAbstract prepareControlCallCommand(int cmdID, String sessionID, SipMessageInput input, String msgBody)
	{
		// Stays null for any command not listed in the switch; for example sf_CMD_NewMsg (3)
		// matches no case and, with no default, null is returned.
		SipMessageOutputAbstract result = null;

		// A null input or an input without a header yields null before the command code is
		// examined.
		if ((input != null) && (input.getHdr() != null))
		{
			switch (cmdID)
			{
			case sf_CMD_ClientVoiceMail:
			case sf_CMD_ClientReject:
			case sf_CMD_ClientStartReply:
			case sf_CMD_ClientNotProcessed:
			case sf_CMD_ClientClosed:
			case sf_CMD_ClientReceiveConfirm:
			case sf_CMD_AnswerCallVMScreening:
			case sf_CMD_StopVMScreening:
				// These commands carry only their own code and the session id, so one class serves
				// them all.
				result = new SipMessageOutputSimple(cmdID, sessionID);
				break;
			// The forward class sets its own command code, so cmdID is not passed along.
			case sf_CMD_ClientForward:
				result = new SipMessageOutputForward(sessionID);
				break;
			// With the three-argument overload msgBody is the empty string.
			case sf_CMD_ClientReply:
				result = new SipMessageOutputReply(cmdID, sessionID, msgBody);
				break;
			}

			// Header parameters are copied only when a message was built, which avoids calling on
			// null.
			if (result != null)
				result.fillHeaderParameters(input.getHdr());
		}

		return result;
	}

	public static String prepareToAddress(String addr)
	{
	    // Null in gives null out; only the first '#' is escaped, so "12#3#4" becomes
	    // "sip:12%233#4".
	    return (addr == null) ? null : ("sip:" + addr.replaceFirst("#", "%23"));
	}

}
