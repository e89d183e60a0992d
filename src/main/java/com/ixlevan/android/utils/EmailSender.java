/*
 * Builds an ACTION_SEND intent from recipients, subject, body and an optional file path, and wraps
 * it in a chooser. It reports whether any app took it.
 */
package com.ixlevan.android.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.lorsatec.android.logging.MktLog;

import java.io.File;

/**
 * Hands an e-mail, with an optional attached file, to the device's mail app.
 */
public class EmailSender {
    private final Context mContext;

    public EmailSender(Context context) {
        mContext = context;
    }

    /**
     * Returns false when no app on the device can send it.
     */
    public boolean sendEmail(String[] to, String subject, String body, String attachmentPath) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // A plain mail is typed message/rfc822; with a file attached, the type is
        // application/octet-stream.
        intent.setType(TextUtils.isEmpty(attachmentPath) ? "message/rfc822" : "application/octet-stream");
        if (to != null) {
            // Without recipients, the mail app asks for them.
            intent.putExtra(Intent.EXTRA_EMAIL, to);
        }
        // A null subject or body is sent as an empty string.
        intent.putExtra(Intent.EXTRA_SUBJECT, subject == null ? "" : subject);
        intent.putExtra(Intent.EXTRA_TEXT, body == null ? "" : body);
        if (!TextUtils.isEmpty(attachmentPath)) {
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(attachmentPath)));
            // Lets the receiving app read the attached file through the URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        // A chooser with no title, so the user picks the app each time.
        Intent chooser = Intent.createChooser(intent, null);
        // Starting from a context that is not an Activity needs a new task.
        if (!(mContext instanceof android.app.Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            mContext.startActivity(chooser);
            return true;
        } catch (ActivityNotFoundException e) {
            MktLog.w("[RC]EmailSender", "no e-mail app: " + e);
            return false;
        }
    }
}
