/*
 * Assembles content URIs for the app's providers from an authority, a first path segment naming
 * the table or operation, and optional further segments such as a mailbox id, row id or user id.
 * Every public method goes through build, so all URIs share the content scheme and the same
 * segment layout that the providers parse.
 */
package com.ixlevan.android.provider;

import android.net.Uri;

/**
 * Builds the content URIs of the app's providers: content://AUTHORITY/path[/mailboxId[/rowId]].
 * A mailbox segment limits a query, update or delete to that mailbox's rows and tags inserted
 * rows with it; a row segment limits it to one _id.
 */
public final class UriHelper {
    public static final String AUTHORITY = "com.ringcentralapp.android.provider.rcmprovider";
    public static final String MESSAGE_AUTHORITY = "com.ringcentralapp.android.provider.rcmmessageprovider";
    public static final String SETTINGS_AUTHORITY = "com.ringcentralapp.android.provider.settingsprovider";
    public static final String SEARCH_AUTHORITY = "com.ringcentralapp.android.search.searchprovider";

    private UriHelper() {
    }

    private static Uri build(String authority, String path, String... segments) {
        Uri.Builder builder = new Uri.Builder().scheme("content").authority(authority).appendPath(path);
        for (String segment : segments) {
            builder.appendPath(segment);
        }
        return builder.build();
    }

    public static Uri getUri(String path) {
        return build(AUTHORITY, path);
    }

    public static Uri getUri(String path, long mailboxId) {
        return build(AUTHORITY, path, String.valueOf(mailboxId));
    }

    public static Uri getUri(String path, long mailboxId, long id) {
        return build(AUTHORITY, path, String.valueOf(mailboxId), String.valueOf(id));
    }

    public static Uri getUriMailboxCurrent() {
        return getUri("mailbox_current");
    }

    public static Uri getMessageUri(String operation) {
        return build(MESSAGE_AUTHORITY, operation);
    }

    public static Uri getMessageUri(String operation, long param) {
        return build(MESSAGE_AUTHORITY, operation, String.valueOf(param));
    }

    public static Uri getMessageUri(String operation, String param) {
        return build(MESSAGE_AUTHORITY, operation, param);
    }

    public static Uri getSearchUri(String operation) {
        return build(SEARCH_AUTHORITY, operation);
    }

    public static Uri getSettingsUri(String group) {
        return build(SETTINGS_AUTHORITY, group);
    }

    /**
     * getSettingsUri("user_settings", 123) ends in user_settings/123. SettingsProvider reads that
     * as the group "user_settings/123", separate from the plain user_settings group.
     */
    public static Uri getSettingsUri(String group, long userId) {
        return build(SETTINGS_AUTHORITY, group, String.valueOf(userId));
    }
}
