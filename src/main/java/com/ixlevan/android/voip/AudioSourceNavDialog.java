/*
 * Shows a dialog with three clickable rows for speaker, Bluetooth and headset audio output. Each
 * click also dismisses the dialog. A tap starts a worker thread that asks the RCMediaManager to
 * reroute audio, reads the new AudioState and posts it to the caller's Handler. That message uses
 * RDV_AUDIO_STATE_CHANGE as both its what and its arg1. The dialog is dismissed on the UI thread
 * right after the worker starts, without waiting for the routing to finish.
 */
package com.ixlevan.android.voip;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.utils.media.AudioState;
import com.lorsatec.android.utils.media.RCMediaManager;
import com.ixlevan.android.contacts.RcAlertDialog;
import com.ringcentralapp.android.R;

public class AudioSourceNavDialog implements DialogInterface.OnDismissListener, View.OnClickListener {
	private Context mContext;
	private AlertDialog mDialog;
	private RCMediaManager mediaManager;
	private Handler handler;

	/**
	 * Passes a null cancel listener, so cancelling by back press or an outside touch reports
	 * nothing to the caller.
	 */
	public AudioSourceNavDialog(final Context context, RCMediaManager mediaManager, Handler handler) {
			this(context, mediaManager, handler, null);
	}

	public AudioSourceNavDialog(Context context, RCMediaManager mediaManager, Handler handler,
			DialogInterface.OnCancelListener onCancelListener) {
		mContext = context;
		this.mediaManager = mediaManager;
		this.handler = handler; 
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.audio_source_choice, null);
		View layoutTitle = inflater.inflate(R.layout.audio_source_choice_title, null);
		
		
		// The cancel listener is handed straight to the builder and may be null.
		AlertDialog.Builder dialogBuilder = RcAlertDialog.getBuilder(context)
				.setCustomTitle(layoutTitle)
				.setOnCancelListener(onCancelListener)
				.setView(layout);

		mDialog = dialogBuilder.create();
		// An outside touch cancels the dialog, which also fires any cancel listener given to the
		// constructor.
		mDialog.setCanceledOnTouchOutside(true);
		
		// The inflated layout must contain all three row ids, or the setOnClickListener calls fail
		// with a null view.
		LinearLayout voip_layout_speaker = (LinearLayout)layout.findViewById(R.id.voip_layout_speaker);
		voip_layout_speaker.setOnClickListener(this);
		
		LinearLayout voip_layout_bluetooth = (LinearLayout)layout.findViewById(R.id.voip_layout_bluetooth);
		voip_layout_bluetooth.setOnClickListener(this);
		
		LinearLayout voip_layout_headset = (LinearLayout)layout.findViewById(R.id.voip_layout_headset);
		voip_layout_headset.setOnClickListener(this);


	}
	
	public void show() {
		mDialog.show();
	}  

	@Override
	public void onDismiss(DialogInterface dialog) {
		mContext = null;
	}


	@Override
	public void onClick(final View v) {

		// The id is read on the UI thread and captured as final, so the worker needs only an int
		// and never touches the view.
		final int vId = v.getId();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {

					// An id matching no row routes nothing, but the current audio state is still
					// posted.
					switch (vId) {
					case R.id.voip_layout_speaker:
						mediaManager.routeSpeaker();
						break;
					case R.id.voip_layout_bluetooth:
						mediaManager.routeBluetooth();
						break;
					case R.id.voip_layout_headset:
						mediaManager.routeInternal();
						break;
					}
					sendMessage(R.id.RDV_AUDIO_STATE_CHANGE, R.id.RDV_AUDIO_STATE_CHANGE, mediaManager.getAudioState());
				} catch (Exception e) {
					MktLog.e("[RC]AudioSourceNavDialog", " btnSpeaker listener: ", e);
				}
			}
		}, "VCSactv:mBtnSpeaker:onClick").start();

		// Runs at once while the worker thread may still be routing.
		mDialog.dismiss();
	}
	
	private void sendMessage(int what, int arg1, AudioState audioState) {
		// With a null handler nothing is sent, and any error while obtaining or sending the
		// message is dropped.
		if (handler != null) {
			try {
				Message msg = Message.obtain(handler, what);
				msg.arg1 = arg1;
				msg.obj = audioState;
				msg.sendToTarget();
			} catch (Throwable t) {
			}
		}
	}

	

}
