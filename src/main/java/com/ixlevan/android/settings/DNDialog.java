/*
 * showDNDDialog reads the current status and preselects the matching row. A pick that differs from
 * it is logged as an event and passed to setStatus. setStatus stores the new status locally before
 * a background thread sends it to the service. If that call fails, the main thread restores the
 * previous status and shows a toast.
 */
package com.ixlevan.android.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.lorsatec.android.logging.MktLog;
import com.ixlevan.android.statistics.FlurryTypes;
import com.ixlevan.android.utils.DndManager;
import com.ringcentralapp.android.R;

/**
 * The Do Not Disturb choice: which calls the user takes. The choice is shown at once and sent to
 * the service; when the service refuses it, the former status comes back and the user is told.
 */
public class DNDialog {
    private static final String TAG = "[RC]DNDialog";

    /** The extended DND statuses of DndManager, in the order of the list. */
    static final int[] STATUSES = {1, 4, 2, 3};

    public static void showDNDDialog(final Context context) {
        final DndManager manager = DndManager.getInstance();
        final int current = manager.getExtendedDndStatus(context);
        String[] items = {
                context.getString(R.string.dnd_take_all_calls),
                context.getString(R.string.dnd_take_department_calls_only),
                context.getString(R.string.dnd_not_accept_department_calls),
                context.getString(R.string.dnd_not_accept_any_calls)};
        new AlertDialog.Builder(context)
                .setTitle(R.string.dnd_dialog_title)
                .setSingleChoiceItems(items, indexOf(current), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A tap on a row is the choice itself; there is no OK button.
                        dialog.dismiss();
                        int chosen = STATUSES[which];
                        // Picking the status already in force sends nothing and logs no event.
                        if (chosen != current) {
                            FlurryTypes.onEventWithOneParam("Set DND", "Status", String.valueOf(chosen));
                            setStatus(context, current, chosen);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create()
                .show();
    }

    static int indexOf(int status) {
        for (int i = 0; i < STATUSES.length; i++) {
            if (STATUSES[i] == status) {
                return i;
            }
        }
        // A status not found in STATUSES preselects row 0. Example: status 7 preselects row 0, and
        // tapping it sends 1, since 1 differs from 7.
        return 0;
    }

    private static void setStatus(final Context context, final int previous, final int status) {
        // The application context outlives the dismissed dialog and its activity, so the thread
        // and the toast use it.
        final Context appContext = context.getApplicationContext();
        final Handler ui = new Handler(Looper.getMainLooper());
        // Stored before the service call, so the new choice shows at once.
        DndManager.getInstance().saveExtendedDndStatus(appContext, status);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs on its own thread, keeping the service call off the main thread.
                final boolean ok = DndManager.getInstance().setExtendedDndStatus(appContext, status);
                if (!ok) {
                    MktLog.w(TAG, "setting DND status " + status + " failed");
                    ui.post(new Runnable() {
                        @Override
                        public void run() {
                            // Runs on the main thread through the handler, like the first save,
                            // and puts back the status that was shown before the pick.
                            DndManager.getInstance().saveExtendedDndStatus(appContext, previous);
                            Toast.makeText(appContext, R.string.my_profile_set_dnd_failed_message, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }, "DNDialog").start();
    }
}
