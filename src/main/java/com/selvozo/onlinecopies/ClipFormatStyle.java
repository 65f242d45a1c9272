package com.selvozo.onlinecopies;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.selvozo.app.R;
import com.selvozo.common.json.Clip;
import com.selvozo.common.json.ClipFormat;
import com.google.common.base.Strings;

import java.util.Map;

/*
 * Class for storing specific styling information for a clip
 */
public class ClipFormatStyle {

    private static final String TAG = ClipFormatStyle.class.getName();

    /**
     * The request code used by both overloads, so results from either caller arrive with the same
     * code.
     */
    static final int REQUEST_CODE_WEBVIEW = 14624;

    /**
     * @param clip The clip object containing information such as format colours.
     */
    public ClipFormatStyle(Clip clip, Context context) {
        this.clip = clip;
        // The preview format supplies the title, description, type and a formatInfo map keyed by
        // type.
        ClipFormat format = clip.getPreview();
        this.formatName = format.title;
        this.formatDescription = Strings.nullToEmpty(format.description);
        // Both colours come from the same per-type entry. A missing entry logs an error and falls
        // back to the resource defaults.
        Map<String, String> primaryInfo = format.formatInfo.get(format.type);
        String primary;
        if (primaryInfo == null) {
            Log.e("Format", format.type + " not found in formatInfo map");
            primary = "";
        } else {
            primary = primaryInfo.get("primaryColour");
        }
        this.primaryColour = parseColour(primary, R.color.default_format_primary_colour, context);
        Map<String, String> accentInfo = format.formatInfo.get(format.type);
        String accent;
        if (accentInfo == null) {
            Log.e("Format", format.type + " not found in formatInfo map");
            accent = "";
        } else {
            accent = accentInfo.get("accentColour");
        }
        this.accentColour = parseColour(accent, R.color.default_format_accent_colour, context);
    }

    /**
     * Returns a colour int. A null, empty or unparsable string gives the default resource colour.
     * For example, "#FF0000" and "red" parse, while "#F00" falls back to the default.
     */
    private static int parseColour(String colour, int defaultColour, Context context) {
        int retval;
        if (colour == null || colour.isEmpty()) {
            retval = context.getResources().getColor(defaultColour);
        } else {
            try {
                retval = Color.parseColor(colour);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "Unable to parse " + colour + " as a colour");
                retval = context.getResources().getColor(defaultColour);
            }
        }
        return retval;
    }

    public static void startWebViewForResult(Clip clip, Fragment fragment) {
        fragment.startActivityForResult(ClipWebView.createIntent(clip, fragment.getActivity()),
                REQUEST_CODE_WEBVIEW);
    }

    public static void startWebViewForResult(Clip clip, Activity activity) {
        activity.startActivityForResult(ClipWebView.createIntent(clip, activity),
                REQUEST_CODE_WEBVIEW);
    }

    /**
     * The clip associated with this format
     */
    public Clip clip;

    public final String formatName;
    public final String formatDescription;

    /**
     * The primary colour that will be used for the card for this format
     */
    public final int primaryColour;

    /**
     * The accent colour that will be used for the card for this format
     */
    public final int accentColour;

}
