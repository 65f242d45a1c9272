package com.selvozo.connection;

import com.google.a.b.s;

import java.net.HttpCookie;
import java.net.URI;

/**
 * The whole cookie collection, keyed by URI, is read or set at once.
 */
public interface CookieStore2{
    s<URI, HttpCookie> getCookies();

    void setCookies(s<URI, HttpCookie> cookies);
}
