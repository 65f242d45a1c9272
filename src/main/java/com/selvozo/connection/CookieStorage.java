/*
 * Defines how cookies are saved and loaded as one Guava Multimap, so a single URI can carry
 * several cookies.
 */
package com.selvozo.connection;

import com.google.common.collect.Multimap;

import java.net.HttpCookie;
import java.net.URI;

/**
 * The whole cookie collection, keyed by URI, is read or set at once.
 */
public interface CookieStorage{
    Multimap<URI, HttpCookie> getCookies();

    void setCookies(Multimap<URI, HttpCookie> cookies);
}
