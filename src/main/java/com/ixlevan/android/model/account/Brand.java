/*
 * Holds a brand's id and name; only the id has a getter.
 */
package com.ixlevan.android.model.account;

/**
 * The brand the account is served under.
 */
public class Brand {
    int id;
    String name;

    public int getId() {
        return id;
    }
}
