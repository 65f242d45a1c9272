package com.selvozo.connection;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.a.b.q;
import com.google.a.b.s;

import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.Map;

/**
 * A cookie store backed by shared preferences. The cookies of each URI are stored
 * under that URI's key as one encoded string.
 */
public class SharedPrefsCookieStore implements CookieStore2 {
    private static final String logTag = SharedPrefsCookieStore.class.getName();
    private final Context context;

    public SharedPrefsCookieStore(Context context) {
        this.context = context;
    }

    @Override
    public final s<URI, HttpCookie> getCookies() {
        Map<String, ?> prefs = getPreferences().getAll();
        s<URI, HttpCookie> map = com.google.a.b.f.l();
        for (Map.Entry<String, ?> e : prefs.entrySet()) {
            final URI uri;
            // Cookies saved with a null URI live under the "<no_uri>" key and come back with a
            // null URI.
            if (!e.getKey().equals("<no_uri>")) {
                try {
                    uri = new URI(e.getKey());
                } catch (URISyntaxException ex) {
                    Log.e(logTag, "Unable to parse URI from cookie uri " + e.getKey(), ex);
                    // A key that does not parse drops only that entry's cookies. The rest still
                    // load.
                    continue;
                }
            } else {
                uri = null;
            }
            com.google.a.a.b_2 separator = com.google.a.a.b_2.a();
            com.google.a.a.g.a(separator);
            // The stored string is turned back into cookies with CookieCodec.decodeCookie,
            // reversing what setCookies wrote.
            map.a(uri, q.a(new com.google.a.a.j(new com.google.a.a.j$1(separator)).a((String) e.getValue()),
                    new com.google.a.a.d() {
                        @Override
                        public Object a(Object str) {
                            return CookieCodec.decodeCookie((String) str);
                        }
                    }));
        }
        return map;
    }

    @Override
    public final void setCookies(s<URI, HttpCookie> cookies) {
        SharedPreferences.Editor editor = getPreferences().edit();
        // Clearing first makes this replace the whole store. URIs missing from the argument lose
        // their cookies, and an empty map leaves none.
        editor.clear();
        for (URI uri : cookies.k()) {
            // transform HttpCookie to encoded cookie string
            Collection<String> encodedCookies = com.google.a.b.h.a(cookies.c(uri), new com.google.a.a.d() {
                @Override
                public Object a(Object cookie) {
                    return CookieCodec.encodeCookie((HttpCookie) cookie);
                }
            });
            editor.putString(uri == null ? "<no_uri>" : uri.toString(), com.google.a.a.e.a().a(encodedCookies));
        }
        // commit() writes synchronously, so the values are stored before this returns.
        editor.commit();
    }

    private SharedPreferences getPreferences() {
        // Reads and writes must use this same file name and mode. MODE_MULTI_PROCESS lets changes
        // made by another process be reloaded.
        return context.getSharedPreferences("cookieStore", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
    }

}
