/*
 * Supplies SIP settings to the SIP service through ISIPParameters, mostly by reading and writing
 * values kept by RCMProviderHelper for the given context. Media mode and the TLS certificate are
 * held only in this object's fields instead, so they last only as long as the instance.
 */
package com.ixlevan.android.voip;

import android.content.Context;

import com.lorsatec.android.sip.service.ISIPParameters;
import com.ixlevan.android.encryption.Utils;
import com.ixlevan.android.provider.RCMProviderHelper;

public class RCSIPParameters implements ISIPParameters {
    private Context m_context = null;
    private String m_mediaMode;
    private String m_cert;

    public RCSIPParameters(Context context) {
        m_context = context;
    }

    @Override
    public boolean isOutboundCallsOnly() {
        // Outbound-only whenever the user has switched off incoming VoIP calls.
        return !RCMProviderHelper.isVoipSwitchedOn_UserIncomingCalls(m_context);
    }

    public String getServiceProvider() {
        return RCMProviderHelper.getUriSipProvider(m_context);
    }

    public void setServiceProvider(String sipProvider) {
        RCMProviderHelper.setUriSipProvider(m_context, sipProvider);
    }

    public String getSipOutboundProxy() {
        return RCMProviderHelper.getUriSipOutboundProxy(m_context);
    }

    public void setSipOutboundProxy(String sipProxy) {
        RCMProviderHelper.setUriSipOutboundProxy(m_context, sipProxy);
    }

    @Override
    public boolean isVoipEnabled() {
        // VoIP counts as enabled only when no migration is in progress and the combined provider
        // check passes; the migration test runs first, so the provider is not queried during a
        // migration.
        boolean res =
                !Utils.migrationInProgress(m_context) &&
                        RCMProviderHelper.isVoipEnabled_Env_Acc_SipFlagHttpReg_ToS_UserVoIP(m_context);
        return res;
    }

    @Override
    public boolean isVoipOver3GEnabled() {
        return RCMProviderHelper.isVoipSwitchedOn_User3g4g(m_context);
    }

    public String getTransportType() {
        return RCMProviderHelper.getSipTransportType(m_context);
    }

    public void setTransportType(String transportType) {
        RCMProviderHelper.setSipTransportType(m_context, transportType);
    }

    public String getMediaMode()
    {
        return m_mediaMode;
    }

    public void setMediaMode(String mediaMode)
    {
        m_mediaMode = mediaMode;
    }

    public void setTlsCert(String cert)
    {
        m_cert = cert;
    }
}
