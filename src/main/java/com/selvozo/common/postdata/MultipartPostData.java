/*
 * Builds a multipart/form-data body from the inherited string parameters followed by added Part
 * objects, all framed by one fixed boundary. writeTo emits the parameter sections, then each
 * part's header and content with CRLF between parts, then the closing delimiter. getContentLength
 * sums the same pieces in the same way, so the two must be changed together. The parameter block
 * is cached on first use, so every parameter and part should be added before writeTo or
 * getContentLength is first called.
 */
package com.selvozo.common.postdata;

import android.util.Log;

import com.selvozo.common.json.CacheStore;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Bulds a series of parts as a multipart/form-data post.
 */
public final class MultipartPostData extends PostData {
  /**
   * Used in every delimiter line and in the Content-Type header, so the server splits the body on
   * the same string.
   */
  private static final String boundary = "--a786r76v6e6ed878b88";

  /**
   * Starts with CRLF because the last section, whether a parameter or a part, is written without a
   * trailing line break.
   */
  private static final String closingDelimiter = "\r\n--" + boundary + "--\r\n";

  private final List<Part> parts = new ArrayList<Part>(2);
  /**
   * Holds the encoded parameter sections after the first build; null until then.
   */
  private byte[] cachedBody = null;

  public static String getBoundary() {
    return boundary;
  }

  public MultipartPostData() {
    super();
  }

  private static byte[] buildClosingBytes() throws IOException {
    return toBytes(closingDelimiter, "UTF-8");
  }

  private byte[] buildParamsBytes() throws IOException {
    if (cachedBody == null) {
      StringBuffer writer = new StringBuffer();
      int i = 0;
      for (Map.Entry<String, String> entry : params.entrySet()) {
        i++;
        writer.append("--").append(boundary).append("\r\n");
        writer.append("Content-Disposition: form-data; ");
        writer.append("name=\"").append(entry.getKey()).append("\"").append("\r\n");
        writer.append("content-type: text/plain;charset=").append("UTF-8")
            .append("\r\n\r\n");
        writer.append(entry.getValue());
        // A line break follows each parameter except the last one when there are no parts; with
        // parts present, the last parameter also needs it before the first part header.
        if (i < params.size() || !parts.isEmpty()) {
          writer.append("\r\n");
        }
      }
      cachedBody = toBytes(writer.toString(), "UTF-8");
    }
    return cachedBody;
  }

  public final void writeTo(OutputStream outputStream) throws IOException {
    outputStream.write(buildParamsBytes());
    int i = 0;
    for (Part part : parts) {
      i++;
      part.writePart(outputStream);
      // CRLF goes only between consecutive parts; the closing delimiter supplies the break after
      // the last part.
      if (i < parts.size()) {
        outputStream.write("\r\n".getBytes());
      }
    }
    outputStream.write(buildClosingBytes());
  }

  public final long getContentLength() {
    long length;
    try {
      // Mirrors writeTo piece by piece: params block, closing delimiter, each part (header plus
      // content) and two CRLF bytes between parts; an IOException makes the result -1.
      length = buildParamsBytes().length + buildClosingBytes().length;
      int i = 0;
      for (Part part : parts) {
        i++;
        length += part.getContentLength();
        if (i < parts.size()) {
          length += "\r\n".getBytes().length;
        }
      }
    } catch (IOException e) {
      Log.e("MultipartPostData", e.getMessage());
      length = -1;
    }
    return length;
  }

  public final String getContentType() {
    return "multipart/form-data; boundary=" + boundary;
  }

  public final void addPart(Part part) {
    parts.add(part);
  }

  public static Part newTextPart(String text) {
    // Only the content and its type are set here; the caller assigns fieldName before the header
    // is first built.
    Part textPart = ByteArrayPart.wrap(toBytes(text, "UTF-8"));
    textPart.contentType = "text/plain;charset=UTF-8";
    return textPart;
  }

  public static abstract class Part {
    private String transferEncoding;
    private byte[] cachedHeader;
    public String fieldName;
    public String contentType;
    public String fileName;

    protected abstract void writeContent(OutputStream outputStream) throws IOException;

    protected abstract long getContentLength() throws IOException;

    /**
     * The header is built once and cached, so fieldName, fileName and contentType must be set
     * before the first call from writePart or getContentLength. The filename and Content-Type
     * lines appear only when those fields are non-null, and the header ends with a blank line
     * before the content.
     */
    public final byte[] getHeader() {
      if (cachedHeader == null) {
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("--").append(getBoundary()).append("\r\n");
        stringBuffer.append("Content-Disposition: form-data; ");
        stringBuffer.append("name=\"").append(fieldName).append("\"; ");
        if (fileName != null) {
          stringBuffer.append("filename=\"").append(fileName).append("\"");
        }
        stringBuffer.append("\r\n");
        if (contentType != null) {
          stringBuffer.append("Content-Type: ").append(contentType).append("\r\n");
        }
        if (transferEncoding != null) {
          stringBuffer.append("Content-Transfer-Encoding: ").append(transferEncoding).append("\r\n");
        }
        cachedHeader = toBytes(stringBuffer.append("\r\n").toString(), "UTF-8");
      }
      return cachedHeader;
    }

    protected final void writePart(OutputStream ostream) throws IOException {
      try {
        ostream.write(getHeader());
        writeContent(ostream);
      } catch (IOException e) {
        Log.e("MultipartPostData",
            "bufferedWrite failure while writing to outputStream: " + e.getMessage());
        throw e;
      }
    }
   }

  /**
   * Part based on a byte array
   */
  public static class ByteArrayPart extends Part {
    protected final byte[] data;

    public static Part wrap(byte[] data) {
      return new ByteArrayPart(data);
    }

    public ByteArrayPart(byte[] data) {
      this.data = data;
    }

    @Override
    protected final long getContentLength() {
      // Includes the header, because MultipartPostData adds this value as the whole size of the
      // part.
      return data.length + getHeader().length;
    }

    @Override
    protected final void writeContent(OutputStream ostream) throws IOException {
      ostream.write(data);
    }
  }

  /**
   * Loads the cache entry named by streamKey fully at construction, so later length and write
   * calls use that in-memory copy.
   */
  public static final class StreamPart extends ByteArrayPart {
    public StreamPart(CacheStore source, String streamKey) {
      super(readBytes(source, streamKey));
    }

    // Reads the whole stream into memory
    private static byte[] readBytes(CacheStore source, String streamKey) {
      InputStream inputStream = null;
      try {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[2048];
        int bytesRead;
        inputStream = source.openStream(streamKey);
        while ((bytesRead = inputStream.read(buffer)) != -1) {
          output.write(buffer, 0, bytesRead);
        }
        return output.toByteArray();
       } catch (IOException e) {
           Log.e("MultipartPostData",
              "bufferedWrite failure while writing to outputStream: ", e);
      } finally {
        // inputStream stays null when openStream throws, and closeQuietly skips null.
        PostData.closeQuietly(inputStream);
      }
      return new byte[0];
    }
  }
}
