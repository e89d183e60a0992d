/*
 * Keeps HttpClient cookies in memory and mirrors them to GeneralSettings so they outlive the
 * process. Each cookie is keyed by its name joined to its domain and stored as CookieWrapper JSON
 * under that key. A separate comma-separated list of keys tells loading which entries to read. The
 * constructor loads cookies and prunes expired ones, and addCookie, clearExpired and clear are
 * synchronized on the store.
 */
package com.lorsatec.android.restapi;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.ixlevan.android.encryption.GeneralSettings;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.cookie.CookieIdentityComparator;

public class PersistentCookieStore implements CookieStore {

    /**
     * The key is name plus domain with no separator; for example, name "sid" and domain ".corp"
     * give "sid.corp".
     */
    private final HashMap<String, Cookie> cookies;

    private final Comparator<Cookie> cookieComparator;

    private final Gson gson;

    private final GeneralSettings generalSettings;

    public PersistentCookieStore() {
        cookies = new HashMap<String, Cookie>();
        cookieComparator = new CookieIdentityComparator();
        gson = new Gson();
        generalSettings = GeneralSettings.getSettings();

        loadCookiesFromStorage();

    }

    @Override
    public synchronized void addCookie(Cookie cookie) {
        if (cookie == null)
            return;

        // CookieIdentityComparator matches on name, domain and path. The first match is removed
        // from both storage and the map, and the loop then stops.
        for (Map.Entry<String, Cookie> mapEntry : cookies.entrySet()) {
            String key = mapEntry.getKey();
            Cookie storedCookie = mapEntry.getValue();
            if (cookieComparator.compare(cookie, storedCookie) == 0) {
                //remove from storage before update
                removeCookieFromStorage(key);
                cookies.remove(key);
                break;
            }
        }

        // An expired cookie is how a server deletes one, so after the removal above it is simply
        // not added again.
        if (!cookie.isExpired(new Date())) {
            cookies.put(getCookieName(cookie), cookie);
            // Must come after the put, because addCookieToStorage builds the key list from the map
            // and the new key has to be in it already.
            addCookieToStorage(cookie);
        }

    }

    @Override
    public synchronized List<Cookie> getCookies() {
        // Returns a copy, so callers can iterate it while the store keeps changing.
        return new ArrayList<Cookie>(cookies.values());
    }

    @Override
    public synchronized boolean clearExpired(Date date) {
        if (date == null)
            return false;

        boolean clearedAny = false;

        // Removing through the iterator avoids a ConcurrentModificationException while walking the
        // map.
        Iterator<Map.Entry<String, Cookie>> iterator = cookies.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Cookie> mapEntry = iterator.next();
            String key = mapEntry.getKey();
            Cookie cookie = mapEntry.getValue();
            if (cookie.isExpired(date)) {
                iterator.remove();
                removeCookieFromStorage(key);
                clearedAny = true;
            }
        }

        return clearedAny;
    }

    @Override
    public synchronized void clear() {
        // Storage is cleared before the map because clearStorage walks the map's keys to find
        // which entries to delete.
        clearStorage();
        cookies.clear();
    }

    @Override
    public String toString() {
        return cookies.toString();
    }

    private void loadCookiesFromStorage() {
        String cookieNames = generalSettings.getCookieNames();
        if (!TextUtils.isEmpty(cookieNames)) {

            String[] aCookies = TextUtils.split(cookieNames, ",");

            for (String cookieName : aCookies) {

                String strCookie = generalSettings.getCookie(cookieName);

                if (!TextUtils.isEmpty(strCookie)) {
                    // Keys with no stored JSON are skipped. Malformed JSON would make fromJson
                    // throw out of the constructor.
                    CookieWrapper cookie = gson.fromJson(strCookie, CookieWrapper.class);
                    Cookie storedCookie = cookie.getCookie();
                    if (storedCookie != null) {
                        cookies.put(cookieName, storedCookie);
                    }
                }

            }

            // Expired cookies are pruned right after loading, and their stored entries are deleted
            // as well.
            clearExpired(new Date());
        }
    }

    private void addCookieToStorage(Cookie cookie) {

        // The whole key list is rewritten from the current map on every add.
        String strNames = TextUtils.join(",", cookies.keySet());
        generalSettings.setCookieNames(strNames);

        generalSettings.addCookie(getCookieName(cookie), gson.toJson(new CookieWrapper(cookie)));
    }

    private void removeCookieFromStorage(String cookieName) {
        generalSettings.removeCookie(cookieName);

    }

    private void clearStorage() {

        Set<String> keySet = cookies.keySet();
        for (String key : keySet) {
            generalSettings.removeCookie(key);
        }
        // Empties the key list so the next load reads nothing.
        generalSettings.setCookieNames("");

    }

    private String getCookieName(final Cookie cookie) {
        return cookie.getName() + cookie.getDomain();
    }

}
