/*
 * Hides the get-started group when clicked and sets getStartedDismissed in the private
 * getStartedPrefs preferences. GetStartedHelper.isDismissed reads the same flag, so the dismissal
 * lasts across launches.
 */
package com.selvozo.onlinecopies;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;

/*package*/ final class DismissListener implements View.OnClickListener {

    final ViewGroup group;
    final Context context;

    DismissListener(ViewGroup group, Context context) {
        this.group = group;
        this.context = context;
    }

    @Override
    public final void onClick(View v) {
        group.setVisibility(View.GONE);

        SharedPreferences prefs = context.getSharedPreferences("getStartedPrefs",
                Context.MODE_PRIVATE);
        // apply writes the value to disk in the background; the in-memory preference changes at
        // once.
        prefs.edit().putBoolean("getStartedDismissed", true).apply();
    }

}
