/*
 * Holds one call-log record parsed from the REST JSON stream and converts it into database column
 * values in two steps. parse fills the string fields and the caller and callee CallerInfo objects.
 * fillCallLogContentValues maps them to REST_* and RCM_* columns, with numeric codes for
 * direction, action, result and availability. fillCallLogContentValues4Bind then adds contact
 * binding and display-name columns. That second step reads the RCM_IS_INTERCOM flag from the
 * values it is given, and the extension numbers the first step may rewrite from a name starting
 * with "*85", so running fillCallLogContentValues first changes its outcome.
 */
package com.lorsatec.android.restapi.calllog.parses;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import com.google.gson.stream.JsonReader;
import com.lorsatec.android.restapi.CallerInfo;
import com.lorsatec.android.restapi.common.RestUtils;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.api.pojo.CallLogPOJO;
import com.ixlevan.android.contacts.Cont;
import com.ixlevan.android.contacts.ContactPhoneNumber;
import com.ixlevan.android.utils.PhoneUtils;
import com.ringcentralapp.android.R;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;

public class CallLogInfo {

    public String id;
    public String uri;
    public String startTime;
    public String duration;
    public String type;

    public String direction;            //Inbound, Outbound
    /**
     * Kept in step with direction by direction2int, which writes this field every time it runs.
     */
    public int direction_ini;           //converted by direction 0 - Outbound, 1 - Inbound
    public String action;
    public String result;
    public String availability;         //Alive - Has the availability 'Alive', Deleted - availability is equals 'Deleted', Purged - availability equals 'Purged'
    public CallerInfo to;   //(CallerInfo) - Extended information on a callee
    public CallerInfo from; //(CallerInfo) - Extended information on a caller

