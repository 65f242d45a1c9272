/*
 * Runs the same menu checks on both stream screens while a stub server runs. For each screen it
 * checks that all four menu items exist, then clicks each one and builds the activity it started
 * from the recorded intent. The tutorial must show two icons per step, settings must open the
 * preference screen, help must open the support screen with the contact subject, and about must
 * load the about page with the app version.
 */
package com.selvozo.app.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.support.v7.app.AppCompatActivity;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.selvozo.StubService;
import com.selvozo.app.R;
import com.selvozo.app.WebPageActivity;
import com.selvozo.common.json.UrlHelper;
import com.selvozo.connection.AndroidHttpRequest;
import com.selvozo.tutorial.TutorialActivity;
import com.zendesk.sdk.support.SupportActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SharedMenuTest {
  /**
   * Started before each test and stopped after it, so the screens' network calls reach a live
   * stub.
   */
  private StubServer server;

  @Before
  public void setUp() {
    server = StubService.start();
  }

  @After
  public void tearDown() {
    server.stop();
  }

  @Test
  public void bothStreamMenusOpenTutorialSettingsHelpAndAbout() {
    // A raw Class array, because Java cannot create an array of a generic type such as Class<?
    // extends AppCompatActivity>.
    for (Class<? extends AppCompatActivity> screen :
        new Class[] {OnlineStreamActivity.class, PopupActionStreamActivity.class}) {
      AppCompatActivity activity = Robolectric.buildActivity(screen).setup().visible().get();
      ShadowActivity shadow = Shadows.shadowOf(activity);
      for (int id : new int[] {R.id.tutorialMenuItem, R.id.settingsMenuItem, R.id.helpMenuItem,
          R.id.aboutMenuItem}) {
        // The screen's name is the failure message, so a missing item tells which screen lacks it.
        assertNotNull(screen.getSimpleName(), shadow.getOptionsMenu().findItem(id));
      }
      // clickMenuItem returns true only if the activity handled the item.
      assertTrue(shadow.clickMenuItem(R.id.tutorialMenuItem));
      TutorialActivity tutorial = Robolectric.buildActivity(
          TutorialActivity.class, shadow.getNextStartedActivity()).setup().get();
      assertEquals(activity.getString(R.string.tutorial), tutorial.getTitle());
      // Each step shows an icon, not "*", in each of its two places.
      ViewGroup steps = (ViewGroup) ((ViewGroup) ((ViewGroup) tutorial.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
      for (int i = 0; i < 2; i++) {
        Spanned step = (Spanned) ((TextView) steps.getChildAt(i)).getText();
        // Each icon span must cover exactly one "*" in the text, so the icon replaces that
        // character on screen.
        for (ImageSpan icon : step.getSpans(0, step.length(), ImageSpan.class)) {
          assertEquals("*", step.subSequence(step.getSpanStart(icon), step.getSpanEnd(icon)).toString());
        }
        // Two spans per step, one for each place the icon appears.
        assertEquals(2, step.getSpans(0, step.length(), ImageSpan.class).length);
      }
      assertTrue(shadow.clickMenuItem(R.id.settingsMenuItem));
      assertEquals(CopyCopyPreferenceActivity.class.getName(),
          shadow.getNextStartedActivity().getComponent().getClassName());
      assertTrue(shadow.clickMenuItem(R.id.helpMenuItem));
      // The help intent is built into the support screen, whose first content child shows the
      // contact subject.
      ViewGroup help = Robolectric.buildActivity(SupportActivity.class, shadow.getNextStartedActivity())
          .setup().get().findViewById(android.R.id.content);
      assertEquals(activity.getString(R.string.zendeskContactSubject),
          ((TextView) help.getChildAt(0)).getText().toString());
      assertTrue(shadow.clickMenuItem(R.id.aboutMenuItem));
      ViewGroup about = Robolectric.buildActivity(WebPageActivity.class, shadow.getNextStartedActivity())
          .setup().get().findViewById(android.R.id.content);
      String url = Shadows.shadowOf((WebView) about.getChildAt(0)).getLastLoadedUrl();
      // Compares only the part before '?'; a URL with no query would make indexOf return -1 and
      // substring throw.
      assertEquals(UrlHelper.getBaseUrl() + "/abouttheapp", url.substring(0, url.indexOf('?')));
      // The version query parameter must equal the version the HTTP layer reports.
      assertEquals(AndroidHttpRequest.getAppVersion(), Uri.parse(url).getQueryParameter("version"));
    }
  }
}
