/*
 * Lists the activities that resolve a view intent, each row labelled with its app name, and starts
 * the one tapped. queryApps fills mApps from the package manager, and loadData refills the adapter
 * from mApps in the same order. When open runs, a row position is therefore an mApps index as of
 * the last loadData. hasAtLeastOneApplication refreshes mApps without touching the rows. The
 * stored intent is never changed, because each launch works on a copy.
 */
package com.ixlevan.android.utils.ui.widget;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ringcentralapp.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * "Open with": lists the apps that can open a file (the given view intent), optionally leaving
 * this app out, and starts the one picked, with read access to the file when asked.
 */
public class OpenModeAppListDialog extends Dialog {

    /**
     * The view intent that the list is resolved for and that each launch is copied from.
     */
    private final Intent mIntent;
    private final String mFileExtension;
    /**
     * When set, activities in this app's own package are left out of the list.
     */
    private final boolean mExcludeSelf;
    /**
     * When set, the launched intent gets FLAG_GRANT_READ_URI_PERMISSION, so the chosen app can
     * read the intent's content URI.
     */
    private final boolean mGrantRead;
    /**
     * The resolved activities in row order. open indexes into this list by row position.
     */
    private final List<ResolveInfo> mApps = new ArrayList<ResolveInfo>();
    private final ArrayAdapter<CharSequence> mAdapter;

    public OpenModeAppListDialog(Context context, Intent intent, String fileExtension, boolean excludeSelf,
            boolean grantRead) {
        super(context);
        mIntent = intent;
        mFileExtension = fileExtension;
        mExcludeSelf = excludeSelf;
        mGrantRead = grantRead;
        setTitle(R.string.fax_preview_menu_open_in_external_viewer);
        // Plain single-line rows, filled with the ResolveInfo labels in loadData.
        mAdapter = new ArrayAdapter<CharSequence>(context, android.R.layout.simple_list_item_1);
        ListView list = new ListView(context);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                open(position);
            }
        });
        setContentView(list);
    }

    private void queryApps() {
        mApps.clear();
        for (ResolveInfo info : getContext().getPackageManager().queryIntentActivities(mIntent, 0)) {
            // Keeps every match, unless excluding self, in which case matches from this app's
            // package are dropped.
            if (!mExcludeSelf || !getContext().getPackageName().equals(info.activityInfo.packageName)) {
                mApps.add(info);
            }
        }
    }

    public boolean hasAtLeastOneApplication() {
        // As a side effect, mApps is replaced by a fresh query.
        queryApps();
        return !mApps.isEmpty();
    }

    public String getFileExtension() {
        return mFileExtension;
    }

    /**
     * Lists the apps again, and shows the dialog when {@code show} is set. With
     * {@code refreshOnly} an app list that came back empty leaves the dialog as it was.
     */
    public void loadData(boolean refreshOnly, boolean show) {
        // Kept so that a refresh that finds nothing can put the old list back.
        List<ResolveInfo> previous = new ArrayList<ResolveInfo>(mApps);
        queryApps();
        // This early return leaves the rows and the dialog's visibility as they were, so show has
        // no effect in this case.
        if (refreshOnly && mApps.isEmpty()) {
            mApps.addAll(previous);
            return;
        }
        // Rebuilt in mApps order so that row positions stay mApps indexes.
        mAdapter.clear();
        PackageManager pm = getContext().getPackageManager();
        for (ResolveInfo info : mApps) {
            mAdapter.add(info.loadLabel(pm));
        }
        // The isShowing check avoids calling show on a dialog that is already up.
        if (show && !isShowing()) {
            show();
        }
    }

    private void open(int which) {
        ResolveInfo info = mApps.get(which);
        // A copy, so the stored intent gets no component and can be resolved again later.
        Intent intent = new Intent(mIntent);
        // An explicit component, so exactly the picked activity is started with no further
        // resolving.
        intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        if (mGrantRead) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        try {
            getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // the app went away since the list was made
        }
        // Dismissed whether or not the launch worked.
        dismiss();
    }
}
