/*
 * Formats digits as they are typed. International or coded input comes back untouched, and a
 * leading 1 becomes a "1 " prefix. The rest is split into a bracketed area code, a three-digit
 * exchange and the remainder, with short local numbers taking only a dash.
 */
package com.ixlevan.android.phoneparser;

/**
 * Formats digits of the North American plan as they are typed: "5551" gives "555-1",
 * "6505551234" gives "(650) 555-1234" and "16505551234" gives "1 (650) 555-1234". International
 * forms ("+", "011"), "*" and "#" codes and numbers too long for the plan stay as typed.
 */
public class PhoneNumberUSFormatter extends PhoneNumberFormatter {

    @Override
    public String getFormatted(String number) {
        if (number == null || number.length() == 0 || number.startsWith("+") || number.startsWith("011")) {
            return number;
        }
        String digits = trimNonNumberSymbols(number);
        if (digits.indexOf('*') >= 0 || digits.indexOf('#') >= 0 || digits.indexOf('+') >= 0) {
            return number;
        }
        String prefix = "";
        // The length check keeps a lone "1" as itself instead of turning it into a bare prefix.
        if (digits.startsWith("1") && digits.length() > 1) {
            prefix = "1 ";
            digits = digits.substring(1);
        }
        int len = digits.length();
        if (len <= 3) {
            return prefix.length() == 0 ? digits : prefix + digits;
        }
        // More than ten digits after the optional 1 don't fit the plan, so the original input
        // comes back as it was typed.
        if (len > 10) {
            return number;
        }
        // Up to seven digits with no leading 1 form a local number: "5551234" gives "555-1234".
        if (len <= 7 && prefix.length() == 0) {
            return digits.substring(0, 3) + "-" + digits.substring(3);
        }
        String area = digits.substring(0, 3);
        String rest = digits.substring(3);
        // A rest of three digits or fewer gets no dash: "1650555" gives "1 (650) 555", and
        // "16505551" gives "1 (650) 555-1".
        String local = rest.length() <= 3 ? rest : rest.substring(0, 3) + "-" + rest.substring(3);
        return prefix + "(" + area + ") " + local;
    }
}
