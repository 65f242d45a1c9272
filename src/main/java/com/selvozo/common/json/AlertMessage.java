/*
 * Holds one alert in five final fields that the constructor sets once without checks, so any of
 * them, actions included, is null when the caller passes null.
 */
package com.selvozo.common.json;

import java.util.List;

/**
 * An alert message with its actions. The actions list is stored as passed, so later changes by the
 * caller show through.
 */
public final class AlertMessage {
    public final String id;
    public final String text;
    public final String subText;
    public final String imageUrl;
    public final List<ApiAction> actions;

    public AlertMessage(String id, String text, String subText,
            String imageUrl, List<ApiAction> actions) {
        this.id = id;
        this.text = text;
        this.subText = subText;
        this.imageUrl = imageUrl;
        this.actions = actions;
    }
}
