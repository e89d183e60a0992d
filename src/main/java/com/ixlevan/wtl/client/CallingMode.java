/*
 * Switches the telephony service into or out of foreground calling mode by sending a command
 * through the shared service helper and reporting back when the service answers. Each call takes a
 * fresh request id, registers a one-shot callback listener keyed on it, then runs the request.
 */
package com.ixlevan.wtl.client;

import android.content.Intent;
import android.os.Bundle;

import com.ixlevan.wtl.WtlInstance;
import com.ixlevan.wtl.service.RcTelephonyServiceCallbackListener;
import com.ixlevan.wtl.service.command.StartForegroundActionCommand;
import com.ixlevan.wtl.service.command.StopForegroundActionCommand;

public class CallingMode {


    /**
     * Enable foreground calling mode. The listener is notified when the
     * service has handled the request.
     *
     * @param listener listener for operation complete
     */
    public void enable(final OnCallingModeListener listener) {
        // The id ties the later service callback to this request; the listener ignores callbacks
        // carrying other ids.
        final int requestId = WtlInstance.getServiceHelper().createId();
        // Registered before runRequest so a fast reply is not missed; the listener removes itself
        // after its one matching callback.
        WtlInstance.getServiceHelper().addListener(new RcTelephonyServiceCallbackListener() {
            @Override
            public void onServiceCallback(int rId, Intent i, int resultCode, Bundle resultData) {
                if (requestId == rId) {
                    if (listener != null) {
                        // Passes true, the mode requested, without inspecting resultCode.
                        listener.onComlete(true);
                    }
                    WtlInstance.getServiceHelper().removeListener(this);
                }
            }
        });
        Logger.d("WTL start foreground mode");
        Intent i = WtlInstance.getServiceHelper().createIntent(WtlInstance.getContext(), new StartForegroundActionCommand(), requestId);
        WtlInstance.getServiceHelper().runRequest(requestId, i);
    }


    /**
     * Disable foreground mode. The listener is notified when the
     * service has handled the request.
     *
     * @param listener lister for complete operation
     */
    public void disable(final OnCallingModeListener listener) {
        final int requestId =WtlInstance. getServiceHelper().createId();
        WtlInstance.getServiceHelper().addListener(new RcTelephonyServiceCallbackListener() {
            @Override
            public void onServiceCallback(int rId, Intent i, int resultCode, Bundle resultData) {
                if (requestId == rId) {
                    if (listener != null) {
                        // Passes false, the mode requested, without inspecting resultCode.
                        listener.onComlete(false);
                    }
                    WtlInstance.getServiceHelper().removeListener(this);
                }
            }
        });
        Logger.d("WTL stop foreground mode");
        Intent i = WtlInstance.getServiceHelper().createIntent(WtlInstance.getContext(), new StopForegroundActionCommand(), requestId);
        WtlInstance.getServiceHelper().runRequest(requestId, i);
    }

    public interface OnCallingModeListener {
        void onComlete(boolean complete);
    }
}
