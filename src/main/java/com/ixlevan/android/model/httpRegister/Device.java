/*
 * Public-field record of a device's id, uri, type, name and serial, plus its extension.
 */
package com.ixlevan.android.model.httpRegister;

public class Device {
    public String id;
    public String uri;
    public String type;
    public String name;
    public String serial;
    public Extension extension;
}
