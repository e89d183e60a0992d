/*
 * Captures the attributes of a system-message element as raw strings. The body handler creates it
 * with itself as parent and registers it as a child, and parseAttributes fills the fields as
 * attributes arrive.
 */
package com.lorsatec.parsers.httpreg;

import com.lorsatec.api.xml.XmlParsingObjectAbstract;

import org.xml.sax.Attributes;

public class HttpRegisterResponseSystemMsgHandler extends XmlParsingObjectAbstract {

	/**
	 * All fields stay null until a matching attribute is parsed, and no value is trimmed or
	 * converted.
	 */
	private String m_CE;
	private String m_Id;
	private String m_Img;
	private String m_Pg;
	private String m_Prior;
	private String m_TTTxt;
	private String m_Txt;
	
	public HttpRegisterResponseSystemMsgHandler(XmlParsingObjectAbstract parent) {
		super(parent);
	}
	
	@Override
	public String getTagName() {
		return "";
	}
	
	@Override
	public void endElement(String uri, String localName, String qName){
		super.endElement(uri, localName, qName);
	}
	
	@Override
	protected void parseAttributes( Attributes attributes) {
		
		// Names are compared ignoring case, so an attribute written txt or TXT still lands in
		// m_Txt. The first successful test ends the chain for that attribute.
		for (int i = 0; i < attributes.getLength(); i++) {
			String elementName = attributesGetName( attributes, i);

			if( elementName.equalsIgnoreCase("") ) {
				m_Id = attributes.getValue(i);
			}
			else if( elementName.equalsIgnoreCase("Txt") ) {
				m_Txt = attributes.getValue(i);
			}
			else if( elementName.equalsIgnoreCase("TTTxt") ) {
				m_TTTxt = attributes.getValue(i);
			}
			else if( elementName.equalsIgnoreCase("Img") ) {
				m_Img = attributes.getValue(i);	
			}
			else if( elementName.equalsIgnoreCase("") ) {
				m_Pg = attributes.getValue(i);	
			}
			else if( elementName.equalsIgnoreCase("") ) {
				m_CE = attributes.getValue(i);	
			}
			else if( elementName.equalsIgnoreCase("Prior") ) {
				m_Prior = attributes.getValue(i);	
			}
		}
	}
 }
