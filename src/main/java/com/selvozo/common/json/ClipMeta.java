package com.selvozo.common.json;

/**
 * Fields are not checked for null. empty() sets them all to null, so callers must handle null
 * values.
 */
public final class ClipMeta {
    private final String key;
    public final String title;
    public final String url;
    public final String subtitle;

    /**
     * Returns an empty clip meta object.
     */
    public static ClipMeta empty() {
        return new ClipMeta(null, null, null, null);
    }

    public ClipMeta(String key, String title, String url, String subtitle) {
        this.key = key;
        this.title = title;
        this.url = url;
        this.subtitle = subtitle;
    }
}
