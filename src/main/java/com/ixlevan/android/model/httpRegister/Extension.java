/*
 * Three package-private strings with no accessors, all null until assigned.
 */
package com.ixlevan.android.model.httpRegister;

public class Extension {
    String extensionNumber;
    String id;
    String uri;
}
