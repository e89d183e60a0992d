/*
 * Marks an email address, phone number or web link in message text as a clickable span. A tap
 * opens a dialog of actions titled with the span's text, and each choice passes that text to a
 * helper that starts another activity, calls an agent or writes to the clipboard. The phone menu
 * is built at click time from permission checks, so its entries are matched by label; the email
 * and link menus are fixed and matched by position. Helpers that start activities catch
 * ActivityNotFoundException and show a toast instead.
 */
package com.ixlevan.android.messages;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Toast;

import com.lorsatec.android.config.BUILD;
import com.lorsatec.android.logging.MktLog;
import com.ixlevan.android.account.TextPermissionControl;
import com.ixlevan.android.contacts.Cont;
import com.ixlevan.android.contacts.CreateNewMessageAgent;
import com.ixlevan.android.faxout.FaxOutAgent;
import com.ixlevan.android.faxout.FaxOutAgentItem;
import com.ixlevan.android.ringout.RingOutAgent;
import com.ixlevan.android.utils.UserInfo;
import com.ringcentralapp.android.R;

import java.util.ArrayList;
import java.util.List;

public class MessageBundleSpan extends ClickableSpan {
    private final String TAG = "[RC]MessageBundleSpan";

    public enum LinkType {
        EMAIL, PHONE, HYPERLINK
    }

    private TextMessages mActivity;
    private LinkType mLinkType;
    private String mText;

    /**
     * The activity supplies resources, dialogs and activity starts for every action, so a null one
     * fails here rather than on a later click. linkType and text are not checked; a null linkType
     * makes onClick do nothing.
     */
    public MessageBundleSpan(TextMessages activity, LinkType linkType, String text) {
        if (activity == null) {
            throw new NullPointerException("activity is NULL");
        }

        mActivity = activity;
        mLinkType = linkType;
        mText = text;
    }

    @Override
    public void onClick(View widget) {
        // A tap while the activity reports a context menu is shown does nothing.
        if (mActivity.isContextMenuShown()) {
            return;
        }

        if (mLinkType == LinkType.EMAIL) {
            showEmailMenu();
        } else if (mLinkType == LinkType.PHONE) {
            showPhoneMenu();
        } else if (mLinkType == LinkType.HYPERLINK) {
            showWebLinkMenu();
        }
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // Every link type is drawn with the same link color and an underline.
        ds.setColor(mActivity.getResources().getColor(R.color.message_bundle_link));
        ds.setUnderlineText(true);
    }

