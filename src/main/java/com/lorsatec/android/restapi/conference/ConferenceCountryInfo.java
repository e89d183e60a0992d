/*
 * Holds one country entry read from a JSON object with Gson's streaming JsonReader and compares
 * entries by value. parse fills the fields in place from the keys it knows and returns the same
 * instance, so a caller can write new ConferenceCountryInfo().parse(reader) in one expression.
 * equals and hashCode both use all five string fields, so objects that are equal also hash equal.
 */
package com.lorsatec.android.restapi.conference;

import android.text.TextUtils;

import com.google.gson.stream.JsonReader;

import java.io.IOException;

public class ConferenceCountryInfo {

    String uri;
    String id;
    String countryName;
    String isoCode;
    String callingCode;

    @Override
    public int hashCode() {
        // Combines the field hashes with the usual multiply-by-31 scheme; a null field adds 0, so
        // an all-null object hashes to 31^5.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        result = prime * result + ((countryName == null) ? 0 : countryName.hashCode());
        result = prime * result + ((isoCode == null) ? 0 : isoCode.hashCode());
        result = prime * result + ((callingCode == null) ? 0 : callingCode.hashCode());
        result = prime * result + ((uri == null) ? 0 : uri.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other == null) {
            return false;
        }
        if (getClass() != other.getClass()) {
            return false;
        }
        ConferenceCountryInfo others = (ConferenceCountryInfo) other;
        // TextUtils.equals treats two nulls as equal, so fields that neither object parsed still
        // match.
        return TextUtils.equals(uri, others.uri) && TextUtils.equals(id, others.id)
                && TextUtils.equals(countryName, others.countryName)
                && TextUtils.equals(isoCode, others.isoCode)
                && TextUtils.equals(callingCode, others.callingCode);
    }

    /**
     * The reader must be positioned at the start of an object; the whole object, closing brace
     * included, is consumed so the caller's reader sits just after it.
     */
    ConferenceCountryInfo parse(JsonReader jsonReader) throws IOException {

        jsonReader.beginObject();

        while (jsonReader.hasNext()) {

            String name = jsonReader.nextName();
            if (name.equals("id")) {
                this.id = jsonReader.nextString();
            } else if (name.equals("uri")) {
                this.uri = jsonReader.nextString();
            } else if (name.equals("name")) {
                // The JSON key "name" lands in countryName.
                this.countryName = jsonReader.nextString();
            } else if (name.equals("isoCode")) {
                this.isoCode = jsonReader.nextString();
            } else if (name.equals("callingCode")) {
                this.callingCode = jsonReader.nextString();
            } else {
                // Unknown keys are skipped together with any nested value, which keeps the reader
                // aligned for the next nextName call.
                jsonReader.skipValue();
            }
        }
        jsonReader.endObject();

        return this;
    }
}
