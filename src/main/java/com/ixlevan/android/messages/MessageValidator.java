/*
 * Checks whether a message may be sent, both by returning codes and by showing alert dialogs.
 * validateToNumber runs a single number through a chain of checks: syntax, parsing, the sender's
 * region, special numbers, then an extension lookup for short numbers. It returns an int whose top
 * bit marks success, and isValid reads that bit. isSendAvailable checks a recipient list in a
 * fixed order: empty list, special or emergency numbers, invalid entries, SMS support for
 * non-short numbers, then the network. The first failure shows a dialog built by onCreateDialog
 * and returns false.
 */
package com.ixlevan.android.messages;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.lorsatec.android.config.BUILD;
import com.lorsatec.android.logging.MktLog;
import com.ixlevan.android.account.PhoneNumbers;
import com.ixlevan.android.account.ServiceFeatures;
import com.ixlevan.android.api.Utils;
import com.ixlevan.android.contacts.RcAlertDialog;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.phoneparser.PhoneNumber;
import com.ixlevan.android.phoneparser.PhoneNumberParser;
import com.ixlevan.android.phoneparser.impl.Country;
import com.ixlevan.android.phoneparser.impl.PhoneNumberParserImpl;
import com.ixlevan.android.provider.RCMProviderHelper;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.ringout.SpecialNumberCacheList;
import com.ixlevan.android.utils.NetworkUtils;
import com.ixlevan.android.utils.PhoneUtils;
import com.ixlevan.android.utils.UserInfo;
import com.ixlevan.android.utils.ui.widget.ExpandableEditText;
import com.ixlevan.android.utils.ui.widget.ExpandableEditTextContact;
import com.ringcentralapp.android.R;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * Check if the message is available to send out. Including sender and receiver
 * address.
 */
public class MessageValidator {

    private static final String TAG = "[RC]MessageValidator";

    /**
     * Failure codes are small positive values with bit 31 clear, so isValid returns false for each
     * of them.
     */
    private static final int MSG_VALIDATE_FAIL_TO_SHORT = 1;
    private static final int MSG_VALIDATE_FAIL_TO_NOT_VALID = 1;
    private static final int MSG_VALIDATE_FAIL_TO_NO_SUCH_EXTENSION = 4;
    private static final int MSG_VALIDATE_FAIL_FROM_SHORT = 7;
    private static final int MSG_VALIDATE_FAIL_TO_IS_SPECIAL_NUMBER = 8;
    // the highest bit marks a passed validation
    private static final int MSG_VALIDATE_PASS_MASK = 0x80000000;
    /**
     * Pass codes set bit 31 plus a low value telling which path passed: 1 for a regular number, 2
     * for an extension. As ints they are negative; 0x80000001 is -2147483647.
     */
    private static final int MSG_VALIDATE_PASS_REGULAR = 0x80000001;
    private static final int MSG_VALIDATE_PASS_EXTENSION = 0x80000002;

