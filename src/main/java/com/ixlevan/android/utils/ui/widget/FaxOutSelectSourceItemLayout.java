/*
 * Inflates a source-item row with an icon, a name and an optional account line, taking the name
 * and icon from its XML attributes. The account line starts hidden and appears only after
 * setTypeAccount gets a non-null name.
 */
package com.ixlevan.android.utils.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorsatec.android.cloud.storage.CloudAccount;
import com.lorsatec.android.cloud.storage.CloudStorage;
import com.ringcentralapp.android.R;

public class FaxOutSelectSourceItemLayout extends LinearLayout  {

    private ImageView mItemTypeIcon;
    private TextView mItemTypeName;
    private TextView mItemTypeAccount;
    private String name;
    private Drawable typeIcon;
    public CloudStorage.Type mCloudStorageType;
    public CloudAccount mLikedCloudAccount;


    /**
     * Does not inflate the layout or run init, so setTypeAccount needs an instance built with the
     * attribute constructor.
     */
    public FaxOutSelectSourceItemLayout(Context context) {
        super(context);
    }

    public FaxOutSelectSourceItemLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init(context, attributeSet);
    }

    private void init(Context context, AttributeSet attributeSet) {
        inflate(context, R.layout.fax_out_select_source_item, this);
        mItemTypeIcon = (ImageView) findViewById(R.id.fax_out_select_source_item_type_icon);
        mItemTypeName = (TextView) findViewById(R.id.fax_out_select_source_item_type_name);
        mItemTypeAccount = (TextView) findViewById(R.id.fax_out_select_source_item_type_account);

        mItemTypeAccount.setVisibility(View.GONE);

        // Styleable index 1 holds the name and index 0 the icon; when either is missing, the
        // inflated layout's own text or image is kept.
        TypedArray typedArray = getContext().obtainStyledAttributes(attributeSet,
                com.ixlevan.android.R.styleable.FaxOutSelectSourceItem);
        name = typedArray.getString(1);
        typeIcon = typedArray.getDrawable(0);
        typedArray.recycle();
        if (name != null) {
            mItemTypeName.setText(name);
        }
        if (typeIcon != null) {
            mItemTypeIcon.setImageDrawable(typeIcon);
        }
    }

    /**
     * A null name hides the line with GONE, so it takes no space; any other value, even an empty
     * one, shows it.
     */
    public void setTypeAccount(String username) {
        if (username != null) {
            mItemTypeAccount.setVisibility(View.VISIBLE);
            mItemTypeAccount.setText(username);
        } else {
            mItemTypeAccount.setVisibility(View.GONE);
        }
    }



}
