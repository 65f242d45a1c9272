package com.selvozo.common.postdata;

import android.util.Log;

import com.selvozo.common.json.CacheStore;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Writes Post data by streaming it directly into an OutputStream rather than buffering it first
 */
public final class StreamingPostData extends PostData {

  private final String path;
  private final CacheStore source;
  private final String contentType;

  public StreamingPostData(CacheStore source, String path, String contentType) {
    this.path = path;
    this.source = source;
    this.contentType = contentType;
  }

  /**
   * Parameters are stored, but writeTo sends only the content read from the source.
   */
  @Override
  public final void addParameter(String name, String value) {
    super.addParameter(name, value);
  }

  /**
   * Writes the data to a Stream
   *
   * {@inheritDoc}
   */
  @Override
  public final void writeTo(OutputStream outputStream) throws IOException {
    // Copies in 4 KB chunks so the file never has to fit in memory.
    byte[] buffer = new byte[4096];
    InputStream inputStream = null;
    try {
      int bytesRead;
      inputStream = source.openStream(path);
      while ((bytesRead = inputStream.read(buffer)) != -1) {
        outputStream.write(buffer, 0, bytesRead);
      }
    } catch (IOException e) {
      Log.e("StreamingPostData",
          "bufferedWrite failure while writing to outputStream: " + e.getMessage());
      // Rethrown after logging so the caller sees the failure; the finally block still closes the
      // input.
      throw e;
    } finally {
      PostData.closeQuietly(inputStream);
    }
  }

  /**
   * Gets the content length
   *
   * {@inheritDoc}
   */
  @Override
  public final long getContentLength() {
    // Returns -1 when the size can't be read, which callers must treat as unknown rather than as
    // an empty body.
    long length;
    try {
      length = source.getFileSize(path);
    } catch (IOException e) {
      Log.e("StreamingPostData",
          "Could not open " + path + " to get content length", e);
      length = -1;
    }
    return length;
  }

  /**
   * Returns the content type for the Content-Type header of the http request
   *
   * {@inheritDoc}
   */
  @Override
  public final String getContentType() {
    return contentType;
  }
}
