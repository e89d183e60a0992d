/*
 * Stores a set of string attributes from one element into private fields, with no conversion or
 * defaulting. The body handler creates it with itself as parent and registers it as a child.
 * parseAttributes fills the fields by comparing each attribute name case-insensitively against a
 * chain of tests.
 */
package com.lorsatec.parsers.httpreg;

import com.lorsatec.api.xml.XmlParsingObjectAbstract;

import org.xml.sax.Attributes;

public class HttpRegisterResponseServiceLinks extends XmlParsingObjectAbstract {
	
	/**
	 * Every field starts null and stays null unless parseAttributes assigns it. Values are kept as
	 * the raw attribute text.
	 */
	private String m_EmlSupp;
	private String m_PGCCC;
	private String m_PGPHD;
	private String m_PgAbDst;
	private String m_PgBM;
	private String m_PgCDW;
	private String m_PgCL;
	private String m_PgCV;
	private String m_PgDnl;
	private String m_PgDnlSF;
	private String m_PgFAQ;
	private String m_PgHlp;
	private String m_PgLgn;
	private String m_PgPrfs;
	private String m_PgUpgrNw;
	private String m_PgWN;
	private String m_SrvABSnc;
	private String m_SrvMsgSnc;
	private String m_SrvReg;
	private String m_SteCmpn;
	private String m_SteCoBrnd;
	private String m_SteSrv;

	/**
	 * Accepts any parse object as parent, although in this package only the body handler
	 * constructs it.
	 */
	public HttpRegisterResponseServiceLinks(XmlParsingObjectAbstract parent) {
		super(parent);
	}
	
	@Override
	public void endElement(String uri, String localName, String qName){
		super.endElement(uri, localName, qName);
	}
	
	@Override
	protected void parseAttributes( Attributes attributes) {
		
		// The if-else chain stops at the first test that succeeds, so each attribute sets at most
		// one field and an attribute matching no test changes nothing. When two attributes reach
		// the same field, the later one overwrites it.
		for (int i = 0; i < attributes.getLength(); i++) {
			String elementName = attributesGetName( attributes, i);

			if( elementName.equalsIgnoreCase("") ) {
				m_SteSrv = attributes.getValue(i);
			}
			else if( elementName.equalsIgnoreCase("") ) {
				m_SteCoBrnd = attributes.getValue(i);
			}
			else if( elementName.equalsIgnoreCase("") ) {
				m_SteCmpn = attributes.getValue(i);
			}
			else if( elementName.equalsIgnoreCase("") ) {
				m_PgHlp = attributes.getValue(i);
			}
			else if( elementName.equalsIgnoreCase("") ) {
				m_PgLgn = attributes.getValue(i);
			}
			else if( elementName.equalsIgnoreCase("") ) {
				m_PgWN = attributes.getValue(i);	
			}
			else if( elementName.equalsIgnoreCase("") ) {
				m_PgUpgrNw = attributes.getValue(i);	
			}
			else if( elementName.equalsIgnoreCase("") ) {
				m_PgCL = attributes.getValue(i);	
			}
			else if( elementName.equalsIgnoreCase("") ) {
				m_PgDnl = attributes.getValue(i);	
			}
			else if( elementName.equalsIgnoreCase("") ) {
				m_PgBM = attributes.getValue(i);	
			}
			else if( elementName.equalsIgnoreCase("") ) {
				m_PgFAQ = attributes.getValue(i);	
			}
			else if( elementName.equalsIgnoreCase("") ) {
				m_PgDnlSF = attributes.getValue(i);	
			}
			else if( elementName.equalsIgnoreCase("") ) {
				m_PgAbDst = attributes.getValue(i);
			}
			else if( elementName.equalsIgnoreCase("") ) {
				m_PgPrfs = attributes.getValue(i);
			}
			else if( elementName.equalsIgnoreCase("") ) {
				m_PgCV  = attributes.getValue(i);
			}
			else if( elementName.equalsIgnoreCase("") ) {
				m_PGCCC   = attributes.getValue(i);
			}
			else if( elementName.equalsIgnoreCase("") ) {
				m_PGPHD  = attributes.getValue(i);
			}
			else if( elementName.equalsIgnoreCase("") ) {
				m_PgCDW   = attributes.getValue(i);
			}
			else if( elementName.equalsIgnoreCase("") ) {
				m_EmlSupp   = attributes.getValue(i);
			}
			else if( elementName.equalsIgnoreCase("") ) {
				m_SrvMsgSnc   = attributes.getValue(i);
			}
			else if( elementName.equalsIgnoreCase("") ) {
				m_SrvABSnc   = attributes.getValue(i);
			}
			else if( elementName.equalsIgnoreCase("") ) {
				m_SrvReg   = attributes.getValue(i);
			}
		}
	}

	@Override
	public String getTagName() {
		return "";
	}
}
