/*
 * Shows short toasts from text or string resources; each resource variant looks the string up and
 * calls its text variant, and all of them end in showToast.
 */
package com.selvozo.common;

import android.content.Context;
import android.widget.Toast;

/**
 * Helper methods for showing a generic toast message.
 * 
 */
public final class ToastHelper {

  /**
   * Show the given message, cut to 25 characters.
   * 
   * @param shortMessage The plain message to show, without a prefix.
   * @param caller The context to use.
   */
  public static void showShort(String shortMessage, Context caller) {
    // Shorten the text if required.
    final String textToShow = shortMessage.length() > 25 ? shortMessage.substring(0, 25) + "..."
        : shortMessage;
    // Example: a 30-character message shows its first 25 characters plus ..., so 28 in all;
    // messages of 25 characters or fewer are shown unchanged.
    showToast(textToShow, caller);
  }

  public static void showShortRes(int textRes, Context caller) {
    showShort(caller.getString(textRes), caller);
  }

  public static void showToast(String textToShow, Context caller) {
    Toast.makeText(caller, textToShow, Toast.LENGTH_SHORT).show();
  }

  public static void showToastRes(int textRes, Context caller) {
    showToast(caller.getString(textRes), caller);
  }

  public static void showPrefixed(String shortMessage, Context caller) {
    // Unlike showShort, showPrefixed does not cut the message, so the prefix goes before the full
    // text.
    showToast("ClipShare: " + shortMessage, caller);
  }

  public static void showPrefixedRes(int textRes, Context caller) {
    showPrefixed(caller.getString(textRes), caller);
  }

}