    /**
     * Validate the "To" number for correctness.
     *
     * @return validation result as integer mask
     */
    public static int validateToNumber(Context ctx, String raw, boolean isFaxMode) {

        int result;
        // TextUtils.isEmpty treats null and "" alike, so both give the short-number failure.
        if (TextUtils.isEmpty(raw)) {
            MktLog.e(TAG, "Empty TO number; validation failed");
            result = MSG_VALIDATE_FAIL_TO_SHORT;
        } else {
            // The cast throws ClassCastException unless PhoneUtils.getParser returns a
            // PhoneNumberParserImpl, which is needed for getCurCountrySettings.
            PhoneNumberParserImpl parser = (PhoneNumberParserImpl) PhoneUtils.getParser();
            Country country = parser.getCurCountrySettings();
            String internationlPrefix = country.getInternationalPrefix();
            // An index of 0 means raw starts with the country's international prefix, which is
            // then swapped for '+'. With a prefix of "011", "0114420..." becomes "+4420...", and
            // the leading '+' is accepted by checkIsNumber's pattern.
            if (internationlPrefix != null && TextUtils.indexOf(raw, internationlPrefix) == 0) {
                raw = "+" + TextUtils.substring(raw, internationlPrefix.length(), raw.length());
            }
            // A tier service type of 4 switches checkIsNumber to the pattern that allows a leading
            // 0.
            boolean isShort = 4 == UserInfo.getTierServiceType(ctx);
            // This character check runs before parsing, so input with letters or dots fails here
            // and never reaches the parser.
            if (!checkIsNumber(raw, country, isShort)) {
                MktLog.e(TAG, "Check is number; validation failed");
                result = MSG_VALIDATE_FAIL_TO_NOT_VALID;
            } else {
                PhoneNumber toNumbParsed = parser.parse(raw);

                if (toNumbParsed == null || !toNumbParsed.isValid) {
                    if (BUILD.TRACES_TO_LOGCAT_ENABLED) {
                        MktLog.e(TAG, "Invalid TO number (1): " + raw + "; validation failed");
                    }

                    result = MSG_VALIDATE_FAIL_TO_NOT_VALID;
                } else {
                    // The account number is parsed only to learn the sender's region for the next
                    // check. An empty account number fails with code 7.
                    String num = RCMProviderHelper.getAccountNumber(ctx);

                    if (TextUtils.isEmpty(num)) {
                        result = MSG_VALIDATE_FAIL_FROM_SHORT;
                    } else {
                        PhoneNumberParser phoneParser = PhoneUtils.getParser();
                        PhoneNumber fromNumbParsed = phoneParser.parse(num);

                        // When the sender parses as US or Canada, the recipient must also be
                        // US-valid, so a number the parser accepts can still fail here.
                        if (fromNumbParsed.isUSAOrCanada
                                && (!toNumbParsed.isValid || !toNumbParsed.isUSAValid)) {
                            if (BUILD.TRACES_TO_LOGCAT_ENABLED) {
                                MktLog.e(TAG, "Invalid TO number (2): " + toNumbParsed.numRaw
                                        + "; validation failed");
                            }

                            result = MSG_VALIDATE_FAIL_TO_NOT_VALID;
                        } else {

                            // Special numbers are matched against the cached lists when the
                            // account supports them, and otherwise against the parser's
                            // isSpecialNumber flag.
                            if (UserInfo.isSupportSpecialNumber(ctx)) {
                                ArrayList<String> disabledList = new ArrayList<String>();
                                if (isFaxMode) {
                                    disabledList = SpecialNumberCacheList.getFaxOutDisabledNumberList();
                                } else {
                                    disabledList = SpecialNumberCacheList.getSMSDisabledNumberList();
                                }
                                String SpecialNumberEnabled = SpecialNumberCacheList.getSmsEnabledNumber();

                                // A match on the disabled list fails unless this is SMS mode, an
                                // enabled number is set, and the recipient matches it exactly. So
                                // in SMS mode the one enabled number passes even if it is also on
                                // the disabled list, while in fax mode the enabled number is
                                // ignored.
                                if (SpecialNumberCacheList.isASpecialNumber(disabledList,
                                        toNumbParsed)
                                        && (isFaxMode || TextUtils.isEmpty(SpecialNumberEnabled) || !SpecialNumberCacheList
                                                .isASpecialNumberExactly(SpecialNumberEnabled,
                                                        toNumbParsed))) {
                                    // Both special-number failures return here directly rather
                                    // than through result.
                                    return MSG_VALIDATE_FAIL_TO_IS_SPECIAL_NUMBER;
                                }
                            } else if (toNumbParsed.isSpecialNumber) {
                                return MSG_VALIDATE_FAIL_TO_IS_SPECIAL_NUMBER;
                            }
                            // Short numbers count as extensions and pass only if the local
                            // extensions table has a row with that pin.
                            if (toNumbParsed.isShortNumber) {
                                if (!checkExtension(ctx, toNumbParsed.numRaw)) {
                                    result = MSG_VALIDATE_FAIL_TO_NO_SUCH_EXTENSION;
                                } else {
                                    result = MSG_VALIDATE_PASS_EXTENSION;

                                    MktLog.i(TAG, "Message validate OK: extension");
                                }
                            } else {
                                result = MSG_VALIDATE_PASS_REGULAR;
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Tests bit 31 alone: 0x80000002 & 0x80000000 equals the mask, so it is valid, while 4 &
     * 0x80000000 is 0, so it is not.
     */
    public static boolean isValid(int result) {
        return (result & MSG_VALIDATE_PASS_MASK) == MSG_VALIDATE_PASS_MASK;
    }

    /** Check whether such extension exists. */
    private static boolean checkExtension(Context ctx, String extNum) {
        // The URI is scoped to the current mailbox id, so only that mailbox's extensions can
        // match.
        Uri ext_uri = UriHelper.getUri("extensions", CurrentUserSettings.getSettings(ctx)
                .getCurrentMailboxId());
        ContentResolver contentOpt = ctx.getContentResolver();

        String[] projection = new String[] {
                "mailboxId", "pin"
        };
        String selection = "pin =? ";
        String[] selectionArgs = new String[] {
                extNum
        };
        Cursor cursor = contentOpt.query(ext_uri, projection, selection, selectionArgs, null);
        // Any row whose pin equals extNum counts as found; duplicates make no difference.
        boolean found = cursor.getCount() > 0;
        cursor.close();

        if (!found && BUILD.TRACES_TO_LOGCAT_ENABLED) {
            MktLog.e(TAG, "No such extension: " + extNum + "; validation failed");
        }

        return found;
    }

    // check toNumber's prefix is illegal or not
    private static boolean checkIsNumber(String toNumber, Country country, boolean isShort) {
        // Under Britain (country code 44) or for the tier type 4 the number may
        // start with 0; otherwise it must start with 1-9, '+', '(' or a space.
        String REGEX = "";
        // The first character must be a digit, '+', '(' or whitespace; after that only digits,
        // parentheses, '-' and whitespace may follow. "(650) 555-1234" passes both patterns,
        // "0207..." passes only under code 44 or tier 4, and "650.555" fails on the dot.
        if ("44".equals(country.getCode()) || isShort) {
            REGEX = "^[0-9\\+\\(\\s][\\d\\(\\)\\-\\s]*";
        } else {
            REGEX = "^[1-9\\+\\(\\s][\\d\\(\\)\\-\\s]*";
        }
        Pattern pattern = Pattern.compile(REGEX);
        Matcher matcher = pattern.matcher(toNumber);
        if (matcher.matches()) {
            String temp = matcher.group();
            if (temp.length() == toNumber.length()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a string resource id for the warning to show, or -1 when none applies, including
     * when pn is null. The account checks run in order and the first one that holds decides. For
     * the four before the UK branch, only is911 leads to a warning. For the UK, is112 or is999
     * leads to one. Fax always uses the fax message, while SMS uses a per-account message.
     */
    public static int emergencyNumberWarningMessage(Context ctx, PhoneNumber pn, Boolean isFax) {
        int messageId = -1;
        if (pn != null) {
            if (UserInfo.isRCUS(ctx)) {
                if (pn.is911) {
                    if (isFax) {
                        messageId = R.string.send_fax_emergency_number_content;
                    } else {
                        messageId = R.string.send_sms_e911_error_message_rc_us;
                    }
                }
            } else if (UserInfo.isRCCA(ctx)) {
                if (pn.is911) {
                    if (isFax) {
                        messageId = R.string.send_fax_emergency_number_content;
                    } else {
                        messageId = R.string.send_sms_e911_error_message_rc_ca;
                    }
                }
            } else if (UserInfo.isTELUS(ctx)) {
                if (pn.is911) {
                    if (isFax) {
                        messageId = R.string.send_fax_emergency_number_content;
                    } else {
                        messageId = R.string.send_sms_e911_error_message_rc_us;
                    }
                }
            } else if (UserInfo.isATTAccount(ctx)) {
                if (pn.is911) {
                    if (isFax) {
                        messageId = R.string.send_fax_emergency_number_content;
                    } else {
                        messageId = R.string.send_sms_e911_error_message_rc_us;
                    }
                }
            } else if (UserInfo.isUKAccount(ctx) && (pn.is112 || pn.is999)) {
                if (isFax) {
                    messageId = R.string.send_fax_emergency_number_content;
                } else {
                    messageId = R.string.send_sms_e911_error_message_rc_ca;
                }
            }
        }
        return messageId;
    }

    /**
     * Returns the first valid contact whose parsed number exactly matches the SMS-enabled special
     * number. Returns null when no such number is set, when no contact matches, or when a
     * contact's number does not parse.
     */
    public static ExpandableEditTextContact getSpecialNumberContact(
            ArrayList<ExpandableEditTextContact> contactList) {
        String SpecialNumberEnabled = SpecialNumberCacheList.getSmsEnabledNumber();
        if (!StringUtils.isEmpty(SpecialNumberEnabled)) {
            for (ExpandableEditTextContact contact : contactList) {
                if (contact.isValid) {
                    PhoneNumberParser parser = PhoneUtils.getParser();
                    PhoneNumber pn = parser.parse(contact.number);
                    if (pn != null
                            && SpecialNumberCacheList
                                    .isASpecialNumberExactly(SpecialNumberEnabled, pn)) {
                        return contact;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Check if sending action is available.
     *
     * @param ctx Context
     * @param list recipients to check
     * @param editContactArea field focused again when an error dialog is dismissed
     */
    public static boolean isSendAvailable(Context ctx, ArrayList<ExpandableEditTextContact> list,
            final ExpandableEditText editContactArea) {
        // A null or empty list shows the no-recipient dialog and returns false before any parsing.
        if (list == null || list.size() == 0) {
            Dialog dialog = onCreateDialog(ctx,
                    ctx.getResources().getString(R.string.send_message_no_recipient),
                    ctx.getResources().getString(R.string.send_message_no_recipient_message),
                    editContactArea);
            dialog.show();
            return false;
        }

        // for checking E911 or special number warning message.
        for (ExpandableEditTextContact contact : list) {
            // This first pass looks only at invalid contacts, so a special-number or emergency
            // warning is shown instead of the generic invalid-recipient dialog from the second
            // loop.
            if (!contact.isValid) {
                int warningMessage = -1;
                int warningTitle = -1;
                PhoneNumberParser parser = PhoneUtils.getParser();
                PhoneNumber pn = parser.parse(contact.number);

                // With special-number support, a warning is set only for numbers on the SMS
                // disabled list. Otherwise it comes from emergencyNumberWarningMessage, where -1
                // means none.
                if (UserInfo.isSupportSpecialNumber(ctx)) {
                    ArrayList<String> disabledList = SpecialNumberCacheList.getSMSDisabledNumberList();
                    if (pn != null
                            && SpecialNumberCacheList.isASpecialNumber(disabledList, pn)) {
                        warningMessage = R.string.send_sms_to_special_number_message;
                        warningTitle = R.string.send_sms_to_special_number_error_message_title;
                    }
                } else {
                    warningMessage = MessageValidator.emergencyNumberWarningMessage(ctx, pn, false);
                    warningTitle = R.string.send_sms_e911_error_message_title;
                }

                if (warningMessage > -1) {
                    // The cleaned number is passed twice because the warning string takes it as
                    // two format arguments.
                    String number = Utils.removeSpecialSymbolsFromNumber(contact.number);
                    Dialog dialog = onCreateDialog(ctx,
                            ctx.getResources().getString(warningTitle), ctx.getResources()
                                    .getString(warningMessage, number, number),
                            editContactArea);
                    dialog.show();
                    return false;
                }
            }
        }

        PhoneNumber numberParsed;

        boolean domestic = true;
        // This pass rejects any invalid contact and tracks whether every recipient is a short
        // number. Parsing stops at the first non-short one. For ["101", "102"] domestic stays
        // true; for ["101", "+16505551234"] it turns false.
        for (ExpandableEditTextContact contact : list) {
            if (!contact.isValid) {
                Dialog dialog = onCreateDialog(
                        ctx,
                        ctx.getResources().getString(R.string.send_message_error_title),
                        ctx.getResources().getString(
                                list.size() > 1 ? R.string.send_message_error_some_invalid_recipients
                                        : R.string.send_message_error_content), editContactArea);
                dialog.show();
                return false;
            }

            if (domestic) {
                numberParsed = PhoneUtils.getParser().parse(contact.number);
                if (!numberParsed.isShortNumber) {
                    domestic = false;
                }
            }
        }

        // SMS support is needed only when some recipient is not a short number. isSupportSMS shows
        // its own dialog before returning false.
        if (!domestic) {
            // check if support sms
            if (!MessageValidator.isSupportSMS(ctx)) {
                return false;
            }
        }
        // The network check comes last, and its dialog passes no edit field, so nothing is
        // refocused when it closes.
        boolean ret = NetworkUtils.isRCAvaliable(ctx);
        if (!ret) {
            Dialog dialog = onCreateDialog(ctx,
                    ctx.getResources().getString(R.string.send_message_error_title),
                    ctx.getResources().getString(R.string.send_message_error_network), null);
            dialog.show();
            return ret;
        }
        return true;
    }

    /**
     * The sender list is read before the feature check, even when SMS is off. A disabled feature
     * shows the permission dialog first; otherwise an empty sender list shows the no-number
     * dialog.
     */
    public static boolean isSupportSMS(Context ctx) {
        // if no sms permission
        boolean isSupportSMS = false;
        boolean isAnyDIDAvailable = PhoneNumbers.getInstance().getSmsSenders(ctx).size() > 0;
        if (!ServiceFeatures.getInstance().smsEnabled(ctx)) {
            Dialog dialog = onCreateDialog(ctx,
                    ctx.getResources().getString(R.string.send_message_error_title), ctx
                            .getResources().getString(R.string.send_message_no_sms_permission),
                    null);
            dialog.show();
            isSupportSMS = false;
        } else if (!isAnyDIDAvailable) {
            Dialog dialog = onCreateDialog(ctx,
                    ctx.getResources().getString(R.string.send_message_error_title), ctx
                            .getResources().getString(R.string.send_message_error_no_phonenumber),
                    null);
            dialog.show();
            isSupportSMS = false;
        } else {
            isSupportSMS = true;
        }
        return isSupportSMS;
    }

    /**
     * trim strips leading and trailing characters up to and including space, so all-whitespace
     * text counts as blank. Returns true when blank, after showing the dialog.
     */
    public static boolean isMessageTextEmpty(Context ctx, String text) {
        // check if message text is empty;
        boolean isBlank = TextUtils.isEmpty(text.trim());
        if (isBlank) {
            Dialog dialog = onCreateDialog(ctx,
                    ctx.getResources().getString(R.string.send_message_error_title), ctx
                            .getResources().getString(R.string.send_message_error_empty_content),
                    null);
            dialog.show();
        }

        return isBlank;
    }

    /**
     * Builds the dialog but does not show it, so callers must call show(). The OK button dismisses
     * the dialog and, when an edit field was given, puts focus back on it.
     */
    public static Dialog onCreateDialog(Context ctx, String title, String msg,
            final ExpandableEditText editContactArea) {
        return RcAlertDialog.getBuilder(ctx)
                .setTitle(title)
                .setMessage(msg)
                .setIcon(R.drawable.symbol_exclamation)
                .setPositiveButton(R.string.dialog_btn_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                                if (editContactArea != null) {
                                    editContactArea.setFocusOn(true);
                                }
                            }
                        }
                ).create();
    }
}
