package com.ixlevan.android.messages;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Finds runs of characters that look like phone numbers in free text and reports each run with its
 * start and end index.
 */
public class PhoneParser {
    /**
     * The end index is exclusive. For "call 555-1234 now" this returns one entry (5, 13,
     * "555-1234"). Null or empty input gives an empty list.
     */
    public static List<PhoneData> findNumbersInString(String s) {
        List<PhoneData> returnValue = new ArrayList<PhoneParser.PhoneData>();
        if (!StringUtils.isEmpty(s)) {
            StringBuffer sb = new StringBuffer();
            int start = -1; // Start index in case I find a substring.
            boolean plus = false;
            char prev = 0; // Initial 'prev' value, not valid char default.
            char c;

            for (int i = 0; i < s.length(); i++) {
                c = s.charAt(i);

                if (start == -1) {
                    if (isValidFirstChar(c)) {
                        sb.append(c);
                        start = i;
                        if (c == '+') {
                            plus = true;
                        } else {
                            plus = false;
                        }
                    }
                } else {
                    // prev is only updated while a run is open, so after a run ends it still holds
                    // the char that ended that run. For example, "1, 2" is one run because the
                    // space after ',' is rejected.
                    if (isValidChar(c, prev)) {
                        sb.append(c);
                    } else if (isValidFirstChar(c)) {
                        // If sb holds enough characters and digits, add the
                        // substring to the list.
                        addIfValid(returnValue, sb, start, plus);
                        sb.setLength(0);
                        sb.append(c);
                        start = i;
                        if (c == '+') {
                            plus = true;
                        } else {
                            plus = false;
                        }
                    } else {
                        // If sb holds enough characters and digits, add the
                        // substring to the list.
                        addIfValid(returnValue, sb, start, plus);
                        sb.setLength(0);
                        start = -1;
                        plus = false;
                    }
                    prev = c;
                }
            }

            // If sb holds enough characters and digits, add the substring to
            // the list.
            addIfValid(returnValue, sb, start, plus);
        }
        return returnValue;
    }

    /**
     * A run with a leading '+' needs at least 10 chars and 10 digits; any other run needs 3 of
     * each. "+12345" is rejected, while "(12)3" passes with 3 digits.
     */
    private static boolean isValidSubstring(StringBuffer sb, boolean plus) {
        boolean returnValue = false;
        String data = sb.toString();

        if (data.length() >= (plus ? 10 : 3)) {
            int innerCount = 0;

            // calculate the inner number of digits inside sb:
            for (int i = 0; i < data.length(); i++) {
                if (Character.isDigit(data.charAt(i))) {
                    innerCount++;
                }
            }

            if (innerCount >= (!plus ? 3 : 10)) {
                returnValue = true;
            }
        }

        return returnValue;
    }

    /*
     * Check that the next char is valid, considering the previous char. If the
     * current char equals to the previous char, the current char is not valid,
     * I'm trying to remove extra spaces/duplicate opening brace etc. Besides
     * digits, only these symbols are valid: '-', ' ', '(', ')'.
     */
    private static boolean isValidChar(char c, char prev) {
        return Character.isDigit(c) ||
        // OPEN_BRACE
                (c == '(') && (prev != '(') ||
                // CLOSE_BRACE
                (c == ')') && (prev != ')') ||
                // SPACE, ignore ',' so I can support phone + extension number.
                (c == ' ') && (prev != ' ') && (prev != ',') ||
                // HYPHEN
                (c == '-') && (prev != '-');
    }

    private static void addIfValid(List<PhoneData> list, StringBuffer sb, int start, boolean plus) {
        int len = sb.length();
        while (len > 0 && !Character.isDigit(sb.charAt(len - 1))) {
            len--;
        }
        sb.setLength(len);
        if (isValidSubstring(sb, plus)) {
            list.add(new PhoneData(start, start + len, sb.toString()));
        }
    }

    private static boolean isValidFirstChar(char c) {
        return Character.isDigit(c) ||
        // PLUS_SIGN
                c == '+' ||
                // OPEN_BRACE
                c == '\u0028';
    }

    static class PhoneData {
        public int startIndex;

        public int endIndex;

        public String data;

        PhoneData(int startIndex, int endIndex, String data) {
            this.startIndex = startIndex;
            this.endIndex = endIndex;
            this.data = data;
        }
    }

}
