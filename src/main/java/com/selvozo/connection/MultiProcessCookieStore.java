package com.selvozo.connection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selvozo.app.App;
import com.selvozo.common.json.UrlHelper;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * This acts a singleton across processes by having all processes listen for broadcasts when the
 * store is updated. Cookies are reloaded from storage when a broadcast from another instance is
 * received, and every update saves the entire store state.
 */
public class MultiProcessCookieStore extends BroadcastReceiver implements CookieStore {
  private static final String TAG = MultiProcessCookieStore.class.getName();
  /**
   * Must be set to true once this receiver is registered; every CookieStore method throws until
   * then.
   */
  public boolean registered = false;
  /**
   * In-memory working copy; storage holds the copy shared by all processes.
   */
  private final CookieStore store = new CookieManager().getCookieStore();
  private final CookieStorage storage;
  private final String instanceId;

  private MultiProcessCookieStore(CookieStorage storage) {
    this.storage = storage;
    // Random per-instance id tags each broadcast so this instance can skip its own updates.
    this.instanceId = UUID.randomUUID().toString();
    reloadCookies();
  }

  public static MultiProcessCookieStore create(CookieStorage storage) {
    return new MultiProcessCookieStore(storage);
  }


  /**
   * {@inheritDoc}
   */
  public synchronized void add(URI uri, HttpCookie cookie) {
    checkRegistered();
    new StringBuilder("Adding cookie ").append(cookie).append(" for ").append(uri);
    store.add(uri, cookie);
    notifyUpdate();
  }

  /**
   * {@inheritDoc}
   */
  public synchronized List<HttpCookie> get(URI uri) {
    checkRegistered();
    URI httpUri = toHttpUri(uri);
    return store.get(httpUri);
  }

  /**
   * {@inheritDoc}
   */
  public synchronized List<HttpCookie> getCookies() {
    checkRegistered();
    return store.getCookies();
  }

  /**
   * {@inheritDoc}
   */
  public synchronized List<URI> getURIs() {
    checkRegistered();
    return store.getURIs();
  }

  /**
   * {@inheritDoc}
   */
  public synchronized boolean remove(URI uri, HttpCookie cookie) {
    checkRegistered();
    if (store.remove(uri, cookie)) {
      notifyUpdate();
      return true;
    }
    return false;
  }

  /**
   * {@inheritDoc}
   */
  public synchronized boolean removeAll() {
    checkRegistered();
    if (store.removeAll()) {
      notifyUpdate();
      return true;
    }
    return false;
  }

  /**
   * Reloads the cookies unless the update came from this instance
   */
  public void onReceive(Context context, Intent intent) {
    String intentInstanceId = intent.getStringExtra("instanceId");
    // Broadcasts with no id or another instance's id trigger a reload; this instance's own ones
    // are skipped since memory already matches storage.
    if (intentInstanceId == null || !intentInstanceId.equals(instanceId)) {
      reloadCookies();
    }
  }


  /**
   * Removes all cookies of the base url except the 'c' cookie.
   */
  public final synchronized boolean clearCopyCopyCookies() {
    checkRegistered();
    URI uri;
    try {
      uri = new URI(UrlHelper.getBaseUrl());
    } catch (URISyntaxException e) {
      throw new RuntimeException("Base url " + UrlHelper.getBaseUrl() + " is not a valid uri", e);
    }
    // Every cookie except one named exactly "c" is removed; notifyUpdate runs once after the loop,
    // and only if something was removed.
    List<HttpCookie> cookies = store.get(toHttpUri(uri));
    boolean changed = false;
    for (HttpCookie cookie : cookies) {
      if (!cookie.getName().equals("c")) {
        new StringBuilder("Removed cookie ").append(cookie.getName())
          .append(" as part of clearCopyCopyCookies operation");
        store.remove(uri, cookie);
        changed = true;
      }
    }
    if (changed) {
      notifyUpdate();
    }
    return changed;
  }

  /**
   * Saves the cookies and broadcasts that the store was updated
   */
  private void notifyUpdate() {
    // No cookies should exist outside of the various uris, but to be safe, check anyway
    List<HttpCookie> strayCookies = new ArrayList<HttpCookie>(getCookies());
    Multimap<URI, HttpCookie> cookiesToSave
        = ArrayListMultimap.create();
    for (URI nextUri : store.getURIs()) {
      for (HttpCookie cookie : store.get(nextUri)) {
        // Cookies found under a URI are taken off the stray list; whatever is left has no URI.
        strayCookies.remove(cookie);
        cookiesToSave.put(nextUri, cookie);
      }
    }
    // URI-less cookies are saved under a null key so a reload restores them too.
    cookiesToSave.putAll(null, strayCookies);

    // Saves the full state each time, not a change, so a reload elsewhere replaces that process's
    // cookies completely.
    storage.setCookies(cookiesToSave);


    Intent updatedIntent = new Intent(
        "com.selvozo.connection.WrappedCookieStore.cookieStoreUpdated");
    updatedIntent.putExtra("instanceId", instanceId);
    // Sent only after saving, so receivers reload the new state.
    App.getContext().sendBroadcast(updatedIntent);
  }

  private synchronized void reloadCookies() {
    // Cleared first so cookies deleted in another process disappear here as well.
    store.removeAll();
    for (Map.Entry<URI, HttpCookie> cookieEntry : storage.getCookies().entries()) {
      store.add(cookieEntry.getKey(), cookieEntry.getValue());
    }
  }

  private void checkRegistered() {
    if (!registered) {
      throw new RuntimeException("Have not registered for cookie store updates");
    }
  }

  /**
   * Null passes through; if the http URI can't be built the original is returned unchanged.
   */
  private static URI toHttpUri(URI originalUri) {
    URI httpUri = originalUri;
    if (originalUri == null) {
      return null;
    }
    try {
      // Always use http as the scheme when adding/retrieving cookies
      httpUri = new URI("http", originalUri.getHost(), null, null);
    } catch (URISyntaxException e) {
      // Falls back to the original uri
    }
    return httpUri;
  }
}
