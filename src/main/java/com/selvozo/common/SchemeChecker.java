/*
 * Tells whether a URI scheme is http or https, ignoring case, so HTTPS matches and a null scheme
 * gives false.
 */
package com.selvozo.common;

/**
 * Simple class to check if a given scheme is http:// or https://
 * 
 */
public final class SchemeChecker {

  /**
   * Returns true when the given scheme is a http:// or https:// scheme.
   * 
   * @param scheme
   */
  public static boolean isHttpScheme(String scheme) {
    return scheme != null
        && (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"));
  }

}
