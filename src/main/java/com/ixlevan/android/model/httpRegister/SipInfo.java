/*
 * Public string fields for SIP connection settings: domain, outbound proxy, transport, credentials
 * and certificate.
 */
package com.ixlevan.android.model.httpRegister;

public class SipInfo {
    public String domain;
    public String outboundProxy;
    public String transport;
    public String username;
    public String password;
    public String certificate;
}
