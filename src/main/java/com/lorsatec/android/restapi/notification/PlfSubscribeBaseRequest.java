/*
 * Shared base for the subscription requests. It adds JSON and compression headers, then reads the
 * reply as either a plain JSON body or a multipart body. It parses one subscription object into
 * mResponseStruct, which subclasses post when they complete. onResponse scans the headers to pick
 * the mode and boundary, gathers the text and hands a JsonReader to parse. The connection id kept
 * here reaches the struct only when a subclass passes it to setTracing.
 */
package com.lorsatec.android.restapi.notification;

import android.text.TextUtils;

import com.google.gson.stream.JsonReader;
import com.lorsatec.android.restapi.RestRequest;
import com.ixlevan.android.notifications.PubNubLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpMessage;

public class PlfSubscribeBaseRequest extends RestRequest {
	
	/**
	 * Created once per request in the constructor, filled in place by parse, and handed by
	 * subclasses to the handler inside a Message.
	 */
	protected PlfSubscriptionInfo mResponseStruct = null;
	private long mConnId = 0;
	
	public PlfSubscribeBaseRequest(HttpMethod method, String tag, LogHttp request, LogHttp response)
	{
		super(method, tag, request, response);
		this.mResponseStruct = new PlfSubscriptionInfo();
	}
	
	public void setConnectionId(long id)
	{
		this.mConnId = id;
	}
	
	public long getConnectionId()
	{
		return this.mConnId;
	}
	
	@Override
	public String getPath()
	{
		return null;
	}
	
	@Override
	public void onCompletion()
	{
		//-- Empty function
	}
	
	@Override
	public void onHeaderForming(HttpMessage request) 
	{
		super.onHeaderForming(request);
		request.addHeader("Accept-Encoding", "gzip, deflate");
		request.addHeader("Content-Type", "application/json");
	}
	
	@Override
	public void onResponse(Reader response, InputStream responseStream,
			String contentType, String contentEncoding, long length,
			Header[] headers) throws IOException
	{	
		PubNubLog.info("[RC]PlfSubscribeBaseRequest", "onResponse()...");
		boolean content_type_is_json = false;
		String response_boundary = "";
		if(headers != null)
		{
			for(Header header : headers)
			{
				// The name match ignores case. A value containing application/json selects plain
				// mode. Any other non-empty value means multipart, and the text after "boundary="
				// becomes the delimiter: "multipart/mixed; boundary=abc" gives "abc", and a value
				// without "boundary=" gives an empty string.
				if("Content-Type".equalsIgnoreCase(header.getName()))
				{
					String value = header.getValue();
					if(TextUtils.isEmpty(value))
						continue;
					if(value.contains("application/json"))
						content_type_is_json = true;
					else
						response_boundary = StringUtils.substringAfter(value, "boundary=");
				}
			}
		}		
		// combine multipart result
		ArrayList<StringBuilder> json_all = new ArrayList<StringBuilder>(50);
		StringBuilder json = null;	
		BufferedReader buffered_reader = new BufferedReader(response);
		// Lines are joined with no separator, which keeps the JSON valid because line breaks there
		// are only whitespace; the finally blocks close the reader in both modes even when reading
		// throws.
		if(content_type_is_json)
		{
			try
			{
				json = new StringBuilder();
				String line = "";
				while((line = buffered_reader.readLine()) != null)
					json.append(line);
			}
			finally
			{
				try {buffered_reader.close();}catch(IOException e) {}
			}
		}
		else
		{				
			try
			{
				String line = "";
				while((line = buffered_reader.readLine()) != null)
				{
					// Each boundary line closes the part being gathered and starts a new one, so a
					// part joins json_all only when a later boundary is seen. With parts P1 and P2
					// between three boundaries both are listed, while any text after the last
					// boundary stays in json. Lines containing "Content-Type" are dropped as part
					// headers.
					if(line.contains(response_boundary))
					{
						if(json != null && json.length() > 0)
							json_all.add(json); // ignore first line before boundary delimiter
						json = new StringBuilder();
					}
					else if(!line.contains("Content-Type"))
						json.append(line);
				}
			}
			finally
			{
				try {buffered_reader.close();}catch(IOException e) {}
			}
		}
		
		// Plain mode always sets json, so only a multipart reply reaches this with null.
		if(json == null)
			PubNubLog.error("[RC]PlfSubscribeBaseRequest", "onResponse result=null");
		else
		{
			if(content_type_is_json)
			{
				JsonReader reader = new JsonReader(new StringReader(json.toString()));
				this.parse(reader);
			}
			else
			{
				// Only the first multipart part is parsed. If no part was completed, json_all is
				// empty and an error is logged.
				if(json_all.isEmpty())
				{
					PubNubLog.error("[RC]PlfSubscribeBaseRequest", "onResponse no multipart part");
					return;
				}
				JsonReader reader = new JsonReader(new StringReader(json_all.get(0).toString()));
				this.parse(reader);
			}
		}
	}
	
