/*
 * Shows the detail of one event and lets the user call, text, e-mail or favorite its other party.
 * onCreate reads the intent, picks an EventDetailBase through createDetail, wires the header and
 * buttons, and then calls bind. bind builds an EventDetailContactInfo, either from the detail or
 * from the device contacts for a personal favorite, and draws the name, blocked label, favorite
 * button and field rows from it. The bound info is kept in mContactInfo, which callContact,
 * textContact and addPersonalFavorite read, so they do nothing until a bind has succeeded. bind
 * runs again whenever the detail reports a change or a favorite is added.
 */
package com.ixlevan.android.eventdetail;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorsatec.android.activity.SwipeBackActivity;
import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.restapi.blockednumber.RestBlockedNumbers;
import com.ixlevan.android.contacts.Cont;
import com.ixlevan.android.contacts.ContactPhoneNumber;
import com.ixlevan.android.contacts.ContactUtils;
import com.ixlevan.android.contacts.CreateNewMessageAgent;
import com.ixlevan.android.contacts.GetLocalContactData;
import com.ixlevan.android.contacts.PersonalFavorites;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.messages.DidNumberDialogForEventDetail;
import com.ixlevan.android.ringout.RingOutAgent;
import com.ixlevan.android.utils.EmailSender;
import com.ixlevan.android.utils.ui.widget.HeaderViewBase;
import com.ringcentralapp.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The detail screen of an event: a message (type 1), a call-log record (type 2), an outbox
 * recipient (type 3) or a favorite (type 6, a company extension or a personal contact). It shows
 * who the other party is, the event's own rows (time, location, between whom, blocked state), and
 * the party's numbers and addresses, each with call and text; the favorite button adds the party
 * to the personal favorites.
 */
