package com.lorsatec.android.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.ringcentralapp.android.R;

/**
 * Dialog showing a tip with a title, a text and an OK button, placed at the
 * top of the screen with a given vertical offset.
 */
public class RcTipDialog extends Dialog {

    private int mPos = 0;
    private String mTitle = "";
    private String mText = "";
    private android.view.View.OnClickListener mListener = null;

    public RcTipDialog(Context context, String title, String text, int pos,
            android.view.View.OnClickListener listener) {

        // The style fixes the dialog's appearance; pos is applied later, in onCreate.
        super(context, R.style.IxleVan_TipDialog);
        mTitle = title;
        mText = text;
        mListener = listener;
        mPos = pos;
    }

    /**
     * Fills in the title, the text and the OK button listener, then moves the
     * window to the requested vertical position.
     * 
     * @param savedInstanceState Reference to the instance state.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.rc_tip_dialog);

        TextView tv = (TextView)findViewById(R.id.tip_title);
        // Missing views or null values are skipped, leaving the layout's default text.
        if (null != tv && null != mTitle) {
            tv.setText(mTitle);
        }
        tv = (TextView)findViewById(R.id.tip_content);
        if (null != tv && null != mText) {
            tv.setText(mText);
        }

        Button btn = (Button)findViewById(R.id.btn_ok);
        // Without a listener the OK button does nothing.
        if (null != btn && null != mListener) {
            btn.setOnClickListener(mListener);
        }

        Window window = getWindow();
        // With TOP gravity, lp.y is an offset downward from the top of the screen in pixels, e.g.
        // 100 puts the dialog 100 pixels below the top.
        window.setGravity(Gravity.TOP);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.y = mPos;
        window.setAttributes(lp);
    }
}
