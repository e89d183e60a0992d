/*
 * Shows a pick-list dialog of the current mailbox's conference dial-in numbers. Each row shows a
 * location label, a locally formatted number and a radio button that is checked for the default
 * number. The constructor looks up the conference record and builds the dialog only when it finds
 * one, so show and both setters do nothing when no record was found. Callers create the object,
 * may set cancel-on-touch-outside and a dismiss listener, call show, and later read the tapped
 * number and row index through the getters. Location labels can be swapped for localized text
 * through the caller-supplied map.
 */
package com.ixlevan.android.conference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.restapi.conference.ConferencePhoneNumbers;
import com.lorsatec.android.restapi.conference.ConferenceRecord;
import com.lorsatec.android.restapi.conference.RestConference;
import com.ixlevan.android.contacts.RcAlertDialog;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.phoneparser.impl.PhoneNumberParserImpl;
import com.ixlevan.android.utils.PhoneUtils;
import com.ringcentralapp.android.R;

import java.util.ArrayList;
import java.util.HashMap;

public class ConferencePhoneNumbersDialog implements DialogInterface.OnClickListener,
        DialogInterface.OnDismissListener {
    private static String TAG = "[RC]ConferencePhoneNumbersDialog";
    private FccPhoneNumberListAdapter mFccPhoneNumberAdapter;
    private Context mContext;
    /**
     * Maps a composed location label, such as "Boston, MA", to a string resource id that is shown
     * in its place. The constructor replaces this empty map with its argument.
     */
    private HashMap<String, Integer> mLocationMap = new HashMap<String, Integer>();
    /**
     * Last number and row tapped. They stay null and 0 until the user taps a row other than the
     * first.
     */
    private String mChooseNumber;
    private int mSelectItem;
    private AlertDialog mDialog;
    private ConferenceRecord mRecord;

    public ConferencePhoneNumbersDialog(Context context, HashMap<String, Integer> locationMap) {
        mContext = context;
        mLocationMap = locationMap;
        // A null result leaves both mDialog and the adapter null, and show and the setters check
        // for that.
        mRecord = RestConference.getConferenceByMailboxId(context,
                CurrentUserSettings.getSettings(context).getCurrentMailboxId(), false);
        if (mRecord == null) {
            MktLog.w(TAG, "in ConferencePhoneNumbersDialog mRecord = null");
        } else {
            mFccPhoneNumberAdapter = new FccPhoneNumberListAdapter(
                    mRecord.mConferencePhoneNumbersList);
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View titleView = inflater.inflate(R.layout.fcc_select_default_number_dialog_tilte, null);
            TextView title = (TextView)titleView.findViewById(R.id.title);
            title.setText(R.string.select_default_dial_in_number_dialog_title);
            // Passing this as the click listener sends each row tap to onClick, with the row
            // position as which.
            AlertDialog.Builder builder = RcAlertDialog.getBuilder(mContext)
                    .setAdapter(mFccPhoneNumberAdapter, this).setCustomTitle(titleView);
            mDialog = builder.create();

            // Selector styling is optional: any failure is logged and the dialog is still shown
            // without it.
            try {
                ListView listView = mDialog.getListView();
                listView.setSelector(R.drawable.bg_list_item_selector);
            } catch (Throwable e) {
                MktLog.w(TAG, "setListView failed:", e);
            }
        }
    }

    /**
     * Returns "" for null or empty input. Otherwise it returns the localCanonical form of the
     * parsed number.
     */
    private String getFormatNumber(String number) {
        String formart;
        if (TextUtils.isEmpty(number)) {
            formart = "";
        } else {
            // The shared parser is cast to its concrete class so that localCanonical can be read
            // from the parse result.
            PhoneNumberParserImpl parser = (PhoneNumberParserImpl) PhoneUtils.getParser();
            formart = parser.parse(number).localCanonical;
        }
        return formart;
    }

    /**
     * View holder stored as each row's tag, so recycled rows skip the findViewById lookups.
     */
    private static final class FCCItemCache {
        public TextView location;
        public TextView phone_number;
        public RadioButton checkButton;
    }

    public void setCanceledOnTouchOutSide() {
        if (mDialog != null) {
            mDialog.setCanceledOnTouchOutside(true);
        }
    }

    public void setOnDismiss(DialogInterface.OnDismissListener onDismissListener) {
        if (mDialog != null) {
            mDialog.setOnDismissListener(onDismissListener);
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Row 0 is skipped, so tapping the first number keeps the previous choice, which is null
        // and 0 if nothing was tapped before.
        if (which != 0) {
            ConferencePhoneNumbers conferencePhoneNumbers = (ConferencePhoneNumbers) mFccPhoneNumberAdapter
                    .getItem(which);
            String chooseNumber = conferencePhoneNumbers.phoneNumber;
            mChooseNumber = chooseNumber;
            mSelectItem = which;
        }
    }

    /**
     * Returns 0 both when nothing was chosen and as the default, so check getChooseNumber for null
     * to tell the two apart.
     */
    public int getSelectItemIndex() {
        return mSelectItem;
    }

    public String getChooseNumber() {
        return mChooseNumber;
    }

    private class FccPhoneNumberListAdapter extends BaseAdapter {
        ArrayList<ConferencePhoneNumbers> mConferencePhoneNumbersList;

        FccPhoneNumberListAdapter(ArrayList<ConferencePhoneNumbers> list) {
            mConferencePhoneNumbersList = list;
        }

        @Override
        public int getCount() {
            return mConferencePhoneNumbersList.size();
        }

        @Override
        public Object getItem(int position) {
            return mConferencePhoneNumbersList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            if (convertView == null) {
                view = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.simple_list_item_single_choice, null);
                FCCItemCache itemCache = new FCCItemCache();
                itemCache.location = (TextView) view.findViewById(android.R.id.text2);
                itemCache.phone_number = (TextView) view.findViewById(android.R.id.text1);
                itemCache.checkButton = (RadioButton) view.findViewById(R.id.btnSelect);
                view.setTag(itemCache);
            } else {
                view = convertView;
            }
            FCCItemCache holder = (FCCItemCache) view.getTag();
            ConferencePhoneNumbers conferencePhoneNumbers = mConferencePhoneNumbersList.get(position);
            // Builds the label from location and stateInfo. Both present gives "Boston, MA", only
            // one present gives that value alone, and neither gives "". The result is then matched
            // against mLocationMap.
            String location = "";
            boolean isShowDot = true;
            if (TextUtils.isEmpty(conferencePhoneNumbers.location)
                    || TextUtils.isEmpty(conferencePhoneNumbers.stateInfo)) {
                isShowDot = false;
            }
            if (!TextUtils.isEmpty(conferencePhoneNumbers.location)) {
                location += conferencePhoneNumbers.location;
                if (isShowDot) {
                    location += ", ";
                }
            }
            if (!TextUtils.isEmpty(conferencePhoneNumbers.stateInfo)) {
                location += conferencePhoneNumbers.stateInfo;
            }

            // Only an exact match on the composed label is replaced with the mapped string
            // resource.
            if (mLocationMap.containsKey(location)) {
                location = mContext.getString(mLocationMap.get(location));
            }
            holder.location.setText(location);
            holder.phone_number.setText(getFormatNumber(conferencePhoneNumbers.phoneNumber));
            // The radio button shows the record's default flag, not the row last tapped.
            holder.checkButton.setChecked(conferencePhoneNumbers.isDefault);
            return view;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }
    
    public void show(){
        if (mDialog != null) {
            mDialog.show();
        }
    }
}
