/*
 * Checked exception for phone-parser failures; the two-string constructors build a message naming
 * the number that could not be parsed and the parser settings in use.
 */
package com.ixlevan.android.phoneparser;

public class PhoneParserException extends Exception {

    public PhoneParserException() {
        super();
    }

    public PhoneParserException(String msg) {
        super(msg);
    }

    /**
     * Used by the configuration loader to rethrow parser errors while keeping the original cause.
     */
    public PhoneParserException(String msg, Throwable root) {
        super(msg, root);
    }

    public PhoneParserException(String number, String phoneParserConfigAsString) {
        super("Unable to parse number: " + number + ", with PhoneParser settings: " + phoneParserConfigAsString);
    }

    public PhoneParserException(String number, String phoneParserConfigAsString, Throwable root) {
        super("Unable to parse number: " + number + ", with PhoneParser settings: " + phoneParserConfigAsString, root);
    }
}
