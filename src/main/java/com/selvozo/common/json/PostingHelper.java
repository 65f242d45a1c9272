/*
 * Uploads clips to the server's "/clips" endpoint as multipart posts. A plain copy sends the
 * content as a parameter in one request. A partial copy first checks that the file exists, then
 * posts metadata with the file stream and an optional icon. PartialCopyListener then parses the
 * returned clip and, if it carries a putUrl, streams the file a second time to that URL. Every
 * outcome is forwarded to the caller's ResultHandler. Both paths share the same title, type,
 * attributes, source and pt fields.
 */
package com.selvozo.common.json;

import android.util.Log;

import com.selvozo.common.TaskRunner;
import com.selvozo.common.items.BaseClip;
import com.selvozo.common.items.ClipProvider;
import com.selvozo.common.json.UrlHelper.DownloadStatus;
import com.selvozo.common.postdata.MultipartPostData;
import com.selvozo.common.postdata.PostData;
import com.selvozo.common.postdata.StreamingPostData;
import com.google.common.base.Strings;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public final class PostingHelper {
  
  /**
   * Adds the provider's content as the "content" parameter on top of the common fields; the
   * response goes straight to the caller's listener, with no second step.
   */
  public static void postCopy(final NetworkRequest request, final ResultHandler listener, final ClipProvider provider, final String source) {
    final MultipartPostData postData = new MultipartPostData();
    addCommonFields(postData, provider, source);
    postData.addParameter("content", provider.getContent());
    request.fetchWithOptions(UrlHelper.getBaseUrl() + "/clips", listener, postData);
  }
  
  /**
   * Validates mimetype, fileName and path, then either reports FILE_NOT_FOUND_FOR_UPLOAD or sends
   * the first multipart request through client.getSecondary(). The caller's listener is wrapped in
   * PartialCopyListener so that the second upload step can run.
   */
  public static void postPartialCopy(final BaseClip clip, final RequestSource client, final ResultHandler listener, final String fileName, final String path,
      final String mimetype, final CacheStore fileChecker, final String source, final byte[] icon, final String iconMimetype) {
    if (Strings.isNullOrEmpty(mimetype) || Strings.isNullOrEmpty(fileName) || Strings.isNullOrEmpty(path)) { throw new IllegalArgumentException("postPartialCopy invalid args, mimetype: " + mimetype + ", filename: " + fileName + ", path: " + path); }
    
    if (!fileChecker.exists(path)) {
      new StringBuilder("File ").append(path).append(" does not exist, not uploading");
      // The missing-file failure is delivered inside a Runnable passed to TaskRunner.execute
      // rather than called directly, and it carries client.getSecondary() as the request.
      TaskRunner.execute(new Runnable() {
        
        @Override
        public final void run() {
          final ResultHandler resultHandler = listener;
          resultHandler.onFailure(DownloadStatus.FILE_NOT_FOUND_FOR_UPLOAD, client.getSecondary());
        }
      });
    } else {
      final MultipartPostData postData = new MultipartPostData();
      addCommonFields(postData, clip, source);
      // The file is sent as a streamed "content" part read through fileChecker at path.
      final MultipartPostData.Part part = new MultipartPostData.StreamPart(fileChecker, path);
      part.fieldName = "content";
      part.contentType = mimetype;
      part.fileName = fileName;
      postData.addPart(part);

      // The icon part is added only when icon bytes are given; iconMimetype is used as-is, even if
      // null.
      if (icon != null) {
        final MultipartPostData.Part iconPart = MultipartPostData.ByteArrayPart.wrap(icon);
        iconPart.fieldName = "icon";
        iconPart.contentType = iconMimetype;
        postData.addPart(iconPart);
      }

      // These parameters are added only on the partial path; postCopy sends none of them.
      postData.addParameter("p", "1");
      postData.addParameter("filename", fileName);
      postData.addParameter("mimetype", mimetype);

      client.getSecondary().fetchWithOptions(UrlHelper.getBaseUrl() + "/clips", new PartialCopyListener(client, listener, fileChecker, path, mimetype), postData);
    }
  }

  /**
   * Sends the clip's title and type, its toJson() as "attributes", and getExtra() as "pt".
   */
  private static void addCommonFields(final PostData postData, final ClipProvider clip, final String source) {
    addCopyFields(postData, clip.getTitle(), clip.getType(), clip.toJson(), clip.getExtra(), source);
  }

  /**
   * title and pt are left out when null or empty; type, attributes and source are added whatever
   * their value.
   */
  public static void addCopyFields(final PostData postData, String title, final String type, final String attributes, final String pt,
      final String source) {
    if (!Strings.isNullOrEmpty(title)) {
      postData.addParameter("title", title);
    }
    postData.addParameter("type", type);
    postData.addParameter("attributes", attributes);
    postData.addParameter("source", source);
    if (!Strings.isNullOrEmpty(pt)) {
      postData.addParameter("pt", pt);
    }
  }

  /**
   * Wraps the caller's listener for the first partial-copy request: failures and progress pass
   * straight through, and success starts the streaming upload.
   */
  private static final class PartialCopyListener implements ResultHandler {
    private final CacheStore fileChecker;
    private final String mimetype;
    private final String path;
    final ResultHandler listener;
    private final RequestSource client;

    public PartialCopyListener(final RequestSource client, final ResultHandler listener, final CacheStore fileChecker,
        final String path, final String mimetype) {
      this.client = client;
      this.listener = listener;
      this.fileChecker = fileChecker;
      this.path = path;
      this.mimetype = mimetype;
    }

    @Override
    public final void onSuccess(final DownloadStatus status, final NetworkRequest request) {
      // When the response is not JSON, success passes straight through and no streaming step
      // runs.
      if (!request.isJson()) {
        listener.onSuccess(status, request);
      } else {
        // A fresh formatInfo map for each response, filled by parseClip and discarded afterwards.
        final HashMap<String, Map<String, String>> formatInfo = new HashMap<String, Map<String, String>>();
        Clip result = null;
        try {
          // parseClip keeps only the first clip and throws for an empty or unparsable body, or one
          // without a "formatInfo" object.
          result = JsonHelper.parseClip(request.getBodyText(), formatInfo);
        } catch (JSONException e) {
          Log.e("PostingHelper", "JsonException in CopyPartialRequester", e);
          listener.onFailure(DownloadStatus.INVALID_RESPONSE, request);
          return;
        }
        // An answer without a clip, or a clip without a putUrl, fails as INVALID_RESPONSE.
        if (result == null || Strings.isNullOrEmpty(result.getPutUrl())) {
          listener.onFailure(DownloadStatus.INVALID_RESPONSE, request);
          return;
        }

        // The listener gets COPYING_IN_PROGRESS through onProgress before the second request is
        // sent.
        onProgress(DownloadStatus.COPYING_IN_PROGRESS, request);

        new StringBuilder("CopyPartialRequester.httpRequestSuccess: ").append(status).append(", starting s3 put");

        // The second request streams the same file again, this time as the whole body, to the
        // putUrl made absolute by UrlHelper.
        final StreamingPostData postData = new StreamingPostData(fileChecker, path, mimetype);
        // ForwardingListener passes every callback of the second request to the caller's listener,
        // so the caller's onSuccess fires for this upload and not for the first post.
        client.getSecondary().fetchInBackgroundWithOptions(UrlHelper.toAbsoluteUrl(result.getPutUrl()), new ForwardingListener(), postData);
      }
    }

    @Override
    public final void onFailure(final DownloadStatus status, final NetworkRequest request) {
      listener.onFailure(status, request);
    }

    @Override
    public final void onProgress(final DownloadStatus status, final NetworkRequest request) {
      listener.onProgress(status, request);
    }

    /**
     * Inner class, so it reads the enclosing PartialCopyListener's listener field directly.
     */
    private final class ForwardingListener implements ResultHandler {

      @Override
      public final void onSuccess(final DownloadStatus status, final NetworkRequest request) {
        listener.onSuccess(status, request);
      }

      @Override
      public final void onFailure(final DownloadStatus status, final NetworkRequest request) {
        listener.onFailure(status, request);
      }

      @Override
      public final void onProgress(final DownloadStatus status, final NetworkRequest request) {
        listener.onProgress(status, request);
      }
    }
  }
}
