/*
 * Collects the body of a registration response from one element's attributes. parseAttributes
 * matches each attribute name case-insensitively, stores strings as given and numbers through the
 * base class's converters, and applies defaults for transport and media mode. The constructor
 * creates a system-message handler and a service-links handler with this object as parent, and
 * registers each with addChild by tag name. isValid judges the stored instance id and extension,
 * so its answer only reflects the data once parsing has run.
 */
package com.lorsatec.parsers.httpreg;

import com.lorsatec.api.xml.XmlParsingObjectAbstract;

import org.xml.sax.Attributes;

public class HttpRegisterResponseBodyHandler extends XmlParsingObjectAbstract {

	
	private String m_BrandName;
	private String m_ClientId;
	private String m_E911Warning;
	private String m_Extension;
	private String m_InstanceId;
	private String m_MailboxId;
	private String m_Pin;
	private String m_ServiceName;
	private String m_SipOutboundProxy;
	private String m_SipService;
	private String m_UserFullName;
	/**
	 * Numeric fields start at 0 and keep that value when their attribute is absent. String fields
	 * without an initializer stay null.
	 */
	private int m_MsgNewCount =0;
	private int m_MsgOldCount =0;
	/**
	 * The service masks are long but are filled from getIntValue, so each holds a widened int
	 * value.
	 */
	private long m_ServiceMaskLow = 0x0;
	private long m_ServiceMaskHigh = 0x0;
	private int m_Error = 0;
	private long m_MsgModifCounter= 0;
	private long m_AbSyncModifCounter = 0;
	private long m_ExtModifCounter = 0;
	private long m_PhoneModifCounter = 0;
	
	private HttpRegisterResponseSystemMsgHandler m_sysMsg = null;
	private HttpRegisterResponseServiceLinks m_svcLinks = null;
	
	/**
	 * Transport and media mode start with the same defaults that parseAttributes restores for a
	 * null or empty value. They therefore read TCP and plain whether the attribute is missing or
	 * blank.
	 */
	private int m_SipFlgs =  0;
	private String m_TransportType =  "TCP";
	private String m_MediaMode =  "plain";
	private String m_TlsCert = "";
	private int m_TlsCertVer = 0;
	
	public HttpRegisterResponseBodyHandler(HttpRegisterResponse parent) {
		super(parent);
		m_sysMsg = new HttpRegisterResponseSystemMsgHandler(this);
		m_svcLinks = new HttpRegisterResponseServiceLinks(this);
		addChild(m_sysMsg.getTagName(), m_sysMsg);
		addChild(m_svcLinks.getTagName(), m_svcLinks);
	}
	
