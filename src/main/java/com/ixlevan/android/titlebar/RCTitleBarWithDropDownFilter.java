package com.ixlevan.android.titlebar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListPopupWindow;

import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.account.TextPermissionControl;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.provider.RCMProviderHelper;

import java.util.ArrayList;

/**
 * A main title bar whose title opens a drop-down of filters (all/missed calls, all/company
 * contacts, documents/drafts/outbox, all/text/voice/fax messages). Picking an entry makes it the
 * current filter, shows its title and tells the screen its filter index. Messages keep their
 * filter as a state too: 11 + index (11 all, 12 text, 13 voice, 14 fax).
 */
public class RCTitleBarWithDropDownFilter extends RCMainTitleBar {

    public static final int MESSAGE_STATE_ALL = 11;

    private final ArrayList<DropDownItem> mItems = new ArrayList<DropDownItem>();
    private DropDownMenuClicked mListener;
    private ListPopupWindow mPopup;
    private View mBanner;
    private int mCurrentIndex;
    private boolean mFilterEnabled = true;

    public RCTitleBarWithDropDownFilter(Context c, AttributeSet a) {
        super(c, a);
        mTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDropDownDialog();
            }
        });
    }

    public static boolean verifyTextVisibility() {
        return TextPermissionControl.getInstance().isAccountHasShowTextPermission(IxleVanApp.getContextRC());
    }

    public static boolean verifyVoiceVisibility() {
        Context ctx = IxleVanApp.getContextRC();
        return RCMProviderHelper.isVoicemailFeatureEnabled(ctx, CurrentUserSettings.getSettings(ctx).getCurrentMailboxId());
    }

    public static boolean verifyFaxVisibility() {
        Context ctx = IxleVanApp.getContextRC();
        return RCMProviderHelper.isFaxReceivingFeatureEnabled(ctx,
                CurrentUserSettings.getSettings(ctx).getCurrentMailboxId());
    }

    public boolean isTextVisible() {
        return verifyTextVisibility();
    }

    /** The message filter is pointless when two or more of text, voice and fax are off. */
    public boolean isNeedToHide() {
        int hidden = (verifyTextVisibility() ? 0 : 1) + (verifyVoiceVisibility() ? 0 : 1)
                + (verifyFaxVisibility() ? 0 : 1);
        return hidden >= 2;
    }

    public void setBanner(View banner) {
        mBanner = banner;
    }

    public void setOnDropDownMenuClick(DropDownMenuClicked listener) {
        mListener = listener;
    }

    public void setDropDownItemList(ArrayList<DropDownItem> items) {
        mItems.clear();
        mItems.addAll(items);
        showCurrentTitle();
    }

    /** Edit mode hides the drop-down (GONE) and normal mode brings it back (VISIBLE). */
    public void setTitleBarEditMode(int visibility) {
        mFilterEnabled = visibility == View.VISIBLE;
        if (!mFilterEnabled) {
            hideDropDownDialog();
        }
    }

    public boolean isDropDownShowing() {
        return mPopup != null && mPopup.isShowing();
    }

    public void showDropDownDialog() {
        if (!mFilterEnabled || !isEnabled() || mItems.isEmpty()) {
            return;
        }
        mPopup = new ListPopupWindow(getContext());
        mPopup.setAdapter(new ArrayAdapter<DropDownItem>(getContext(), android.R.layout.simple_list_item_1, mItems));
        mPopup.setAnchorView(mBanner != null && mBanner.isShown() ? mBanner : this);
        mPopup.setModal(true);
        mPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onItemPicked(position);
            }
        });
        mPopup.show();
    }

    /** The entry at list position {@code position} was picked. */
    public void onItemPicked(int position) {
        hideDropDownDialog();
        DropDownItem item = mItems.get(position);
        setCurrentIndex(item.index);
        if (mListener != null) {
            mListener.onDropDownMenuClicked(item.index);
        }
    }

    public void hideDropDownDialog() {
        if (mPopup != null) {
            mPopup.dismiss();
            mPopup = null;
        }
    }

    private void setCurrentIndex(int index) {
        mCurrentIndex = index;
        showCurrentTitle();
    }

    private void showCurrentTitle() {
        for (DropDownItem item : mItems) {
            if (item.index == mCurrentIndex) {
                mTitle.setText(item.title);
                return;
            }
        }
    }

    public int getCurrentIndex() {
        return mCurrentIndex;
    }

    public void initContactsFilterWithState(boolean all) {
        setCurrentIndex(all ? 0 : 1);
    }

    public void initFavoriteFilterWithState(boolean all) {
        setCurrentIndex(all ? 0 : 1);
    }

    public void initCallLogFilterWithState(boolean all) {
        setCurrentIndex(all ? 0 : 1);
    }

    public void initDocumentFilterWithState(int state) {
        setCurrentIndex(state);
    }

    public int getDocumentState() {
        return mCurrentIndex;
    }

    public void initMessageFilterWithIndex(int index) {
        setCurrentIndex(index);
    }

    public void initMessageFilterWithState(int state) {
        setCurrentIndex(state < MESSAGE_STATE_ALL ? 0 : state - MESSAGE_STATE_ALL);
    }

    public int getState() {
        return MESSAGE_STATE_ALL + mCurrentIndex;
    }
}
