/*
 * Answers a provider query with a cursor that has no rows and no columns, so all data travels in
 * the Bundle filled by the put methods. moveToFirst on it fails, and every typed getter throws.
 */
package com.ixlevan.android.provider;

import android.database.AbstractCursor;
import android.os.Bundle;

/**
 * A cursor without rows that carries its answer in its extras, for provider calls that return
 * values rather than rows (settings, reconnect results).
 */
public class ExtrasCursor extends AbstractCursor {
    /**
     * getExtras returns this same instance, so values put after the cursor is handed out are still
     * seen by its holder.
     */
    private final Bundle mExtras = new Bundle();

    public void putBoolean(String key, boolean value) {
        mExtras.putBoolean(key, value);
    }

    public void putString(String key, String value) {
        mExtras.putString(key, value);
    }

    @Override
    public Bundle getExtras() {
        return mExtras;
    }

    /**
     * Zero rows keeps row-based reads from ever reaching the throwing getters below through normal
     * cursor movement.
     */
    @Override
    public int getCount() {
        return 0;
    }

    @Override
    public String[] getColumnNames() {
        return new String[0];
    }

    @Override
    public String getString(int column) {
        throw new IndexOutOfBoundsException("no rows");
    }

    @Override
    public short getShort(int column) {
        throw new IndexOutOfBoundsException("no rows");
    }

    @Override
    public int getInt(int column) {
        throw new IndexOutOfBoundsException("no rows");
    }

    @Override
    public long getLong(int column) {
        throw new IndexOutOfBoundsException("no rows");
    }

    @Override
    public float getFloat(int column) {
        throw new IndexOutOfBoundsException("no rows");
    }

    @Override
    public double getDouble(int column) {
        throw new IndexOutOfBoundsException("no rows");
    }

    @Override
    public boolean isNull(int column) {
        throw new IndexOutOfBoundsException("no rows");
    }
}
