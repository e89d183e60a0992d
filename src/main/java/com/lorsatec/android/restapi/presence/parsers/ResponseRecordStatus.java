/*
 * Holds one entry of a batch response's status array. parse reads href, status and
 * responseDescription, skips other keys and returns this.
 */
package com.lorsatec.android.restapi.presence.parsers;

import com.google.gson.stream.JsonReader;

import java.io.IOException;

public class ResponseRecordStatus
{
	public String href = null;
	/**
	 * Stays 0 if the key is absent; PresenceList keeps a record only when this is 200.
	 */
	public int    status = 0;
	public String description = null;
	
	public ResponseRecordStatus() 
	{
		/**/
	}

	public ResponseRecordStatus parse(JsonReader reader) throws IOException 
	{
		reader.beginObject();
		while(reader.hasNext()) 
		{
			String name = reader.nextName();
			if (name.equals("href")) {
				href = reader.nextString();
			} else if (name.equals("status")) {
				status = reader.nextInt();
			} else if (name.equals("responseDescription")) {
				description = reader.nextString();
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();
		return this;
	}
}
