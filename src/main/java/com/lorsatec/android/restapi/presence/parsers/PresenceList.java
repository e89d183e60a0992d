/*
 * Parses a multipart batch response. The first part holds a JSON object whose "response" array
 * gives one status per record, and each later part holds one presence record. parse runs
 * readResponseStatus and then readResponseContent on the same BufferedReader, so the second
 * resumes right after the boundary line that ended the first part. Content parts are matched to
 * statuses by position, and only parts whose status is 200 become PresenceInfo entries. Any error
 * is logged and swallowed, leaving whatever was parsed so far in the lists.
 */
package com.lorsatec.android.restapi.presence.parsers;

import com.google.gson.stream.JsonReader;
import com.lorsatec.android.logging.MktLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;

public class PresenceList
{
	private static final String TAG = "[RC]PresenceList";
	public ArrayList<PresenceInfo> mPresenceList;
	public ArrayList<ResponseRecordStatus> mResponseStatusList;
	
	public PresenceList() 
	{
		mPresenceList = new ArrayList<PresenceInfo>();
		mResponseStatusList = new ArrayList<ResponseRecordStatus>();
	}

	/**
	 * Every Throwable is caught and the close error is ignored, so callers learn of failures only
	 * through short lists, not exceptions. The passed reader is closed through the wrapper in all
	 * cases.
	 */
	public PresenceList parse(Reader streamReader) throws IOException
	{
		BufferedReader buffReader = new BufferedReader(streamReader);
		try 
		{
			readResponseStatus(buffReader);
			readResponseContent(buffReader);
		}
		catch (Throwable t)
		{
			MktLog.e(TAG, t.toString());
		}
		finally
		{
			try
			{
				buffReader.close();
			}
			catch (IOException e)
			{
				/**/
			}
		}
		
		MktLog.v(TAG, "parse(): " + mPresenceList.size() + " presence parsed");
		return this;
	}
	
	// read unique multipart status - get first Boundary
	private void readResponseStatus(BufferedReader buffReader) throws IOException
	{
		// read all content into one string inside boundaries
		boolean isInContent = false;
		StringBuilder builder = new StringBuilder();
		String line;
		// The first line containing "Boundary" turns collection on, and the second ends the status
		// part and stops reading there. Content-Type lines are dropped. Every other line is kept,
		// including any that come before the first boundary.
		while ((line = buffReader.readLine()) != null)
		{
			if (line.contains("Boundary"))
			{
				if (isInContent)
					break;
				else
					isInContent = true;
				continue;
			}
			
			if (line.contains("Content-Type"))
				continue;
				
			builder.append(line).append('\n');
		}
		
		String content = builder.toString();
		if (content.length() > 0) 
		{
			JsonReader reader = new JsonReader(new StringReader(builder.toString()));
			reader.beginObject();
			while(reader.hasNext()) 
			{
				String name = reader.nextName();
				if (name.equals("response")) {
					reader.beginArray();
					while (reader.hasNext())
						mResponseStatusList.add(new ResponseRecordStatus().parse(reader));
					reader.endArray();
				} else {
					reader.skipValue();
				}
			}
			MktLog.e(TAG, " mResponseStatusList size : " + mResponseStatusList.size());
			reader.endObject();
			try { reader.close(); } catch (Throwable t) { /**/ }
		}
	}
	
	/**
	 * Collects lines between boundaries, and each boundary that follows collected text closes one
	 * part, matched to the status at index. Example: statuses [200, 404, 200] with three parts
	 * give two entries, from parts 0 and 2, because index advances past the 404 part too. Parts
	 * beyond the status list are dropped. Text after the last boundary is never parsed.
	 */
	private void readResponseContent(BufferedReader buffReader) throws IOException
	{
		// status response goes first
		int index = 0;
		StringBuilder builder = new StringBuilder();
		String line = null;
		
		while ((line = buffReader.readLine()) != null)
		{
			if (line.contains("Boundary"))
			{
				if (builder != null && builder.length() > 0)
				{
					if (mResponseStatusList.size() > index)
					{
						ResponseRecordStatus status = mResponseStatusList.get(index);
						if (status.status == 200) 
						{
							JsonReader reader = new JsonReader(new StringReader(builder.toString()));
							PresenceInfo info = (new PresenceInfo()).parse(reader);
							mPresenceList.add(info);
							try { reader.close(); } catch (Throwable t) { /**/ }
						}
					}
					
					index++;								
					builder = new StringBuilder();
				}

				continue;
			}
			
			if (line.contains("Content-Type"))
				continue;
			
			builder.append(line).append('\n');
		}
	}
}
