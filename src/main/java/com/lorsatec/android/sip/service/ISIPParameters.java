/*
 * Read-only queries for whether VoIP is enabled, whether it is allowed over 3G, and whether calls
 * are outbound only.
 */
package com.lorsatec.android.sip.service;

public interface ISIPParameters {

    boolean isOutboundCallsOnly();
    boolean isVoipEnabled();
    boolean isVoipOver3GEnabled();
}
