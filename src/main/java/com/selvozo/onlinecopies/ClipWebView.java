/*
 * Shows one clip as a web page while separately fetching the clip's JSON details, which decide
 * which menu actions appear. onCreate reads the clip id and the bundled clip from the intent,
 * derives the page and JSON URLs, and calls loadPage. Page reloads and page loads from the web
 * view fetch the details again through the single ClipDetailsRequestHandler, which replaces the
 * clip field and invalidates the menu. onPrepareOptionsMenu then shows or hides copy, share, save
 * and add-contact from that clip. Sharing a saveable preview goes through FileDownloader plus a
 * broadcast that DownloadManagerReceiver uses to share the finished file.
 */
package com.selvozo.onlinecopies;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import com.selvozo.analytics.AnalyticsCategory;
import com.selvozo.analytics.AnalyticsEvent;
import com.selvozo.analytics.TrackerName;
import com.selvozo.app.ClipboardHelper;
import com.selvozo.app.CopyCopyWebview;
import com.selvozo.app.R;
import com.selvozo.common.ActivityUtils;
import com.selvozo.common.ClipBundleConverter;
import com.selvozo.common.ContactHelper;
import com.selvozo.common.LinkHelper;
import com.selvozo.common.PollIntervalBroadcaster;
import com.selvozo.common.ToastHelper;
import com.selvozo.common.json.Clip;
import com.selvozo.common.json.ClipFormat;
import com.selvozo.common.json.JsonHelper;
import com.selvozo.common.json.NetworkRequest;
import com.selvozo.common.json.ResultHandler;
import com.selvozo.common.json.UrlHelper;
import com.selvozo.connection.AndroidHttpRequest;
import com.selvozo.monitor.ClipNotificationManager;
import com.google.common.collect.ImmutableList;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class ClipWebView extends AppCompatActivity {
    private CopyCopyWebview webView;
    private View progressLayout;
    private String clipJsonUrl;
    /**
     * Starts from the intent's bundle and is replaced after each successful details fetch; menu
     * visibility and every clip action read this field.
     */
    private Clip clip;
    private String clipId;
    private String clipUrl;
    private String contactName;
    /**
     * One handler instance serves every refresh, so every details response updates the same clip
     * field.
     */
    private final ResultHandler requestCallback = new ClipDetailsRequestHandler();

    /**
     * The clip travels both as its id and as a bundle, so the page can load from the id while the
     * menu has clip data straight away.
     */
    public static Intent createIntent(final Clip clip, final Context context) {
        final Intent intent = new Intent(context, ClipWebView.class);
        intent.putExtra("clipId", clip.getId());
        intent.putExtra("clip", ClipBundleConverter.toBundle(clip));
        return intent;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        AnalyticsCategory.CLIP_DETAILS.sendScreenView(TrackerName.APP);
        // this must be called before setContentView
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.clip_web_view);
        final String action = getIntent().getAction();
        if (action != null) {
            // The "details" action is treated as a tap on the clip notification: the notification
            // is cancelled and the open is reported with a notification source.
            if (action.equals("details")) {
                final ClipNotificationManager notificationManager = new ClipNotificationManager(this);
                notificationManager.cancelNotification();
                AnalyticsEvent.CLIP_OPEN_DETAILS_CLICKED.sendWithSource(TrackerName.APP, null, AnalyticsCategory.UI_NOTIFICATION);
            }
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.webView = (CopyCopyWebview)findViewById(R.id.webView);
        webView.setReloadCallback(new CopyCopyWebview.ReloadCallback() {

            @Override
            public void onReload() {
                // A reload from the web view loads the page again and also fetches fresh details.
                loadPage();
            }
        });
        webView.setLoadCallback(new CopyCopyWebview.LoadCallback() {

            @Override
            public void onLoaded() {
                // Each finished page load fetches the details again, so progress shown in the page
                // and the menu stay in step.
                refreshClip();
            }
        });
        progressLayout = findViewById(R.id.clipProgressLayout);
        final Intent i = getIntent();
        this.clipId = i.getStringExtra("clipId");
        // The page url and the JSON url are both derived from the same clipId, so they always
        // refer to one clip.
        this.clipUrl = UrlHelper.getBaseUrl() + "/show/" + clipId + "/view";
        clipJsonUrl = UrlHelper.getShowJsonUrl(clipId);
        final Bundle clipBundle = i.getBundleExtra("clip");
        this.clip = ClipBundleConverter.fromBundle(clipBundle);
        loadPage();
    }

    private void loadPage() {
        webView.loadUrl(this.clipUrl);
        refreshClip();
    }

    private void refreshClip() {
        // Each refresh opens a new session but reports to the shared requestCallback.
        AndroidHttpRequest.createSession().fetch(this.clipJsonUrl, this.requestCallback);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Clearing first stops items from piling up if the menu is created more than once.
        menu.clear();
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.clip_web_view, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Copy, share, save and add-contact only appear once the progress is at least 100. Save also
     * needs a saveable preview, and add-contact a preview of type "CONTACT". This runs again after
     * each details refresh.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final boolean showActions = this.clip != null && this.clip.getProgress() >= 100;
        final MenuItem copyItem = menu.findItem(R.id.copyClipItem);
        copyItem.setVisible(showActions);
        final MenuItem shareItem = menu.findItem(R.id.shareClipItem);
        shareItem.setVisible(showActions);
        // Opened by id, the clip stays null until its details arrive.
        final ClipFormat preview = this.clip != null ? clip.getPreview() : ClipFormat.EMPTY;
        final MenuItem saveItem = menu.findItem(R.id.saveClipItem);
        saveItem.setVisible(showActions && preview.isSaveable());
        final MenuItem addContact = menu.findItem(R.id.addContactItem);
        addContact.setVisible(showActions && preview.type.equals("CONTACT"));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.deleteMenuItem:
                // The single clip id is sent to the trash and the screen closes without waiting
                // for the result.
                final ClipsController clipsController = ClipsController.getInstance();
                clipsController.trashClips(
                        ImmutableList.of(clipId));
                AnalyticsEvent.CLIP_TRASH_SINGLE.sendWithSource(TrackerName.APP, null, AnalyticsCategory.CLIP_DETAILS);
                finish();
                return true;
            case R.id.copyClipItem:
                AnalyticsEvent.CLIP_COPY.sendWithSource(TrackerName.APP, null, AnalyticsCategory.CLIP_DETAILS);
                final ClipboardHelper.ToastCallback copyCallback = new ClipboardHelper.ToastCallback(this);
                // Copy, share, save and add-contact are only visible when clip is non-null, so
                // these branches use clip without a null check.
                ClipboardHelper.copyReferenceFormat(clip, copyCallback);
                return true;
            case R.id.shareClipItem:
                final ClipFormat preview = clip.getPreview();
                AnalyticsEvent.CLIP_SHARE_CLICKED.sendWithSource(TrackerName.APP, preview.type, AnalyticsCategory.CLIP_DETAILS);
                if (preview.isSaveable()) {
                    // The saveable preview is downloaded to a file and shared once complete, not
                    // shared as text.
                    final long downloadId = FileDownloader.downloadFile(
                            UrlHelper.toAbsoluteUrl(preview.content), this);
                    final Intent shareMarker = new Intent("com.selvozo.onlinecopies.dmenqueue");
                    shareMarker.putExtra("extra_download_id", downloadId);
                    shareMarker.putExtra("shareExtra", true);
                    // The broadcast is sent even when the id is -1; DownloadManagerReceiver
                    // ignores -1, and only a real id gets registered as a pending shared download.
                    sendBroadcast(shareMarker);
                    // The toast only appears when FileDownloader returned a real download id.
                    if (downloadId != -1) {
                        ToastHelper.showToastRes(R.string.startShareDownload, this);
                    }
                } else {
                    final ClipFormat original = clip.getOriginal();
                    // When isRef is set, content is a URL whose body is the text to share;
                    // otherwise content is the text itself.
                    if (original.isRef) {
                        ToastHelper.showToastRes(R.string.startShareDownload, this);
                        final String absoluteUrl = UrlHelper.toAbsoluteUrl(original.content);
                        final AndroidHttpRequest downloader = new AndroidHttpRequest();
                        downloader.fetch(absoluteUrl, new ResultHandler() {
                            @Override
                            public void onSuccess(final UrlHelper.DownloadStatus status, final NetworkRequest request) {
                                // A not-logged-in reply arrives through onSuccess but is reported
                                // as a failure instead of sharing the body.
                                if (status == UrlHelper.DownloadStatus.NOT_LOGGED_IN) {
                                    showFailure(status);
                                } else {
                                    shareText(request.getBodyText(), original.title);
                                }
                            }
                            @Override
                            public void onFailure(final UrlHelper.DownloadStatus status, final NetworkRequest request) {
                                final StringBuilder logBuilder = new StringBuilder("Request failure downloading plain text isRef content: ");
                                logBuilder.append(status);
                                showFailure(status);
                            }
                            @Override
                            public void onProgress(final UrlHelper.DownloadStatus status, NetworkRequest request) {
                                // do nothing
                            }
                            private void showFailure(final UrlHelper.DownloadStatus status) {
                                final StringBuilder builder = new StringBuilder(getString(R.string.shareFailedGeneric));
                                // The toast reads the generic share-failed text, then ": " and the
                                // status description.
                                final String message = builder.append(": ").append(status.getDescription()).toString();
                                ToastHelper.showToast(message, ClipWebView.this);
                            }
                        });
                    } else {
                        shareText(original.content, original.title);
                    }
                }
                return true;
            case R.id.saveClipItem:
                AnalyticsEvent.CLIP_SAVED.sendWithSource(TrackerName.APP, null, AnalyticsCategory.CLIP_DETAILS);
                FileDownloader.enqueueDownload(
                        UrlHelper.toAbsoluteUrl(clip.getPreview().content), this);
                return true;
            case R.id.addContactItem:
                AnalyticsEvent.CLIP_ADD_CONTACT_CLICKED.sendWithSource(TrackerName.APP, null, AnalyticsCategory.CLIP_DETAILS);
                final ClipFormat contactFormat = clip.getPreview();
                // Kept in a field so onActivityResult can delete the vcard stored under this name
                // later.
                this.contactName = contactFormat.title;
                ContactHelper.shareVcard(contactFormat.content, contactName, ClipWebView.this);
                return true;
            case R.id.openInBrowserItem:
                // Opens the page URL, not the JSON URL, outside the app.
                LinkHelper.openExternal(this, Uri.parse(this.clipUrl));
                return true;
            default:
                return false;
        }
    }

    @Override
    public void setSupportProgressBarIndeterminateVisibility(final boolean visible) {
        if (visible) {
            progressLayout.setVisibility(View.VISIBLE);
        } else {
            progressLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Only request code 25661 is handled, whatever the result code: the vcard saved under
            // contactName is deleted and the screen closes.
            case 25661:
                ContactHelper.deleteVcard(contactName, ClipWebView.this);
                finish();
        }
    }

    private void shareText(final String text, final String title) {
        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        shareIntent.putExtra(Intent.EXTRA_TITLE, getString(R.string.shareVia));
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        // If no app can take the share intent, the shareFailedNoHandler message is shown.
        ActivityUtils.startActivityFromResource(shareIntent, R.string.shareFailedNoHandler, ClipWebView.this);
    }

    private final class ClipDetailsRequestHandler implements ResultHandler {

        @Override
        public void onSuccess(final UrlHelper.DownloadStatus status, final NetworkRequest request) {
            // A non-JSON reply is rejected before parsing; the clip and menu stay as they were.
            if (!request.isJson()) {
                Log.e("ClipWebView", "Unexpected content type: " + request.getContentType() + ", in json requester, final url: " + request.getUrl());
                ToastHelper.showToastRes(R.string.jsonRequestFailed, ClipWebView.this);
                return;
            }
            try {
                final HashMap<String, Map<String, String>> information = new HashMap<>();
                // The parsed clip replaces the current one; the information map is filled by the
                // parser but not read afterwards.
                clip = JsonHelper.parseClipWithListener(request.getBodyText(), information, new PollIntervalBroadcaster());
                // The clips information may be updated so need to re-apply preview menu items to match progress
                invalidateOptionsMenu();
            } catch (JSONException e) {
                Log.e("ClipWebView", "JSON Exception " + e);
                ToastHelper.showToastRes(R.string.jsonRequestFailed, ClipWebView.this);
            }
        }

        @Override
        public void onFailure(final UrlHelper.DownloadStatus status, final NetworkRequest request) {
            if (status == UrlHelper.DownloadStatus.PAGE_NOT_FOUND) {
                // A missing clip only refreshes the menu; no toast is shown and the old clip data
                // is kept.
                invalidateOptionsMenu();
            } else {
                final StringBuilder logBuilder = new StringBuilder("httpRequestFailed: ");
                logBuilder.append(status.toString());
                // Other failures show a toast, unless the URL carries the lf parameter.
                if (!UrlHelper.hasLfParam(request.getUrl())) {
                    ToastHelper.showToastRes(R.string.jsonRequestFailed, ClipWebView.this);
                } else {
                    // The session is lost: result 1 makes the stream log out.
                    setResult(1);
                    finish();
                }
            }
        }

        @Override
        public void onProgress(final UrlHelper.DownloadStatus status, final NetworkRequest request) {
            // do nothing
        }
    }
}
