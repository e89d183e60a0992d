/*
 * Pairs a feature name with a public enabled flag, defaulting to null and false.
 */
package com.ixlevan.android.model.extensioninfo;

public class ServiceFeatures {
    public String featureName;
    public boolean enabled;
}
