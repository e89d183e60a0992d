/*
 * Wraps a single integer id behind a plain getter and setter; defaults to 0.
 */
package com.ixlevan.android.model.account;

public class HomeCountry {
    int id;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
