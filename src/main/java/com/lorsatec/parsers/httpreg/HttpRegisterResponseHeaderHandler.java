/*
 * Reads the header attributes of a registration response into raw strings and judges validity from
 * the command value alone. parseAttributes matches each attribute case-insensitively and stores
 * its value unconverted, and isValid decodes the stored command afterwards.
 */
package com.lorsatec.parsers.httpreg;

import com.lorsatec.api.xml.XmlParsingObjectAbstract;

import org.xml.sax.Attributes;

//Response Header (base)
public class HttpRegisterResponseHeaderHandler extends XmlParsingObjectAbstract {
	
	
	private String m_Cmd;
	private String m_From;
	private String m_Req;
	private String m_SID;
	private String m_To;
	
	
	/**
	 * Valid only when Cmd is present, non-empty and decodes to a non-zero int. For example, "0x10"
	 * gives 16 and passes, "0" fails, and text like "abc" throws NumberFormatException.
	 */
	public boolean isValid() {
		boolean ret_is_valid = false;
		if( m_Cmd != null && m_Cmd.length() != 0 ) {
			Integer cmd = Integer.decode(m_Cmd);
			if( cmd != null && cmd.intValue() != 0 ) {
				ret_is_valid = true;
			}
		}
		return ret_is_valid;
	}
	
	public HttpRegisterResponseHeaderHandler(HttpRegisterResponse parent) {
		super(parent);
	}

	@Override
	public String getTagName() {
		return "";
	}
	
	@Override
	protected void parseAttributes( Attributes attributes) {
		
		// Each attribute sets at most one field, and a later duplicate overwrites an earlier one.
		// From, Req and the other values are kept but are not checked by isValid.
		for (int i = 0; i < attributes.getLength(); i++) {
			String elementName = attributesGetName( attributes, i);

			if( elementName.equalsIgnoreCase("") ) {
				m_SID = attributes.getValue(i);
			}
			else if( elementName.equalsIgnoreCase("Req") ) {
				m_Req = attributes.getValue(i);
			}
			else if( elementName.equalsIgnoreCase("From") ) {
				m_From = attributes.getValue(i);
			}
			else if( elementName.equalsIgnoreCase("") ) {
				m_To = attributes.getValue(i);
			}
			else if( elementName.equalsIgnoreCase("Cmd") ) {
				m_Cmd = attributes.getValue(i);
			}
		}
	}
	
	@Override
	public void endElement(String uri, String localName, String qName){
		super.endElement(uri, localName, qName);
	}
}
