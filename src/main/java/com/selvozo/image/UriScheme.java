package com.selvozo.image;

/**
 * A coherent way of specifying uris for use in the {@link com.selvozo.image.ImageLoader}.
 */
public enum UriScheme {
    HTTP("http"),
    HTTPS("https"),
    FILE("file"),
    CONTENT("content"),
    ASSETS("assets"),
    DRAWABLE("drawable"),
    WEB_HISTORY("webhistory"),
    VIDEO_THUMB("videothumb"),
    UNKNOWN("");

    private UriScheme(final String scheme) {
        this.scheme = scheme;
        this.prefix = scheme + "://";
    }

    private String scheme;
    private String prefix;

    /**
     * A null string or a string matching no prefix returns UNKNOWN.
     */
    public static UriScheme fromString(final String str) {
        if (str != null) {
            for (final UriScheme scheme : values()) {
                if (scheme.hasPrefix(str))
                    return scheme;
            }
        }
        return UNKNOWN;
    }

    private boolean hasPrefix(final String str) {
        return str.startsWith(prefix);
    }

    public final String withPrefix(final String str) {
        return prefix + str;
    }

    public final String stripPrefix(final String str) {
        if (!hasPrefix(str))
            throw new IllegalArgumentException(String.format("URI [%1$s] doesn't have expected scheme [%2$s]", str, scheme));
        return str.substring(prefix.length());
    }

    public static String drawableUri(int id) {
        return DRAWABLE.withPrefix(Integer.toString(id));
    }
}
