/*
 * Abstract base for list adapters that show extension entries grouped into sections. The
 * constructor keeps the context, a layout inflater taken from that context's system services, the
 * section map and the separator flag for subclasses. The entry type is the shared row model.
 * EXTENSION_PROJECTION names the columns to query, and its trailing comments give each column's
 * cursor index.
 */
package com.ixlevan.android.contacts;

import android.content.Context;
import android.net.Uri;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.ArrayList;

public abstract class ExtensionEntryAdapter<E extends ExtensionEntryAdapter.Entry> extends BaseAdapter {

    /**
     * Column order matters: the numbers in the trailing comments are the cursor indexes that match
     * each name.
     */
    public static final String[] EXTENSION_PROJECTION = new String[] {
        "_id",        //0
        "mailboxId",//1
        "display_name",//2
        "pin",        //3
        "starred",    //4
        "email",      //5
        "addressLine1",//6
        "addressLine2",//7
        "city", //8
        "country", //9
        "state", //10
        "zipCode", //11
        "phonenumber",//12
        "mobilenumber", //13
        "ext_mailboxId", //14
        "phoneNumberRefreshTime", //15
    };   

    /**
     * Row model shared by the adapter's subclasses; both line limits default to one line.
     */
    public static class Entry {
        public long id = 0L;
        public Uri uri;
        public int kind;
        public String label;
        public String data;
        public int maxLines = 1;
        public int maxLabelLines = 1;
    }

    /**
     * Rows grouped by an int section key, one list of entries per key.
     */
    SparseArray<ArrayList<E>> mSections;
    boolean mSeparators;
    LayoutInflater mInflater;

    Context mContext;

    ExtensionEntryAdapter(Context context, SparseArray<ArrayList<E>> sections,
                        boolean separators) {
        mContext = context;
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mSections = sections;
        mSeparators = separators;
    }    
}
