/*
 * Subclasses supply only the context and the provider URI. Every typed getter and setter goes
 * through getString or setString, so each call makes one query or one update. A getter returns its
 * default when the provider gives no cursor, no extras or no such key.
 */
package com.ixlevan.android.encryption;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;

/**
 * Key/value settings kept by the settings content provider under getUri(). A read asks for one key
 * and gets its value in the extras of the cursor the provider returns; a write updates that key.
 * Values travel as text: booleans as "true"/"false", numbers in decimal, bytes in Base64.
 */
public abstract class AbstractDbSettings {
    protected static final String TAG = "[RC]DbSettings";

    protected abstract Context getContext();

    protected abstract Uri getUri();

    public String getString(String key, String def) {
        Cursor c = getContext().getContentResolver().query(getUri(), new String[] {key}, null, null, null);
        if (c == null) {
            return def;
        }
        try {
            Bundle extras = c.getExtras();
            // containsKey tells a missing key, which yields def, apart from a key present with a
            // null value, which yields null.
            return extras != null && extras.containsKey(key) ? extras.getString(key) : def;
        } finally {
            c.close();
        }
    }

    public void setString(String key, String value) {
        ContentValues values = new ContentValues(1);
        values.put(key, value);
        getContext().getContentResolver().update(getUri(), values, null, null);
    }

    /** Removes the key; true when it was set. */
    public boolean removeRow(String key) {
        ContentValues values = new ContentValues(1);
        // Putting null for the key is the update that removes it; the result is true only when the
        // provider reports at least one changed row.
        values.putNull(key);
        return getContext().getContentResolver().update(getUri(), values, null, null) > 0;
    }

    public boolean getBoolean(String key, boolean def) {
        String value = getString(key, null);
        // Boolean.parseBoolean gives false for any text other than "true" in any case, so a stored
        // value that isn't a boolean reads as false, not as def.
        return value == null ? def : Boolean.parseBoolean(value);
    }

    public void setBoolean(String key, boolean value) {
        setString(key, String.valueOf(value));
    }

    public long getLong(String key, long def) {
        String value = getString(key, null);
        try {
            return value == null ? def : Long.parseLong(value);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public void setLong(String key, long value) {
        setString(key, String.valueOf(value));
    }

    public int getInt(String key, int def) {
        // A plain cast narrows the long, so a stored value beyond int range wraps around, e.g.
        // 4294967297 becomes 1.
        return (int) getLong(key, def);
    }

    public void setInt(String key, int value) {
        setString(key, String.valueOf(value));
    }

    public byte[] getBytes(String key) {
        String value = getString(key, null);
        // Malformed Base64 text makes Base64.decode throw IllegalArgumentException instead of
        // returning null.
        return value == null ? null : Base64.decode(value, Base64.DEFAULT);
    }

    public void setBytes(String key, byte[] value) {
        setString(key, value == null ? null : Base64.encodeToString(value, Base64.DEFAULT));
    }
}
