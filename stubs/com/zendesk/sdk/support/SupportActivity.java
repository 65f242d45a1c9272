// A stand-in for the Zendesk Support SDK 1.x (com.zendesk:sdk) SupportActivity, because that SDK is
// not served here: its Builder opens a plain screen that shows the contact request's subject.
package com.zendesk.sdk.support;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.zendesk.sdk.feedback.BaseZendeskFeedbackConfiguration;

public class SupportActivity extends Activity {
    public static final String EXTRA_SUBJECT = "com.zendesk.sdk.support.SupportActivity.subject";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView subject = new TextView(this);
        subject.setText(getIntent().getStringExtra(EXTRA_SUBJECT));
        setContentView(subject);
    }

    public static class Builder {
        private BaseZendeskFeedbackConfiguration configuration;

        public Builder withContactConfiguration(BaseZendeskFeedbackConfiguration configuration) {
            this.configuration = configuration;
            return this;
        }

        public void show(Context context) {
            Intent intent = new Intent(context, SupportActivity.class);
            if (configuration != null) {
                intent.putExtra(EXTRA_SUBJECT, configuration.getRequestSubject());
            }
            context.startActivity(intent);
        }
    }
}