    private void showEmailMenu() {
        // The order here fixes the indexes handled in onClick: 0 sends email, 1 creates a contact,
        // 2 adds to a contact and 3 copies. Reordering one side requires changing the other.
        final CharSequence[] items = {
                mActivity.getString(R.string.message_bundle_context_menu_send_email),
                mActivity.getString(R.string.message_bundle_context_menu_create_contact),
                mActivity.getString(R.string.message_bundle_context_menu_add_to_contact),
                mActivity.getString(R.string.message_bundle_context_menu_copy)
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(mText);

        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (item == 0) {
                    sendEmail(mText);
                } else if (item == 1) {
                    createContactWithEmail(mText);
                } else if (item == 2) {
                    editContactWithEmail(mText);
                } else if (item == 3) {
                    copyTextToClipboard(mText);
                }
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void showPhoneMenu() {
        // Entries are added in a fixed order, with three optional entries first. Example: without
        // calling or fax rights but with texting, the list is send text, create, add, copy, so
        // index 0 means send text. This is why the click handler matches labels, not positions.
        final List<String> items = new ArrayList<String>();

        if (UserInfo.hasVoipCallingPermission(mActivity)) {
            items.add(mActivity.getString(R.string.message_bundle_context_menu_call));
        }

        if (canShowSendTextMenuItem()) {
            items.add(mActivity.getString(R.string.message_bundle_context_menu_send_text));
        }

        if (UserInfo.isFaxOutAllowed(mActivity)) {
            items.add(mActivity.getString(R.string.message_bundle_context_menu_send_fax));
        }

        items.add(mActivity.getString(R.string.message_bundle_context_menu_create_contact));
        items.add(mActivity.getString(R.string.message_bundle_context_menu_add_to_contact));
        items.add(mActivity.getString(R.string.message_bundle_context_menu_copy));

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(mText);

        String[] array = new String[items.size()];
        items.toArray(array);

        builder.setItems(array, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // items is final and captured, so the index maps into the same list that was
                // shown. The label comparison below depends on all six strings being distinct.
                String itemName = items.get(item);

                if (mActivity.getString(R.string.message_bundle_context_menu_call).equals(itemName)) {
                    callTo(mText);
                } else if (mActivity.getString(R.string.message_bundle_context_menu_send_text).equals(itemName)) {
                    sendTextTo(mText);
                } else if (mActivity.getString(R.string.message_bundle_context_menu_send_fax).equals(itemName)) {
                    sendFaxTo(mText);
                } else if (mActivity.getString(R.string.message_bundle_context_menu_create_contact).equals(itemName)) {
                    createContactWithPhoneNumber(mText);
                } else if (mActivity.getString(R.string.message_bundle_context_menu_add_to_contact).equals(itemName)) {
                    editContactWithPhoneNumber(mText);
                } else if (mActivity.getString(R.string.message_bundle_context_menu_copy).equals(itemName)) {
                    copyTextToClipboard(mText);
                }
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private boolean canShowSendTextMenuItem() {
        return TextPermissionControl.getInstance().isSendTextIconShow(this.mActivity);
    }

    private void showWebLinkMenu() {
        // Index 0 opens the link and index 1 copies it; the click handler below depends on this
        // order.
        final CharSequence[] items = {
                mActivity.getString(R.string.message_bundle_context_menu_open),
                mActivity.getString(R.string.message_bundle_context_menu_copy)
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(mText);

        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (item == 0) {
                    openLinkInBrowser(mText);
                } else if (item == 1) {
                    copyTextToClipboard(mText);
                }
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void sendEmail(String strEmail) {
        if (BUILD.TRACES_TO_LOGCAT_ENABLED) {
            MktLog.d(TAG, "User: MessageBundle: SendEmail: " + strEmail);
        }

        // Uri.fromParts builds a mailto URI and encodes the address as its scheme-specific part.
        // The intent is wrapped in a chooser titled with the menu label.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", strEmail, null));

        try {
            mActivity.startActivity(Intent.createChooser(emailIntent,
                    mActivity.getString(R.string.message_bundle_context_menu_send_email)));
        } catch (ActivityNotFoundException e) {
            MktLog.e(TAG, "can't find activity to send email");
            showNoSuchApplicationToast();
        }
    }

    private void callTo(String phoneNumber) {
        if (BUILD.TRACES_TO_LOGCAT_ENABLED) {
            MktLog.d(TAG, "User: MessageBundle: Call to: " + phoneNumber);
        }

        RingOutAgent ricall = new RingOutAgent(mActivity);
        // When the tier service type equals 4, nothing happens: no call is placed and no message
        // is shown.
        if (4 != UserInfo.getTierServiceType(mActivity)) {
            ricall.setActivityFrom("Select Call in Context Menu of Call Log");
            ricall.call(phoneNumber, "");
        }
    }

    private void sendTextTo(String phoneNumber) {
        if (BUILD.TRACES_TO_LOGCAT_ENABLED) {
            MktLog.d(TAG, "User: MessageBundle: SendText: " + phoneNumber);
        }

        CreateNewMessageAgent agent = new CreateNewMessageAgent(mActivity);
        agent.createNewMessage(phoneNumber, "", "Select Send Text in Context Menu in Message Bundle");
    }

    private void sendFaxTo(String phoneNumber) {
        if (BUILD.TRACES_TO_LOGCAT_ENABLED) {
            MktLog.d(TAG, "User: MessageBundle: SendFax: " + phoneNumber);
        }

        FaxOutAgentItem item = new FaxOutAgentItem();
        // Only the destination number is filled in on the fax item before it is handed to the
        // agent.
        item.to_number = phoneNumber;
        FaxOutAgent agent = new FaxOutAgent(mActivity);
        agent.faxOutStartActivity(item, "Select Send Fax in Context Menu of Call Log");
    }

    private void createContactWithPhoneNumber(String phoneNumber) {
        if (BUILD.TRACES_TO_LOGCAT_ENABLED) {
            MktLog.d(TAG, "User: MessageBundle: CreateContactWithNumber: " + phoneNumber);
        }

        try {
            // The number is stripped of separators by normalizePhoneNumber before it goes into the
            // contact intent, and the name is left empty.
            Intent addContactIntent = Cont.acts().getCreateNewContactIntent(
                    mActivity, "", normalizePhoneNumber(phoneNumber));
            mActivity.startActivity(addContactIntent);
        } catch (ActivityNotFoundException e) {
            MktLog.e(TAG, "create new contact start activity error: " + e.toString());
            showNoSuchApplicationToast();
        }
    }

    private void editContactWithPhoneNumber(String phoneNumber) {
        if (BUILD.TRACES_TO_LOGCAT_ENABLED) {
            MktLog.d(TAG, "User: MessageBundle: AddNumberToContact: " + phoneNumber);
        }

        try {

            Intent addContactIntent = Cont.acts().getAddToContactIntent(
                    mActivity, normalizePhoneNumber(phoneNumber));
            mActivity.startActivity(addContactIntent);
        } catch (ActivityNotFoundException e) {
            MktLog.e(TAG, "add phone number to existing contact start activity error: " + e.toString());
            showNoSuchApplicationToast();
        }
    }

    private void createContactWithEmail(String email) {
        if (BUILD.TRACES_TO_LOGCAT_ENABLED) {
            MktLog.d(TAG, "User: MessageBundle: CreateContactWithEmail: " + email);
        }

        try {
            Intent addContactIntent = Cont.acts().getCreateNewContactWithEmailIntent(
                    mActivity, "", email);
            mActivity.startActivity(addContactIntent);
        } catch (ActivityNotFoundException e) {
            if (BUILD.TRACES_TO_LOGCAT_ENABLED) {
                MktLog.e(TAG, "create new contact start activity error: " + e.toString());
            }
            showNoSuchApplicationToast();
        }
    }

    private void editContactWithEmail(String email) {
        // This log is written whether or not the trace flag is set.
        MktLog.d(TAG, "User: MessageBundle: EditContactWithEmail: " + email);

        try {
            Intent addEmailIntent = Cont.acts().getAddEmailToContactIntent(mActivity, email);
            mActivity.startActivity(addEmailIntent);
        } catch (ActivityNotFoundException e) {
            MktLog.e(TAG, "add email to existing contact start activity error: " + e.toString());
            showNoSuchApplicationToast();
        }
    }

    private void showNoSuchApplicationToast() {
        Toast.makeText(mActivity, R.string.message_bundle_no_such_activity_toast, Toast.LENGTH_LONG).show();
    }

    private void openLinkInBrowser(String url) {
        if (BUILD.TRACES_TO_LOGCAT_ENABLED) {
            MktLog.d(TAG, "User: MessageBundle: OpenLink: " + url);
        }

        try {
            Intent i = new Intent(Intent.ACTION_VIEW);
            // normalizeLink adds a scheme first, so text without one still forms a URI a browser
            // can open.
            i.setData(Uri.parse(normalizeLink(url)));
            mActivity.startActivity(i);
        } catch (ActivityNotFoundException e) {
            MktLog.e(TAG, "open link in browser error: " + e.toString());
            showNoSuchApplicationToast();
        }
    }

    private void copyTextToClipboard(String text) {

        MktLog.d(TAG, "User: MessageBundle: CopyToClipboard: " + text);

        ClipboardManager clipboard = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied text is used both as the clip label and as its content.
        ClipData clip = ClipData.newPlainText(text, text);
        clipboard.setPrimaryClip(clip);
    }

    private String normalizeLink(String url) {
        String tmpUrl = url;
        String lowerUrl = url.toLowerCase();

        if (!lowerUrl.startsWith("http://") && !lowerUrl.startsWith("https://") &&
                !lowerUrl.startsWith("ftp://") && !lowerUrl.startsWith("rtsp://")) {
            tmpUrl = "http://" + url;
        }

        return tmpUrl;
    }

    private String normalizePhoneNumber(String phoneNumber) {
        // Removes dashes, parentheses, commas and spaces and keeps every other character, such as
        // digits and "+". Parentheses are escaped because replaceAll takes a regex. Example: "(12)
        // 3-4,5" becomes "12345".
        String tmpNumber = phoneNumber.replaceAll("-", "");
        tmpNumber = tmpNumber.replaceAll("\\(", "");
        tmpNumber = tmpNumber.replaceAll("\\)", "");
        tmpNumber = tmpNumber.replaceAll(",", "");
        tmpNumber = tmpNumber.replaceAll(" ", "");
        return tmpNumber;
    }
}
