/*
 * Holds one parsed subscription together with tracing data about the request that produced it. The
 * parser fills the fields through setters; the delivery settings are forwarded to the nested
 * DeliveryMode. Each request stamps the request type, result code and connection id through
 * setTracing before posting the object to a handler. String fields start empty rather than null,
 * though the setters store whatever they are given.
 */
package com.lorsatec.android.restapi.notification;

import com.ixlevan.android.notifications.SubscriptionFilter;

import java.util.ArrayList;

public class PlfSubscriptionInfo {
	
	/**
	 * Only names that SubscriptionFilter.toSubscriptionFilter maps to a non-null filter are kept.
	 * getEventFilters returns this list itself, so callers share and can change it.
	 */
	ArrayList<SubscriptionFilter> mEventFilters = new ArrayList<SubscriptionFilter>();
	String mID = "";
	DeliveryMode mDeliveryMode = new DeliveryMode();
	
	String mExpiredTime = "";
	String mStatus = "";
	String mCreationTime = "";
	String mUri = "";
	
	int mRequestType = -1; // 0:create/1:renew/2:get/3:deletes,...
	/**
	 * Stays -999 until setTracing runs, so getResultCode returns -999 for a struct that no request
	 * has traced.
	 */
	int mResultCode = -999;
	long mConnectionId = 0;
	
	public class DeliveryMode
	{
		String _transportType = "";
		boolean _encryption = false;
		String _address = "";
		String _subscriberKey = "";
		String _secretKey = "";
		String _encryptionAlgorithm = "";
		String _encryptionKey = "";
		
		/**
		 * Returns true when the flag, key or algorithm differs from the arguments. With a stored
		 * true, "k", "a": the arguments (true, "k", "b") give true, and (true, "k", "a") give
		 * false. A null key or algorithm argument counts as a change, because equals(null) is
		 * false.
		 */
		public boolean isEncryptionChange(boolean isEncrypted, String encryptKey, String encryptAlgorithm)
		{
			if(this._encryption != isEncrypted || !this._encryptionKey.equals(encryptKey) || !this._encryptionAlgorithm.equals(encryptAlgorithm))
				return true;
			
			return false;
		}
		
		public void setTransportType(String input)
		{
			this._transportType = input;
		}
		
		public void setEncryption(boolean isEncryption)
		{
			this._encryption = isEncryption;
		}
		
		public void setAddress(String address)
		{
			this._address = address;
		}
		
		public void setSubscriberKey(String key)
		{
			this._subscriberKey = key;
		}
		
		public void setSecretKey(String key)
		{
			this._secretKey = key;
		}
		
		public void setEncryptionAlgorithm(String algorithm)
		{
			this._encryptionAlgorithm = algorithm;
		}
		
		public void setEncryptionKey(String key)
		{
			this._encryptionKey = key;
		}
		
		public boolean getEncryption()
		{			
			return this._encryption;
		}
		
		public String getAddress()
		{			
			return this._address;
		}
		
		public String getSubscriberKey()
		{			
			return this._subscriberKey;
		}
		
		public String getSecretKey()
		{			
			return this._secretKey;
		}
		
		public String getEncryptionAlgorithm()
		{			
			return this._encryptionAlgorithm;
		}
		
		public String getEncryptionKey()
		{			
			return this._encryptionKey;
		}
	};
	
	/**
	 * Names that do not map to a filter are dropped without notice; duplicates are kept, since the
	 * list is not checked for them.
	 */
	public void addEventFilters(String eventName)
	{
		SubscriptionFilter filter = SubscriptionFilter.toSubscriptionFilter(eventName);
		if(filter != null)
			this.mEventFilters.add(filter);
	}
	
	public void setId(String id)
	{
		this.mID = id;
	}
	
	public DeliveryMode getDeliveryMode()
	{			
		return this.mDeliveryMode;
	}
	
	public void setTransportType(String input)
	{
		this.mDeliveryMode.setTransportType(input);
	}
	
	public void setEncryption(boolean isEncryption)
	{
		this.mDeliveryMode.setEncryption(isEncryption);
	}
	
	public void setAddress(String address)
	{
		this.mDeliveryMode.setAddress(address);
	}
	
	public void setSubscriberKey(String key)
	{
		this.mDeliveryMode.setSubscriberKey(key);
	}
	
	public void setSecretKey(String key)
	{
		this.mDeliveryMode.setSecretKey(key);
	}
	
	public void setEncryptionAlgorithm(String algorithm)
	{
		this.mDeliveryMode.setEncryptionAlgorithm(algorithm);
	}
	
	public void setEncryptionKey(String key)
	{
		this.mDeliveryMode.setEncryptionKey(key);
	}
	
	public void setExpirationTime(String value)
	{
		this.mExpiredTime = value;
	}
	
	public void setStatus(String value)
	{
		this.mStatus = value;
	}
	
	public void setCreationTime(String value)
	{
		this.mCreationTime = value;
	}
	
	public void setUri(String value)
	{
		this.mUri = value;
	}
	
	public ArrayList<SubscriptionFilter> getEventFilters()
	{
		return this.mEventFilters;
	}
	
	public String getId()
	{
		return this.mID;
	}
	
	public boolean getEncryption()
	{			
		return this.mDeliveryMode.getEncryption();
	}
	
	public String getAddress()
	{			
		return this.mDeliveryMode.getAddress();
	}
	
	public String getSubscriberKey()
	{			
		return this.mDeliveryMode.getSubscriberKey();
	}
	
	public String getSecretKey()
	{			
		return this.mDeliveryMode.getSecretKey();
	}
	
	public String getEncryptionAlgorithm()
	{			
		return this.mDeliveryMode.getEncryptionAlgorithm();
	}
	
	public String getEncryptionKey()
	{			
		return this.mDeliveryMode.getEncryptionKey();
	}
	
	public String getStatus()
	{			
		return this.mStatus;
	}
	
	public int getResultCode()
	{			
		return this.mResultCode;
	}
	
	public void setTracing(int requestType, int resultCode, long connectionId)
	{
		this.mRequestType = requestType;
		this.mResultCode = resultCode;
		this.mConnectionId = connectionId;		
	}
	
	/**
	 * Checks only the id: "" after construction gives false, and any non-empty parsed id gives
	 * true.
	 */
	public boolean isValidate()
	{
		return (this.mID != null && !this.mID.isEmpty())? true:false;		
	}
	
}
