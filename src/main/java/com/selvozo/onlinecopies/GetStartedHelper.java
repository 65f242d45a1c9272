/*
 * Reads whether the get-started panel was dismissed, the flag DismissListener sets. It also styles
 * the panel's text with spans. Span offsets come from integer resources, so they have to match the
 * character positions in the string resources.
 */
package com.selvozo.onlinecopies;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.widget.TextView;

public final class GetStartedHelper {

    public static boolean isDismissed(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("getStartedPrefs",
                Context.MODE_PRIVATE);
        // Defaults to false, so the panel counts as not dismissed until the flag is written.
        return prefs.getBoolean("getStartedDismissed", false);
    }

    public static void applyBoldStyle(SpannableString spannable, int idResStart, int
            idResEnd, Context context) {
        // Both offsets are resource integers; the exclusive flags keep text inserted at either
        // edge from turning bold.
        spannable.setSpan(new StyleSpan(Typeface.BOLD),
                context.getResources().getInteger(idResStart),
                context.getResources().getInteger(idResEnd),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    public static void applyIconSpan(SpannableString spannable, int iconResId, int idResStart,
            TextView textView, Context context) {
        int start = context.getResources().getInteger(idResStart);
        // The icon covers exactly one character, the one at the start offset.
        spannable.setSpan(
                new ScaledImageSpan(context, iconResId, textView),
                start,
                start + 1,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    private static final class ScaledImageSpan extends ImageSpan {

        private final TextView textView;

        public ScaledImageSpan(Context context, int resId, TextView textView) {
            super(context, resId);
            this.textView = textView;
        }

        @Override
        public final Drawable getDrawable() {
            final Drawable drawable = super.getDrawable();

            // With a line height of 40 px the cap is 36. A 48 px high icon gets 36 by 36 bounds,
            // while a 30 px icon keeps the bounds set by super.getDrawable.
            int maxIconSize = (int) (textView.getLineHeight() * 0.9f);
            if (maxIconSize < drawable.getIntrinsicHeight()) {
                drawable.setBounds(0, 0, maxIconSize, maxIconSize);
            }

            return drawable;
        }
    }
}