public class CommonEventDetailActivity extends SwipeBackActivity implements HeaderViewBase.HeaderButtons,
        EventDetailBase.OnContactChangedListener {

    private static final String TAG = "[RC]CommonEventDetail";

    /**
     * Intent extra keys. The type extra picks the detail source in createDetail; when it is absent
     * it reads as 0 and falls to the default branch.
     */
    static final String EXTRA_TYPE = "com.ringcentralapp.android.intent.extra.EVENT_DETAIL_TYPE";
    /**
     * createDetail only tests whether this extra is present; it never reads its value.
     */
    static final String EXTRA_COMPANY_FROM = "com.ringcentralapp.android.intent.extra.EVENT_DETAIL_COMPANY_TYPE_FROM";
    static final String EXTRA_CONTACT_ID = "com.ringcentralapp.android.intent.extra.EXTRA_CONTACT_ID";
    /**
     * Read into mSendTextFrom and handed to every message-creating call as the origin of a sent
     * text.
     */
    static final String EXTRA_FLURRY_FROM = "com.ringcentralapp.android.intent.extra.event_detail_flurry_event_name";

    /**
     * The intent's type, kept so it can be passed to ContactUtils.initCompanyField for company
     * parties.
     */
    private int mEventDetailType;
    /**
     * Null when the intent names a personal favorite; then bind reads the contact from the device,
     * and every detail callback is skipped.
     */
    private EventDetailBase mDetail;
    /**
     * The info from the last successful bind. It stays null before the first bind and after a bind
     * that found nothing, which disables the call, text and favorite actions.
     */
    private EventDetailUtils.EventDetailContactInfo mContactInfo;
    private String mSendTextFrom;

    private HeaderViewBase mHeader;
    private TextView mTvDisplayName;
    private View mBetweenContainer;
    private ViewGroup mPhoneLayout;
    private ImageButton mFavoriteBtn;
    private LayoutInflater mInflater;
    private RingOutAgent mRingOutAgent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.event_detail);
        mInflater = LayoutInflater.from(this);
        // Created before bind because the field rows' call buttons capture it.
        mRingOutAgent = new RingOutAgent(this);

        mHeader = (HeaderViewBase) findViewById(R.id.event_detail_header);
        mHeader.setButtonsClickCallback(this);
        // The right header button starts hidden; the detail receives the header below and clicks
        // on it are forwarded to the detail.
        mHeader.setRightVisibility(View.GONE);
        mTvDisplayName = (TextView) findViewById(R.id.event_detail_name);
        mBetweenContainer = findViewById(R.id.event_detail_between);
        mPhoneLayout = (ViewGroup) findViewById(R.id.event_detail_phone_layout);
        mFavoriteBtn = (ImageButton) findViewById(R.id.event_detail_favorite);

        Intent intent = getIntent();
        mEventDetailType = intent.getIntExtra(EXTRA_TYPE, 0);
        mSendTextFrom = intent.getStringExtra(EXTRA_FLURRY_FROM);
        // If building the detail throws (the logged case is a record that no longer exists), the
        // screen closes. The return keeps bind and the click listeners from running on a
        // half-built screen.
        try {
            mDetail = createDetail(this, intent);
        } catch (Throwable t) {
            MktLog.e(TAG, "onCreate(): the event no longer exists: " + t.getMessage());
            finish();
            return;
        }
        // No detail means a personal favorite, which has no between-information block to fill.
        if (mDetail != null) {
            // The listener is set before bind so that later changes reported by the detail reach
            // bind again.
            mDetail.setOnContactChangedListener(this);
            mDetail.setHeaderViewBase(mHeader);
            mDetail.getDetailBetweenView(mBetweenContainer);
        } else {
            mBetweenContainer.setVisibility(View.GONE);
        }
        findViewById(R.id.event_detail_call).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callContact();
            }
        });
        findViewById(R.id.event_detail_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                textContact();
            }
        });
        mFavoriteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addPersonalFavorite();
            }
        });
        // Runs last so the views, the listeners and mDetail are all in place before the first
        // draw.
        bind();
    }

    /**
     * The source of the event that the intent names; null for a personal contact, which the
     * screen binds itself.
     */
    static EventDetailBase createDetail(CommonEventDetailActivity activity, Intent intent) {
        int type = intent.getIntExtra(EXTRA_TYPE, 0);
        boolean company = intent.hasExtra(EXTRA_COMPANY_FROM);
        // Examples traced through the switch: type 2 gives CallLogEventDetail; type 1 with a data
        // URI and no company extra gives MessageEventDetail; type 1 with the company extra gives
        // ViewCompanyContact; type 0 with only a data URI gives ViewCompanyContact; type 0 with
        // neither gives null.
        switch (type) {
            case 2:
                return new CallLogEventDetail(activity, intent);
            case 3:
                return new OutboxEventDetail(activity, intent);
            case 1:
                if (!company && intent.getData() != null) {
                    return new MessageEventDetail(activity, intent);
                }
                return new ViewCompanyContact(activity, intent);
            default:
                if (company || intent.getData() != null) {
                    return new ViewCompanyContact(activity, intent);
                }
                return null;
        }
    }

    /** Binds the party of the event and draws the screen from it. */
    void bind() {
        // A null info, meaning the detail judged the record invalid or the personal id could not
        // be resolved, leaves the screen and mContactInfo as they were.
        EventDetailUtils.EventDetailContactInfo info =
                mDetail != null ? mDetail.bindContactInfo() : bindPersonalFavorite(getIntent());
        if (info == null) {
            return;
        }
        // A known non-company party without a field list has its numbers and addresses read from
        // the device. personalContact does not set phoneID or lookupKey, so they are copied from
        // the record's info.
        if (mDetail != null && info.contactFields == null && info.contactID > 0
                && mDetail.isKnownContact() && !mDetail.isCompanyContact()) {
            // A call-log or message record bound to a personal contact carries only its ids.
            EventDetailUtils.EventDetailContactInfo personal =
                    personalContact(info.contactID, info.displayName, info.phoneNumber);
            personal.phoneID = info.phoneID;
            personal.lookupKey = info.lookupKey;
            info = personal;
        }
        mContactInfo = info;
        // With no name, the name line shows the event's number in local format instead.
        mTvDisplayName.setText(TextUtils.isEmpty(info.displayName)
                ? new ContactPhoneNumber(info.phoneNumber).getLocalCanonical() : info.displayName);
        if (mDetail != null) {
            mDetail.updateDetailHeader();
            // For an unknown party the detail gets the name view after it has been filled, so it
            // can replace the text.
            if (!mDetail.isKnownContact()) {
                mDetail.setNameAfterUpdate(mTvDisplayName);
            }
            // The blocked label is only updated for detail sources; a personal favorite has none.
            showBlockedState(info.phoneNumber);
        }
        // A party counts as a company contact only when both the sections and the extension cursor
        // are bound.
        boolean company = info.sections != null && info.extCursor != null;
        // Company contacts get their favorite toggle from ContactUtils.initCompanyField; personal
        // contacts use addPersonalFavorite; an unknown party has none.
        mFavoriteBtn.setVisibility(company || info.isPersonal ? View.VISIBLE : View.GONE);
        if (company) {
            ContactUtils.initCompanyField(this, info, mTvDisplayName, mPhoneLayout, mInflater, mRingOutAgent,
                    true, mEventDetailType, mFavoriteBtn, mSendTextFrom);
        } else {
            showFields(info);
        }
    }

    private void showBlockedState(String number) {
        TextView label = mDetail.getBlockStateLabel();
        // A missing label or an empty number leaves the label untouched, so it keeps whatever
        // visibility it had before.
        if (label == null || TextUtils.isEmpty(number)) {
            return;
        }
        // Blocked numbers are kept per mailbox. Any non-null REST id for this number in the
        // current mailbox means it is blocked.
        long mailboxId = CurrentUserSettings.getSettings(this).getCurrentMailboxId();
        if (RestBlockedNumbers.getRestIdOfBlockedNumber(this, mailboxId, number) != null) {
            label.setText(R.string.blocked_number_label_text);
            label.setVisibility(View.VISIBLE);
        } else {
            label.setVisibility(View.GONE);
        }
    }

    /** One row a number or address of the party; an unknown party gets the event's number. */
    private void showFields(EventDetailUtils.EventDetailContactInfo info) {
        // bind can run many times, so the old rows are cleared first; otherwise rows would pile up
        // on every rebind.
        mPhoneLayout.removeAllViews();
        List<EventDetailUtils.ContactField> fields = info.contactFields;
        // With no field list (an unknown party), one bold phone row is made from the event's
        // number. If that number is also empty, no rows are made and the layout is hidden at the
        // end.
        if (fields == null) {
            fields = new ArrayList<EventDetailUtils.ContactField>();
            if (!TextUtils.isEmpty(info.phoneNumber)) {
                EventDetailUtils.ContactField field = new EventDetailUtils.ContactField();
                field.fieldOriginalValue = info.phoneNumber;
                field.fieldDisplayValue = new ContactPhoneNumber(info.phoneNumber).getLocalCanonical();
                field.fieldTag = "";
                // fieldType 1 rows get call and text buttons; fieldType 2 rows (addresses) get
                // neither, and tapping the row sends an e-mail instead.
                field.fieldType = 1;
                field.isBold = true;
                fields.add(field);
            }
        }
        for (final EventDetailUtils.ContactField field : fields) {
            View row = mInflater.inflate(R.layout.view_personal_contact_phone_item, mPhoneLayout, false);
            ((TextView) row.findViewById(R.id.type)).setText(field.fieldTag);
            TextView value = (TextView) row.findViewById(R.id.value);
            value.setText(field.fieldDisplayValue);
            value.setTypeface(null, field.isBold ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);
            ImageView fav = (ImageView) row.findViewById(R.id.fav_phonenumber);
            fav.setVisibility(field.addedToFavorite ? View.VISIBLE : View.GONE);
            View call = row.findViewById(R.id.btn_call);
            View text = row.findViewById(R.id.btn_send_message);
            if (field.fieldType == 2) {
                call.setVisibility(View.GONE);
                text.setVisibility(View.GONE);
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new EmailSender(CommonEventDetailActivity.this)
                                .sendEmail(new String[] {field.fieldOriginalValue}, "", "", null);
                    }
                });
            } else {
                call.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The name is read through displayName() at click time, so a rebind that
                        // changed the name is used.
                        mRingOutAgent.call(field.fieldOriginalValue, displayName());
                    }
                });
                text.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new CreateNewMessageAgent(CommonEventDetailActivity.this)
                                .createNewMessage(field.fieldOriginalValue, displayName(), mSendTextFrom);
                    }
                });
            }
            mPhoneLayout.addView(row);
        }
        // An empty field list hides the whole block instead of showing an empty frame.
        mPhoneLayout.setVisibility(fields.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private String displayName() {
        return mContactInfo == null ? null : mContactInfo.displayName;
    }

    /**
     * A personal contact opened from the favorites: its numbers and addresses, with the favorite
     * number in bold.
     */
    EventDetailUtils.EventDetailContactInfo bindPersonalFavorite(Intent intent) {
        // parseLong turns a missing or non-numeric id into -1, so such intents return null at the
        // check below.
        long contactId = parseLong(intent.getStringExtra("personal_id"));
        // The id in the intent may be a raw contact id; it is first turned into its contact id,
        // and a failed lookup is then caught by the check below.
        if (intent.getBooleanExtra("is_raw_content_id", false)) {
            contactId = GetLocalContactData.getContactIdOfRawContact(this, contactId);
        }
        if (contactId <= 0) {
            return null;
        }
        return personalContact(contactId, intent.getStringExtra("display_name"),
                intent.getStringExtra("com.ringcentralapp.android.intent.extra.FAVORITE_PHONE_NUMBER"));
    }

    /** The numbers and addresses of a personal contact, the given number in bold. */
    EventDetailUtils.EventDetailContactInfo personalContact(long contactId, String displayName, String number) {
        // The given number and each stored number are compared in raw form, so the matching row is
        // bold however either was formatted. A null number gives a null target, which equals()
        // never matches, so no row is bold.
        String target = number == null ? null : new ContactPhoneNumber(number).getNumRaw();
        EventDetailUtils.EventDetailContactInfo info = new EventDetailUtils.EventDetailContactInfo();
        info.displayName = displayName;
        info.phoneNumber = number;
        info.contactID = contactId;
        info.isPersonal = true;
        info.contactFields = new ArrayList<EventDetailUtils.ContactField>();
        for (GetLocalContactData.PhoneData data : GetLocalContactData.getPhoneData(this, contactId, false)) {
            EventDetailUtils.ContactField field = new EventDetailUtils.ContactField();
            field.fieldTag = data.type;
            field.fieldOriginalValue = data.num.cpn.getNumRaw();
            field.fieldDisplayValue = data.num.cpn.getLocalCanonical();
            field.fieldType = 1;
            field.phoneID = data.num.id;
            field.canAddToFavorite = true;
            // The favorite mark is looked up per phone id, so only the numbers that are themselves
            // favorites show the star.
            field.addedToFavorite = PersonalFavorites.isFavorite(data.num.id, this);
            field.isBold = field.fieldOriginalValue.equals(target);
            info.contactFields.add(field);
        }
        // Addresses follow the phone rows. Empty addresses are skipped, and phoneID -1 marks a row
        // that is not a phone.
        for (Cont.Acts.EmailContact email : Cont.acts().getEmailAddresses(this, contactId)) {
            if (!TextUtils.isEmpty(email.emailAddress)) {
                EventDetailUtils.ContactField field = new EventDetailUtils.ContactField();
                field.fieldTag = email.emailTag;
                field.fieldOriginalValue = email.emailAddress;
                field.fieldDisplayValue = email.emailAddress;
                field.fieldType = 2;
                field.phoneID = -1;
                info.contactFields.add(field);
            }
        }
        return info;
    }

    /**
     * Examples: " 42 " gives 42; "abc" and null both give -1, which callers treat as no contact.
     */
    private static long parseLong(String value) {
        try {
            return value == null ? -1 : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** The party's phone numbers, for the pickers of the call and text buttons. */
    private ArrayList<GetLocalContactData.PhoneData> personalNumbers() {
        ArrayList<GetLocalContactData.PhoneData> list = new ArrayList<GetLocalContactData.PhoneData>();
        // For any party that is not a personal contact, or has no valid id, the list is empty, so
        // callers fall back to the event's own number.
        if (mContactInfo != null && mContactInfo.isPersonal && mContactInfo.contactID > 0) {
            list = GetLocalContactData.getPhoneData(this, mContactInfo.contactID, false);
        }
        return list;
    }

    void callContact() {
        if (mContactInfo == null) {
            return;
        }
        // A non-empty extension cursor means a company party, whose numbers come in a picker built
        // from that cursor; moveToFirst also rewinds the cursor before the dialog reads it.
        if (mContactInfo.extCursor != null && mContactInfo.extCursor.moveToFirst()) {
            new DidNumberDialogForEventDetail(this, mContactInfo.extCursor, false, false, true).show();
            return;
        }
        ArrayList<GetLocalContactData.PhoneData> numbers = personalNumbers();
        // Only more than one stored number brings up a picker. With zero or one stored number, the
        // event's own number is called; if that is empty, nothing happens.
        if (numbers.size() > 1) {
            new DidNumberDialogForEventDetail(this, numbers, mContactInfo.displayName, false, false, true, null).show();
        } else if (!TextUtils.isEmpty(mContactInfo.phoneNumber)) {
            mRingOutAgent.call(mContactInfo.phoneNumber, mContactInfo.displayName);
        }
    }

    void textContact() {
        if (mContactInfo == null) {
            return;
        }
        // Follows the same order as callContact; the dialogs differ only in their last boolean and
        // in carrying mSendTextFrom.
        if (mContactInfo.extCursor != null && mContactInfo.extCursor.moveToFirst()) {
            new DidNumberDialogForEventDetail(this, mContactInfo.extCursor, false, false, false).show();
            return;
        }
        ArrayList<GetLocalContactData.PhoneData> numbers = personalNumbers();
        if (numbers.size() > 1) {
            new DidNumberDialogForEventDetail(this, numbers, mContactInfo.displayName, false, false, false,
                    mSendTextFrom).show();
        } else if (!TextUtils.isEmpty(mContactInfo.phoneNumber)) {
            new CreateNewMessageAgent(this).createNewMessage(mContactInfo.phoneNumber, mContactInfo.displayName,
                    mSendTextFrom);
        }
    }

    /** Adds a number of the personal contact to the favorites; several candidates get a picker. */
    void addPersonalFavorite() {
        if (mContactInfo == null || !mContactInfo.isPersonal) {
            return;
        }
        // The candidates are read with the last argument true, unlike personalNumbers. No
        // candidates does nothing, one is added at once, and several open a picker whose chosen
        // index maps back into this list.
        final ArrayList<GetLocalContactData.PhoneData> candidates =
                GetLocalContactData.getPhoneData(this, mContactInfo.contactID, true);
        if (candidates.isEmpty()) {
            return;
        }
        if (candidates.size() == 1) {
            addFavorite(candidates.get(0).num);
            return;
        }
        new AddPersonFavDialog(this, candidates, mContactInfo.displayName,
                new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface dialog, int which) {
                        addFavorite(candidates.get(which).num);
                    }
                }).show();
    }

    private void addFavorite(Cont.Acts.TaggedContactPhoneNumber number) {
        Cont.acts().addTabletPersonalFavorites(number.id, number.cpn.getOriginalNumber(),
                number.cpn.getNumRaw(), this);
        // Rebinding redraws the rows so the new favorite's star appears.
        bind();
    }

    @Override
    public void onContactInfoChanged() {
        // Skips a rebind that arrives while the screen is closing, when the views are no longer
        // needed.
        if (!isFinishing()) {
            bind();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mDetail != null) {
            mDetail.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mDetail != null) {
            mDetail.onDestroy();
        }
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mDetail != null) {
            mDetail.orientationChanged();
        }
    }

    @Override
    public void onLeftButtonClicked() {
        finish();
    }

    @Override
    public void onRightButtonClicked() {
        if (mDetail != null) {
            mDetail.onRightButtonClicked();
        }
    }

    @Override
    public void onMenuButtonClicked() {
    }
}
