/*
 * Plain constants with no fields; ordinals follow declaration order, VoiceFax 0, VoiceOnly 1,
 * FaxOnly 2.
 */
package com.lorsatec.android.restapi.account;

/**
 * The "type" of a phone number record: what the number can take.
 */
public enum RestPhoneNumberType {
    VoiceFax,
    VoiceOnly,
    FaxOnly
}
