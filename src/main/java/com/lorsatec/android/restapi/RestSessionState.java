/*
 * The sign-in states a RestSession moves through. RestSessionStateChange parcels them by ordinal,
 * so reordering the constants changes what a received parcel means.
 */
package com.lorsatec.android.restapi;

/**
 * States of a RestSession. INITIAL: never signed in; AUTHORIZATION: a sign-in or token refresh is
 * under way; AUTHORIZED: holds tokens; AUTHORIZATION_FAILED: the last sign-in failed, its
 * RestSession.getStatusCode tells why (-207 means the credentials were rejected).
 */
public enum RestSessionState {
    INITIAL,
    AUTHORIZATION,
    AUTHORIZED,
    AUTHORIZATION_FAILED
}
