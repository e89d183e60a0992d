/*
 * Shows the recipients of one fax outbox record and opens the shared event detail screen for one
 * of them. onCreate reads the outbox id extra and queries its recipient rows through FaxOutDAO. If
 * there are no rows the activity just finishes; with exactly one row it opens that recipient's
 * detail at once and finishes; with more it shows a list whose rows open their own detail from an
 * arrow icon. The activity owns the cursor: the list adapter reads it and onDestroy closes it.
 * Each resume re-syncs the outbox's recipient contact bindings through OutboxSync.
 */
package com.ixlevan.android.faxout;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.lorsatec.android.activity.SwipeBackActivity;
import com.ixlevan.android.eventdetail.CommonEventDetailActivity;
import com.ixlevan.android.logs.ActivityDismissLog;
import com.ixlevan.android.utils.ui.widget.HeaderViewBase;
import com.ringcentralapp.android.R;

public class OutBoxViewRecipientsActivity extends SwipeBackActivity implements HeaderViewBase.HeaderButtons {

    private ListView mListView = null;

    private String mOutboxID = null;
    /**
     * Recipient rows of this outbox. Column 0 is the row id that is passed on as the phone id, and
     * column 4 is the shown name. The field stays null when onCreate exits early, which onDestroy
     * allows for.
     */
    private Cursor mCursor = null;
    private OutBoxRecipientsAdapter mAdapter = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // Without the outbox id there is nothing to query, so the activity finishes before any
        // cursor is opened.
        if (intent == null || !intent.hasExtra("com.ringcentralapp.android.intent.extra.FAX_OUT_OUTBOX_ID")) {
            finish();
            return;
        }

        mOutboxID = intent.getStringExtra("com.ringcentralapp.android.intent.extra.FAX_OUT_OUTBOX_ID");

        mCursor = FaxOutDAO.getFaxOutToPhoneCursor(this, mOutboxID);

        // The row count picks the path: 0 finishes, 1 skips the list, and 2 or more build it.
        if (mCursor == null || mCursor.getCount() == 0) {
            finish();
        } else if (mCursor.getCount() == 1) {

            // A new cursor is positioned before the first row, so it must be moved before
            // getInt(0) can read it.
            mCursor.moveToFirst();
            int toPhoneIndex = mCursor.getInt(0);
            openEventDetail(toPhoneIndex, false);

            // Finishing right after startActivity takes this activity off the back stack, so going
            // back from the detail screen skips it.
            finish();
        } else {

            // buildLayout must run before setAdapter because it is what assigns mListView.
            buildLayout();

            mAdapter = new OutBoxRecipientsAdapter();
            mListView.setAdapter(mAdapter);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including a return from the detail screen, so recipient names and
        // contact links are written back to the provider again.
        OutboxSync.syncSingleOutboxRecord(this, this.mOutboxID);
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    @Override
    public void onDestroy() {
        // The cursor can be null after an early finish, and closing it twice is avoided by the
        // isClosed check.
        if (mCursor != null && !mCursor.isClosed()) {
            mCursor.close();
        }

        super.onDestroy();
    }

    @Override
    public void onRightButtonClicked() {
    }

    @Override
    public void onLeftButtonClicked() {
        // Records BACK for the header button, while onBackPressed records HARDWARE_BACK, so the
        // two ways of leaving stay distinct.
        addFinishFlurryEvent(ActivityDismissLog.ActionType.BACK);
        finish();
    }

    @Override
    public void onBackPressed() {
        addFinishFlurryEvent(ActivityDismissLog.ActionType.HARDWARE_BACK);
        super.onBackPressed();
    }

    /**
     * The header callbacks (left, right, menu) arrive on this activity because it registers itself
     * here.
     */
    private void buildLayout() {
        setContentView(R.layout.outbox_view_recipients);

        HeaderViewBase header = (HeaderViewBase) findViewById(R.id.header);
        header.setButtonsClickCallback(this);

        mListView = (ListView) findViewById(R.id.listView);
    }

    /**
     * The intent carries the outbox id, the recipient row id, whether the outbox has several
     * recipients, an analytics event name, detail type 3 and a colour flag.
     */
    private void openEventDetail(int toPhoneIndex, boolean multipleRecipients) {
        Intent intent = null;

        intent = new Intent(this, CommonEventDetailActivity.class);

        intent.putExtra("com.ringcentralapp.android.intent.extra.FAX_OUT_OUTBOX_ID", mOutboxID);
        intent.putExtra("com.ringcentralapp.android.intent.extra.OUT_OUTBOX_PHONE_ID", toPhoneIndex);

        intent.putExtra("com.ringcentralapp.android.intent.extra.OUT_OUTBOX_MULTIPLE_RECIPIENTS", multipleRecipients);
        // set flurry event
        intent.putExtra("com.ringcentralapp.android.intent.extra.event_detail_flurry_event_name",
                "Documents -> Outbox -> Right Arrow Icon");

        intent.putExtra("com.ringcentralapp.android.intent.extra.EVENT_DETAIL_TYPE", 3);

        intent.putExtra("com.ringcentralapp.android.intent.extra.EXTRA_COMPANY_CONTACT_NEED_LIGHT_BLUE", true);

        startActivity(intent);
    }

    @Override
    public void onMenuButtonClicked() {
    }

    /**
     * A list adapter backed by the activity's cursor. newView caches the row's child views, and
     * bindView fills in the name and wires the icon for the row's current record.
     */
    protected class OutBoxRecipientsAdapter extends ResourceCursorAdapter {

        public OutBoxRecipientsAdapter() {
            super(OutBoxViewRecipientsActivity.this, R.layout.outbox_recipient_item, OutBoxViewRecipientsActivity.this.mCursor);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View view = super.newView(context, cursor, parent);

            // The holder saved in the view's tag lets recycled rows skip findViewById on each
            // bind.
            ViewHolder cache = new ViewHolder();
            cache.nameView = (TextView) view.findViewById(R.id.outbox_item_name);
            cache.detailItemIcon = (ImageView) view.findViewById(R.id.outbox_item_icon);

            view.setTag(cache);

            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            if (cursor == null) {
                return;
            }

            ViewHolder itemView = (ViewHolder) view.getTag();

            // column 4: display name
            String name = cursor.getString(4);
            itemView.nameView.setText(name);

            // column 0: primary key of the recipient record
            final int toPhoneIndex = cursor.getInt(0);
            // Each bind replaces the icon's listener, so a recycled row opens the recipient it now
            // shows and not the one it showed first.
            itemView.detailItemIcon.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // true tells the detail screen that this outbox has more than one recipient.
                    openEventDetail(toPhoneIndex, true);
                }
            });
        }

    }

    /**
     * Static, so it holds no reference to the activity.
     */
    static class ViewHolder {
        TextView nameView;
        ImageView detailItemIcon;
    }
}
