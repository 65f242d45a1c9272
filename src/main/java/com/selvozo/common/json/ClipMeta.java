/*
 * Immutable holder for four string values describing a clip, three of them public fields. empty()
 * builds one with every value null.
 */
package com.selvozo.common.json;

public final class ClipMeta {
    private final String key;
    public final String subType;
    public final String timestamp;
    public final String triggerClientId;

    /**
     * Returns an empty clip meta object.
     */
    public static ClipMeta empty() {
        return new ClipMeta(null, null, null, null);
    }

    public ClipMeta(String key, String subType, String timestamp, String triggerClientId) {
        this.key = key;
        this.subType = subType;
        this.timestamp = timestamp;
        this.triggerClientId = triggerClientId;
    }
}
