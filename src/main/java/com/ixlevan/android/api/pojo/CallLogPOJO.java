/*
 * Holds one call log record plus two shared lookup tables, built once in the static block, that
 * turn the REST API's action and result names into integer codes. Setters fill the record, and in
 * this class only toString reads the fields back. recordDbId and recordStatus are public fields
 * that any code can set directly.
 */
package com.ixlevan.android.api.pojo;

import java.util.HashMap;
import java.util.Map;

/**
 * A call log record. The call's action and result are kept as the codes the call log screens read
 * (LogsUtils): getTypes and getRestStatus map the REST API's action and result names to them.
 * Actions 162 and 166 are faxes; unknown actions are 159 and unknown results 175.
 */
public class CallLogPOJO extends BasePOJO {

    /** What a sync does with a stored record. */
    public enum Status {
        KEEP, UPDATE, DELETE
    }

    /**
     * Both maps are filled once by the static block and handed out as they are by getTypes and
     * getRestStatus, so a change made through either getter reaches every caller.
     */
    private static final Map<String, Integer> sTypes = new HashMap<String, Integer>();
    private static final Map<String, Integer> sRestStatus = new HashMap<String, Integer>();

    static {
        // Codes follow the array position from 159: Unknown is 159, Incoming Fax 162, Outgoing Fax
        // 166 and Transfer 174. Inserting or reordering a name shifts every later code.
        String[] actions = {"Unknown", "Phone Call", "Phone Login", "Incoming Fax", "Accept Call", "FindMe",
                "FollowMe", "Outgoing Fax", "Call Return", "Calling Card", "Ring Directly", "RingOut Web",
                "VoIP Call", "RingOut PC", "RingMe", "Transfer"};
        for (int i = 0; i < actions.length; i++) {
            sTypes.put(actions[i], 159 + i);
        }
        // RingOut Mobile lies outside that consecutive run, so it is added with its own code.
        sTypes.put("RingOut Mobile", 265);

        // Result codes are not consecutive (181 and 195 to 202 are absent, among others), so they
        // are listed in pairs rather than by position.
        Object[][] results = {{"Unknown", 175}, {"In Progress", 176}, {"Missed", 177}, {"Accepted", 178},
                {"Voicemail", 179}, {"Rejected", 180}, {"Reply", 182}, {"Received", 183}, {"Receive Error", 184},
                {"Fax on Demand", 185}, {"Partial Receive", 186}, {"Blocked", 187}, {"Call connected", 188},
                {"No Answer", 189}, {"International Disabled", 190}, {"Busy", 191}, {"Send Error", 192},
                {"Sent", 193}, {"No fax machine", 194}, {"Suspended account", 203}, {"Call Failed", 204},
                {"Call Failure", 205}, {"Internal Error", 206}, {"IP Phone offline", 207},
                {"No Calling Credit", 208}, {"Restricted Number", 209}, {"Wrong Number", 210},
                {"Answered Not Accepted", 211}, {"Stopped", 237}, {"Hang up", 239}, {"Poor Line Quality", 242},
                {"Partially Sent", 244}, {"International Restriction", 250}, {"Abandoned", 252},
                {"Declined", 253}, {"Fax Receipt Error", 267}, {"Fax Send Error", 269}};
        for (Object[] result : results) {
            // Each pair is unpacked by cast; the codes were autoboxed to Integer in the array.
            sRestStatus.put((String) result[0], (Integer) result[1]);
        }
    }

    public long recordDbId;
    public Status recordStatus;

    private int callDirection;
    private int callAction;
    private int status;
    private String fromName;
    private String fromPhone;
    private String toName;
    private String toPhone;
    private String location;
    private String pin;
    private float length;
    private long recordId;
    private long start;

    /** Action names to action codes. */
    public static Map<String, Integer> getTypes() {
        return sTypes;
    }

    /** Result names to result codes. */
    public static Map<String, Integer> getRestStatus() {
        return sRestStatus;
    }

    public void setCallDirection(int callDirection) {
        this.callDirection = callDirection;
    }

    public void setCallAction(int callAction) {
        this.callAction = callAction;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setFromName(String fromName) {
        this.fromName = fromName;
    }

    public void setFromPhone(String fromPhone) {
        this.fromPhone = fromPhone;
    }

    public void setToName(String toName) {
        this.toName = toName;
    }

    public void setToPhone(String toPhone) {
        this.toPhone = toPhone;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public void setLength(float length) {
        this.length = length;
    }

    public void setRecordId(long recordId) {
        this.recordId = recordId;
    }

    public void setStart(long start) {
        this.start = start;
    }

    @Override
    public String toString() {
        return "CallLogPOJO [recordId=" + recordId + ", start=" + start + ", direction=" + callDirection + ", action="
                + callAction + ", status=" + status + ", from=" + fromName + " " + fromPhone + ", to=" + toName + " "
                + toPhone + ", location=" + location + ", pin=" + pin + ", length=" + length + "]";
    }
}
