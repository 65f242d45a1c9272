package com.selvozo.common.postdata;

import android.util.Log;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * A class for sending data in the request body of a POST http request
 */
public abstract class PostData {

  private static final String TAG = "PostData";

  /**
   * Shared instance for requests with no body; it reports zero length and an empty content type,
   * and writes nothing.
   */
  public static final PostData EMPTY = new EmptyPostData();

  /**
   * Keyed by name, so adding the same name twice keeps only the last value; HashMap gives no fixed
   * order when subclasses write the parameters out.
   */
  protected Map<String, String> params = new HashMap<String, String>();

  /**
   * Close failures are logged and swallowed so cleanup in a finally block never hides the
   * exception already in flight; null is ignored so a stream that was never opened can be passed.
   */
  public static void closeQuietly(InputStream inputStream) {
    if (inputStream != null) {
      try {
        inputStream.close();
      } catch (IOException e) {
        Log.e(TAG, "IOException when closing inputStream", e);
      }
    }
  }

  /**
   * Turns the checked encoding exception into an unchecked one; callers here only pass "UTF-8".
   */
  protected static byte[] toBytes(String str, String charSet) {
    try {
      return str.getBytes(charSet);
    } catch (UnsupportedEncodingException e) {
      Log.e(TAG, "Error getting string in charset " + charSet, e);
      throw new RuntimeException(e.getMessage());
    }
  }

  /**
   * Adds a parameter
   * @param name the name of the parameter
   * @param value the value
   */
  public void addParameter(String name, String value) {
    Preconditions.checkNotNull(value);
    params.put(name, value);
  }

  /**
   * Returns the byte length of the data
   * @return the length
   */
  public abstract long getContentLength();

  /**
   * Writes post data to an output stream
   */
  public abstract void writeTo(OutputStream ostream) throws IOException;

  /**
   * Returns the content type for the Content-Type header of the http request
   *
   * @return content type
   */
  public abstract String getContentType();

  private static final class EmptyPostData extends PostData {
    private EmptyPostData() {}

    @Override
    public final void writeTo(OutputStream ostream) throws IOException {
    }

    @Override
    public final long getContentLength() {
      return 0;
    }

    @Override
    public final String getContentType() {
      return "";
    }
  }

}
