/*
 * Read-only access to a user's extension, pin, SIP and account passwords, and instance id.
 */
package com.lorsatec.android.sip.service;

public interface IUserConfigurationInfo {

	String getExtension();
	String getPin();
    String getSipPassword();
    String getInstanceId();
    String getPassword();
}
