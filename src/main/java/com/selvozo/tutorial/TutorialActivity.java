package com.selvozo.tutorial;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.selvozo.analytics.AnalyticsCategory;
import com.selvozo.analytics.TrackerName;
import com.selvozo.app.R;

/**
 * Shows how to copy to the account: copying text, and sharing photos and files to the app. Up
 * closes it.
 */
public class TutorialActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.tutorial);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        int padding = getResources().getDimensionPixelSize(R.dimen.cc_dialog_view_padding);
        LinearLayout steps = new LinearLayout(this);
        steps.setOrientation(LinearLayout.VERTICAL);
        steps.setPadding(padding, padding, padding, padding);
        for (int step : new int[] { R.string.getStartedCopy, R.string.getStartedShare }) {
            TextView text = new TextView(this);
            text.setText(step);
            text.setPadding(0, 0, 0, padding);
            steps.addView(text);
        }
        ScrollView scroll = new ScrollView(this);
        scroll.addView(steps);
        setContentView(scroll);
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
