/*
 * Parses a JSON object holding a "response" array into a list of per-part records, each with an
 * href, a numeric status and a description. The outer parse walks the object's keys. For
 * "response" it builds a fresh list and has a new inner element parse each array entry from the
 * same reader; it skips every other key. Both parse methods consume exactly one JSON object and
 * return the receiver, so a call can be chained onto construction.
 */
package com.lorsatec.android.restapi.messaging.parsers;

import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.util.ArrayList;

public class MultipartMsgInfoResponse {
	
	/**
	 * Stays null when the object has no "response" key; an empty array gives an empty list, and a
	 * repeated key replaces the earlier list.
	 */
	public ArrayList<MultipartMsgInfoResponseElement> response = null;
	private String KEY_RESPONSE = "response";
	
	
	public class MultipartMsgInfoResponseElement
	{
		public String href = null;
		public int status = 0;
		public String responseDescription = null;
		
		MultipartMsgInfoResponseElement parse(JsonReader reader) throws IOException
		{
			reader.beginObject();
	        while(reader.hasNext()) {
				String name = reader.nextName();
				if("href".equals(name))
					this.href = reader.nextString();
				else if ("status".equals(name))
					this.status = reader.nextInt();
				else if ("responseDescription".equals(name))
					this.responseDescription = reader.nextString();
				else
					reader.skipValue();
			}
	        reader.endObject();
	        
	        return this;
		}

		@Override
		public String toString() {
			return "MultipartMsgInfoResponseElement [href=" + this.href
					+ ", status=" + this.status + ", responseDescription="
					+ this.responseDescription + "]";
		}	
	}
	
	public MultipartMsgInfoResponse parse(JsonReader reader) throws IOException
	{
		reader.beginObject();
        while(reader.hasNext()) {
			String name = reader.nextName();
			if (this.KEY_RESPONSE.equals(name))
			{
				this.response = new ArrayList<MultipartMsgInfoResponse.MultipartMsgInfoResponseElement>();
				reader.beginArray();
				while(reader.hasNext()) {				
					this.response.add(new MultipartMsgInfoResponseElement().parse(reader));
				}
				reader.endArray();
			}
			else
				reader.skipValue();
		}
        reader.endObject();
        
        return this;
	}

	@Override
	public String toString() {
		return "MultipartMsgInfoResponse [response=" + this.response + "]";
	}	
}
