package com.selvozo.connection;

import android.util.Log;

import org.joda.time.Duration;
import org.joda.time.Weeks;

import com.selvozo.app.App;
import com.google.common.base.Strings;
import com.selvozo.common.json.UrlHelper;

import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

/**
 * Static helpers around one process-wide cookie store. The store is created when the class loads,
 * using the application context, so App.getContext() must already work on first use.
 */
public class CookieUtils {
    private static final String logTag = CookieUtils.class.getName();
    // 604800000 ms is one week
    public static final Duration cookieMaxAge = Weeks.weeks(468).toStandardDuration();
    /**
     * Always null, so URIs built by toUri never carry a fragment.
     */
    private static final String fragment = null;
    private static final MultiProcessCookieStore cookieStore = MultiProcessCookieStore.create(new SharedPrefsCookieStore(App.getContext()));

    public static MultiProcessCookieStore getCookieStore() {
        return cookieStore;
    }

    /**
     * Returns a URI for the cookie's domain and path, or null if none can be built.
     */
    public static URI toUri(HttpCookie cookie) {
        String uriDomain = cookie.getDomain();
        // A leading dot is dropped so the domain can serve as the URI host, e.g. ".example.com"
        // becomes "example.com".
        if (uriDomain != null && uriDomain.startsWith(".")) {
            uriDomain = uriDomain.substring(1);
        }

        // Secure cookies get an https URI and all others get http.
        String scheme = cookie.getSecure()? "https" : "http";

        URI uri = null;
        try {
            uri = new URI(scheme, uriDomain, cookie.getPath(), fragment);
        } catch (URISyntaxException e) {
            Log.e(logTag, "Unable to generate URI from cookie domain " + uriDomain + " path " + cookie.getPath(), e);
        }
        // Null when the domain and path cannot form a URI, so callers must handle null.
        return uri;
    }

    /**
     * Returns a String suitable for inclusion in a Set-Cookie header.
     */
    public static String toHeaderString(HttpCookie cookie) {
        StringBuilder sb = new StringBuilder();
        sb.append(cookie.getName()).append('=').append(cookie.getValue()).append("; ");
        // Max-Age is always written, including the -1 that HttpCookie uses when no lifetime was
        // set. Every field ends in "; ", so a trailing separator remains.
        sb.append("Max-Age=").append(cookie.getMaxAge()).append("; ");
        if (!Strings.isNullOrEmpty(cookie.getDomain())) {
            sb.append("Domain=").append(cookie.getDomain()).append("; ");
        }
        if (!Strings.isNullOrEmpty(cookie.getPath())) {
            sb.append("Path=").append(cookie.getPath()).append("; ");
        }
        if (cookie.getSecure()) {
            sb.append("Secure;");
        }
        return sb.toString();
    }

    /**
     * Returns a String suitable for inclusion in a Cookie header appropriate for
     * calling the given URI.
     */
    public static String getCookieHeader(String urlString) {
        URI uri = null;
        try {
            uri = new URI(urlString);
        } catch (URISyntaxException e) {
            Log.e(logTag, "Unable to parse " + urlString + " as a URI", e);
            return "";
        }

        List<HttpCookie> cookies = cookieStore.get(uri);
        StringBuilder sb = new StringBuilder();
        // Secure cookies are included only for https URIs; every other matching cookie always is.
        // The result is empty when none match and otherwise ends in "; ".
        boolean isHttps = uri.getScheme() != null && uri.getScheme().equalsIgnoreCase("https");
        for (HttpCookie cookie : cookies) {
            if (!cookie.getSecure() || isHttps) {
                sb.append(cookie.getName()).append('=').append(cookie.getValue()).append("; ");
            }
        }
        return sb.toString();
    }

    /**
     * Returns the value of the named cookie that would be returned in a request to the URI.
     */
    public static String getCookieValue(String urlString, String name) {
        URI uri = null;
        try {
            uri = new URI(urlString);
        } catch (URISyntaxException e) {
            Log.e(logTag, "Unable to parse " + urlString + " as a URI", e);
            return "";
        }

        List<HttpCookie> cookies = cookieStore.get(uri);
        String cookieValue = "";
        for (HttpCookie cookie : cookies) {
            // Names match ignoring case, and the first match in store order wins. The result is an
            // empty string when nothing matches or the URL does not parse.
            if (cookie.getName().equalsIgnoreCase(name)) {
                cookieValue = cookie.getValue();
                break;
            }
        }
        return cookieValue;
    }

    /**
     * Value of the cookie named "c" for the fixed service root, or an empty string if it is
     * absent.
     */
    public static String getSessionCookie() {
        return getCookieValue(UrlHelper.getBaseUrl(), "c");
    }

    private CookieUtils() {
    }

}
