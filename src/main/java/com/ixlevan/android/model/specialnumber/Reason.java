/*
 * Public id and message strings, both null until they are assigned.
 */
package com.ixlevan.android.model.specialnumber;

public class Reason {
    public String id;
    public String message;
}
