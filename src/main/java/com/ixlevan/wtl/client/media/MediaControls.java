/*
 * Per-call media operations: mute, hold, recording and media-route flags, plus DTMF sending.
 * setHold reports its outcome through the supplied AsyncCommandResult.
 */
package com.ixlevan.wtl.client.media;

import com.ixlevan.wtl.service.command.AsyncCommandResult;

public interface MediaControls {

	public void setMute(boolean isMute);

        public boolean isMute();

	public void sendDtmf(String dtmf);

    public boolean isHold();

	public boolean isRecording();

	public void setRecording(boolean isRecording);

	public void setHold(boolean isHold, AsyncCommandResult asyncResult);

	public boolean isMediaRouteInitialized();

	public void setMediaRouteInitialized(boolean isMediaRouteInitialized);
}
