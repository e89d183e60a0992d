/*
 * Lets the user type a custom text reply to a VoIP call and send it while a countdown runs. On
 * each edit, doProccess underlines disallowed characters and enables the header's send button only
 * for non-blank text of at most 200 characters with none of them. Sending goes through the header
 * view, whose finish callback closes the activity, while a 10-second timer reports failure if the
 * activity is still open. A receiver updates the time prompt and handles call end, and back exits
 * return the typed text.
 */
package com.ixlevan.android.voip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsatec.android.activity.SwipeBackActivity;
import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.utils.RCDialogHelper;
import com.ixlevan.android.logs.ActivityDismissLog;
import com.ixlevan.android.statistics.FlurryTypes;
import com.ixlevan.android.utils.ui.ActivityUtils;
import com.ixlevan.android.utils.ui.TextFormatUtils;
import com.ixlevan.android.utils.ui.widget.HeaderViewBase;
import com.ringcentralapp.android.R;

import java.util.HashMap;

/**
 * Reply with message activity
 */
public class ReplyWithCustomMessageActivity extends SwipeBackActivity implements HeaderViewBase.HeaderButtons,
        HeaderViewBase.OnFinishSendListener {

    /**
     * True from the moment a send starts until it finishes or times out; while set, the back key
     * and the left button do nothing.
     */
    private boolean mSending = false;
    /**
     * Cleared by the send timeout so finishSending knows not to close the activity; finishSending
     * sets it back to true afterwards.
     */
    private boolean mIsSuccess = true;
    private HeaderViewBase headerViewBase;
    private EditText mCustom_edittext;
    private TextView mTimePromptView;
    private TextView left_word_num;
    private TextView other_char_hint;
    ColorStateList mRedColorStateList;
    ColorStateList mBlackColorStateList;

    /**
     * ASCII symbols that doProccess treats as disallowed in a reply.
     */
    private static final char[] specialChars = {'~', '@', '#', '$', '%', '^', '&', '*', '(', ')', '_', '+', '{', '}', '[', ']', '|', '<', '>', '/'};

    /**
     * Handles the two actions registered in onCreate; any action other than the time update is
     * treated as the call having ended.
     */
    private class ReplyReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.android.action.ACTION_TIME_CHANGED")) {
                MktLog.i("[RC]VoipReplyMessageActivity", "action:" + "com.android.action.ACTION_TIME_CHANGED");
                long leftTime = intent.getLongExtra("voip_reply_message_left_time", 0L);
                setPromptView(leftTime);
            } else {
                /**
                 * The call is be ended
                 */
                MktLog.i("[RC]VoipReplyMessageActivity", "action:" + "com.android.action.ACTION_CALL_BE_END" + "==isEnd:" + headerViewBase.isEndSending());
                // The first end-of-call notice during a send only stops the header's sending
                // state; once sending has ended, the activity closes with the time-out flag,
                // showing a toast only if the timer service still reports time left.
                if (!headerViewBase.isEndSending()) {
                    headerViewBase.endSendingMessage();
                } else {
                    if (VoipReplyMessageTimerService.getLeftTime() != 0) {
                        Toast.makeText(ReplyWithCustomMessageActivity.this, getString(R.string.voip_call_reply_be_ended_toast), Toast.LENGTH_LONG).show();
                    }

                    Intent data = new Intent();
                    data.putExtra("voip_reply_custom_message_time_out", true);
                    ReplyWithCustomMessageActivity.this.setResult(1001, data);
                    finish();
                }
            }
        }
    }

    ;

    private ReplyReceiver mReplyReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.call_reply_with_custom_message);

        mTimePromptView = (TextView) findViewById(R.id.reply_time_prompt);
        headerViewBase = (HeaderViewBase) findViewById(R.id.call_log_top_tilte);
        // The activity receives header button clicks and the send-finished callback, which drive
        // the send flow below.
        headerViewBase.setButtonsClickCallback(this);
        headerViewBase.setOnFinishSendListener(this);

        left_word_num = (TextView) findViewById(R.id.left_word_num);
        mCustom_edittext = (EditText) findViewById(R.id.custom_edittext);
        other_char_hint = (TextView) findViewById(R.id.other_char_hint);
        other_char_hint.setText(R.string.reply_custom_message_enter_invalid_word);
        mRedColorStateList = getResources().getColorStateList(R.color.voip_call_custom_message_edit_count);
        mBlackColorStateList = getResources().getColorStateList(R.color.voip_call_reply_prompt);

        mCustom_edittext.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Revalidates the whole text on every edit, including the setText of saved content
                // below, so restored text is checked too.
                doProccess(s);
            }

        });

        String savedContent = getIntent().getStringExtra("voip_reply_custom_message_saved_content");
        // With no saved content the watcher never runs, so the send button is disabled here
        // explicitly.
        if (!TextUtils.isEmpty(savedContent)) {
            mCustom_edittext.setText(savedContent);
            mCustom_edittext.setSelection(savedContent.length());
        } else {
            headerViewBase.setRightEnabledForVoipReplyMessage(false);
        }

        if (ActivityUtils.isTablet()) {
            findViewById(R.id.reply_time_promt_divider).setVisibility(View.GONE);
        }

        mReplyReceiver = new ReplyReceiver();
        IntentFilter intentFilter = new IntentFilter("com.android.action.ACTION_TIME_CHANGED");
        intentFilter.addAction("com.android.action.ACTION_CALL_BE_END");
        // Registered for the activity's whole life and unregistered in onDestroy, so prompt
        // updates and call-end notices arrive even while paused.
        registerReceiver(mReplyReceiver, intentFilter);
    }

    /**
     * Scans the text once, underlining each disallowed character, then sets the hint and send
     * button. For example, "a~b" underlines the tilde at index 1, shows the hint, disables send
     * and shows 197 left.
     */
    private void doProccess(Editable editable) {
        String s = editable.toString();
        int end = s.length();

        // Blank or whitespace-only text cannot be sent and shows no hint.
        if (s.trim().length() > 0) {
            char[] chars = s.toCharArray();
            int length = chars.length;
            boolean hasSpecialChar = false;

            for (int i = 0; i < length; i++) {
                char c = chars[i];

                if (isSpecialChar(c)) {
                    editable.setSpan(new UnderlineSpan(), i, i + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    hasSpecialChar = true;
                    continue;
                }

                // Index of the next char, used to check two-char sequences without reading past
                // the end.
                int parsed = i + 1;

                // Surrogate pair: mark code points in the range [0x1D000, 0x1F77F] (symbols and emoji)
                if (Character.isHighSurrogate(c) && parsed < length) {
                    int emotionRegion = Character.toCodePoint(c, chars[parsed]);
                    if (emotionRegion >= 0x1D000 && emotionRegion <= 0x1F77F) {
                        editable.setSpan(new UnderlineSpan(), i, i + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        // Skips the low surrogate; the loop's increment then moves past the whole
                        // pair.
                        i = parsed;
                        hasSpecialChar = true;
                        continue;
                    }
                }

                // Character followed by an enclosing KEYCAP
                if (parsed < length && chars[parsed] == 0x20E3) {
                    editable.setSpan(new UnderlineSpan(), i, i + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    i = parsed;
                    hasSpecialChar = true;
                    continue;
                }

                // Single chars in these fixed ranges and values are also disallowed; they are
                // checked only after the pair tests, so a matched pair is always underlined as a
                // whole.
                if ((c >= 0x2100 && c <= 0x27ff)
                        || (c >= 0x2B05 && c <= 0x2b07)
                        || (c >= 0x2934 && c <= 0x2935)
                        || (c >= 0x3297 && c <= 0x3299)
                        || c == 0xa9 || c == 0xae || c == 0x303d
                        || c == 0x3030 || c == 0x2b55 || c == 0x2b1c
                        || c == 0x2b1b || c == 0x2b50) {
                    editable.setSpan(new UnderlineSpan(), i, i + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    hasSpecialChar = true;
                }
            }

            if (hasSpecialChar) {
                other_char_hint.setVisibility(View.VISIBLE);
                headerViewBase.setRightEnabledForVoipReplyMessage(false);
            } else {
                other_char_hint.setVisibility(View.GONE);
                headerViewBase.setRightEnabledForVoipReplyMessage(true);
            }
        } else {
            headerViewBase.setRightEnabledForVoipReplyMessage(false);
            other_char_hint.setVisibility(View.GONE);
        }

        // The remaining count uses the full untrimmed length and goes negative past the limit,
        // e.g. 205 chars shows -5 in red. This runs after the special-char block, so an over-long
        // text stays disabled even when that block enabled send.
        left_word_num.setText(String.valueOf(200 - end));
        if (end > 200) {
            headerViewBase.setRightEnabledForVoipReplyMessage(false);
            left_word_num.setTextColor(mRedColorStateList);
        } else {
            left_word_num.setTextColor(mBlackColorStateList);
        }
    }

    final static boolean isSpecialChar(char c) {
        for (int i = 0; i < specialChars.length; i++) {
            if (c == specialChars[i])
                return true;
        }

        return false;
    }

    @Override
    public void onBackPressed() {
        // Ignored while a send is in progress; otherwise returns the current text with the back
        // flag under result code 1001 and logs a hardware-back dismissal.
        if (!mSending) {
            String customMessage = mCustom_edittext.getText().toString();
            Intent intent = new Intent();
            intent.putExtra("voip_reply_message_content", customMessage);
            intent.putExtra("voip_reply_custom_message_back", true);
            setResult(1001, intent);
            addFinishFlurryEvent(ActivityDismissLog.ActionType.HARDWARE_BACK);
            finish();
        }
    }

    @Override
    protected void onResume() {
        MktLog.i("[RC]VoipReplyMessageActivity", "onResume()");
        // Reads the remaining time directly from the timer service so the prompt is current when
        // the activity returns to the front, without waiting for the next broadcast.
        setPromptView(VoipReplyMessageTimerService.getLeftTime());
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        if (mReplyReceiver != null) {
            unregisterReceiver(mReplyReceiver);
            mReplyReceiver = null;
        }
        super.onDestroy();
    }

    private void setPromptView(long leftTime) {
        // Values above 1 use the seconds prompt; 1, 0 or a negative value use the other one. The
        // number is formatted into the prompt in the reply-time color.
        String prompt = getString(leftTime > 1 ? R.string.reply_with_custom_message_seconds_prompt : R.string.reply_with_custom_message_prompt);
        int color = getResources().getColor(R.color.voip_call_reply_time);
        CharSequence builder = TextFormatUtils.StringFormatWithColor(prompt, color, leftTime);
        mTimePromptView.setText(builder);
    }

    @Override
    public void onRightButtonClicked() {
        // Both header buttons are disabled before sending so the message cannot be sent twice or
        // the screen left mid-send.
        headerViewBase.setRightEnabledForVoipReplyMessage(false);
        headerViewBase.setLeftImageEnabled(false);
        headerViewBase.newSendingCustomMessage(this, mCustom_edittext.getText().toString());
        mSending = true;
        // Fires 10 seconds later whatever the outcome; only the isFinishing check stops it from
        // acting after a successful send has closed the activity. If still open, it marks failure,
        // re-enables both buttons, ends the sending state and shows the failure dialog.
        headerViewBase.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    MktLog.w("[RC]VoipReplyMessageActivity", "Reply custom message failed");
                    mIsSuccess = false;
                    mSending = false;
                    headerViewBase.setRightEnabledForVoipReplyMessage(true);
                    headerViewBase.setLeftImageEnabled(true);
                    headerViewBase.endSendingMessage();
                    RCDialogHelper.createReplyFailedDialog(ReplyWithCustomMessageActivity.this).show();
                }
            }
        }, 10 * 1000);
    }

    @Override
    public void onMenuButtonClicked() {
    }

    @Override
    public void onLeftButtonClicked() {
        // Same result as the hardware back key, but logged as a BACK dismissal.
        if (!mSending) {
            String customMessage = mCustom_edittext.getText().toString();
            Intent intent = new Intent();
            intent.putExtra("voip_reply_message_content", customMessage);
            intent.putExtra("voip_reply_custom_message_back", true);
            setResult(1001, intent);
            addFinishFlurryEvent(ActivityDismissLog.ActionType.BACK);
            finish();
        }
    }

    @Override
    public void onFinishSend() {
        finishSending();
    }

    /**
     * Runs when the header reports the send finished. Logs message length and remaining countdown
     * as an analytics event, then, unless the timeout already marked failure, broadcasts the
     * time-service action and closes; mIsSuccess is reset to true so a later retry starts clean.
     */
    private void finishSending() {
        headerViewBase.hideProgress();
        String messageContent = mCustom_edittext.getText().toString();

        HashMap<String, String> map = new HashMap<String, String>();
        map.put("Message Length", String.valueOf(messageContent.length()));
        map.put("CountDown", String.valueOf(VoipReplyMessageTimerService.getLeftTime()));
        FlurryTypes.onEventUseMap("Custom Message", map);

        mSending = false;
        if (mIsSuccess) {
            sendBroadcast(new Intent("com.android.action.ACTION_SOTO_TIME_SERVICE"));
            finish();
        }
        mIsSuccess = true;
    }

}
