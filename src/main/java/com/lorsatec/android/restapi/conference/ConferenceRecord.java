/*
 * Holds one conference's access details (host and participant codes, a main phone number and a
 * uri) together with its list of ConferencePhoneNumbers, and renders them as text. The formatting
 * methods pass each number through the parser obtained from PhoneUtils. They build each entry's
 * label with getTranslateLocation, which swaps a "location, state" label for a string resource
 * whenever the caller's locationMap has that exact key. equals and hashCode cover the codes, the
 * main number, the uri and the list in its order.
 */
package com.lorsatec.android.restapi.conference;

import android.content.Context;
import android.text.TextUtils;

import com.ixlevan.android.phoneparser.PhoneNumber;
import com.ixlevan.android.phoneparser.PhoneNumberParser;
import com.ixlevan.android.phoneparser.impl.PhoneNumberParserImpl;
import com.ixlevan.android.utils.PhoneUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class ConferenceRecord {

    public String hostCode;
    public String participantCode;
    public String phoneNumber;
    public String uri;
    public ArrayList<ConferencePhoneNumbers> mConferencePhoneNumbersList = new ArrayList<ConferencePhoneNumbers>();
    public boolean mIsShowChooseDialInNumberIcon = false;// for ui , when no diai in number, set show choose icon false, or set it true
    public int allowJoinBeforeHost = -1; // -1, is mean feature is unavaiable, 0,1 means can show this feature both hostCode and participantCode have got these two

    /**
     * True only for exactly 1; since -1 also yields false here, check
     * featureAllowJoinBeforeHostAvailable first to tell "off" from "unavailable".
     */
    public boolean allowJoinBeforeHost() {
        return allowJoinBeforeHost == 1;
    }

    public boolean featureAllowJoinBeforeHostAvailable() {
        return allowJoinBeforeHost >= 0;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((hostCode == null) ? 0 : hostCode.hashCode());
        result = prime * result + ((participantCode == null) ? 0 : participantCode.hashCode());
        result = prime * result + ((phoneNumber == null) ? 0 : phoneNumber.hashCode());
        result = prime * result + ((uri == null) ? 0 : uri.hashCode());
        // Each entry is folded in by position, so the same numbers in a different order generally
        // hash differently, which matches the ordered comparison in equals.
        for (int i = 0; i < mConferencePhoneNumbersList.size(); i++) {
            ConferencePhoneNumbers item = mConferencePhoneNumbersList.get(i);
            result = prime * result + ((item == null) ? 0 : item.hashCode());
        }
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
        ConferenceRecord others = (ConferenceRecord) other;
        boolean basic = TextUtils.equals(hostCode, others.hostCode)
                && TextUtils.equals(participantCode, others.participantCode)
                && TextUtils.equals(phoneNumber, others.phoneNumber)
                && TextUtils.equals(uri, others.uri);
        if (!basic) {
            return false;
        }
        ArrayList<ConferencePhoneNumbers> list1 = this.mConferencePhoneNumbersList;
        ArrayList<ConferencePhoneNumbers> list2 = others.mConferencePhoneNumbersList;
        if (list1 == null && list2 != null) {
            return false;
        } else {
            if (list2 == null && list1 != null) {
                return false;
            } else {
                // Lists compare element by element at equal indexes, so reordering the numbers
                // makes two records unequal.
                if (list1.size() == list2.size()) {
                    for (int i = 0; i < list1.size(); i++) {
                        ConferencePhoneNumbers item1 = list1.get(i);
                        ConferencePhoneNumbers item2 = list2.get(i);
                        if (!item1.equals(item2)) {
                            return false;
                        }
                    }
                    return true;
                } else {
                    return false;
                }
            }
        }
    }

    public String getFormatPhoneNumber() {
        String result = phoneNumber;
        if (phoneNumber != null) {
            // The parser is cast to PhoneNumberParserImpl to read localCanonical from the parse
            // result; a null phoneNumber is returned unchanged.
            PhoneNumberParserImpl parser = (PhoneNumberParserImpl) PhoneUtils.getParser();
            result = parser.parse(phoneNumber).localCanonical;
        }
        return result;
    }

    /**
     * Same formatting applied to the given number instead of the field; the multi-number methods
     * call it once per entry.
     */
    public String getFormatPhoneNumber(String paraPhoneNumber) {
        String result = paraPhoneNumber;
        if (paraPhoneNumber != null) {
            PhoneNumberParserImpl parser = (PhoneNumberParserImpl) PhoneUtils.getParser();
            result = parser.parse(paraPhoneNumber).localCanonical;
        }
        return result;
    }

    /**
     * Produces one line per entry joined by "\n" with no trailing newline; an empty list yields
     * "".
     */
    public String getMutiFormatPhoneNumberForText(Context context, HashMap<String, Integer> locationMap) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < mConferencePhoneNumbersList.size(); i++) {
            ConferencePhoneNumbers item = mConferencePhoneNumbersList.get(i);
            boolean isShowDot = true;
            // The ", " separator is wanted only when both location and stateInfo are present.
            if (TextUtils.isEmpty(item.location) || TextUtils.isEmpty(item.stateInfo)) {
                isShowDot = false;
            }

            // All spaces are removed, then everything up to the first comma is dropped. Example:
            // untranslated "Boston, MA" becomes "Boston,MA" and then just "MA", so the line reads
            // "MA " followed by the formatted number.
            String locationInfo = getTranslateLocation(context, isShowDot, item, locationMap).replace(" ", "");
            int index = locationInfo.indexOf(",");
            if (index >= 0) {
                locationInfo = locationInfo.substring(index + 1);
            }
            // The space is appended even when the label is empty, so such a line begins with a
            // space.
            s.append(locationInfo).append(" ");
            s.append(getFormatPhoneNumber(item.phoneNumber));
            if (i != mConferencePhoneNumbersList.size() - 1) {
                s.append("\n");
            }
        }

        return s.toString();
    }

    /**
     * Email variant: keeps the full translated label and adds the separating space only when a
     * label exists.
     */
    public String getMutiFormatPhoneNumberForEmail(Context context, HashMap<String, Integer> locationMap) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < mConferencePhoneNumbersList.size(); i++) {
            ConferencePhoneNumbers item = mConferencePhoneNumbersList.get(i);
            boolean isShowDot = true;
            boolean isShowBlank = false;
            if (TextUtils.isEmpty(item.location) || TextUtils.isEmpty(item.stateInfo)) {
                isShowDot = false;
            }
            // isShowBlank is true when either location part is non-empty, which is exactly when
            // getTranslateLocation builds a non-empty key.
            if (!TextUtils.isEmpty(item.location) || !TextUtils.isEmpty(item.stateInfo)) {
                isShowBlank = true;
            }
            String locationInfo = getTranslateLocation(context, isShowDot, item, locationMap);

            s.append(locationInfo);
            if (isShowBlank) {
                s.append(" ");
            }
            s.append(getFormatPhoneNumber(item.phoneNumber));
            if (i != mConferencePhoneNumbersList.size() - 1) {
                s.append("\n");
            }

        }

        return s.toString();
    }

    /**
     * get translate location by client
     */
    private String getTranslateLocation(Context context, boolean isShowDot, ConferencePhoneNumbers item, HashMap<String, Integer> locationMap) {
        // Builds "location, state", "location", "state" or "" from the entry, depending on which
        // parts are set and on isShowDot.
        String locationInfo = "";
        if (!TextUtils.isEmpty(item.location)) {
            locationInfo += item.location;
            if (isShowDot) {
                locationInfo += ", ";
            }
        }
        if (!TextUtils.isEmpty(item.stateInfo)) {
            locationInfo += item.stateInfo;
        }

        // The built label is the lookup key and the mapped value is a string resource id; the
        // label is returned as built when there is no entry. locationMap must not be null.
        if (locationMap.containsKey(locationInfo)) {
            int id = locationMap.get(locationInfo);
            locationInfo = context.getString(id);
        }

        return locationInfo;
    }

    /**
     * return raw phone number
     */
    public String getRawNumber(){
        // Uses the two-argument parse that fills p; a non-null result means p holds the parsed raw
        // digits.
        final PhoneNumberParser parser = PhoneUtils.getParser();
        final PhoneNumber p = new PhoneNumber();
        // When parsing returns null, the stored phoneNumber is returned unchanged.
        if(parser.parse(phoneNumber,p)!=null)
            return p.numRaw;
        return phoneNumber;

    }
}
