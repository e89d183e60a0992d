/*
 * Enumerates call states, from INITIAL through TALK to FINISHED and TERMINATED.
 */
package com.ixlevan.wtl.client;

public enum CallState {
    INITIAL, IN_PROGRESS, MEDIA_ROUTED, TALK, FINISHED, TERMINATED
}
