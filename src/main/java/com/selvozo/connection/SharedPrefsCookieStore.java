/*
 * Persists a whole multimap of cookies keyed by URI in one shared-preferences file and reads it
 * back. setCookies encodes each URI's cookies with CookieCodec and joins them into one string per
 * key, and getCookies splits and decodes those strings into a fresh multimap. A null URI is saved
 * under the key "<no_uri>" and restored as null, so the two methods round-trip that entry. Each
 * call reopens the preferences through getPreferences rather than keeping them in a field.
 */
package com.selvozo.connection;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.Map;

/**
 * A cookie store backed by shared preferences. The cookies of each URI are stored
 * under that URI's key as one encoded string.
 */
public class SharedPrefsCookieStore implements CookieStorage {
    private static final String logTag = SharedPrefsCookieStore.class.getName();
    /**
     * Joins the encoded cookies of one URI; CookieCodec writes only [0-9A-F], so any other
     * character separates them safely.
     */
    private static final char SEP = ',';
    private final Context context;

    public SharedPrefsCookieStore(Context context) {
        this.context = context;
    }

    @Override
    public final Multimap<URI, HttpCookie> getCookies() {
        // Every stored key is read; a key that fails to parse as a URI is logged and skipped, so
        // only its cookies are dropped rather than the whole load failing.
        Map<String, ?> prefs = getPreferences().getAll();
        Multimap<URI, HttpCookie> map = ArrayListMultimap.create();
        for (Map.Entry<String, ?> e : prefs.entrySet()) {
            final URI uri;
            if (!e.getKey().equals("<no_uri>")) {
                try {
                    uri = new URI(e.getKey());
                } catch (URISyntaxException ex) {
                    Log.e(logTag, "Unable to parse URI from cookie uri " + e.getKey(), ex);
                    continue;
                }
            } else {
                uri = null;
            }
            // The transformed list is a lazy view, so each part is decoded by CookieCodec while
            // putAll copies it in.
            map.putAll(uri, Lists.transform(Splitter.on(SEP).splitToList((String) e.getValue()),
                    new Function<String, HttpCookie>() {
                        @Override
                        public HttpCookie apply(String str) {
                            return CookieCodec.decodeCookie(str);
                        }
                    }));
        }
        return map;
    }

    @Override
    public final void setCookies(Multimap<URI, HttpCookie> cookies) {
        SharedPreferences.Editor editor = getPreferences().edit();
        // Clearing first makes each write a full replacement: a URI missing from the given
        // multimap loses its stored cookies, and an empty multimap empties the store.
        editor.clear();
        for (URI uri : cookies.keySet()) {
            // transform HttpCookie to encoded cookie string
            Collection<String> encodedCookies = Collections2.transform(cookies.get(uri), new Function<HttpCookie, String>() {
                @Override
                public String apply(HttpCookie cookie) {
                    return CookieCodec.encodeCookie(cookie);
                }
            });
            editor.putString(uri == null ? "<no_uri>" : uri.toString(), Joiner.on(SEP).join(encodedCookies));
        }
        // commit writes synchronously, so the cookies are stored by the time this method returns.
        editor.commit();
    }

    private SharedPreferences getPreferences() {
        // Every call asks for the same file name with multi-process mode, so a later call can see
        // writes made by another process.
        return context.getSharedPreferences("cookieStore", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
    }

}
