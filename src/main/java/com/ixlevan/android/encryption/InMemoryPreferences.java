/*
 * Typed accessors for conference and call-flip values kept in the settings store at the
 * in_memory_settings URI. getString is overridden to read each value from the extras Bundle of a
 * provider query, while the setters and non-string getters use the inherited AbstractDbSettings
 * methods. toString calls every getter in turn to dump the current values.
 */
package com.ixlevan.android.encryption;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.ixlevan.android.provider.UriHelper;

public class InMemoryPreferences extends AbstractDbSettings {

    private Context mContext;

    public InMemoryPreferences(Context context) {
        if (context == null) throw new IllegalArgumentException("context");
        // Stores the context exactly as passed, whereas GeneralSettings keeps the application
        // context.
        this.mContext = context;
    }


    public boolean getConference() {
        return getBoolean("conference", false);
    }

    public void setConference(boolean conference) {
        setBoolean("conference", conference);
    }

    public boolean getConferenceKey() {
        return getBoolean("conference_key", false);
    }

    public void setConferenceKey(boolean conferenceKey) {
        setBoolean("conference_key", conferenceKey);
    }


    public int getConferenceFromFlag() {
        return getInt("conference_from_flag", 0);
    }

    public void setConferenceFromFlag(int fromFlag) {
        setInt("conference_from_flag", fromFlag);
    }

    public String getConferenceNumber() {
        return getString("conference_number", null);
    }

    public void setConferenceNumber(String conferenceNumber) {
        setString("conference_number", conferenceNumber);
    }

    public String getConferenceCode() {
        return getString("conference_code", null);
    }

    public void setConferenceCode(String conferenceCode) {
        setString("conference_code", conferenceCode);
    }

    public String getConferenceDisplayCode() {
        return getString("conference_display_code", null);
    }

    public void setConferenceDisplayCode(String conferenceDisplayCode) {
        setString("conference_display_code", conferenceDisplayCode);
    }

    public String getCallFlipNumber() {
        // The call-flip getters default to a single space rather than null.
        return getString("call_flip_number", " ");
    }

    public void setCallFlipNumber(String callFlipNumber) {
        setString("call_flip_number", callFlipNumber);
    }

    public String getCallFlipName() {
        return getString("call_flip_name", " ");
    }

    public void setCallFlipName(String callFlipName) {
        setString("call_flip_name", callFlipName);
    }

    public String getRestFlipNumber() {
        return getString("rest_flip_number", " ");
    }

    public void setRestFlipNumber(String restFlipNumber) {
        setString("rest_flip_number", restFlipNumber);
    }

    @Override
    protected Context getContext() {
        return mContext;
    }

    @Override
    protected Uri getUri() {
        return UriHelper.getSettingsUri("in_memory_settings");
    }

    @Override
    public String getString(String key, String def) {
        String ret = def;

        // Passes the requested key as the only projection column; the value comes back in the
        // cursor's extras, not in its rows.
        Cursor c = mContext.getContentResolver().query(
                getUri(),
                new String[]{key},
                null, null, null);
        // This assumes query never returns null; a null cursor would fail here.
        Bundle extras;
        try {
            extras = c.getExtras();
        } finally {
            c.close();
        }

        // Treats a missing Bundle as a provider failure and throws IllegalArgumentException
        // instead of returning the default.
        if (extras == null) {
            throw new IllegalArgumentException("null ret from settings content provider");
        }

        // A Bundle without the key yields def; for example, getConferenceNumber returns null when
        // nothing was stored.
        if (extras.containsKey(key)) {
            ret = extras.getString(key);
        }

        return ret;
    }

    @Override
    public String toString() {
        // Calls each getter once, so the string-valued ones each issue their own provider query
        // while the text is built.
        return "InMemoryPreferences " +
                "\ngetConference: " + getConference() +
                "\ngetConferenceKey: " + getConferenceKey() +
                "\ngetConferenceFromFlag: " + getConferenceFromFlag() +
                "\ngetConferenceNumber: " + getConferenceNumber() +
                "\ngetConferenceCode: " + getConferenceCode() +
                "\ngetConferenceDisplayCode: " + getConferenceDisplayCode() +
                "\ngetCallFlipNumber: " + getCallFlipNumber() +
                "\ngetCallFlipName: " + getCallFlipName() +
                "\ngetRestFlipNumber: " + getRestFlipNumber() +
                "\n";
    }

}