    /**
     * parse data from response of rest-api service
     *
     * @param reader
     * @return CallLogInfo object
     * @throws IOException
     */
    public CallLogInfo parse(JsonReader reader) throws IOException {
        // Keys are matched case-insensitively, and any other key is skipped so the reader stays on
        // the next name. Every listed scalar is read with nextString, so a JSON number is accepted
        // in its string form but a JSON null there throws.
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if ("id".equalsIgnoreCase(name)) {
                id = reader.nextString();
            } else if ("uri".equalsIgnoreCase(name)) {
                uri = reader.nextString();
            } else if ("startTime".equalsIgnoreCase(name)) {
                startTime = reader.nextString();
            } else if ("duration".equalsIgnoreCase(name)) {
                duration = reader.nextString();
            } else if ("type".equalsIgnoreCase(name)) {
                type = reader.nextString();
            } else if ("direction".equalsIgnoreCase(name)) {
                direction = reader.nextString();
                direction_ini = direction2int(direction);
            } else if ("action".equalsIgnoreCase(name)) {
                action = reader.nextString();
            } else if ("result".equalsIgnoreCase(name)) {
                result = reader.nextString();
            } else if ("availability".equalsIgnoreCase(name)) {
                availability = reader.nextString();
            } else if ("to".equalsIgnoreCase(name)) {
                to = new CallerInfo().parse(reader);
            } else if ("from".equalsIgnoreCase(name)) {
                from = new CallerInfo().parse(reader);
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return this;
    }

    /**
     * fill and return ContentValues object based on current object properties
     *
     * @return ContentValues object
     */
    public ContentValues fillCallLogContentValues() {
        String mName = null, mNumber;
        ContentValues cv = new ContentValues();
        // Written on every row, whatever fields are present.
        cv.put("RCM_REST_API", 1);
        if (id != null)
            cv.put("REST_CALL_LOG_ID", id);
        if (uri != null)
            cv.put("REST_URI", uri);
        if (!TextUtils.isEmpty(startTime)) {
            //make tz to date
            long lValue = RestUtils.iso8601TimeToMilliseconds(startTime);
            // A zero result from the timestamp conversion leaves REST_CSYNC_START unset rather
            // than storing 0.
            if (lValue != 0)
                cv.put("REST_CSYNC_START", lValue);
        }
        if (duration != null)
            cv.put("REST_CSYNC_DURATION", duration);
        if (type != null)
            cv.put("REST_TYPE", type);
        if (direction != null) {
            cv.put("REST_CSYNC_DIRECTION", direction2int(direction));
        }
        if (action != null) {
            // Action strings missing from the CallLogPOJO type map fall back to 159.
            int action_ini = 159;
            if (CallLogPOJO.getTypes().containsKey(action)) {
                action_ini = CallLogPOJO.getTypes().get(action);
            }
            cv.put("REST_CSYNC_ACTION", action_ini);
        }
        if (result != null) {
            // Result falls back to 175 both when the string is absent from the status map and when
            // no result was parsed, so REST_CSYNC_RESULT is always written.
            int result_ini = 175;
            if (CallLogPOJO.getRestStatus().containsKey(result)) {
                result_ini = CallLogPOJO.getRestStatus().get(result);
            }
            cv.put("REST_CSYNC_RESULT", result_ini);
        }else{
            cv.put("REST_CSYNC_RESULT", 175);
        }

        if (availability != null) {
            int availability_ini = availability2int(availability);
            cv.put("REST_AVAILABILITY", availability_ini);
        }
        if (to != null) {
            if (to.phoneNumber != null) {
                // A phone number, extension or name beginning with "*85" on either side flags the
                // row as intercom; the flag is only ever set, never cleared.
                if(to.phoneNumber.startsWith("*85")){
                    cv.put("RCM_IS_INTERCOM", 1);
                }

                // Only the exact string "*85" (case-insensitive) is stored as is; every other
                // number, including "*85123", goes through the phone parser and its numRaw is
                // stored.
                mNumber = !"*85".equalsIgnoreCase(to.phoneNumber) ? PhoneUtils.getParser().parse(to.phoneNumber).numRaw : to.phoneNumber;
                cv.put("REST_CSYNC_TO_PHONE", mNumber);
            }
            if (to.extensionNumber != null){
                if(to.extensionNumber.startsWith("*85")){
                    cv.put("RCM_IS_INTERCOM", 1);
                }
                cv.put("REST_TO_EXT_NUMBER", to.extensionNumber);
            }

            if (to.location != null)
                cv.put("REST_TO_LOCATION", to.location);
            if (to.name != null){
                if(to.name.startsWith("*85")){
                    cv.put("RCM_IS_INTERCOM", 1);
                    // A callee name starting with "*85" is copied whole into extensionNumber, so
                    // "*85*123" stays "*85*123"; this also changes the field later read by
                    // fillCallLogContentValues4Bind.
                    to.extensionNumber = to.name;
                    cv.put("REST_TO_EXT_NUMBER", to.name);
                }
                mName = to.name;
                cv.put("REST_CSYNC_TO_NAME", mName);
            }
        }
        if (from != null) {
            if (from.phoneNumber != null) {
                if(from.phoneNumber.startsWith("*85"))
                {
                    cv.put("RCM_IS_INTERCOM", 1);
                }
                mNumber = !"*85".equalsIgnoreCase(from.phoneNumber) ? PhoneUtils.getParser().parse(from.phoneNumber).numRaw : from.phoneNumber;
                cv.put("REST_CSYNC_FROM_PHONE", mNumber);
            }
            if (from.extensionNumber != null){
                if(from.extensionNumber.startsWith("*85"))
                {
                    cv.put("RCM_IS_INTERCOM", 1);
                }
                cv.put("REST_FROM_EXT_NUMBER", from.extensionNumber);
            }

            if (from.location != null)
                cv.put("REST_FROM_LOCATION", from.location);
            if (from.name != null){
                if(from.name.startsWith("*85"))
                {
                    cv.put("RCM_IS_INTERCOM", 1);
                    // Unlike the callee branch, the caller's name has every "*85*" removed:
                    // "*85*123" becomes extension "123", while "*85123" contains no "*85*" and
                    // stays unchanged.
                    from.extensionNumber = StringUtils.remove(from.name,"*85*");
                    cv.put("REST_FROM_EXT_NUMBER", from.extensionNumber);
                }
                mName = from.name;
                cv.put("REST_CSYNC_FROM_NAME", mName);
            }
        }
        return cv;
    }

    /**
     * Only a case-insensitive "Outbound" gives 0; "Inbound", any other text and null give 1, and
     * the result is also stored in direction_ini.
     */
    private int direction2int(String dir){
        if("Outbound".equalsIgnoreCase(dir)){
            direction_ini = 0;
        }else{
            direction_ini = 1;
        }
        return direction_ini;
    }

    /**
     * Deleted maps to 1 and Purged to 2, case-insensitive; Alive, null and any unknown value map
     * to 0.
     */
    private int availability2int(String availability){
        int availability_ini = 0;
        if("Deleted".equalsIgnoreCase(availability))
            availability_ini = 1;
        else if("Purged".equalsIgnoreCase(availability))
            availability_ini = 2;
        return availability_ini;
    }
    /**
     * Binds the remote party number to a contact and fills the bind and display name columns.
     *
     * @param contentValues
     * @param mailbox_id
     * @return
     */
    public ContentValues fillCallLogContentValues4Bind(ContentValues contentValues, long mailbox_id){
        String number = "";
        // Outbound calls bind the callee, all others the caller. The extension number is
        // preferred, and the phone number is used when the extension is null or empty. If the
        // party object is null, the number stays empty.
        if(direction2int(direction) == 0){
            if(to !=null)
                number = to.extensionNumber;
            if(TextUtils.isEmpty(number)){
                if(to != null) number = to.phoneNumber;
            }
            if((to != null) && !TextUtils.isEmpty(to.location)){
                contentValues.put("CSYNC_LOCATION", to.location);
            }
        }else{
        	if(from !=null)
                number = from.extensionNumber;
            if(TextUtils.isEmpty(number)){
                if(from != null) number = from.phoneNumber;
            }
            if((from != null) && !TextUtils.isEmpty(from.location)){
                contentValues.put("CSYNC_LOCATION", from.location);
            }
        }

        ContactPhoneNumber parsedNumber = new ContactPhoneNumber(number);
        boolean bind_valid_number = false;
        if(parsedNumber != null && parsedNumber.isValid)
            bind_valid_number = true;
        String normalizedNumber = number;
        // The chosen number is stored unchanged; only intercom rows with a bound contact later
        // replace it with the contact's number.
        contentValues.put("NORMALIZED_NUMBER", normalizedNumber);
        contentValues.put("IS_VALID_NUMBER", bind_valid_number);
        Context ctx = IxleVanApp.getContextRC();
        String displayName = "";
        if(bind_valid_number){
            // Contact lookup runs only for numbers that ContactPhoneNumber reports as valid, so an
            // invalid number gets no BIND_* columns other than BIND_DISPLAY_NAME.
            Cont.Acts.ContactBinding newBind = Cont.Acts.bindContactByNumber(ctx, mailbox_id, normalizedNumber);
            contentValues.put("BIND_HAS_CONTACT", newBind.hasContact);
            contentValues.put("BIND_ID", newBind.phoneId);
            contentValues.put("BIND_IS_PERSONAL_CONTACT", newBind.isPersonalContact);
            contentValues.put("BIND_ORIGINAL_NUMBER", newBind.originalNumber);
            contentValues.put("BIND_PHONE_TYPE", newBind.phoneNumberTag);
            if(newBind.hasContact){
                displayName = newBind.displayName;
                // intercom calls show the bound contact's number
                if(contentValues.get("RCM_IS_INTERCOM") != null){
                    contentValues.put("NORMALIZED_NUMBER", newBind.phoneNumber);
                }
            }
        }
        // Display name falls back in this order: bound contact name, the remote party's name, the
        // valid number's local canonical form, the raw number if it has non-blank text, then the
        // localized unknown label.
        if(TextUtils.isEmpty(displayName)){
            if(direction2int(direction) == 0){
                if(to != null)
                    displayName = to.name;
            }else if(from != null){
                displayName = from.name;
            }
            if(TextUtils.isEmpty(displayName)){
                if(bind_valid_number){
                    displayName = parsedNumber.getLocalCanonical();
                }else if(parsedNumber != null && parsedNumber.getNumRaw() != null && parsedNumber.getNumRaw().trim().length() > 0){
                    displayName = parsedNumber.getNumRaw();
                }else{
                    displayName = IxleVanApp.getContextRC().getString(R.string.calllog_display_name_unknown);
                }
            }
        }
        // BIND_DISPLAY_NAME keeps the name before PhoneUtils.parseDisplayName, and
        // RCM_DISPLAY_NAME the result after it.
        contentValues.put("BIND_DISPLAY_NAME", displayName);
        displayName = PhoneUtils.parseDisplayName(displayName);
        contentValues.put("RCM_DISPLAY_NAME", displayName);
        return contentValues;
    }
}
