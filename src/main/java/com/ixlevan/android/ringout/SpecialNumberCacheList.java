/*
 * Keeps static, lazily filled caches of phone numbers read from a content provider table for the
 * current mailbox, each filtered by a different where clause on service flags and reason ids. Each
 * public getter fills its field on first use through querySpecialNumberList, and clearData empties
 * the fields so the next getter call queries again. The isASpecialNumber family compares a dialled
 * number against a list in three forms: the number with letters turned into keypad digits, its raw
 * form and its E.164 form. List entries containing x act as digit wildcards. useDeviceForDial and
 * checkIsSpecialNumber use these lists when the user supports special numbers, choosing the VoIP
 * or RingOut list through isUseVoip, and otherwise fall back to flags on the number objects.
 */
package com.ixlevan.android.ringout;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.lorsatec.android.logging.MktLog;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.contacts.ContactPhoneNumber;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.phoneparser.PhoneNumber;
import com.ixlevan.android.provider.RCMProviderHelper;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.utils.NetworkUtils;
import com.ixlevan.android.utils.NetworkUtils.NetworkState;
import com.ixlevan.android.utils.UserInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class SpecialNumberCacheList {
    /**
     * All rows of the special number table with no filter. Like every list field here, it doubles
     * as a cache and is reloaded whenever it is null or empty.
     */
    public static ArrayList<String> specialNumberLIst;
    public static ArrayList<String> voipDisabledNumberList;
    public static ArrayList<String> voipEnabledNumberList;
    public static ArrayList<String> voipServiceDisabledNumberlist;
    public static ArrayList<String> n11105DisabledNumberList;
    public static ArrayList<String> needUsingDeviceForVoipCallNumberList;
    public static ArrayList<String> ringOutDisabledNumberList;
    public static ArrayList<String> needUsingDeviceForRingOutNumberList;
    public static ArrayList<String> ringOutServiceDisabledNumberlist;
    public static ArrayList<String> undefinedReasonVoipDisabledNumberList;
    public static ArrayList<String> undefinedReasonRingOutDisabledNumberList;
    public static ArrayList<String> ringOutN11105DisabledNumberList;
    public static ArrayList<String> smsDisabledNumberList;
    /**
     * A single number rather than a list. It stays null until loaded, and also when the query
     * found no matching row.
     */
    private static String smsEnabledNumber;
    public static ArrayList<String> faxOutDisabledNumberList;

    /**
     * An empty list counts as not loaded, so while the table has no rows every call runs the query
     * again. The same holds for each list getter below.
     */
    public static ArrayList<String> getSpecialNumberList() {
        if(specialNumberLIst == null || specialNumberLIst.size() <=0) {
            specialNumberLIst = querySpecialNumberList(IxleVanApp.getContextRC(), null);
        }
        return specialNumberLIst;
    }

    public static ArrayList<String> getVoipDisabledNumberList() {
        if(voipDisabledNumberList == null || voipDisabledNumberList.size() <=0) {
            // Selections are built as literal SQL text and passed with no selection arguments, so
            // quoted reason ids are written straight into the string.
            StringBuilder mWhere = new StringBuilder("IS_VOIP_ENABLED").append("=0");
            voipDisabledNumberList = querySpecialNumberList(IxleVanApp.getContextRC(), mWhere.toString());
        }
        return voipDisabledNumberList;
    }

    public static ArrayList<String> getVoipEnabledNumberList() {
        if(voipEnabledNumberList == null || voipEnabledNumberList.size() <=0) {
            StringBuilder mWhere = new StringBuilder("IS_VOIP_ENABLED").append("=1");
            voipEnabledNumberList = querySpecialNumberList(IxleVanApp.getContextRC(), mWhere.toString());
        }
        return voipEnabledNumberList;
    }

    public static ArrayList<String> getUsingDeviceForVoipCallNumberList() {
        if(needUsingDeviceForVoipCallNumberList == null || needUsingDeviceForVoipCallNumberList.size() <=0) {
            // Narrows the VoIP-disabled rows to a single reason id. useDeviceForDial checks this
            // list when isUseVoip is true.
            StringBuilder mWhere = new StringBuilder("IS_VOIP_ENABLED").append("=0");
            mWhere.append(" AND ").append("VOIP_DISABLED_REASON_ID").append("= \"N11-102\"");
            needUsingDeviceForVoipCallNumberList = querySpecialNumberList(IxleVanApp.getContextRC(), mWhere.toString());
        }
        return needUsingDeviceForVoipCallNumberList;
    }


    public static ArrayList<String> getVoipServiceDisabledNumberList() {
        if(voipServiceDisabledNumberlist == null || voipServiceDisabledNumberlist.size() <=0) {
            StringBuilder mWhere = new StringBuilder("IS_VOIP_ENABLED").append("=0");
            mWhere.append(" AND ").append("VOIP_DISABLED_REASON_ID").append("= \"N11-101\"");
            voipServiceDisabledNumberlist = querySpecialNumberList(IxleVanApp.getContextRC(), mWhere.toString());
        }
        return voipServiceDisabledNumberlist;
    }

    public static ArrayList<String> getUndefinedReasonVoipDisabledNumberList() {
        if(undefinedReasonVoipDisabledNumberList == null || undefinedReasonVoipDisabledNumberList.size() <=0) {
            StringBuilder mWhere = new StringBuilder("IS_VOIP_ENABLED").append("=0");
            // Takes VoIP-disabled rows whose reason id is neither N11-101 nor N11-102. Rows with
            // N11-105 therefore appear here as well as in the N11-105 list.
            mWhere.append(" AND ").append("VOIP_DISABLED_REASON_ID").append(" NOT IN (\"N11-101\", \"N11-102\")");
            undefinedReasonVoipDisabledNumberList = querySpecialNumberList(IxleVanApp.getContextRC(), mWhere.toString());
        }
        return undefinedReasonVoipDisabledNumberList;
    }

    public static ArrayList<String> getN11105UsingDeviceForDialNumberList() {
        if(n11105DisabledNumberList == null || n11105DisabledNumberList.size() <=0) {
            StringBuilder mWhere = new StringBuilder("IS_VOIP_ENABLED").append("=0");
            mWhere.append(" AND ").append("VOIP_DISABLED_REASON_ID").append("= \"N11-105\"");
            n11105DisabledNumberList = querySpecialNumberList(IxleVanApp.getContextRC(), mWhere.toString());
        }
        return n11105DisabledNumberList;
    }

    public static ArrayList<String> getRingOutDisabledNumberList() {
        if(ringOutDisabledNumberList == null || ringOutDisabledNumberList.size() <=0) {
            StringBuilder mWhere = new StringBuilder("IS_RINGOUT_ENABLED").append("=0");
            ringOutDisabledNumberList = querySpecialNumberList(IxleVanApp.getContextRC(), mWhere.toString());
        }
        return ringOutDisabledNumberList;
    }

    public static ArrayList<String> getUsingDeviceForRingOutNumberList() {
        if(needUsingDeviceForRingOutNumberList == null || needUsingDeviceForRingOutNumberList.size() <=0) {
            StringBuilder mWhere = new StringBuilder("IS_RINGOUT_ENABLED").append("=0");
            // RingOut counterpart of the VoIP device list. useDeviceForDial reads this one when
            // isUseVoip is false.
            mWhere.append(" AND ").append("RINGOUT_DISABLED_REASON_ID").append("= \"N11-102\"");
            needUsingDeviceForRingOutNumberList = querySpecialNumberList(IxleVanApp.getContextRC(), mWhere.toString());
        }
        return needUsingDeviceForRingOutNumberList;
    }

    public static ArrayList<String> getRingOutServiceDisabledNumberList() {
        if(ringOutServiceDisabledNumberlist == null || ringOutServiceDisabledNumberlist.size() <=0) {
            StringBuilder mWhere = new StringBuilder("IS_RINGOUT_ENABLED").append("=0");
            mWhere.append(" AND ").append("RINGOUT_DISABLED_REASON_ID").append("= \"N11-101\"");
            ringOutServiceDisabledNumberlist = querySpecialNumberList(IxleVanApp.getContextRC(), mWhere.toString());
        }
        return ringOutServiceDisabledNumberlist;
    }

    public static ArrayList<String> getUndefinedReasonRingOutDisabledNumberList() {
        if(undefinedReasonRingOutDisabledNumberList == null || undefinedReasonRingOutDisabledNumberList.size() <=0) {
            StringBuilder mWhere = new StringBuilder("IS_RINGOUT_ENABLED").append("=0");
            // Rows with reason N11-105 appear here as well as in the RingOut N11-105 list, because
            // only the two listed ids are excluded.
            mWhere.append(" AND ").append("RINGOUT_DISABLED_REASON_ID").append(" NOT IN (\"N11-101\", \"N11-102\")");
            undefinedReasonRingOutDisabledNumberList = querySpecialNumberList(IxleVanApp.getContextRC(), mWhere.toString());
        }
        return undefinedReasonRingOutDisabledNumberList;
    }

    public static ArrayList<String> getUsingDeviceForRingOutN11105List() {
        if(ringOutN11105DisabledNumberList == null || ringOutN11105DisabledNumberList.size() <=0) {
            StringBuilder mWhere = new StringBuilder("IS_RINGOUT_ENABLED").append("=0");
            mWhere.append(" AND ").append("RINGOUT_DISABLED_REASON_ID").append("= \"N11-105\"");
            ringOutN11105DisabledNumberList = querySpecialNumberList(IxleVanApp.getContextRC(), mWhere.toString());
        }
        return ringOutN11105DisabledNumberList;
    }

    public static ArrayList<String> getSMSDisabledNumberList() {
        if(smsDisabledNumberList == null || smsDisabledNumberList.size() <=0) {
            StringBuilder mWhere = new StringBuilder("IS_SMS_ENABLED").append("=0");
            smsDisabledNumberList = querySpecialNumberList(IxleVanApp.getContextRC(), mWhere.toString());
        }
        return smsDisabledNumberList;
    }

    /**
     * While the cached value is null or empty, each call runs the query again, because an empty
     * lookup leaves the field null.
     */
    public static String getSmsEnabledNumber(){
        if(StringUtils.isEmpty(smsEnabledNumber)) {
            initSmsEnabledSpecialNumber();
        }
        return smsEnabledNumber;
    }

    private static void initSmsEnabledSpecialNumber() {
        StringBuilder mWhere = new StringBuilder("IS_SMS_ENABLED").append("=0");
        mWhere.append(" AND ").append("SMS_DISABLED_REASON_ID").append("= \"N11-106\"");
        // Matches rows with the SMS flag at 0 and one reason id. The first row returned becomes
        // the cached number.
        List<String> list = querySpecialNumberList(IxleVanApp.getContextRC(), mWhere.toString());
        // Several matches are only logged, joined as "a, b, ". The first one is still taken below.
        if(list.size() > 1){
            StringBuilder sbList = new StringBuilder();
            for(String number : list){
                sbList.append(number + ", ");
            }
            MktLog.e("SpecialNumberCacheList", "more than one sms numbers " + sbList.toString());
        }
        if(list.size() >= 1) {
            smsEnabledNumber = list.get(0);
        } else {
            // With no match the field stays null, so getSmsEnabledNumber returns null now and
            // queries again on its next call.
            MktLog.e("SpecialNumberCacheList", "no sms enabled numbers");
            smsEnabledNumber = null;
        }
    }

    public static ArrayList<String> getFaxOutDisabledNumberList() {
        if(faxOutDisabledNumberList == null || faxOutDisabledNumberList.size() <=0) {
            StringBuilder mWhere = new StringBuilder("IS_FAXOUT_ENABLED").append("=0");
            faxOutDisabledNumberList = querySpecialNumberList(IxleVanApp.getContextRC(), mWhere.toString());
        }
        return faxOutDisabledNumberList;
    }
    /**
     * get special number list from DB
     */

    private static ArrayList<String> querySpecialNumberList(Context context, String where) {
        ContentResolver contentResolver = context.getContentResolver();
        ArrayList<String> phoneNumberList = new ArrayList<String>();

        // Only PHONE_NUMBER is read from each row of the cursor.
        String[] PROJECTION = new String[]{BaseColumns._ID, "PHONE_NUMBER"};

        Uri mUri;
        Cursor mCursor = null;
        try {
            // The URI combines the table name with the current mailbox id, so rows come from that
            // mailbox only. Cached lists keep the earlier mailbox's rows until clearData runs.
            mUri = UriHelper.getUri("special_number",
                    CurrentUserSettings.getSettings(context).getCurrentMailboxId());
            mCursor = contentResolver.query(mUri, PROJECTION, where, null, null);
            // A null cursor, or one with no rows, leaves the list empty. The method always returns
            // a list and never null.
            if (null != mCursor && mCursor.moveToFirst()) {
                do {
                    // Any exception here or in the query is caught and dropped. The numbers added
                    // before it are still returned.
                    phoneNumberList.add(mCursor.getString(mCursor.getColumnIndex("PHONE_NUMBER")));
                } while (mCursor.moveToNext());
            }
        } catch (Exception e) {
            // return whatever was collected so far
        }finally {
            // Closing in finally releases the cursor on both the normal path and the exception
            // path.
            if(mCursor != null && !mCursor.isClosed()){
                mCursor.close();
            }
        }
        return phoneNumberList;
    }

    public static boolean isASpecialNumber(ArrayList<String> numberList, String number, String numRaw, String e164) {
        // Letters become keypad digits and punctuation is dropped, so "+1 (555) CALL" becomes
        // "+15552255" before comparison.
        String templateNumber = getDigitsOnlyTranslateLiteralsInline(number);
        // The first entry that matches any of the three forms returns true. An empty list returns
        // false.
        for (String xPhone : numberList) {
            if (xPhone.toLowerCase().contains("x")) {
                // isMatcher looks only for a lower-case x, so lower-casing lets an upper-case X
                // act as a wildcard too. Entries without x need exact string equality with one of
                // the three forms.
                if (isMatcher(xPhone.toLowerCase(), templateNumber) || isMatcher(xPhone.toLowerCase(), e164) || isMatcher(xPhone.toLowerCase(), numRaw)) {
                    return true;
                }
            } else if (xPhone.equals(templateNumber) || xPhone.equals(e164) || xPhone.equals(numRaw)) {
                return true;
            }
        }

        return false;
    }

    /**
     * A null PhoneNumber returns false. Otherwise its original text is passed as the number to
     * translate.
     */
    public static boolean isASpecialNumber(ArrayList<String> numberList, PhoneNumber phoneNumber){
        if(phoneNumber == null) {
            return false;
        }
        return isASpecialNumber(numberList, phoneNumber.original, phoneNumber.numRaw, phoneNumber.e164);
    }

    public static boolean isASpecialNumberExactly(ArrayList<String> numberList, PhoneNumber phoneNumber){
        if(phoneNumber == null){
            return false;
        }
        return isASpecialNumberExactly(numberList, phoneNumber.original, phoneNumber.numRaw, phoneNumber.e164);
    }

    /**
     * Runs the same three equality tests as isASpecialNumber, but with no wildcard step, so an
     * entry containing x is compared as plain text.
     */
    public static boolean isASpecialNumberExactly(ArrayList<String> numberList, String number, String numRaw, String e164){
        String templateNumber = getDigitsOnlyTranslateLiteralsInline(number);
        for(String xPhone : numberList){
            if(xPhone.equals(templateNumber) || xPhone.equals(e164) || xPhone.equals(numRaw)){
                return true;
            }
        }

        return false;
    }

    /**
     * Tests one entry instead of a list. Callers must pass a non-null phoneNumber and
     * specialNumber, since both are dereferenced without a check.
     */
    public static boolean isASpecialNumberExactly(String specialNumber, PhoneNumber phoneNumber){
        String number = phoneNumber.original;
        String templateNumber = getDigitsOnlyTranslateLiteralsInline(number);
        return (specialNumber.equals(templateNumber) || specialNumber.equals(phoneNumber.e164) || specialNumber.equals(phoneNumber.numRaw));
    }

    private static boolean isMatcher(String specialNumber, String num) {
        // Everything from the first x to the end sets the required digit count, and everything
        // before it is the literal prefix. For example, "55xx" gives prefix "55" and a
        // two-character tail, so the regex is ^\Q55\E([\d]{2})$. That matches "5512" but not "551"
        // or "55123". Characters after the first x count toward the length whatever they are.
        String xxx = specialNumber.substring(specialNumber.indexOf("x"));
        String prefix = specialNumber.substring(0, specialNumber.indexOf("x"));
        // The prefix goes into the regex as a literal. The anchors make the whole input match, so
        // find() behaves like matches() here.
        String regex = "^" + Pattern.quote(prefix) + "([\\d]{" + xxx.length() + "})$";
        Pattern wildcard = Pattern.compile(regex);
        Matcher matcher = wildcard.matcher(num);

        return matcher.find();
    }

    public static boolean useDeviceForDial(String num, PhoneNumber phoneNumber) {
        // Returns false when num is empty or phoneNumber is null.
        if (TextUtils.isEmpty(num) || phoneNumber == null) {
            return false;
        }

        if (UserInfo.isSupportSpecialNumber(IxleVanApp.getContextRC())) {
            // isUseVoip picks the list: the VoIP N11-102 list when it returns true, otherwise the
            // RingOut N11-102 list. isASpecialNumber then applies wildcard matching to it.
            ArrayList<String> specialNumberList = (isUseVoip() ? SpecialNumberCacheList.getUsingDeviceForVoipCallNumberList()
                                                               : SpecialNumberCacheList.getUsingDeviceForRingOutNumberList());
            return SpecialNumberCacheList.isASpecialNumber(specialNumberList, phoneNumber);
        } else {
            // Without special number support, the decision comes from PhoneNumber.useDeviceForDial
            // rather than from the cached lists.
            return usePhoneParserForNativeDial(phoneNumber, num);
        }
    }

    public static boolean usePhoneParserForNativeDial(PhoneNumber phoneNumber, String num) {
        return phoneNumber != null && !TextUtils.isEmpty(num) && phoneNumber.useDeviceForDial(num);
    }

    public static boolean isUseVoip() {
        Context context = IxleVanApp.getContextRC();
        NetworkState networkState = NetworkUtils.getNetworkState(context);
        // canUse needs both the combined provider check and the SIP service being on for VoIP
        // calls. When it is false the method returns false whatever the switches and network are.
        boolean canUse = RCMProviderHelper.isVoipEnabled_Env_Acc_SipFlagHttpReg_ToS_UserVoIP(context)
            && IxleVanApp.isSipServiceOnForVoipCalls();
        if (canUse) {
            // FULL satisfies both the WiFi branch and the mobile branch. With the WiFi switch on
            // but a MOBILE network, this condition fails and the else-if still lets the 3g4g
            // switch return true. With WiFi on, 3g4g off and a MOBILE network, the result is
            // false.
            if(RCMProviderHelper.isVoipSwitchedOn_UserWiFi(context) && (networkState == NetworkState.WIFI || networkState == NetworkState.FULL)){
                return true;
            }else if(RCMProviderHelper.isVoipSwitchedOn_User3g4g(context)){
                if (networkState == NetworkState.MOBILE || networkState == NetworkState.FULL) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Empty text or a null contact number returns false before any lookup.
     */
    public static boolean checkIsSpecialNumber(String phoneNumber, ContactPhoneNumber contactPhoneNumber){
        Boolean isSpecial = false;

        if(TextUtils.isEmpty(phoneNumber) || contactPhoneNumber == null){
            return isSpecial;
        }

        if (UserInfo.isSupportSpecialNumber(IxleVanApp.getContextRC())) {
            // Uses the full unfiltered list. The typed string is the one translated to digits,
            // while numRaw and E.164 come from the contact entry.
            ArrayList<String> specialNumberList = SpecialNumberCacheList.getSpecialNumberList();
            isSpecial = SpecialNumberCacheList.isASpecialNumber(specialNumberList, phoneNumber, contactPhoneNumber.getNumRaw(), contactPhoneNumber.getE164());
        } else {
            // Without special number support, the flag stored on the contact number decides.
            isSpecial = contactPhoneNumber.isSpecialNumber();
        }

        return isSpecial;
    }

    public static boolean checkIsSpecialNumber(String phoneNumber, PhoneNumber phoneNumberObj){
        boolean isSpecial = false;

        if(TextUtils.isEmpty(phoneNumber) || phoneNumberObj == null){
            return isSpecial;
        }

        if (UserInfo.isSupportSpecialNumber(IxleVanApp.getContextRC())) {
            ArrayList<String> specialNumberList = SpecialNumberCacheList.getSpecialNumberList();
            // With special number support, matches against the full unfiltered list, using the
            // parsed number's original, raw and E.164 forms.
            isSpecial = SpecialNumberCacheList.isASpecialNumber(specialNumberList, phoneNumberObj);
        } else {
            // Without special number support, the isSpecialNumber field of the parsed number
            // decides.
            isSpecial = phoneNumberObj.isSpecialNumber;
        }

        return isSpecial;
    }

    /**
     * Indexed by a letter's offset from A. Its 26 entries follow the phone keypad, with three
     * letters per key except four on 7 and 9. For example, 'S' has offset 18 and gives '7'.
     */
    private static char[] symbols2digits = {
            '2', '2', '2',  // A, B, C
            '3', '3', '3',  // D, E, F
            '4', '4', '4',  // G, H, I
            '5', '5', '5',  // J, K, L
            '6', '6', '6',  // M, N, O
            '7', '7', '7', '7',  // P, Q, R, S
            '8', '8', '8',  // T, U, V
            '9', '9', '9', '9' // W, X, Y, Z
    };

    private static String getDigitsOnlyTranslateLiteralsInline(String number) {
        StringBuffer dest = new StringBuffer();
        for (int i = 0; i < number.length(); i++) {
            char cur = number.charAt(i);
            // Upper-case and lower-case letters both go through the same table, so 'c' and 'C'
            // both give '2'.
            if (cur >= 'A' && cur <= 'Z') {
                cur = symbols2digits[cur - 'A'];
            } else if (cur == '*' || cur == '+') {
                // leave unchanged
            } else if (cur >= 'a' && cur <= 'z') {
                cur = symbols2digits[cur - 'a'];
            } else if (cur >= '0' && cur <= '9') {
                //keep it unchanged
            } else {
                // '\0' marks a dropped character and the check below skips it, so spaces, dashes
                // and parentheses vanish. A NUL already in the input is dropped the same way.
                cur = '\0';
            }

            if (cur != '\0') {
                dest.append(cur);
            }
        }

        return dest.toString();
    }

    /**
     * Lists are emptied in place instead of being set to null, which is enough because each getter
     * reloads on empty. A caller still holding a returned list sees it become empty, and the next
     * getter call stores a new list rather than refilling that one.
     */
    public static void clearData(){
        if(specialNumberLIst != null && specialNumberLIst.size() > 0) {
            specialNumberLIst.clear();
        }

        if(voipDisabledNumberList != null && voipDisabledNumberList.size() > 0) {
            voipDisabledNumberList.clear();
        }

        if(voipEnabledNumberList != null && voipEnabledNumberList.size() > 0) {
            voipEnabledNumberList.clear();
        }

        if(needUsingDeviceForVoipCallNumberList != null && needUsingDeviceForVoipCallNumberList.size() > 0) {
            needUsingDeviceForVoipCallNumberList.clear();
        }

        if(voipServiceDisabledNumberlist != null && voipServiceDisabledNumberlist.size() > 0) {
            voipServiceDisabledNumberlist.clear();
        }

        if(undefinedReasonVoipDisabledNumberList != null && undefinedReasonVoipDisabledNumberList.size() > 0) {
            undefinedReasonVoipDisabledNumberList.clear();
        }

        if(n11105DisabledNumberList != null && n11105DisabledNumberList.size() > 0) {
            n11105DisabledNumberList.clear();
        }

        if(ringOutDisabledNumberList != null && ringOutDisabledNumberList.size() > 0) {
            ringOutDisabledNumberList.clear();
        }

        if(needUsingDeviceForRingOutNumberList != null && needUsingDeviceForRingOutNumberList.size() > 0) {
            needUsingDeviceForRingOutNumberList.clear();
        }

        if(ringOutServiceDisabledNumberlist != null && ringOutServiceDisabledNumberlist.size() > 0) {
            ringOutServiceDisabledNumberlist.clear();
        }

        if(undefinedReasonRingOutDisabledNumberList != null && undefinedReasonRingOutDisabledNumberList.size() > 0) {
            undefinedReasonRingOutDisabledNumberList.clear();
        }

        if(ringOutN11105DisabledNumberList != null && ringOutN11105DisabledNumberList.size() > 0) {
            ringOutN11105DisabledNumberList.clear();
        }
        if(smsDisabledNumberList != null && smsDisabledNumberList.size() > 0) {
            smsDisabledNumberList.clear();
        }
        if(StringUtils.isNotEmpty(smsEnabledNumber)) {
            // Resetting to null makes getSmsEnabledNumber run its query again on its next call.
            smsEnabledNumber = null;
        }
        if(faxOutDisabledNumberList != null && faxOutDisabledNumberList.size() > 0) {
            faxOutDisabledNumberList.clear();
        }
    }
}
