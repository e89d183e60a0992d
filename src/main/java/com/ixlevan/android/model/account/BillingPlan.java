/*
 * Holds a numeric id and a name, both package-private with no accessors.
 */
package com.ixlevan.android.model.account;

public class BillingPlan {
    int id;
    String name;
}
