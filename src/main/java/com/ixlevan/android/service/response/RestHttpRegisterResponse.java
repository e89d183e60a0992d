/*
 * The HTTP registration response, with device, SIP flags, SIP info entries and a uri; it does not
 * extend AbstractResponse.
 */
package com.ixlevan.android.service.response;

import com.ixlevan.android.model.httpRegister.Device;
import com.ixlevan.android.model.httpRegister.SipFlags;
import com.ixlevan.android.model.httpRegister.SipInfo;

public class RestHttpRegisterResponse {
    public Device device;

    public SipFlags sipFlags;

    public SipInfo[] sipInfo;

    public String uri;
}
