/*
 * Holds one active call's to, direction and from strings, as filled in by MessageParser.
 */
package com.ixlevan.android.notifications;

public class ActiveCalls {
    String to;
    String direction;
    String from;
}
