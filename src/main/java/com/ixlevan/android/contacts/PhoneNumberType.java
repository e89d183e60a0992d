/*
 * Number capabilities; PhoneSelectHelper tags FaxOnly numbers, matched by name ignoring case, as
 * fax.
 */
package com.ixlevan.android.contacts;

	public enum PhoneNumberType {
		VoiceFax,
		VoiceOnly,
		FaxOnly
	};
