/*
 * Holds one clip format's fields and looks up per-type details in formatInfo, a map keyed by the
 * format's type whose inner maps hold entries such as "saveable" and "icon". Each lookup method
 * first fetches formatInfo.get(type). When that inner map is missing, isSaveable logs and returns
 * false, getIcon logs and returns "", and getInfoOrDefault falls back to its default without
 * logging. getPreviewOrIcon returns the preview when it is non-empty and the icon otherwise.
 */
package com.selvozo.common.json;

import android.util.Log;

import com.google.common.base.Strings;

import java.util.HashMap;
import java.util.Map;

public class ClipFormat {
    /**
     * Shared placeholder with empty strings and an empty format map, so every lookup on it finds
     * no entry for its type: isSaveable gives false and getIcon gives "".
     */
    public final static ClipFormat EMPTY = new ClipFormat("", "", false, "", "", "", "",0, new HashMap<String, Map<String, String>>(0));

    public final String content;

    public final Map<String, Map<String, String>> formatInfo;

    public final String mimeType;

    public final String description;

    public final boolean isRef;

    private final String preview;

    public final String title;

    public final String type;
    
    public final int size;

    public String toString()
    {
        return "Format, type: " + type + ", title: " + title + ", content: " + content;
    }

    public ClipFormat(String type, String title, boolean isRef, String content, String preview, String mimeType,
            String description, int size, Map<String, Map<String, String>> formatMap)
    {
        // Only formatMap is checked, so the other arguments may be null; the map reference is
        // stored as given, so later changes to it show through.
        if ( formatMap == null )
        {
            throw new IllegalArgumentException("formatMap is null");
        }

        this.type = type;
        this.title = title;
        this.isRef = isRef;
        this.content = content;
        this.preview = preview;
        this.mimeType = mimeType;
        this.description = description;
        this.size = size;
        this.formatInfo = formatMap;
    }

    /**
     * The answer comes from formatInfo's "saveable" entry, not from the isRef field. Only a
     * case-insensitive "true" counts.
     */
    public final boolean isSaveable()
    {
        Map<String, String> info = formatInfo.get(type);
        if ( info == null )
        {
            Log.e("Format", type + " not found in formatInfo map");
            return false;
        }
        else
        {
            String infoValue = info.get("saveable");
            return (infoValue != null && infoValue.equalsIgnoreCase(Boolean.TRUE.toString()));
        }
    }

    public final String getPreviewOrIcon()
    {
        return hasPreview() ? preview : getIcon();
    }

    public final String getIcon()
    {
        Map<String, String> info = formatInfo.get(type);
        if ( info == null )
        {
            Log.e("Format", type + " not found in formatInfo map");
            return "";
        }
        else
        {
            // Returns null when the type's map has no "icon" entry, unlike the "" returned when
            // the type itself is missing.
            return info.get("icon");
        }
    }

    public final boolean hasPreview()
    {
        return !Strings.isNullOrEmpty(preview);
    }

    public final String getInfoOrDefault(String key, String defaultValue)
    {
        String result = defaultValue;
        Map<String, String> formatMap = formatInfo.get(type);
        
        if ( formatMap != null )
        {
            String value = formatMap.get(key);
            // An empty value counts as absent, so with {"label": ""} a call to
            // getInfoOrDefault("label", "x") returns "x".
            if ( !Strings.isNullOrEmpty(value) )
            {
                result = value;
            }
        }

        return result;
    }
}
