/*
 * Shows a read-only diagnostic dump of VoIP state: network and SIP transport settings, CPU-lock
 * and DSCP flags, the current calls and the stored speaker echo delays. onCreate builds the
 * screen, creates a main-thread UIHandler and starts a refresh. Each refresh runs GetDumpAsyncTask
 * on a background pool thread, and the task reports every line through logLine. logLine posts each
 * line as a Message to the handler, which appends it to the text view. This keeps all view changes
 * on the UI thread. onDestroy clears queued messages and nulls the handler, so a task still
 * running after that drops its remaining output.
 */
package com.ixlevan.android.settings;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsatec.android.activity.SwipeBackActivity;
import com.lorsatec.android.logging.MktLog;
import com.ixlevan.android.logs.ActivityDismissLog;
import com.ixlevan.android.provider.RCMProviderHelper;
import com.ixlevan.android.utils.NetworkUtils;
import com.ixlevan.wtl.client.CallState;
import com.ixlevan.wtl.client.PhoneManager;
import com.ixlevan.wtl.client.TelephonyCall;
import com.ixlevan.wtl.client.media.Codec;
import com.ringcentralapp.android.R;

import java.lang.ref.WeakReference;
import java.util.List;

public class ConfigVOIPdumpActivity extends SwipeBackActivity {
	private static final String TAG = "[RC]ConfigVOIPdumpActivity";

	/**
	 * Output area that each handled message appends to. It is nulled in onDestroy, and UIHandler
	 * checks it for null before appending.
	 */
	private TextView mLogTextView;
    /**
     * Created on the main thread in onCreate and used by every background logLine call. It is null
     * once onDestroy has run.
     */
    private Handler mHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MktLog.w(TAG, "onCreate...");
		setContentView(R.layout.debug_log_window);
		buildLayout();
		// The handler must exist before refreshRequest, because logLine silently drops lines while
		// mHandler is null.
		mHandler = new UIHandler(this);
        refreshRequest();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
        mLogTextView = null;
        
