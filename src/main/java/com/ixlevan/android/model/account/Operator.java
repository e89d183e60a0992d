/*
 * Holds just the operator extension's id, kept as a string.
 */
package com.ixlevan.android.model.account;

/**
 * The account's operator extension, as the account reply names it.
 */
public class Operator {
    String id;

    public String getId() {
        return id;
    }
}
