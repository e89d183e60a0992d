/*
 * Models a request as a header, built with argument 19, plus a body, under the tag name Msg.
 * isValid is true only when both parts report valid.
 */
package com.lorsatec.parsers.httpreg;

import com.lorsatec.api.xml.XmlSerializableObjectAbstract;
import com.lorsatec.parsers.sipmessage.SipMessageHeaderOutput;

public class HttpRegisterRequest extends XmlSerializableObjectAbstract {

	private final static String sf_tag_name = "Msg";
	
	private SipMessageHeaderOutput m_header = new SipMessageHeaderOutput(19);
	private HttpRegisterRequestBody m_body = new HttpRegisterRequestBody();
	
	
	public boolean isValid() {
		return (m_header.isValid() && m_body.isValid());
	}

	/**
	 * Returns the held header instance itself, so callers fill the request by changing it in place
	 * rather than replacing it.
	 */
	public SipMessageHeaderOutput getTag_1_Hdr(){
		return m_header;
	}

	public HttpRegisterRequestBody getTag_2_Bdy(){
		return m_body;
	}
	
	@Override
	public String getTagName() {
		return sf_tag_name;
	}
	
}