	/**
	 * Requires a non-empty instance id that Long.decode reads as non-zero, plus a non-empty
	 * extension. For example, "0x1A" decodes to 26 and passes, "0" fails, and a non-numeric id
	 * throws NumberFormatException out of this method.
	 */
	public boolean isValid() {
		boolean ret_to_valid = false;
		if( getInstanceId() != null && getInstanceId().length() != 0 ) {
			Long instance = Long.decode(getInstanceId());
			if( instance != null && instance.longValue() != 0 ) {
				if( getExtension() != null && getExtension().length() > 0 ) {
					ret_to_valid = true;
				}
			}
		}
		return ret_to_valid;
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
		
		// Attributes are handled in order, and each falls into at most one branch. If two
		// attributes feed the same field, the later one wins, and names matching no test are
		// ignored.
		for (int i = 0; i < attributes.getLength(); i++) {
			String elementName = attributesGetName( attributes, i);

			if( elementName.equalsIgnoreCase("") ) {
				m_ClientId = attributes.getValue(i);
			}
			else if( elementName.equalsIgnoreCase("Inst") ) {
				m_InstanceId = attributes.getValue(i);
			}
			else if( elementName.equalsIgnoreCase("NewMsg") ) {
				m_MsgNewCount = getIntValue( attributes.getValue(i) );
			}
			else if( elementName.equalsIgnoreCase("OldMsg") ) {
				m_MsgOldCount = getIntValue( attributes.getValue(i) );
			}
			else if( elementName.equalsIgnoreCase("") ) {
				m_ServiceName = attributes.getValue(i);	
			}
			else if( elementName.equalsIgnoreCase("") ) {
				m_BrandName = attributes.getValue(i);	
			}
			else if( elementName.equalsIgnoreCase("") ) {
				m_SipService = attributes.getValue(i);	
			}
			else if( elementName.equalsIgnoreCase("") ) {
				m_SipOutboundProxy = attributes.getValue(i);	
			}
			else if( elementName.equalsIgnoreCase("") ) {
				m_Extension = attributes.getValue(i);	
			}
			else if( elementName.equalsIgnoreCase("") ) {
				m_Pin = attributes.getValue(i);	
			}
			else if( elementName.equalsIgnoreCase("MboxId") ) {
				m_MailboxId = attributes.getValue(i);	
			}
			else if( elementName.equalsIgnoreCase("FullNm") ) {
				m_UserFullName = attributes.getValue(i);	
			}
			else if( elementName.equalsIgnoreCase("") ) {
				m_E911Warning = attributes.getValue(i);	
			}
			else if( elementName.equalsIgnoreCase("") ) {
				m_MsgModifCounter = getLongValue( attributes.getValue(i) );	
			}
			else if( elementName.equalsIgnoreCase("ABGlobalModID") ) {
				m_AbSyncModifCounter = getLongValue( attributes.getValue(i) );	
			}
			else if( elementName.equalsIgnoreCase("ExtGlobalModID") ) {
				m_ExtModifCounter = getLongValue( attributes.getValue(i) );	
			}
			else if( elementName.equalsIgnoreCase("") ) {
				m_PhoneModifCounter= getLongValue( attributes.getValue(i) );	
			}
			else if( elementName.equalsIgnoreCase("") ) {
				m_ServiceMaskLow = getIntValue( attributes.getValue(i) );	
			}
			else if( elementName.equalsIgnoreCase("") ) {
				m_ServiceMaskHigh = getIntValue( attributes.getValue(i) );	
			}
			else if( elementName.equalsIgnoreCase("Err") ) {
				m_Error = getIntValue( attributes.getValue(i) );
			}
			else if( elementName.equalsIgnoreCase("") ) {
				m_SipFlgs = getIntValue( attributes.getValue(i) );
			}
			else if( elementName.equalsIgnoreCase("") ) {
				m_TransportType = attributes.getValue(i);
				// A null or empty transport becomes TCP, and UDP in any letter case is also
				// rewritten to TCP. Every other value is kept exactly as received.
				if (m_TransportType == null || m_TransportType.isEmpty()) {
					m_TransportType = "TCP";
				} else {
					if( m_TransportType.equalsIgnoreCase("UDP") ) { m_TransportType = "TCP"; }
				}
			}
			else if( elementName.equalsIgnoreCase("") ) {
				m_MediaMode = attributes.getValue(i);
				// Only null or empty falls back to plain. Any other media mode is stored
				// unchanged, without case normalization.
				if (m_MediaMode == null || m_MediaMode.isEmpty()) {
					m_MediaMode =  "plain";
				}
			}
			else if( elementName.equalsIgnoreCase("TlsCert") ) {
				m_TlsCert = attributes.getValue(i);
			}
			else if( elementName.equalsIgnoreCase("TlsCertVer") ) {
				m_TlsCertVer = getIntValue( attributes.getValue(i) );
			}
		}
	}
	
	/**
	 * InstanceId, SipService, SipOutboundProxy and Extension return null when their attribute
	 * never appeared. TlsCert returns an empty string instead.
	 */
	public String getInstanceId() {
		return m_InstanceId;
	}

	public String getSipService() {
		return m_SipService;
	}

	public String getSipOutboundProxy() {
		return m_SipOutboundProxy;
	}

	public String getExtension() {
		return m_Extension;
	}
	
	public int getSipFlgs() {
		return m_SipFlgs;
	}
	
	public String getTransportType() {
		return m_TransportType;
	}
	
	public String getMediaMode(){
		return m_MediaMode;
	}

	public String getTlsCert() {
		return m_TlsCert;
	}
	
	public int getTlsCertVer() {
		return m_TlsCertVer;
	}
}
