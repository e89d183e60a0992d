/*
 * Plain constants with no fields; TollFree has ordinal 0 and Local 1.
 */
package com.lorsatec.android.restapi.account;

/**
 * The "paymentType" of a phone number record.
 */
public enum RestPhonePaymentType {
    TollFree,
    Local
}
