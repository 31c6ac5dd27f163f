/*
 * Keeps HTTP cookies in an in-memory map from URI to cookie set and copies each add and remove
 * into a private SharedPreferences file named "cookieStore", so the cookies can be reloaded later.
 * The constructor rebuilds the map from every stored entry. add first rewrites the URI from the
 * cookie's own domain and path, then stores and persists the cookie. Lookups match stored keys
 * against the request host by dot-suffix and against the path by prefix, and leave expired cookies
 * out of the result. Each preference key is the URI string, then "|", then the cookie name, and
 * the public methods synchronize on the store.
 */
package com.cyrelor.base.net.cookie;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PersistentCookieStore implements CookieStore {

    private static final String TAG = PersistentCookieStore.class.getSimpleName();

    /**
     * Keys are the URIs produced by withCookieDomain, or the caller's URI when the cookie has no
     * domain; the sets are HashSets, so HttpCookie equality decides what counts as a duplicate.
     */
    private Map<URI, Set<HttpCookie>> cookieMap;
    private SharedPreferences prefs;


    public PersistentCookieStore(Context context) {
        // clearPersisted wipes this whole file, so it should hold only cookie entries.
        prefs = context.getSharedPreferences("cookieStore", Context.MODE_PRIVATE);
        loadCookies();
    }


    private void loadCookies() {
        cookieMap = new HashMap<URI, Set<HttpCookie>>();

        for (Map.Entry<String, ?> cookieEntry : prefs.getAll().entrySet()) {
            String[] split = cookieEntry.getKey().split("\\|", 2);

            try {
                URI uri = new URI(split[0]);
                // The cast assumes every stored value is the String that persistCookie wrote.
                String encodedCookie = (String) cookieEntry.getValue();
                HttpCookie cookie = new SerializableHttpCookie().decode(encodedCookie);

                Set<HttpCookie> uriCookies = cookieMap.get(uri);
                if (uriCookies == null) {
                    uriCookies = new HashSet<HttpCookie>();
                    cookieMap.put(uri, uriCookies);
                }

                uriCookies.add(cookie);
            }
            catch (URISyntaxException e) {
                Log.w(TAG, e);
                // Ignore malformed cookie URIs.
            }
        }
    }

    /**
     * A match needs equal paths, or a cookie path that ends in '/' and prefixes the URI path, or a
     * prefix followed by '/'. Example: cookie "/app" matches "/app/x" through the third clause,
     * but not "/apple", whose remainder "le" does not start with '/'.
     */
    private boolean pathMatches(String cookiePath, String uriPath) {
        return (uriPath.equals(cookiePath))
            || ((uriPath.startsWith(cookiePath) && cookiePath.charAt(cookiePath.length() - 1) == '/'))
            || ((uriPath.startsWith(cookiePath) && uriPath.substring(cookiePath.length()).charAt(0) == '/'));
    }

    /**
     * Writing under the same URI and name overwrites the earlier entry; apply() writes to disk in
     * the background.
     */
    private void persistCookie(URI uri, HttpCookie cookie) {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        String key = uri.toString() + "|" + cookie.getName();
        String encoded = new SerializableHttpCookie().encode(cookie);
        prefsEditor.putString(key, encoded);
        prefsEditor.apply();
    }


    @Override
    public synchronized void add(URI uri, HttpCookie cookie) {
        // Grouping by the cookie's domain and path gives the keys that cookiesFor matches against
        // later.
        uri = withCookieDomain(uri, cookie);

        Set<HttpCookie> uriCookies = cookieMap.get(uri);
        if (uriCookies == null) {
            uriCookies = new HashSet<HttpCookie>();
            cookieMap.put(uri, uriCookies);
        }

        // HashSet.add keeps an existing equal element, so removing it first lets the new instance,
        // with its new value and expiry, replace it.
        uriCookies.remove(cookie); // In case equal-yet not identical Cookie already exists.

        uriCookies.add(cookie);
        persistCookie(uri, cookie);
    }

    @Override
    public synchronized List<HttpCookie> get(URI uri) {
        return cookiesFor(uri);
    }

    @Override
    public synchronized List<HttpCookie> getCookies() {
        List<HttpCookie> cookies = new ArrayList<HttpCookie>();
        // Each stored key goes through cookiesFor, which also collects cookies from any other key
        // whose host and path match it, and leaves out expired cookies.
        for (URI uri : cookieMap.keySet()) {
            cookies.addAll(cookiesFor(uri));
        }
        return cookies;
    }

    @Override
    public synchronized List<URI> getURIs() {
        // The copy keeps callers from changing the map's key set.
        return new ArrayList<URI>(cookieMap.keySet());
    }

    @Override
    public synchronized boolean remove(URI uri, HttpCookie cookie) {
        // Looks up the URI exactly as given; unlike add, it does not rewrite it through
        // withCookieDomain first.
        Set<HttpCookie> uriCookies = cookieMap.get(uri);

        // Exists?
        boolean result = uriCookies != null && uriCookies.remove(cookie);
        if (result) {
            // Remove persisted cookie for this URI if it existed in the first place.
            removePersistedCookie(uri, cookie);
        }
        return result;
    }

    @Override
    public synchronized boolean removeAll() {
        cookieMap.clear();
        clearPersisted();
        return true;
    }


    private void removePersistedCookie(URI uri, HttpCookie cookie) {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.remove(uri.toString() + "|" + cookie.getName());
        prefsEditor.apply();
    }

    private void clearPersisted() {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.clear().apply();
    }

    private static URI withCookieDomain(URI uri, HttpCookie cookie) {
        if (cookie.getDomain() != null) {
            String domain = cookie.getDomain();
            if (domain.charAt(0) == '.') {
                domain = domain.substring(1);
            }

            try {
                uri = new URI(uri.getScheme() == null ? "http" : uri.getScheme(),
                        domain, cookie.getPath() == null ? "/" : cookie.getPath(), null);
            }
            catch (URISyntaxException e) {
                Log.w(TAG, e);
            }
        }

        return uri;
    }

    private List<HttpCookie> cookiesFor(URI uri) {
        List<HttpCookie> list = new ArrayList<HttpCookie>();
        for (URI uriKey : cookieMap.keySet()) {
            if (domainMatches(uriKey.getHost(), uri.getHost())
                    && pathMatches(uriKey.getPath(), uri.getPath())) {
                list.addAll(cookieMap.get(uriKey));
            }
        }

        if (!list.isEmpty()) {
            // Removing through the iterator avoids a ConcurrentModificationException while
            // scanning the list.
            List<HttpCookie> expired = new ArrayList<HttpCookie>();
            for (Iterator<HttpCookie> it = list.iterator(); it.hasNext(); ) {
                HttpCookie cookie = it.next();
                if (cookie.hasExpired()) {
                    expired.add(cookie);
                    it.remove();
                }
            }

            if (!expired.isEmpty()) {
                // The expired cookies are removed from preferences under keys built from the
                // request URI.
                removeCookies(uri, expired);
            }
        }
        return list;
    }

    private boolean domainMatches(String cookieDomain, String uriDomain) {
        return uriDomain.equals(cookieDomain)
            || uriDomain.endsWith("." + cookieDomain);
    }

    /**
     * All removals share one editor and one apply() call.
     */
    private void removeCookies(URI uri, List<HttpCookie> cookies) {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        for (HttpCookie cookie : cookies) {
            prefsEditor.remove(uri.toString() + "|" + cookie.getName());
        }
        prefsEditor.apply();
    }
}
