/*
 * Shared handler for overflow menu items, called by activities from onOptionsItemSelected. It
 * starts the tutorial, the settings screen, a help and support screen, or an in-app web page. It
 * returns true only for those four item ids, so the caller's own handling or the framework still
 * gets every other item.
 */
package com.selvozo.app.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;

import com.selvozo.app.R;
import com.selvozo.app.WebPageActivity;
import com.selvozo.common.json.UrlHelper;
import com.selvozo.connection.AndroidHttpRequest;
import com.selvozo.tutorial.TutorialActivity;
import com.zendesk.sdk.feedback.BaseZendeskFeedbackConfiguration;
import com.zendesk.sdk.support.SupportActivity;

public final class MenuActions {
  public static boolean handleMenuItem(MenuItem item, final Context context) {
    boolean result = false;
    switch (item.getItemId()) {
      case R.id.tutorialMenuItem:
        context.startActivity(new Intent(context, TutorialActivity.class));
        result = true;
        break;
      case R.id.settingsMenuItem:
        context.startActivity(new Intent(context, CopyCopyPreferenceActivity.class));
        result = true;
        break;
      case R.id.helpMenuItem:
        // Help opens the support screen with a contact form. The form's request subject is a
        // string resource, read from the captured context when the form asks for it.
        new SupportActivity.Builder().withContactConfiguration(new BaseZendeskFeedbackConfiguration() {
          @Override
          public String getRequestSubject() {
            return context.getString(R.string.zendeskContactSubject);
          }
        }).show(context);
        result = true;
        break;
      case R.id.aboutMenuItem:
        // With base URL B and app version V, this opens B/abouttheapp?version=V, so the page
        // receives the app version as a query parameter.
        WebPageActivity.launch(context, Uri.parse(UrlHelper.getBaseUrl() + "/abouttheapp").buildUpon()
            .appendQueryParameter("version", AndroidHttpRequest.getAppVersion())
            .build().toString());
        result = true;
        break;
    }
    return result;
  }
}