        if (mHandler != null) {
        	try {
        		// A null token removes every pending message, so lines already queued by a running
        		// task are never appended after destroy.
        		mHandler.removeCallbacksAndMessages(null);
        	} catch (Throwable e) {
        		MktLog.e(TAG, "mHandler removeCallbacksAndMessages", e);
        	}
        	mHandler = null;
        }
	}

	private void buildLayout() {
		((TextView) findViewById(R.id.debug_log_header)).setText(R.string.config_screen_voip_service_dump_header);
		mLogTextView = (TextView) findViewById(R.id.debug_log_text_view);

		Button clearButton = (Button) findViewById(R.id.debug_log_left_button);
		clearButton.setText(R.string.config_screen_voip_clear_button_title);
		clearButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Clears only the text already shown. A task that is still running keeps appending
				// after the clear.
				if (!isFinishing()) {
					mLogTextView.setText("");
				}
			}
		});
		Button refreshButton = (Button) findViewById(R.id.debug_log_right_button);
		refreshButton.setText(R.string.config_screen_voip_refresh_button_title);
		refreshButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                refreshRequest();
			}
		});
	}


	private void logLine(String msg) {
		// Can be called from any thread. Null messages, calls made while finishing and calls made
		// after onDestroy are dropped. Posting through one handler keeps lines in the order they
		// were sent.
		if(isFinishing() || msg == null || mHandler == null) return;
		try {
			Message m = mHandler.obtainMessage();
			m.obj = msg;
			mHandler.sendMessage(m);
		} catch (Throwable e) {
		}
	}

    private void refreshRequest() {
        if(isFinishing()) return;
        try {
            logLine("Refreshing...");
            // Each call starts a new task on the parallel pool executor. Pressing Refresh while a
            // dump is still running can therefore interleave the output of two dumps.
            new GetDumpAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Throwable e) {
            // Duration 1 equals Toast.LENGTH_LONG. A failed start closes the screen.
            Toast.makeText(this, "Refresh failed : " + e.toString(), 1).show();
            finish();
        }

    }
    
    private String dumpCall(TelephonyCall call) {
        // Joins the codec, from, to and incoming parts with no separators between them. The caller
        // only passes non-null calls.
        String result = "Codec: " + Codec.PCMU.getTitle() + "";
        String from = "from: " + call.callInfo().from() + "";
        String to = "to: " + call.callInfo().to() + "";
        result += from + to;
        String inc = "incoming: " + call.callInfo() + "";
        result += inc;
        return result;
    }
    
    
    /**
     * Produces no result and has no post-execute step. All of its output reaches the screen
     * through logLine messages.
     */
    private class GetDumpAsyncTask extends AsyncTask<Object, Void, Void> {

        @Override
        protected Void doInBackground(Object... params) {
            if(isFinishing()) return null;
            
            try {
                logLine(NetworkUtils.getNetworkStatusAsString(ConfigVOIPdumpActivity.this));
                logLine("RegisterExpiration:" + NetworkUtils.getForcedExpirationIfRecuired(ConfigVOIPdumpActivity.this));
                logLine("ForcedSIPport:" + NetworkUtils.getDedicatedSIPTransportLocalPortIfrequired(ConfigVOIPdumpActivity.this));
                {
                    logLine("===============");
                }
                logLine("===============");
                // Logs a line only when the flag is set. When it is off, nothing is printed for
                // it.
                if(RCMProviderHelper.isAlwaysCPULockForSIPstack(ConfigVOIPdumpActivity.this)) logLine("  Always CPU Lock for SIP: TRUE");
                
                if(RCMProviderHelper.isDSCPEnabled(ConfigVOIPdumpActivity.this)) {                      
                    logLine("  DSCP enabled.");
                } else {
                    logLine("  DSCP disabled.");
                }

			    final List<TelephonyCall> callsList = PhoneManager.calls();
			    // A null list is reported separately from an empty one. An empty list logs a count
			    // of 0 and an empty block.
			    if (callsList == null) {
			        logLine(" Current calls : NULL");
			    } else {
			        logLine("> Current calls " + callsList.size());
			        // The per-call details are collected into one string, so the whole block is
			        // appended as a single message after the counts.
			        StringBuffer sb = new StringBuffer();
			        int alive = 0;
			        int ending = 0;
			        int cnt = 1;
			        // Example: with three entries where one is FINISHED, one is null and one is
			        // CONNECTED, the summary reads alive 1 and ending 1. A null entry is numbered
			        // and printed as NULL but counted in neither total.
			        for(TelephonyCall call : callsList) {
			            sb.append('\n');
			            sb.append("  Call " + cnt + "/" + callsList.size());
			            sb.append('\n');
			            if(call != null) {
			                // Only FINISHED and TERMINATED count as ending. Every other state
			                // counts as alive.
			                if(call.state() == CallState.FINISHED || call.state() == CallState.TERMINATED) {
			                    ending++;
			                } else {
			                    alive++;
			                }
			                sb.append(dumpCall(call));
			            } else {
			                sb.append("  NULL");
			            }
			            cnt++;
			            sb.append('\n');
			        }
			        logLine("   Active(alive): " + alive + " Ending:" + ending);
			        logLine(sb.toString());
			        logLine("< Current calls");
			    }
				

				logLine("===============");
                logLine("Echo: ");
				int esd = RCMProviderHelper.getDeviceExternalSpeakerDelay(ConfigVOIPdumpActivity.this);
				// The delay is converted to milliseconds by integer division by 8, so 800 samples
				// shows as 100 ms and 12 samples as 1 ms.
				logLine(" Ext. Speaker: " + esd + " samples ~ " + esd/8 + "ms");
				int isd = RCMProviderHelper.getDeviceInternalSpeakerDelay(ConfigVOIPdumpActivity.this);
				logLine(" Int. Speaker: " + isd + " samples ~ " + isd/8 + "ms");
                logLine("Dump finished");
                logLine("===============");
			} catch (Throwable e) {
	            try {
	                logLine("Error refreshing : " + e.toString());
	            } catch (Throwable e1) {
	            }
			}
            return null;
        }
        
    }

	/**
	 * Declared static and holding the activity only weakly, so messages still in the queue do not
	 * keep a finished activity in memory. The no-argument Handler constructor binds it to the
	 * looper of the thread that creates it, which is the main thread in onCreate.
	 */
	private static final class UIHandler extends Handler {

		private final WeakReference<ConfigVOIPdumpActivity> mActivityRef;

		public UIHandler(ConfigVOIPdumpActivity activity) {
			super();
			mActivityRef = new WeakReference<ConfigVOIPdumpActivity>(activity);
		}

		@Override
		public void handleMessage(final Message msg) {
			if (msg != null && msg.obj != null) {
				ConfigVOIPdumpActivity activity = mActivityRef.get();
				// Drops the line if the activity was collected, is finishing, or has already
				// released its text view.
				if (activity != null && !activity.isFinishing() && activity.mLogTextView != null) {
					activity.mLogTextView.append((String) msg.obj);
					activity.mLogTextView.append("\n");
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Records the hardware-back dismissal before the default back handling closes the screen.
		addFinishFlurryEvent(ActivityDismissLog.ActionType.HARDWARE_BACK);
		super.onBackPressed();
	}

}
