/*
 * Holds a service plan's numeric id and name, both readable through getters.
 */
package com.ixlevan.android.model.account;

/**
 * The account's service plan (its tier).
 */
public class ServicePlan {
    int id;
    String name;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
