// Stand-in for the Box client's parcelable sign-in token (not served; see README, stubs/).
package com.box.boxandroidlibv2.dao;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.box.boxjavalibv2.dao.BoxOAuthToken;

import java.util.HashMap;
import java.util.Map;

/**
 * Parcels the token's fields as one Bundle of strings, so every value read back is its toString()
 * text or null; getExpiresIn in BoxOAuthToken parses it back into a number.
 */
public class BoxAndroidOAuthData extends BoxOAuthToken implements Parcelable {
    public BoxAndroidOAuthData(Map<String, Object> fields) {
        super(fields);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Bundle bundle = new Bundle();
        for (Map.Entry<String, Object> e : mFields.entrySet()) {
            bundle.putString(e.getKey(), e.getValue() == null ? null : e.getValue().toString());
        }
        dest.writeBundle(bundle);
    }

    public static final Parcelable.Creator<BoxAndroidOAuthData> CREATOR = new Parcelable.Creator<BoxAndroidOAuthData>() {
        @Override
        public BoxAndroidOAuthData createFromParcel(Parcel source) {
            Bundle bundle = source.readBundle(BoxAndroidOAuthData.class.getClassLoader());
            Map<String, Object> fields = new HashMap<String, Object>();
            for (String key : bundle.keySet()) {
                fields.put(key, bundle.getString(key));
            }
            return new BoxAndroidOAuthData(fields);
        }

        @Override
        public BoxAndroidOAuthData[] newArray(int size) {
            return new BoxAndroidOAuthData[size];
        }
    };
}
