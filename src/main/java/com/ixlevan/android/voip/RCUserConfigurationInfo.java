/*
 * Supplies the SIP service with the user's login credentials through IUserConfigurationInfo,
 * reading each value fresh from the provider helper or the password operator on every call rather
 * than keeping it.
 */
package com.ixlevan.android.voip;

import android.content.Context;

import com.lorsatec.android.sip.service.IUserConfigurationInfo;
import com.ixlevan.android.encryption.PasswordOperator;
import com.ixlevan.android.provider.RCMProviderHelper;

public class RCUserConfigurationInfo implements IUserConfigurationInfo {
    private Context m_context = null;

    public RCUserConfigurationInfo(Context context) {
        m_context = context;
    }

    @Override
    public String getExtension() {
        // Extension, login password and PIN are trimmed of surrounding whitespace; the SIP
        // password and instance ID are returned as stored.
        return RCMProviderHelper.getAccountNumber(m_context).trim();
    }

    @Override
    public String getInstanceId() {
        return RCMProviderHelper.getHttpRegInstanceId(m_context);
    }

    @Override
    public String getPassword() {
        return new PasswordOperator(m_context).getLoginPassword().trim();
    }

    @Override
    public String getSipPassword() {
        return RCMProviderHelper.getSipPassword(m_context);
    }

    @Override
    public String getPin() {
        return RCMProviderHelper.getAccountPin(m_context).trim();
    }
}
