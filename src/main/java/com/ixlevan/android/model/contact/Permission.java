/*
 * Wraps one string flag and gives it value equality.
 */
package com.ixlevan.android.model.contact;

import android.text.TextUtils;

public class Permission {

    private String enabled;

    public String getEnabled() {
        return enabled;
    }

    public void setEnabled(String enabled) {
        this.enabled = enabled;
    }

    @Override
    public int hashCode() {
        // A null value hashes to 31 and any other value to its string hash plus 31, so equal
        // objects, including two holding null, share a hash.
        return (enabled == null ? 0 : enabled.hashCode()) + 31;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == null || !(obj instanceof Permission)) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        Permission other = (Permission) obj;
        // TextUtils.equals treats two nulls as equal and otherwise compares the strings' contents.
        return (TextUtils.equals(enabled, other.enabled));
    }

}
