/*
 * Wraps WebView for the service's pages. The constructor turns on JavaScript and installs a client
 * that drives the host activity's progress indicator and fires the LoadCallback when a page
 * finishes. loadUrl copies the app's session cookies into the WebView's cookie manager before
 * loading. reload defers to a ReloadCallback when one is set.
 */
package com.selvozo.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selvozo.connection.CookieUtils;

import java.net.HttpCookie;
import java.net.URI;

/**
 * A WebView that loads the service's pages inside the app with the session cookies, shows the
 * host activity's progress while a page loads, reports each finished page to the LoadCallback and
 * hands reload() to the ReloadCallback when there is one.
 */
public class CopyCopyWebview extends WebView {
    public interface ReloadCallback {
        void onReload();
    }

    public interface LoadCallback {
        void onLoaded();
    }

    private ReloadCallback reloadCallback;
    private LoadCallback loadCallback;

    public CopyCopyWebview(Context context) {
        this(context, null);
    }

    public CopyCopyWebview(Context context, AttributeSet attrs) {
        super(context, attrs);
        // With a WebViewClient installed, links the user follows load inside this view, and they
        // do not pass through the loadUrl override below.
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                showProgress(true);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                showProgress(false);
                if (loadCallback != null) {
                    loadCallback.onLoaded();
                }
            }
        });
    }

    public void setReloadCallback(ReloadCallback reloadCallback) {
        this.reloadCallback = reloadCallback;
    }

    public void setLoadCallback(LoadCallback loadCallback) {
        this.loadCallback = loadCallback;
    }

    private void showProgress(boolean visible) {
        // The check keeps the view usable in hosts that are not AppCompatActivity; there, no
        // progress is shown.
        if (getContext() instanceof AppCompatActivity) {
            ((AppCompatActivity) getContext()).setSupportProgressBarIndeterminateVisibility(visible);
        }
    }

    /**
     * The app's cookies for the url are copied into the WebView's cookie manager first, so the
     * page sees the same session as the app's own requests.
     */
    @Override
    public void loadUrl(String url) {
        CookieManager cookieManager = CookieManager.getInstance();
        // URI.create throws IllegalArgumentException for a malformed url, before anything is
        // loaded. Each matching cookie is set one at a time as a header string.
        for (HttpCookie cookie : CookieUtils.getCookieStore().get(URI.create(url))) {
            cookieManager.setCookie(url, CookieUtils.toHeaderString(cookie));
        }
        super.loadUrl(url);
    }

    @Override
    public void reload() {
        // When a callback is set it replaces the reload completely, and the WebView itself does
        // not reload.
        if (reloadCallback != null) {
            reloadCallback.onReload();
        } else {
            super.reload();
        }
    }
}
