/*
 * Gathers static helpers for the API layer: an MD5-based login signature, an installation id kept
 * in a file, URL and phone-number string edits, GMT/UTC date handling, and feature checks. The
 * signature path goes from computeDigitalSignature to getPasswordHash and then md5Wchar2, which
 * widens the bytes, hashes them and hands the digest to encode. getUid caches its id in a static
 * field that clearUid resets. The feature checks compare server API version, tier and app version
 * read through the given Context.
 */
package com.ixlevan.android.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.logging.utils.AppInfo;
import com.lorsatec.android.utils.AppUpgradeUtil;
import com.ixlevan.android.RCMConstants;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.encryption.GeneralSettings;
import com.ixlevan.android.provider.RCMProviderHelper;
import com.ixlevan.android.utils.NumericVersion;
import com.ixlevan.android.utils.UserInfo;
import com.ringcentralapp.android.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {
    private static final String base64Map = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+*";
    private static final ByteBuffer base64DecodeTable = ByteBuffer.allocate(256);

    static {
        for (int i = 0; i < 256; i++) {
            // Absolute puts fill the table without moving the buffer position; 0xff marks bytes
            // outside the alphabet.
            base64DecodeTable.put(i, (byte) 0xff); // initialize
        }

        for (int i = 0; i < 64; i++) {
            base64DecodeTable.put(base64Map.charAt(i), (byte) i);
        }
    }

    /**
     * Encodes bytes 0 to limit-1 by absolute index, ignoring the buffer position, turning three
     * input bytes into four characters. For a 16-byte MD5 digest, five full groups give 20
     * characters, and the one leftover byte adds two more plus "==", 24 in all.
     */
    static String encode(ByteBuffer digest) {
        int bufLimit = digest.limit();
        StringBuilder sb = new StringBuilder();
        int indx = 0;

        while (bufLimit >= 3) {
            // Bytes are signed, so the right shift sign-extends; the mask keeps only the wanted
            // six bits.
            byte ba = (byte) ((digest.get(indx) >> 2) & 0x3f);
            byte bb = (byte) (((digest.get(indx) & 0x3) << 4) | (((digest.get(indx + 1) >> 4) & 0xf)));
            byte bc = (byte) (((digest.get(indx + 1) & 0xf) << 2) | (((digest.get(indx + 2) >> 6) & 0x3)));
            byte bd = (byte) (digest.get(indx + 2) & 0x3f);

            sb.append(base64Map.charAt(ba));
            sb.append(base64Map.charAt(bb));
            sb.append(base64Map.charAt(bc));
            sb.append(base64Map.charAt(bd));
            indx += 3;
            bufLimit -= 3;
        }
        // One leftover byte gives its top six bits, then its low two bits padded with zeros, then
        // two '=' characters.
        if (bufLimit == 1) {
            byte ba;
            byte bb;

            ba = (byte) ((digest.get(indx) >> 2) & 0x3f);
            bb = (byte) (((digest.get(indx) & 0x3) << 4) | 0);
            sb.append(base64Map.charAt(ba));
            sb.append(base64Map.charAt(bb));
            sb.append('=');
            sb.append('=');
        } else if (bufLimit == 2) {
            byte ba;
            byte bb;
            byte bc;

            ba = (byte) ((digest.get(indx) >> 2) & 0x3f);
            bb = (byte) (((digest.get(indx) & 0x3) << 4) | (((digest.get(indx + 1) >> 4) & 0xf)));
            bc = (byte) (((digest.get(indx + 1) & 0xf) << 2) | 0);

            sb.append(base64Map.charAt(ba));
            sb.append(base64Map.charAt(bb));
            sb.append(base64Map.charAt(bc));
            sb.append('=');
        }

        return sb.toString();
    }

    /**
     * Hashes the string as two-byte characters and returns the digest in the Base64 form built by
     * encode, or null if MD5 is unavailable.
     */
    public static String md5Wchar2(String org_enc) {
        String ret = null;
        try {
            // getBytes uses the platform default charset, so non-ASCII text gives more than one
            // byte per character.
            ByteBuffer array = ByteBuffer.wrap(org_enc.getBytes());

            int len = array.limit();
            ByteBuffer buf = ByteBuffer.allocate(len * 2);

            // widen each byte to a two-byte character
            for (int i = 0; i < len; i++) {
                buf.put(array.get());
                // Each byte is followed by a zero byte, so "ab" is hashed as 61 00 62 00 (hex).
                buf.put((byte) 0x00);
            }

            MessageDigest m = MessageDigest.getInstance("MD5");
            ((Buffer) buf).rewind();
            // The preceding rewind resets the position, which the puts moved to the end; without
            // it, update would read no bytes.
            m.update(buf);
            ByteBuffer d = ByteBuffer.wrap(m.digest());

            ret = encode(d);
        } catch (NoSuchAlgorithmException e) {
        }
        return ret;
    }

    /**
     * Adds a session=<current millis> parameter unless the URL is empty or already contains
     * "session" anywhere.
     */
    public static String addSessionToUrl(String url) {
        if (!TextUtils.isEmpty(url) && !url.contains("session")) {
            int index = url.indexOf("?");
            int index1 = url.indexOf("#");
            StringBuilder builder = new StringBuilder();
            String session = "session=" + System.currentTimeMillis();

            // When '#' is absent, index1 is -1, so this branch needs a '?' before a '#'. With T as
            // the millis, "a?b#c" becomes "a?session=T&b#c".
            if (index != -1 && index < index1) {
                if (index != -1) {
                    String firstStr = url.substring(0, index + 1);
                    String secondStr = url.substring(index + 1, url.length());
                    builder.append(firstStr);
                    builder.append(session + "&");
                    builder.append(secondStr);
                } else {
                    builder.append(url);
                    builder.append("?");
                    builder.append(session);
                }
            } else {
                // A '#' with no '?' before it gets "?session=T" inserted just before the '#', so
                // "a#c" becomes "a?session=T#c".
                if (index1 != -1) {
                    session = "?" + session;
                    String firstStr = url.substring(0, index1);
                    String secondStr = url.substring(index1, url.length());
                    builder.append(firstStr);
                    builder.append(session);
                    builder.append(secondStr);
                } else if (index != -1) {
                    builder.append(url);
                    builder.append("&");
                    builder.append(session);
                } else {
                    builder.append(url);
                    builder.append("?");
                    builder.append(session);
                }
            }
            url = builder.toString();
        }
        return url;
    }

    private static String sID = null;
    private static final String INSTALLATION = "INSTALLATION";

    /**
     * Returns the cached id, or on first use reads it from the INSTALLATION file in the app files
     * directory, creating that file with a random UUID if it is absent. On any error it logs and
     * returns null, leaving sID null so the next call tries again.
     */
    public synchronized static String getUid() {
        if (sID == null) {
            File installation = new File(IxleVanApp.getContextRC().getFilesDir(), INSTALLATION);
            try {
                if (!installation.exists())
                    writeInstallationFile(installation);
                sID = readInstallationFile(installation);
            } catch (Exception e) {
                MktLog.e("[RC] Utils", "getUid error e="+e);
            }

        }
        return sID;
    }

    public static void clearUid(){
        // Dropping both the cache and the file makes the next getUid create a new UUID.
        sID = null;
        File installation = new File(IxleVanApp.getContextRC().getFilesDir(), INSTALLATION);
        try {
            if (installation.exists())
                installation.delete();
        } catch (Exception e) {
            MktLog.e("[RC] Utils", "clearUid error e="+e);
        }
    }

    private static String readInstallationFile(File installation) throws IOException {
        RandomAccessFile f = new RandomAccessFile(installation, "r");
        byte[] bytes = new byte[(int) f.length()];
        f.readFully(bytes);
        f.close();
        return new String(bytes);
    }

    private static void writeInstallationFile(File installation) throws IOException {
        FileOutputStream out = new FileOutputStream(installation);
        String id = UUID.randomUUID().toString();
        out.write(id.getBytes());
        out.close();
    }

    public static String computeDigitalSignature(String loginNum, String session_id, String password) {
        // All three inputs must be non-null and non-empty; otherwise the result is the empty
        // string.
        if (loginNum != null && session_id != null && password != null &&
                loginNum.length() != 0 && session_id.length() != 0 && password.length() != 0) {
            // The hash is appended as a decimal number. With login "100", password "ab" and
            // session "S", the input is "100:3299:Sl".
            String s1 = loginNum + ":" + "" + getPasswordHash(password) + ":" + session_id + "l";
            String s2 = md5Wchar2(s1);
            return s2;
        }
        return "";
    }

    // used by computeDigitalSignature
    public static long getPasswordHash(String password) {
        String str = password;
        long pswHash = 0;
        if (str == null) {
            pswHash = 0;
        } else {
            int limit = str.length();
            for (int i = 0; i < limit; i++) {
                // Only the low eight bits of each char are used.
                int c = str.charAt(i) & 0xff;
                // For "ab": 33*0+97 = 97, then 33*97+98 = 3299. On long input the long products
                // can overflow and wrap silently.
                pswHash = 33 * pswHash + c;
            }
            // Keeps the low 32 bits, so the result lies in 0 to 4294967295; null or empty input
            // gives 0.
            pswHash &= 0x00000000ffffffffL;
        }
        return pswHash;
    }

    /**
     * Matches, at the start of the string, five comma-separated digit runs followed by a comma:
     * year, month, day, hour and minute.
     */
    private static final Pattern datePattern = Pattern.compile("^([0-9]+),([0-9]+),([0-9]+),([0-9]+),([0-9]+),");
    private static final TimeZone GMT = TimeZone.getTimeZone("GMT+0");

    public static long setCreateDate(String date) {
        // Stays -1 when the string does not start with the expected pattern.
        long timeInMillis = -1;
        Matcher m = datePattern.matcher(date);

        if (m.find()) {
            GregorianCalendar calendar = new GregorianCalendar(GMT);

            // clear() zeroes seconds and milliseconds, so the result falls on a whole minute.
            calendar.clear();
            // The month is 1-based in the input and 0-based in Calendar, hence the -1. A digit run
            // too large for an int makes parseInt throw.
            calendar.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1, Integer.parseInt(m.group(3)),
                    Integer.parseInt(m.group(4)), Integer.parseInt(m.group(5)));
            timeInMillis = calendar.getTimeInMillis();
        }
        return timeInMillis;
    }

    public static String buildDate(long date) {
        String strDate = "";
        strDate = toISO8601(new Date(date));

        return strDate;
    }

    public static String toISO8601(Date date) {
        // A new formatter per call avoids sharing one SimpleDateFormat, which is not thread-safe.
        // The output is in UTC, with no milliseconds and no zone suffix.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        String result = sdf.format(date);

        return result;
    }

    /**
     * Returns true for an empty sequence; Character.isDigit also accepts non-ASCII Unicode digits.
     */
    public static boolean isDigits(CharSequence str) {
        boolean result;
        int len = str.length();

        for (int i = 0; i < len; i++) {
            if (!Character.isDigit(str.charAt(i))) {
                result = false;
                return result;
            }
        }

        result = true;
        return result;
    }

    public static String getVersionName(Context context) {
        return context.getResources().getString(R.string.settings_item_version_title) + " " + AppInfo.getBuildVersion(context, false);
    }

    public static boolean shouldShowNewWhatsNewDialog(Context context) {
        // Both the brand conditions and the install scenario must hold; the second is not checked
        // when the first fails.
        return isValidBrandForNewWhatsNewDialog(context) && isValidInstallScenarioForWhatsNewDialog(context);
    }

    public static boolean shouldShowNewWhatsNewMenuItem(Context context) {
        // Always true; the context is not read.
        return true;
    }

    private static boolean isValidBrandForNewWhatsNewDialog(Context context) {
        boolean validBrand = true;
        // These locals are all computed before the final && chain, so every lookup runs even if an
        // earlier one already fails.
        boolean validTier = UserInfo.getTierServiceType(context) != 4;
        boolean validPOD = isValidPODForWhatsNewDialog(RCMProviderHelper.getServiceApiVersion(context));
        boolean validVersion = AppUpgradeUtil.getVersion() > 39000;

        return validBrand && validTier && validPOD && validVersion;
    }

    private static boolean isValidInstallScenarioForWhatsNewDialog(Context context) {
        // Needs a stored app version other than 0 and a pending upgrade reported by
        // AppUpgradeUtil.
        return GeneralSettings.getSettings().getAppVersion() != 0 && AppUpgradeUtil.isNeedUpgrade();
    }

    private static boolean isValidPODForWhatsNewDialog(String pod) {
        // Passes when the parsed server API version is at least the minimal one.
        return NumericVersion.parse(pod).compareTo(RCMConstants.WHATS_NEW_MINIMAL_POD) >= 0;
    }

    public static boolean canSendFaxWithoutAttachments(Context ctx) {
        return NumericVersion.parse(RCMProviderHelper.getServiceApiVersion(ctx))
                .compareTo(RCMConstants.FAX_SENDING_WITHOUT_ATTACHMENTS_MINIMAL_POD) >= 0;
    }
    
    public static void cleanUpSavedState(Context context){
        // Six preference files are cleared in turn. Mode 0 is MODE_PRIVATE, and apply() writes
        // asynchronously, so the files may not yet be empty on disk when this method returns.
        SharedPreferences preferences = context.getSharedPreferences("com.ringcentralapp.android.messages", 0);
        preferences.edit().clear().apply();
        
        preferences =  context.getSharedPreferences("com.ringcentralapp.android.call_logs", 0);
        preferences.edit().clear().apply();
        
        preferences = context.getSharedPreferences("com.ringcentralapp.android.contacts.favorites", 0);
        preferences.edit().clear().apply();
        
        preferences = context.getSharedPreferences("com.ringcentralapp.android.contacts.list", 0);
        preferences.edit().clear().apply();
        
        preferences = context.getSharedPreferences("com.ringcentralapp.android.contacts.documents", 0);
        preferences.edit().clear().apply();
        
        preferences = context.getSharedPreferences("com.ringcentralapp.android.main_menu_state", 0);
        preferences.edit().clear().apply();
        
    }


    public static String removeSpecialSymbolsFromNumber(String number) {
        // Strips only '-', '(', ')' and spaces, so "(12) 3-4" becomes "1234" while '+' and '.'
        // stay. A null number throws.
        return number.replace("-", "").replace("(", "").replace(")", "").replace(" ", "");
    }

}
