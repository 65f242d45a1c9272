/*
 * Opens a single url full-screen in a CopyCopyWebview with an Up button. launch puts the url into
 * an extra, and onCreate reads it back and loads it; Up finishes the activity.
 */
package com.selvozo.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

/**
 * Shows one web page inside the app. Up closes it.
 */
public class WebPageActivity extends AppCompatActivity {
    private static final String EXTRA_URL = "com.selvozo.app.WebPageActivity.url";

    public static void launch(Context context, String url) {
        Intent intent = new Intent(context, WebPageActivity.class);
        intent.putExtra(EXTRA_URL, url);
        // Starting an activity from a non-Activity context, such as a service or a receiver, needs
        // a new task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Up is handled in onOptionsItemSelected by finishing, so there is no parent activity to
        // return to.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        CopyCopyWebview webView = new CopyCopyWebview(this);
        setContentView(webView);
        // The view was created with this activity, so its progress indicator shows here.
        webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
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
