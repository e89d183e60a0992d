/*
 * Gson fills the fields by their JSON names, and the getters return them as read. A missing key
 * leaves an object field null and id at 0, except for serviceFeatures, whose getter never returns
 * null.
 */
package com.ixlevan.android.service.response;

import com.ixlevan.android.model.extensioninfo.ExtensionLanguage;
import com.ixlevan.android.model.extensioninfo.HomeCountry;
import com.ixlevan.android.model.extensioninfo.Permissions;
import com.ixlevan.android.model.extensioninfo.ServiceFeatures;

/**
 * The signed-in extension: its number, name, type, setup state, permissions, service features and
 * regional settings (home country, user interface and greeting languages).
 */
public class ExtensionInfoResponse extends AbstractResponse {
    long id;
    String extensionNumber;
    String name;
    String type;
    String setupWizardState;
    Contact contact;
    Permissions permissions;
    ServiceFeatures[] serviceFeatures;
    RegionalSettings regionalSettings;

    /**
     * Public fields read straight from the JSON contact object; either name may be null.
     */
    public static class Contact {
        public String firstName;
        public String lastName;
    }

    /**
     * language and greetingLanguage share a type but come from separate JSON keys, so one can be
     * set without the other.
     */
    public static class RegionalSettings {
        public HomeCountry homeCountry;
        public ExtensionLanguage language;
        public ExtensionLanguage greetingLanguage;
    }

    public long getId() {
        return id;
    }

    public String getExtensionNumber() {
        return extensionNumber;
    }

    public String getType() {
        return type;
    }

    public String getSetupWizardState() {
        return setupWizardState;
    }

    public Contact getContact() {
        return contact;
    }

    public Permissions getPermissions() {
        return permissions;
    }

    /** Never null. */
    public ServiceFeatures[] getServiceFeatures() {
        // When the key is missing, a new empty array is returned on each call. Otherwise the
        // parsed array itself is returned, so a change to it changes this reply.
        return serviceFeatures == null ? new ServiceFeatures[0] : serviceFeatures;
    }

    public RegionalSettings getRegionalSettings() {
        return regionalSettings;
    }
}
