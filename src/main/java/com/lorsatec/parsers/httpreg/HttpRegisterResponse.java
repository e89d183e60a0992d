/*
 * Top-level parse handler for the Msg tag. Its constructor builds one header handler and one body
 * handler with itself as parent, and registers each through addChild under that handler's own tag
 * name.
 */
package com.lorsatec.parsers.httpreg;

import com.lorsatec.api.xml.XmlParsingObjectAbstract;

//===================
// Response
// <Msg>
//==============
public class HttpRegisterResponse extends XmlParsingObjectAbstract {

	private HttpRegisterResponseHeaderHandler m_hdr = null;
	private HttpRegisterResponseBodyHandler m_body = null;
	
	public HttpRegisterResponse(XmlParsingObjectAbstract parent) {
		super(parent);
		m_hdr = new HttpRegisterResponseHeaderHandler(this);
		m_body = new HttpRegisterResponseBodyHandler(this);
		addChild(m_hdr.getTagName(), m_hdr);
		addChild(m_body.getTagName(), m_body);
	}
	
	/**
	 * The body check runs only if the header passes. Either check may throw NumberFormatException
	 * from its numeric decoding.
	 */
	public boolean isValid() {
		return (m_hdr.isValid() && m_body.isValid());
	}
	
	@Override
	public String getTagName() {
		return "Msg";
	}
	
	public HttpRegisterResponseBodyHandler getBody() {
		return m_body;
	}
}
