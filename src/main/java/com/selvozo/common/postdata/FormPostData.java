/*
 * Encodes the inherited parameter map as an application/x-www-form-urlencoded body. writeTo and
 * getContentLength each rebuild the same UTF-8 bytes from params through buildQuery, so the
 * reported length matches the written body as long as params is not changed between the two calls.
 */
package com.selvozo.common.postdata;

import android.util.Log;

import com.google.common.base.Charsets;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Post data for form submission
 */
public class FormPostData extends PostData {

  private static final String TAG = FormPostData.class.getName();

  public final void writeTo(OutputStream outputStream) throws IOException {
    outputStream.write(buildBody());
  }

  public final long getContentLength() {
    return buildBody().length;
  }

  public final String getContentType() {
    return "application/x-www-form-urlencoded";
  }

  private byte[] buildBody() {
    return toBytes(buildQuery(), "UTF-8");
  }

  private String buildQuery() {
    StringBuffer builder = new StringBuffer();
    int i = 0;
    for (Map.Entry<String, String> entry : params.entrySet()) {
      // i counts the pairs already appended, so '&' goes only before the second and later pairs
      // and an empty map yields an empty body.
      if (i > 0) {
        builder.append('&');
      }
      try {
        // Key and value are each URL-encoded in UTF-8, in the HashMap's iteration order; for
        // example {"a b": "x&y"} becomes a+b=x%26y.
        builder.append(URLEncoder.encode(entry.getKey(), Charsets.UTF_8.name()))
            .append('=')
            .append(URLEncoder.encode(entry.getValue(), Charsets.UTF_8.name()));
        i++;
      } catch (UnsupportedEncodingException e) {
        Log.e(TAG, "UTF-8 is not a supported encoding", e);
        throw new RuntimeException(e);
      }
    }
    return builder.toString();
  }
}
