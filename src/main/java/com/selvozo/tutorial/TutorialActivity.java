/*
 * Builds the tutorial screen in code rather than from a layout: a padded vertical LinearLayout
 * inside a ScrollView holds two TextViews, one for copying text and one for sharing. Each text is
 * a SpannableString from a string resource that GetStartedHelper decorates with bold ranges and
 * inline icons, whose positions are passed as integer resource ids. A screen view goes to
 * analytics on every create, and the Up arrow finishes the activity.
 */
package com.selvozo.tutorial;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.selvozo.analytics.AnalyticsCategory;
import com.selvozo.analytics.TrackerName;
import com.selvozo.app.R;
import com.selvozo.onlinecopies.GetStartedHelper;

/**
 * Shows how to copy to the account: copying text, and sharing photos and files to the app. Up
 * closes it.
 */
public class TutorialActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.tutorial);
        // Shows the Up arrow; its tap arrives in onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // One dimension serves as the column's outer padding and as the gap below each step.
        int padding = getResources().getDimensionPixelSize(R.dimen.cc_dialog_view_padding);
        LinearLayout steps = new LinearLayout(this);
        steps.setOrientation(LinearLayout.VERTICAL);
        steps.setPadding(padding, padding, padding, padding);
        TextView copyText = new TextView(this);
        TextView shareText = new TextView(this);
        // Bold text and icons as the stream's get-started card shows the same two steps.
        SpannableString copy = new SpannableString(getString(R.string.getStartedCopy));
        GetStartedHelper.applyBoldStyle(copy, R.integer.getStartedCopy_boldStartIndex, R.integer.getStartedCopy_boldEndIndex, this);
        // The icon span is given the TextView that will show the text, the same view the spannable
        // is set on below.
        GetStartedHelper.applyIconSpan(copy, R.drawable.ic_content_copy_black_24px, R.integer.getStartedCopy_copyIconIndex, copyText, this);
        GetStartedHelper.applyIconSpan(copy, R.drawable.logo_filled_purple_24px, R.integer.getStartedCopy_copycopyIconIndex, copyText, this);
        SpannableString share = new SpannableString(getString(R.string.getStartedShare));
        GetStartedHelper.applyBoldStyle(share, R.integer.getStartedShare_photosBoldStartIndex, R.integer.getStartedShare_photosBoldEndIndex, this);
        GetStartedHelper.applyBoldStyle(share, R.integer.getStartedShare_shareBoldStartIndex, R.integer.getStartedShare_shareBoldEndIndex, this);
        GetStartedHelper.applyIconSpan(share, R.drawable.ic_share_black_24px, R.integer.getStartedShare_shareIconIndex, shareText, this);
        GetStartedHelper.applyIconSpan(share, R.drawable.logo_in_purple_circle_24px, R.integer.getStartedShare_copycopyIconIndex, shareText, this);
        copyText.setText(copy);
        shareText.setText(share);
        for (TextView text : new TextView[] { copyText, shareText }) {
            text.setPadding(0, 0, 0, padding);
            steps.addView(text);
        }
        ScrollView scroll = new ScrollView(this);
        scroll.addView(steps);
        setContentView(scroll);
        // Sent on each onCreate, so a recreation such as a rotation sends another screen view.
        AnalyticsCategory.TUTORIAL.sendScreenView(TrackerName.APP);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
