/*
 * Reads an error body with Gson's streaming JsonReader into public fields covering both the REST
 * and the OAuth error shapes. It then maps the REST code onto the app's logical Codes by prefix.
 * fromText is the lenient entry for raw text and gives null for anything it cannot read; parse
 * expects the reader at an object and throws on bad input. After reading, a code that came only
 * inside the errors list is lifted to the top level, so numericErrorCode and getErrorType see it.
 */
package com.lorsatec.android.restapi;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Body of an error reply. A REST error carries errorCode, message, parameterName and an errors
 * list; a sign-in (OAuth) error carries error and error_description. Unknown members are skipped.
 */
public class RestErrorResponse {

    /**
     * Logical error codes that the app tells apart, with the numbers the message screens show for
     * them (ErrorCasesHolder). A server code matches when it starts with the name.
     */
    public enum Codes {
        /**
         * numericErrorCode takes the first name that is a prefix of the server code. No name here
         * is a prefix of another, so the order does not change the result as the list stands.
         */
        InvalidParameter(-401),
        InternationalProhibited(-402),
        ContractIsOverdue(-403),
        InternalError(-404),
        NotProvisioned(-405),
        NetworkError(-406),
        RejectedByRecipient(-407),
        OldThreadReply(-410);

        private final int mNumeric;

        Codes(int numeric) {
            mNumeric = numeric;
        }

        public int numeric() {
            return mNumeric;
        }
    }

    /** The code of no known logical error. */
    public static final int UNKNOWN_CODE = -400;

    /**
     * One entry of the errors array, with the same three members as the top level.
     */
    public static class ErrorItem {
        public String errorCode;
        public String message;
        public String parameterName;
    }

    /**
     * Top-level REST members, each possibly filled from the first errors item after parsing.
     */
    public String errorCode;
    public String message;
    public String parameterName;
    public List<ErrorItem> errors;
    /**
     * OAuth members; the JSON name error_description is stored in errorDescription.
     */
    public String error;
    public String errorDescription;

    public static RestErrorResponse parse(JsonReader reader) throws IOException {
        RestErrorResponse response = new RestErrorResponse();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if ("errorCode".equals(name)) {
                response.errorCode = nextString(reader);
            } else if ("message".equals(name)) {
                response.message = nextString(reader);
            } else if ("parameterName".equals(name)) {
                response.parameterName = nextString(reader);
            } else if ("error".equals(name)) {
                response.error = nextString(reader);
            } else if ("error_description".equals(name)) {
                response.errorDescription = nextString(reader);
            } else if ("errors".equals(name) && reader.peek() == JsonToken.BEGIN_ARRAY) {
                // A fresh list is made for each errors member, so a second errors array replaces
                // the first.
                response.errors = new ArrayList<ErrorItem>();
                reader.beginArray();
                while (reader.hasNext()) {
                    response.errors.add(parseItem(reader));
                }
                reader.endArray();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        // A REST error that gives its code only in the list is known by its first item.
        if (response.errorCode == null && response.errors != null && !response.errors.isEmpty()) {
            response.errorCode = response.errors.get(0).errorCode;
            if (response.parameterName == null) {
                response.parameterName = response.errors.get(0).parameterName;
            }
            if (response.message == null) {
                response.message = response.errors.get(0).message;
            }
        }
        return response;
    }

    /** The error reply in a body's text, or null when the text holds no JSON object. */
    public static RestErrorResponse fromText(String text) {
        if (text == null || text.length() == 0) {
            return null;
        }
        try {
            JsonReader reader = new JsonReader(new StringReader(text));
            // A body that does not start with an object, such as a JSON array or a bare string,
            // gives null rather than an empty response.
            if (reader.peek() != JsonToken.BEGIN_OBJECT) {
                return null;
            }
            return parse(reader);
        } catch (Exception e) {
            return null;
        }
    }

    private static ErrorItem parseItem(JsonReader reader) throws IOException {
        ErrorItem item = new ErrorItem();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if ("errorCode".equals(name)) {
                item.errorCode = nextString(reader);
            } else if ("message".equals(name)) {
                item.message = nextString(reader);
            } else if ("parameterName".equals(name)) {
                item.parameterName = nextString(reader);
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return item;
    }

    private static String nextString(JsonReader reader) throws IOException {
        // Treats a member as optional text: null stays null, and an object or array in its place
        // is skipped whole and read as null. A number comes back as its text.
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull();
            return null;
        }
        if (reader.peek() == JsonToken.BEGIN_OBJECT || reader.peek() == JsonToken.BEGIN_ARRAY) {
            reader.skipValue();
            return null;
        }
        return reader.nextString();
    }

    /**
     * The number of the logical error (Codes), or UNKNOWN_CODE when the code is missing or not
     * one of them.
     */
    public int numericErrorCode() {
        if (errorCode != null) {
            for (Codes code : Codes.values()) {
                // The match uses startsWith, not equals, so "InvalidParameter-100" maps to -401.
                // The match is case-sensitive, and a null code or one such as "CMN-101" gives
                // UNKNOWN_CODE, -400.
                if (errorCode.startsWith(code.name())) {
                    return code.numeric();
                }
            }
        }
        return UNKNOWN_CODE;
    }

    /** The code a sign-in failure is known by: the OAuth error, else the REST error code. */
    public String getErrorType() {
        // When both are present, the OAuth error takes precedence.
        return error != null ? error : errorCode;
    }

    @Override
    public String toString() {
        return "RestErrorResponse{errorCode=" + errorCode + ", message=" + message
                + ", parameterName=" + parameterName + ", error=" + error
                + ", error_description=" + errorDescription + "}";
    }
}
