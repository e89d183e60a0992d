/*
 * Reads one presence record from a Gson JsonReader into public fields. The uri, id and extension
 * number come from a nested "extension" object, and the status strings and message come from the
 * top level. parse consumes exactly one JSON object, skips unknown keys and returns this, so it
 * can be chained after construction. equals and hashCode compare records by mailbox id, pin and
 * the status and message strings.
 */
package com.lorsatec.android.restapi.presence.parsers;

import android.text.TextUtils;

import com.google.gson.stream.JsonReader;

import java.io.IOException;

public class PresenceInfo
{
	public String uri = null;
	public String pin = null;

	/**
	 * Status strings start as "" rather than null, so a key missing from the JSON leaves "" in
	 * place.
	 */
	public String telephonyStatus = "";
	public String dndStatus = "";
	public String presenceStatus = "";
	public String userStatus = "";
	public String customMessage = "";
	public long mailbox_id;

	/**
	 * The reader must be positioned before an object. A missing key keeps the field's default. A
	 * JSON null for any key read here makes the next* call throw IllegalStateException.
	 */
	public PresenceInfo parse(JsonReader reader) throws IOException 
	{
		reader.beginObject();
		while(reader.hasNext()) {

			String name = reader.nextName();
			// nested object
			if (name.equals("extension")) {

				reader.beginObject();
				while(reader.hasNext()) {

					name = reader.nextName();
					if (name.equals("uri")) {
						uri = reader.nextString();

					} else if (name.equals("id")) {
						// A number beyond long range makes nextLong throw NumberFormatException,
						// which ends the whole parse.
						mailbox_id = reader.nextLong();

					} else if (name.equals("extensionNumber")) {
						pin = reader.nextString();
					} else {
						// skip all other
						reader.skipValue();
					}

				}

				reader.endObject();

			} else if (name.equals("presenceStatus")) {
				presenceStatus = reader.nextString();

			} else if (name.equals("telephonyStatus")) {
				telephonyStatus = reader.nextString();

			} else if (name.equals("userStatus")) {
				userStatus = reader.nextString();

			} else if (name.equals("dndStatus")) {
				dndStatus = reader.nextString();
			
			} else if (name.equals("message")) {
				customMessage = reader.nextString();
				
			} else {
				// skip all other
				reader.skipValue();
			}
		}
		reader.endObject();
		return this;
	}
	/**
	 * Mixes pin and the five status and message strings with multiplier 31, leaving out uri and
	 * mailbox_id. Equal objects still hash alike, because equals checks a superset of these
	 * fields.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((pin == null) ? 0 : pin.hashCode());
		result = prime * result + ((telephonyStatus == null) ? 0 : telephonyStatus.hashCode());
		result = prime * result
				+ ((dndStatus == null) ? 0 : dndStatus.hashCode());
		result = prime * result
				+ ((presenceStatus == null) ? 0 : presenceStatus.hashCode());
		result = prime * result
				+ ((userStatus == null) ? 0 : userStatus.hashCode());
		result = prime * result + ((customMessage == null) ? 0 : customMessage.hashCode());
		return result;
	}
	/**
	 * Equals for comparing PresenceInfo which hold same extension info
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof PresenceInfo))
			return false;
		PresenceInfo other = (PresenceInfo) obj;
		// TextUtils.equals treats two nulls as equal, so records that never set pin still match.
		// uri takes no part in the comparison.
		if (mailbox_id != other.mailbox_id || !TextUtils.equals(pin, other.pin)
				|| !TextUtils.equals(telephonyStatus, other.telephonyStatus)
				|| !TextUtils.equals(dndStatus, other.dndStatus)
				|| !TextUtils.equals(presenceStatus, other.presenceStatus)
				|| !TextUtils.equals(userStatus, other.userStatus))
			return false;
		if (!TextUtils.equals(customMessage, other.customMessage))
			return false;
		return true;
	}
}
