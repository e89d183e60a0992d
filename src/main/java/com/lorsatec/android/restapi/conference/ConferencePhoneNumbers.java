/*
 * Represents one dial-in number entry parsed from a JSON object, including an optional nested
 * "country" object that is handed to ConferenceCountryInfo. parse splits a combined "location"
 * value at its commas into location and stateInfo. equals compares phoneNumber, location, both
 * flags and countryInfo, while hashCode uses only countryInfo, phoneNumber and location; because
 * those are a subset, equal objects still hash equal. stateInfo takes part in neither.
 */
package com.lorsatec.android.restapi.conference;

import android.text.TextUtils;

import com.google.gson.stream.JsonReader;

import java.io.IOException;

public class ConferencePhoneNumbers {

    public String phoneNumber;
    public boolean hasGreeting;
    public boolean isDefault;
    ConferenceCountryInfo countryInfo;
    /**
     * Starts as the empty string, not null, and stays so when the JSON location is missing or
     * empty.
     */
    public String location = "";
    public String stateInfo;

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((countryInfo == null) ? 0 : countryInfo.hashCode());
        result = prime * result + ((phoneNumber == null) ? 0 : phoneNumber.hashCode());
        result = prime * result + ((location == null) ? 0 : location.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other)
            return true;
        if (other == null)
            return false;
        if (getClass() != other.getClass())
            return false;
        ConferencePhoneNumbers others = (ConferencePhoneNumbers) other;
        boolean ispermision = TextUtils.equals(phoneNumber, others.phoneNumber) && TextUtils.equals(location, others.location);

        // countryInfo matches when both are null, fails when only one is null, and otherwise
        // defers to ConferenceCountryInfo.equals.
        return ispermision && hasGreeting == others.hasGreeting && isDefault == others.isDefault &&
                (others.countryInfo == null && countryInfo == null ? true : (others.countryInfo != null && countryInfo != null ? countryInfo.equals(others.countryInfo) : false));
    }

    ConferencePhoneNumbers parse(JsonReader jsonReader) throws IOException {
        jsonReader.beginObject();

        while (jsonReader.hasNext()) {

            String name = jsonReader.nextName();
            if (name.equals("phoneNumber")) {
                this.phoneNumber = jsonReader.nextString();
            } else if (name.equals("location")) {
                // An empty location value is ignored, leaving location and stateInfo as they were.
                String temp = jsonReader.nextString();
                if (!TextUtils.isEmpty(temp)) {
                    // Example: "Boston, MA" splits to ["Boston", " MA"], giving location "Boston"
                    // and stateInfo "MA" after trim. "Boston," splits to ["Boston"] because split
                    // drops trailing empty strings, so stateInfo is null. ",MA" gives location ""
                    // and stateInfo "MA". Any third part is dropped.
                    if (temp.indexOf(",") != -1) {
                        String[] array = temp.split(",");
                        this.location = array[0];
                        this.stateInfo = array.length > 1 ? array[1] : null;
                        if (!TextUtils.isEmpty(this.stateInfo)) {
                            this.stateInfo = this.stateInfo.trim();
                        }
                    } else {
                        this.location = temp;
                    }
                }
            } else if (name.equals("hasGreeting")) {
                this.hasGreeting = jsonReader.nextBoolean();
            } else if (name.equals("default")) {
                this.isDefault = jsonReader.nextBoolean();
            } else if (name.equals("country")) {
                // The nested country object is consumed entirely by ConferenceCountryInfo.parse,
                // so the loop resumes at the next key.
                this.countryInfo = new ConferenceCountryInfo().parse(jsonReader);
            } else {
                jsonReader.skipValue();
            }
        }
        jsonReader.endObject();

        return this;
    }
}
