/*
 * Per-call MediaControls that keeps mute, hold, recording and media-route flags locally and turns
 * mute and hold changes into service requests built by RcTelephonyServiceHelper. The flags are set
 * before each request runs, so isMute and isHold report the requested state, not a confirmed one.
 * DTMF goes through this object's own DtmfHelper.
 */
package com.ixlevan.wtl.internal;

import android.content.Intent;

import com.ixlevan.wtl.WtlInstance;
import com.ixlevan.wtl.client.media.MediaControls;
import com.ixlevan.wtl.service.RcTelephonyServiceHelper;
import com.ixlevan.wtl.service.command.AsyncCommandResult;
import com.ixlevan.wtl.service.command.HoldActionCommand;
import com.ixlevan.wtl.service.command.MediaControlsActionCommand;

class RcCallMediaControls implements MediaControls {

    private long callId;
    private RcTelephonyServiceHelper serviceHelper;
    private boolean isHold;
    private boolean isMute;
    private boolean isRecording;
    private boolean isMediaRouteInitialized;
    private DtmfHelper dtmfHelper;

    RcCallMediaControls(long callId) {

        this.isMediaRouteInitialized = false;
	this.callId = callId;
	serviceHelper = WtlInstance.getServiceHelper();
	dtmfHelper = new DtmfHelper();
    }

    @Override
    public boolean isHold() {

	return isHold;
    }

    @Override
    public boolean isMute() {

	return isMute;
    }

    @Override
    public void setMute(boolean isMute) {

	this.isMute = isMute;
	// The mute command carries only the flag, not callId, unlike the hold command.
	int requestId = serviceHelper.createId();
	Intent i = serviceHelper.createIntent(WtlInstance.getContext(),
		new MediaControlsActionCommand(this.isMute), requestId);
	serviceHelper.runRequest(requestId, i);
    }

    @Override
    public void sendDtmf(String dtmf) {

	dtmfHelper.sendDtmf(dtmf);
    }

    @Override
    public boolean isRecording() {

	return isRecording;
    }

    @Override
    public void setRecording(boolean isRecording) {

	// Only the local flag changes; no request is sent.
	this.isRecording = isRecording;
    }

    @Override
    public void setHold(boolean isHold, AsyncCommandResult asyncResult) {

        this.isHold = isHold;
	int requestId = serviceHelper.createId();
	Intent i = serviceHelper.createIntent(WtlInstance.getContext(),
		new HoldActionCommand(callId, this.isHold, asyncResult), requestId);
	serviceHelper.runRequest(requestId, i);
	// Called after runRequest returns, when isHold already holds the new value.
	RcPhoneManager.updateActiveCallsCounter();
    }

    /**
     * Synchronized, unlike the other flags, so this getter and its setter see each other's writes
     * across threads.
     */
    @Override
    public synchronized boolean isMediaRouteInitialized() {
        return this.isMediaRouteInitialized;
    }

    @Override
    public synchronized void setMediaRouteInitialized(boolean isMediaRouteInitialized) {
        this.isMediaRouteInitialized = isMediaRouteInitialized;
    }
}
