/*
 * Carries SIP account settings between components as an Android Parcelable, with getters and
 * setters for credential and server fields. writeToParcel and readFromParcel handle the same
 * eleven values in the same order. A field added to one must go in the other at the same position,
 * or every later value lands in the wrong field. m_registered is not parceled and comes back
 * false.
 */
package com.lorsatec.android.sip.service;

import android.os.Parcel;
import android.os.Parcelable;

public class AccountInfo implements Parcelable
{
	/**
	 * -1 until read from a parcel; the class has no setter for it.
	 */
	private int m_accountId = -1;
	private String m_extension;
	private String m_pin;
	private String m_loginId;
	private String m_psw;
	private String m_serviceProvider;
	private String m_sipOutboundProxy;
	
	/**
	 * Prefix for getSipOutboundProxy and getServiceProvider. It is parceled too, so a receiver
	 * keeps the sender's scheme.
	 */
	private String m_sipUriScheme = "sip";
	
	private String m_transportType;
	private String m_mediaMode;
	private String m_cert;
	
	private boolean m_registered = false;
	
	public AccountInfo() {}
	
	public AccountInfo(Parcel parce) 
	{
		readFromParcel(parce);
	}
	
	/**
	 * Builds scheme:proxy. For example "sip" and "host1" give "sip:host1", and an unset proxy
	 * gives "sip:null".
	 */
	public String getSipOutboundProxy() {
		return m_sipUriScheme + ":" + m_sipOutboundProxy;
	}
	
	public String getSipOutboundProxRaw() {
		return m_sipOutboundProxy;
	}
	public void setSipOutboundProxy(String sipOutboundProxy) {
		this.m_sipOutboundProxy = sipOutboundProxy;
	}
	public String getExtension() {
		return m_extension;
	}
	public void setExtension(String extensionNumber) {
		this.m_extension = extensionNumber;
	}
	public String getPin() {
		return m_pin;
	}
	public void setPin(String pin) {
		this.m_pin = pin;
	}
	
	public String getLoginId() {
		return m_loginId;
	}

	public void setLoginId(String loginId) {
		this.m_loginId = loginId;
	}

	public String getPsw() {
		return m_psw;		
	}
	
	public void setPsw(String psw) {
		this.m_psw = psw;
	}
	
	/**
	 * Uses the same scheme-prefix format as getSipOutboundProxy, so a null provider also prints as
	 * "null".
	 */
	public String getServiceProvider() {
		StringBuilder builder = new StringBuilder(m_sipUriScheme);
		builder.append(":").append(m_serviceProvider);
		return builder.toString();
	}
	
	public String getServiceProviderRaw() {
		return m_serviceProvider;
	}
	public void setServiceProvider(String serviceProvider) {
		this.m_serviceProvider = serviceProvider;
	}
	public String getTransportType() {
		return m_transportType;
	}
	public void setTransportType(String transport) {
		this.m_transportType = transport;
	}
	public String getMediaMode() {
		return m_mediaMode;
	}
	public void setMediaMode(String m_mediaMode) {
		this.m_mediaMode = m_mediaMode;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) 
	{
		dest.writeInt(m_accountId);
		dest.writeString(m_extension);
		dest.writeString(m_pin);
		dest.writeString(m_loginId);
		dest.writeString(m_psw);
		dest.writeString(m_serviceProvider);
		dest.writeString(m_sipOutboundProxy);
		dest.writeString(m_sipUriScheme);
		dest.writeString(m_transportType);
		dest.writeString(m_mediaMode);
		dest.writeString(m_cert);
	}

	public void readFromParcel(Parcel source)
	{
		// Must mirror the write order in writeToParcel exactly.
		m_accountId = source.readInt();
		m_extension = source.readString();
		m_pin = source.readString();
		m_loginId = source.readString();
		m_psw = source.readString();
		m_serviceProvider = source.readString();
		m_sipOutboundProxy = source.readString();
		m_sipUriScheme = source.readString();
		m_transportType = source.readString();
		m_mediaMode	= source.readString();
		m_cert = source.readString();
	}

	/**
	 * Android uses CREATOR to rebuild instances from a Parcel, delegating to the Parcel
	 * constructor.
	 */
	public static final Creator<AccountInfo> CREATOR = new Creator<AccountInfo>() 
	{
		public AccountInfo createFromParcel(Parcel dest) {
			return new AccountInfo(dest);		
		}

		public AccountInfo[] newArray(int size) {
			return new AccountInfo[size];
		}
	};
}
