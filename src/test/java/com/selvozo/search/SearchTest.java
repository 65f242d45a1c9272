/*
 * Checks that SearchActivity against a StubServer shows clips matching each query, an empty
 * result, a failure with retry, details on tap, and trash with undo. Each test signs up a new
 * account and uploads four text clips through ClipDetailsTest.upload. open() creates the activity
 * with a search intent, and later queries arrive through newIntent. settle() waits for the loading
 * layout to go, and cards() lays out the results and reads their titles.
 */
package com.selvozo.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.selvozo.StubService;
import com.selvozo.app.R;
import com.selvozo.common.json.UrlHelper;
import com.selvozo.common.postdata.MultipartPostData;
import com.selvozo.onlinecopies.ClipDetailsTest;
import com.selvozo.onlinecopies.ClipWebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/** Searching the account's clips on the stand-in service, as a user types queries. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
  private StubServer server;
  private ActivityController<SearchActivity> controller;

  @Before
  public void signIn() {
    server = StubService.start();
    // nanoTime makes each test's account unique, so only the four clips below are searched.
    StubService.signUp("search" + System.nanoTime() + "@example.com", "secret");
    for (String text : new String[] {"Lunch at noon", "Lunch menu: soup", "café au lait", "dinner"}) {
      ClipDetailsTest.upload("/clips", "PLAIN_TEXT", MultipartPostData.newTextPart(text));
    }
  }

  @After
  public void stop() {
    if (controller != null) {
      // The controller stays null when a test fails before open(), so it is checked first.
      controller.destroy();
    }
    server.stop();
  }

  private static Intent query(String q) {
    return new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, q);
  }

  private SearchActivity open(String q) {
    controller = Robolectric.buildActivity(SearchActivity.class, query(q)).create();
    // Only create() has run here, so the loading layout must already be showing before start and
    // resume.
    assertEquals(View.VISIBLE, controller.get().findViewById(R.id.loadingLayout).getVisibility());
    controller.start().resume().visible();
    return settle(controller.get());
  }

  private static SearchActivity settle(SearchActivity activity) {
    // Polls until loading ends, whether it ends in results, no results or failure.
    StubService.waitFor(() -> activity.findViewById(R.id.loadingLayout).getVisibility() == View.GONE);
    return activity;
  }

  private static List<String> cards(SearchActivity activity) {
    RecyclerView list = activity.findViewById(R.id.recyclerView);
    list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
    list.layout(0, 0, 1080, 1920);
    List<String> titles = new ArrayList<>();
    // A hidden result list counts as no cards, so empty and failed searches give an empty list.
    for (int i = 0; list.getVisibility() == View.VISIBLE && i < list.getChildCount(); i++) {
      titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
    }
    return titles;
  }

  private static String shownText(SearchActivity activity, int layout, int text) {
    // Fails when the layout holding the text is hidden, so every text read is also a visibility
    // check.
    assertEquals(View.VISIBLE, activity.findViewById(layout).getVisibility());
    return ((TextView) activity.findViewById(text)).getText().toString();
  }

  @Test
  public void eachQueryFindsItsOwnClipsOrSaysWhyNot() {
    SearchActivity activity = open("lunch");
    // The search is case-insensitive and lists newer clips first, and the limitation text is
    // formatted with 50.
    assertEquals(List.of("Lunch menu: soup", "Lunch at noon"), cards(activity));
    assertEquals(activity.getString(R.string.searchLimited, 50),
        shownText(activity, R.id.searchLimitationTextView, R.id.searchLimitationTextView));

    controller.newIntent(query("Lunch menu"));
    settle(activity);
    assertEquals(List.of("Lunch menu: soup"), cards(activity));
    controller.newIntent(query("café"));
    settle(activity);
    assertEquals(List.of("café au lait"), cards(activity));
    controller.newIntent(query("lunch"));
    settle(activity);
    assertEquals(List.of("Lunch menu: soup", "Lunch at noon"), cards(activity));

    controller.newIntent(query("zebra"));
    settle(activity);
    assertEquals(List.of(), cards(activity));
    assertEquals(activity.getString(R.string.noSearchResults, "zebra"),
        shownText(activity, R.id.noResultsLayout, R.id.noResultsTextView));

    // The server restarts on the same port, so the activity's base URL still reaches it. The new
    // server keeps no accounts, so a new one is signed up before the clip that Retry must find.
    int port = server.getPort();
    server.stop();
    controller.newIntent(query("supper"));
    settle(activity);
    assertTrue(shownText(activity, R.id.failureLayout, R.id.failureTextView).startsWith("Search failed: "));
    server = StubServer.start(port);
    StubService.signUp("again" + System.nanoTime() + "@example.com", "secret");
    ClipDetailsTest.upload("/clips", "PLAIN_TEXT", MultipartPostData.newTextPart("supper at eight"));
    activity.findViewById(R.id.retryButton).performClick();
    settle(activity);
    assertEquals(List.of("supper at eight"), cards(activity));
  }

  @Test
  public void tappingAResultOpensItsDetails() {
    SearchActivity activity = open("café");
    RecyclerView list = activity.findViewById(R.id.recyclerView);
    cards(activity);
    list.getChildAt(0).performClick();
    ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(ClipWebView.class.getName(), started.intent.getComponent().getClassName());
    // The clipId extra must be the id of the searcher's first clip.
    assertEquals(activity.clipSearcher.getClip(0).getId(), started.intent.getStringExtra("clipId"));
  }

  @Test
  public void longPressSelectsTrashRemovesAndUndoBringsBack() {
    SearchActivity activity = open("lunch");
    RecyclerView list = activity.findViewById(R.id.recyclerView);
    cards(activity);
    // A long press starts selection, and a plain click then adds the second card. waitFor(() ->
    // true) gives pending work one turn before the title is read.
    list.getChildAt(0).performLongClick();
    list.getChildAt(1).performClick();
    StubService.waitFor(() -> true);
    android.support.v7.widget.ActionBarContextView bar = activity.findViewById(R.id.action_context_bar);
    assertEquals("2 selected", bar.getTitle().toString());

    activity.findViewById(R.id.trashClips).performClick();
    StubService.waitFor(() -> cards(activity).isEmpty());
    StubService.waitFor(() -> activity.findViewById(R.id.snackbar_action) != null);
    activity.findViewById(R.id.snackbar_action).performClick();
    // Undo brings back both clips in their former newest-first order.
    StubService.waitFor(() -> cards(activity).size() == 2);
    assertEquals(List.of("Lunch menu: soup", "Lunch at noon"), cards(activity));
  }
}
