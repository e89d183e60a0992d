/*
 * Sets the contract between the detail screen and each event source. The screen injects a change
 * listener and the header, then calls getDetailBetweenView once. On every bind it calls
 * bindContactInfo, then updateDetailHeader and, for unknown parties only, setNameAfterUpdate. It
 * also forwards pause, destroy, orientation and right-button events.
 */
package com.ixlevan.android.eventdetail;

import android.view.View;
import android.widget.TextView;

import com.ixlevan.android.utils.ui.widget.HeaderViewBase;

/**
 * One source of the event detail screen (CommonEventDetailActivity): a call-log record, a
 * message, an outbox recipient or a company contact. It binds the contact behind the event and
 * fills the header rows; the screen builds the rest from the bound contact info.
 */
public abstract class EventDetailBase {

    /**
     * Told when the data behind the event changed, so that the screen binds and draws again.
     */
    public interface OnContactChangedListener {
        void onContactInfoChanged();
    }

    /**
     * Both fields are set right after the subclass is constructed, so they are still null while
     * its constructor runs.
     */
    protected OnContactChangedListener mOnContactChangedListener;
    protected HeaderViewBase mHeaderView;

    public void setOnContactChangedListener(OnContactChangedListener listener) {
        mOnContactChangedListener = listener;
    }

    public void setHeaderViewBase(HeaderViewBase header) {
        mHeaderView = header;
    }

    /** The title bar's right button was pressed. */
    public void onRightButtonClicked() {
    }

    /**
     * Called on configuration changes; it does nothing unless a subclass overrides it.
     */
    public void orientationChanged() {
    }

    /**
     * When true, bind leaves the party as bound and never reloads it as a personal contact.
     */
    public abstract boolean isCompanyContact();

    /**
     * A known non-company party without fields is reloaded from the device contacts; an unknown
     * one gets setNameAfterUpdate after every bind.
     */
    public abstract boolean isKnownContact();

    public abstract void onPause();

    public abstract void onDestroy();

    /** Takes the views of the between-information block of the header. */
    public abstract void getDetailBetweenView(View container);

    /** The label that shows the blocked state of the number, or null where there is none. */
    public abstract TextView getBlockStateLabel();

    /** Binds the contact behind the event; null when the record is no longer valid. */
    public abstract EventDetailUtils.EventDetailContactInfo bindContactInfo();

    public abstract void updateDetailHeader();

    /**
     * Receives the name view after it already holds the bound name or, failing that, the formatted
     * number.
     */
    public abstract void setNameAfterUpdate(TextView displayName);
}
