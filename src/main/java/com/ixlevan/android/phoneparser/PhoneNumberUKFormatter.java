/*
 * Inserts spaces into UK-style national numbers by choosing a grouping pattern from the leading
 * digits and rewriting the number as up to three space-separated groups. getFormatted strips
 * spaces, checks a minimum length, takes the first prefix key in regex_all that the number starts
 * with, and then overrides that choice for 08 numbers by length. Input it cannot place is returned
 * with spaces removed, while input starting with + is returned unchanged.
 */
package com.ixlevan.android.phoneparser;

import android.text.TextUtils;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PhoneNumberUKFormatter extends PhoneNumberFormatter {

    /**
     * Each pattern captures three groups, and groups written as {0} or {0,n} may match empty,
     * which is why the result is trimmed.
     */
    private final Pattern regex_09 = Pattern.compile("^(09[0-9]{2})([0-9]{0,3})([0-9]{0,4})$");
    private final Pattern regex_08_11 = Pattern.compile("^(08[0-9]{2})([0-9]{0,3})([0-9]{0,4})$");
    private final Pattern regex_08_10 = Pattern.compile("^(08[0-9]{2})([0-9]{0,6})([0-9]{0})$");
    private final Pattern regex_07 = Pattern.compile("^(07[0-9]{3})([0-9]{0,6})([0-9]{0})$");
    private final Pattern regex_0500 = Pattern.compile("^(0500)([0-9]{0,6})([0-9]{0})$");
    private final Pattern regex_05 = Pattern.compile("^(05[0-9]{3})([0-9]{0,6})([0-9]{0})$");
    private final Pattern regex_03 = Pattern.compile("^(03[0-9]{2})([0-9]{0,3})([0-9]{0,4})$");
    private final Pattern regex_02 = Pattern.compile("^(02[0-9]{1})([0-9]{0,4})([0-9]{0,4})$");

    private final Pattern regex_constants_prefixes_numbers = Pattern.compile("^(019467|017687|017684|017683|016977|016974|016973|015396|015395|015394|015242|013873)([0-9]{0,5})([0-9]{0})$");
    private final Pattern regex_01x1 = Pattern.compile("^(01[0-9]{1}1|011[0-9]{1})([0-9]{0,3})([0-9]{0,4})$");
    private final Pattern regex_01 = Pattern.compile("^(01[0-9]{3})([0-9]{0,6})([0-9]{0})$");
    private final Pattern regex_00 = Pattern.compile("^(00)([0-9]*)([0-9]{0})$");

    private final String[] constants_prefixes_numbers = new String[]{"019467", "017687", "017684", "017683", "016977", "016974", "016973", "015396", "015395", "015394", "015242", "013873"};

    /**
     * LinkedHashMap iterates in insertion order and the first matching key wins, so longer
     * prefixes (0500, the six-digit ones, 01x1 and 011) come before 05 and 01. Example:
     * "01131234567" matches none of 0101 to 0191 but matches 011, and regex_01x1 gives "0113 123
     * 4567".
     */
    private LinkedHashMap<String, Pattern> regex_all = new LinkedHashMap<String, Pattern>() {

        {
            put("09", regex_09);
            put("07", regex_07);
            put("0500", regex_0500);
            put("05", regex_05);
            put("03", regex_03);
            put("02", regex_02);

            for (String number : constants_prefixes_numbers) {
                put(number, regex_constants_prefixes_numbers);
            }

            for (int i = 0; i < 10; i++) {
                put("01" + i + "1", regex_01x1);
            }

            put("011", regex_01x1);
            put("01", regex_01);
            put("00", regex_00);
            put("08454647", Pattern.compile("^(0845)(46)(47)$"));
        }
    };

    @Override
    public String getFormatted(String original_number) {
        String formatted_number = original_number;

        if (TextUtils.isEmpty(formatted_number)) {
            return formatted_number;
        }

        if (formatted_number.startsWith("+")) {
            return formatted_number;
        }

        formatted_number = formatted_number.replaceAll(" ", "");

        boolean need_formatted = false;

        // Minimum lengths: 02 numbers need at least 4 characters, 00 numbers 3, other leading-zero
        // numbers 5; numbers not starting with 0 are returned with spaces stripped.
        if (formatted_number.startsWith("02") && formatted_number.length() > 3) {

            need_formatted = true;

        } else if (formatted_number.startsWith("0") && formatted_number.length() > 4) {

            need_formatted = true;

        } else if (formatted_number.startsWith("00") && formatted_number.length() > 2) {

            need_formatted = true;

        }

        if (!need_formatted) {
            return formatted_number;
        }

        Pattern practical_pattern = null;

        for (Map.Entry<String, Pattern> entry : regex_all.entrySet()) {
            if (formatted_number.startsWith(entry.getKey())) {
                practical_pattern = entry.getValue();
                break;
            }
        }

        // For 08 numbers the length decides: 11 digits split 4-3-4, any other length 4 then up to
        // 6; only the exact number 08454647 keeps its own pattern.
        if (formatted_number.startsWith("08") && !"08454647".equals(formatted_number)) {

            if (formatted_number.length() == 11) {
                practical_pattern = regex_08_11;
            } else {
                practical_pattern = regex_08_10;
            }
        }

        if (practical_pattern == null) {
            need_formatted = false;
        }

        if (need_formatted) {
            Matcher regexMatcher = practical_pattern.matcher(formatted_number);
            // A number the pattern does not match, such as one too long or containing non-digits,
            // is left space-stripped.
            if (regexMatcher.find()) {
                formatted_number = regexMatcher.replaceAll("$1 $2 $3");
            }
        }

        // An empty last group leaves a trailing space, e.g. "07123456789" becomes "07123 456789 "
        // and then "07123 456789".
        formatted_number = formatted_number.trim();

        return formatted_number;
    }
}
