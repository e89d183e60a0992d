package com.ixlevan.android.utils.ui.widget;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.KeyEvent;

import com.ringcentralapp.android.R;

/**
 * This class implements the importing wait dialog for this app.
 */
public class ImportingWaitingDialog extends ProgressDialog {
    private boolean mCancelledByUser;

    /**
     * Constructor.
     *
     * @param context The context that this Dialog must run in.
     */
    public ImportingWaitingDialog(Context context) {
        super(context, 3);
        mCancelledByUser = false;
        setMessage(context.getString(R.string.importing));
        setCancelable(true);
        setCanceledOnTouchOutside(false);
    }

    /**
     * The flag should be cleared before each reuse, or a cancel from an earlier run stays
     * reported.
     */
    public void prepare() {
        mCancelledByUser = false;
    }

    /**
     * Set mCancelledByUser to true if the back-key is pressed by user.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is recorded but not consumed, so the super call still cancels the dialog as
        // usual.
        synchronized (this) {
            if (keyCode == KeyEvent.KEYCODE_BACK)
                mCancelledByUser = true;

            // Consume the search key.
            if (keyCode == KeyEvent.KEYCODE_SEARCH)
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Check if this progress-bar has been cancelled by user via the back-key.
     */
    public boolean cancelledByUser() {
        return mCancelledByUser;
    }
}