	/**
	 * Expects the reader at the start of one subscription object. It stores the known keys into
	 * mResponseStruct, skips and logs the rest, and closes the reader afterwards. nextString also
	 * accepts numeric values for the string fields.
	 */
	public void parse(JsonReader jReader) throws IOException 
	{			
		jReader.beginObject();
		
		while(jReader.hasNext()) 
		{
			String name = jReader.nextName();
			if("eventFilters".equals(name)) 
			{
				this.onParseEventFiltersArray(jReader);				
			}
			else if ("id".equals(name)) 
			{
				this.mResponseStruct.setId(jReader.nextString());					
			}	
			else if("deliveryMode".equals(name)) 
			{
				this.onPaseDeliveryMode(jReader);
			}
			else if ("expirationTime".equals(name)) 
			{
				this.mResponseStruct.setExpirationTime(jReader.nextString());					
			}
			else if ("status".equals(name)) 
			{
				this.mResponseStruct.setStatus(jReader.nextString());					
			}
			else if ("creationTime".equals(name)) 
			{
				this.mResponseStruct.setCreationTime(jReader.nextString());					
			}
			else if ("uri".equals(name)) 
			{
				this.mResponseStruct.setUri(jReader.nextString());					
			}
			else 
			{
				jReader.skipValue();
				PubNubLog.info("[RC]PlfSubscribeBaseRequest", "parse() Unknown item " + name);
			}
		}
		jReader.endObject();
		jReader.close();
	}	
	
	/**
	 * Names are passed one by one to addEventFilters, which drops those it cannot map, so the
	 * struct may end up with fewer filters than the array holds.
	 */
	private void onParseEventFiltersArray(JsonReader reader) throws IOException 
	{
		reader.beginArray();
		while(reader.hasNext()) {			
			String value = reader.nextString();
			this.mResponseStruct.addEventFilters(value);
		}							
		reader.endArray();
	}
	
	private void onPaseDeliveryMode(JsonReader reader) throws IOException 
	{		
		// Any failure, including a value of the wrong type, is logged and rethrown as an
		// IOException carrying the original text, so callers see a single exception type.
		try
		{			
			reader.beginObject();
	        while(reader.hasNext()) 
	        {
				String name = reader.nextName();
				if("transportType".equals(name)) 
				{
					this.mResponseStruct.setTransportType(reader.nextString());					
				}
				else if("encryption".equals(name)) 
				{
					this.mResponseStruct.setEncryption(reader.nextBoolean());					
				}
				else if ("address".equals(name)) 
				{	
					this.mResponseStruct.setAddress(reader.nextString());					
				}	
				else if ("subscriberKey".equals(name)) 
				{	
					this.mResponseStruct.setSubscriberKey(reader.nextString());					
				}	
				else if ("secretKey".equals(name)) 
				{	
					this.mResponseStruct.setSecretKey(reader.nextString());					
				}	
				else if ("encryptionAlgorithm".equals(name)) 
				{	
					this.mResponseStruct.setEncryptionAlgorithm(reader.nextString());					
				}
				else if ("encryptionKey".equals(name)) 
				{	
					this.mResponseStruct.setEncryptionKey(reader.nextString());					
				}
				else 
				{
					reader.skipValue();
					PubNubLog.info("[RC]PlfSubscribeBaseRequest", "onPaseDeliveryMode() Unknown item " + name);
				}
			}
			reader.endObject();
		}
	    catch(Throwable th)
	    {
	    	PubNubLog.error("[RC]PlfSubscribeBaseRequest", ".onPagingElementResponse processing : exception : " + th.toString());
	    	throw new IOException("[RC]PlfSubscribeBaseRequest : " + th.toString());
	    }
	}
}
