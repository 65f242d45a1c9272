/*
 * Turns specific server JSON payloads into app objects and back: string sets, user info, error
 * messages, event metadata, alert messages and clips. Clip parsing runs as one chain: the public
 * clip methods call parseClipList, which reports pollInterval to a listener, fills the caller's
 * formatInfo map from the top-level "formatInfo" object, then parses each clip, its named format
 * arrays and each format entry. The caller's formatInfo map is changed in place and also handed to
 * every ClipFormat built in that call. Some parsers log and return an empty or null value on bad
 * input, while parseEvent, parseMessageResult and the clip parsers throw JSONException.
 */
package com.selvozo.common.json;

import android.util.Log;

import com.selvozo.common.UserInfo;
import com.selvozo.common.ExperimentVariant;
import com.selvozo.common.json.UrlHelper.DownloadStatus;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Container class of all the methods required parse the exact data we are expecting. If you are
 * looking for a general JSON to object mapper, this is not the class for you
 */
public final class JsonHelper {

  /**
   * Shared listener for parseClip, so a pollInterval in the response is read but dropped; because
   * it is non-null, parseClipList still calls it when the field exists.
   */
  private static final PollIntervalListener noOpListener = new PollIntervalListener() {
    @Override
    public final void onPollInterval(int pollInterval) {
      // no-op
    }
  };

  /**
   * Serializes the strings in the set's iteration order; an empty set gives "[]".
   */
  public static String toJsonArray(final Set<String> values) {
    JSONArray jsonArray = new JSONArray();
    for (String s : values) {
      jsonArray.put(s);
    }
    return jsonArray.toString();
  }

  /**
   * Inverse of toJsonArray: duplicates in the array collapse into one entry, so ["a","a"] gives a
   * one-element set. Invalid JSON is logged and returns the immutable Collections.emptySet()
   * instead of throwing.
   */
  public static Set<String> parseStringSet(final String serialized) {
    try {
      JSONArray json = new JSONArray(serialized);
      Set<String> jsonSet = new HashSet<String>(json.length());
      for (int i = 0; i < json.length(); i++) {
        jsonSet.add(json.getString(i));
      }
      return jsonSet;
    } catch (JSONException e) {
      Log.e("JSONParser", "jsonArrayToStringSet", e);
      return Collections.emptySet();
    }
  }

  /**
   * All seven top-level fields are required; one missing or unreadable field throws JSONException,
   * which is logged and turned into a null return, so callers must check for null. Only
   * "experiments" may be absent.
   */
  public static UserInfo parseUserInfo(String data) {
    try {
      JSONObject jsonObject = new JSONObject(data);
      String username = jsonObject.getString("username");
      String friendlyName = jsonObject.getString("friendlyName");
      String registrationDate = jsonObject.getString("registrationDate");
      long quota = jsonObject.getLong("quota");
      boolean experimental = jsonObject.getBoolean("experimental");
      String trackingId = jsonObject.getString("trackingId");
      long clientCount = jsonObject.getLong("clientCount");

      List<ExperimentVariant> experiments;
      if (jsonObject.has("experiments")) {
        // Each entry needs integer "id" and "variation"; one bad entry fails the whole parse and
        // returns null, not just that experiment.
        JSONArray experimentsArray = jsonObject.getJSONArray("experiments");
        experiments = new ArrayList<ExperimentVariant>(experimentsArray.length());
        for (int i = 0; i < experimentsArray.length(); i++) {
          JSONObject experiment = experimentsArray.getJSONObject(i);
          int id = experiment.getInt("id");
          int variation = experiment.getInt("variation");
          experiments.add(new ExperimentVariant(id, variation));
        }
      } else { // optional field
        // Collections.emptyList() is immutable, whereas an empty "experiments" array yields an
        // empty ArrayList.
        experiments = Collections.emptyList();
      }

      return new UserInfo(username, friendlyName, registrationDate, quota,
          experimental, trackingId, clientCount, experiments);
    } catch (JSONException e) {
      Log.e("JSONParser", "parseUserInfo", e);
      return null;
    }
  }

  /**
   * Falls back to the status description unless the body is non-empty and the parsed map holds
   * "message". The body only gates the lookup; the map is parsed from getBodyText().
   */
  public static String getResponseMessage(final NetworkRequest request, final DownloadStatus status) {
    String message;
    byte[] jsonBytes = request.getBody();
    // A null or zero-length body skips parsing, so a 0-byte error body returns
    // status.getDescription() straight away.
    if (jsonBytes != null && jsonBytes.length != 0) {
      // try to extract any specific error message from the response body
      Map<String, String> params = jsonToMap(request.getBodyText());
      message = params.get("message");
      if (message == null) {
        message = status.getDescription();
      }
    } else {
      message = status.getDescription();
    }
    return message;
  }

  /**
   * Serializes a flat string map into JSON object text. A null map fails fast with
   * NullPointerException from Preconditions. If put rejects any entry with JSONException, the
   * whole result is an empty string rather than a partial object; an entry with a null value is
   * left out, since JSONObject.put with null removes the key.
   */
  public static String mapToJson(final Map<String, String> map) {
    Preconditions.checkNotNull(map);
    JSONObject jsonObject = new JSONObject();
    for (Map.Entry<String, String> entry : map.entrySet()) {
      try {
        jsonObject.put(entry.getKey(), entry.getValue());
      } catch (JSONException e) {
        Log.e("JSONParser", "Problem building json string from header map: " + e);
        return "";
      }
    }
    return jsonObject.toString();
  }

  /**
   * Flattens the top-level members of a JSON object into a string map. Null, empty or unparsable
   * input is logged and returns an immutable empty map instead of throwing, so callers cannot tell
   * bad JSON from an empty object.
   */
  private static Map<String, String> jsonToMap(final String jsonString) {
    if (isNullOrEmpty(jsonString)) {
      Log.e("JSONParser", "jsonToMap, json string is null or empty");
      return Collections.emptyMap();
    }

    try {
      JSONObject jsonObject = new JSONObject(jsonString);
      Map<String, String> result = new HashMap<String, String>();
      for (Iterator<String> iter = jsonObject.keys(); iter.hasNext();) {
        String key = iter.next();
        result.put(key, jsonObject.getString(key));
      }
      new StringBuilder("jsonToMap size: ").append(result.size());
      return result;
    } catch (JSONException e) {
      Log.e("JSONParser", "Parse exception in jsonToMap:" + e.getMessage());
      return Collections.emptyMap();
    }
  }

  /**
   * Each of the four "event" fields is null when absent. Throws JSONException for null, empty or
   * unparsable text and when "event" exists but is not an object; a valid document without "event"
   * gives ClipMeta.empty().
   */
  public static ClipMeta parseEvent(final String jsonString) throws JSONException {
    if (isNullOrEmpty(jsonString)) { throw new JSONException("JSON string was null/empty"); }
    JSONObject jsonObject = new JSONObject(jsonString);
    if (jsonObject.has("event")) {
      JSONObject eventObject = jsonObject.getJSONObject("event");
      String type = eventObject.has("type") ? eventObject.getString("type") : null;
      String date = eventObject.has("timestamp") ? eventObject.getString("timestamp") : null;
      String subType = eventObject.has("subType") ? eventObject.getString("subType") : null;
      String clientId =
          eventObject.has("triggerClientId") ? eventObject.getString("triggerClientId") : null;
      // The constructor order is type, subType, date, clientId, which is not the read order.
      return new ClipMeta(type, subType, date, clientId);
    } else {
      return ClipMeta.empty();
    }
  }

  /**
   * All top-level fields and "actions" are required. One missing field in any action fails the
   * whole message.
   */
  public static AlertMessage parseMessageResult(final String jsonString) throws JSONException {
    if (isNullOrEmpty(jsonString)) {
      throw new JSONException("JSON string was null/empty");
    }

    JSONObject jsonObject = new JSONObject(jsonString);
    String messageId = jsonObject.getString("messageId");
    String message = jsonObject.getString("message");
    String subMessage = jsonObject.getString("subMessage");
    String imageUrl = jsonObject.getString("imageUrl");

    // A missing "actions" key throws here; an empty array is accepted and gives an alert with no
    // actions.
    JSONArray jsonActions = jsonObject.getJSONArray("actions");
    List<ApiAction> actions = new ArrayList<ApiAction>(jsonActions.length());
    for (int i = 0; i < jsonActions.length(); i++) {
      JSONObject jsonAction = jsonActions.getJSONObject(i);

      String title = jsonAction.getString("title");
      String href = jsonAction.getString("href");
      String handler = jsonAction.getString("handler");

      // 'method' and 'rel' may be null
      String method = jsonAction.isNull("method") ? null : jsonAction.getString("method");
      String rel = jsonAction.isNull("rel") ? null : jsonAction.getString("rel");

      // ApiAction takes handler first, unlike the title, href, handler read order above.
      ApiAction action = new ApiAction(handler, title, href, method, rel);
      actions.add(action);
    }

    return new AlertMessage(messageId, message, subMessage, imageUrl, actions);
  }

  /**
   * Parses one or more clips from the given Json String. If there aren't any clips present, an
   * empty list is returned. A null or empty string or invalid Json will result in a JSONException
   * being thrown.
   */
  public static List<Clip> parseClipsWithListener(final String jsonString,
      final Map<String, Map<String, String>> formatInfo, final PollIntervalListener listener)
      throws JSONException {
    // -1 lifts the clip limit, so every entry in "clips" is parsed; a null listener just skips the
    // pollInterval callback.
    return parseClipList(jsonString, formatInfo, listener, -1);
  }

  /**
   * Parses a single Clip from the given Json String. If the Clip isn't present, null is returned.
   * A null or empty string or invalid Json will result in a JSONException being thrown.
   */
  public static Clip parseClip(final String jsonString,
      final Map<String, Map<String, String>> formatInfo) throws JSONException {
    // Asks for at most one clip; the size check turns an empty list into null. The caller's
    // formatInfo map is still filled from the response.
    List<Clip> clips = parseClipList(jsonString, formatInfo, noOpListener, 1);
    return clips.size() == 1 ? clips.get(0) : null;
  }

  /**
   * Same single-clip parse as parseClip, but the response's pollInterval goes to the given
   * listener.
   */
  public static Clip parseClipWithListener(final String jsonString,
      final Map<String, Map<String, String>> formatInfo, final PollIntervalListener listener)
      throws JSONException {
    List<Clip> clips = parseClipList(jsonString, formatInfo, listener, 1);
    return clips.size() == 1 ? clips.get(0) : null;
  }

  /**
   * Shared parser behind the public clip methods. clipCount caps how many entries of "clips" are
   * read, and a negative value means all. The top-level "formatInfo" object is required even when
   * no clip is present, and it is merged into the caller's map before any clip is built, because
   * each ClipFormat receives that map. A response with neither "clips" nor "clip" returns an empty
   * list.
   */
  private static List<Clip> parseClipList(final String jsonString,
      final Map<String, Map<String, String>> formatInfo, final PollIntervalListener listener,
      final int clipCount) throws JSONException {

    if (isNullOrEmpty(jsonString)) throw new JSONException("jsonString is null or empty");
    if (formatInfo == null) throw new JSONException("formatInfo is null");

    List<Clip> clips = new ArrayList<Clip>();
    JSONObject jsonClip = null;

    JSONObject jsonObject = new JSONObject(jsonString);

    // A pollInterval that getInt cannot read as an int throws JSONException and aborts the whole
    // parse.
    if (listener != null && jsonObject.has("pollInterval")) {
      listener.onPollInterval(jsonObject.getInt("pollInterval"));
    }

    if (listener != null && jsonObject.has("loggingLevel")) {
      jsonObject.getInt("loggingLevel");
    }

    // Throws JSONException when "formatInfo" is missing or is not an object, so no clips are
    // returned in that case.
    parseFormatInfo(jsonObject.getJSONObject("formatInfo"), formatInfo);

    if (jsonObject.has("clips")) {
      JSONArray jsonClips = jsonObject.getJSONArray("clips");

      // only return the number of clips desired
      int end = (clipCount < 0 || clipCount > jsonClips.length()) ? jsonClips.length() : clipCount;

      for (int i = 0; i < end; i++) {
        try {
          // Entries that are not JSON objects are skipped with a log, so the result can hold fewer
          // than end clips; a JSONException inside parseClipObject is not caught here and aborts
          // the parse.
          jsonClip = jsonClips.getJSONObject(i);
        } catch (JSONException e) {
          Log.e("JSONParser", "Unable to parse JSON response from server");
          continue;
        }
        clips.add(parseClipObject(jsonClip, formatInfo));
      }
    } else if (jsonObject.has("clip")) {
      jsonClip = jsonObject.getJSONObject("clip");
      clips.add(parseClipObject(jsonClip, formatInfo));
    }
    return clips;

  }

  /**
   * Copies each named format object into formatInfo as a map from field name to the value's string
   * form; for example {"text":{"maxLen":10}} adds "text" -> {"maxLen" -> "10"}. Entries that are
   * not objects are skipped, and a name already in formatInfo is replaced, not merged.
   */
  private static void parseFormatInfo(final JSONObject jsonFormatInfo,
      final Map<String, Map<String, String>> formatInfo) throws JSONException {
    if (jsonFormatInfo == null) throw new JSONException("jsonFormatInfo is null");

    for (Iterator<String> iter = jsonFormatInfo.keys(); iter.hasNext();) {
      String formatName = iter.next();
      JSONObject format = null;
      try {
        format = jsonFormatInfo.getJSONObject(formatName);
      } catch (JSONException e) {
        Log.e("JSONParser", "Unable to parse " + formatName + " as a json object!");
        continue;
      }

      Map<String, String> fieldMap = new HashMap<String, String>();
      for (Iterator<String> fieldIter = format.keys(); fieldIter.hasNext();) {
        String fieldName = fieldIter.next();
        if (isNullOrEmpty(fieldName)) {
          Log.e("JSONParser", "fieldName is null or empty");
        }
        String fieldValue = null;
        try {
          // Any value type is accepted and stored as its toString text, so numbers and booleans
          // become strings.
          fieldValue = format.get(fieldName).toString();
        } catch (JSONException e) {
          Log.e("JSONParser",
              "Unable to parse " + fieldName + "'s value from format object " + formatName);
          continue;
        }
        fieldMap.put(fieldName, fieldValue);
      }
      formatInfo.put(formatName, fieldMap);
    }
  }

  /**
   * Requires "uid", "clipDate", "primaryType" and a "formats" object; a missing one throws and,
   * through parseClipList, fails the whole response. Optional fields default to putUrl "",
   * progress 100, and clientId and clientFN null.
   */
  private static Clip parseClipObject(final JSONObject jsonObject,
      final Map<String, Map<String, String>> formatInfo) throws JSONException {
    String uid = jsonObject.getString("uid");
    String clipDate = jsonObject.getString("clipDate");
    String primaryType = jsonObject.getString("primaryType");
    String putUrl = jsonObject.has("putUrl") ? jsonObject.getString("putUrl") : "";
    int progress = jsonObject.has("progress") ? jsonObject.getInt("progress") : 100;
    String clientId = jsonObject.has("clientId") ? jsonObject.getString("clientId") : null;
    String clientFN = jsonObject.has("clientFN") ? jsonObject.getString("clientFN") : null;

    JSONObject jsonFormats = jsonObject.getJSONObject("formats");
    Map<String, List<ClipFormat>> formats = parseClipFormats(jsonFormats, formatInfo);
    // An empty putUrl goes to the ClipItem constructor as ""; a non-empty one goes through
    // ClipItem.create.
    return isNullOrEmpty(putUrl) ? new ClipItem(clipDate, primaryType, uid, "", progress, clientId,
        clientFN, formats) : ClipItem.create(clipDate, primaryType, uid, putUrl, progress,
        clientId, clientFN, formats);
  }

  /**
   * Builds one list per format name; a name whose value is not an array is logged and left out
   * rather than failing the clip. Key order follows the HashMap, not the JSON order.
   */
  private static Map<String, List<ClipFormat>> parseClipFormats(final JSONObject formats,
      final Map<String, Map<String, String>> formatInfo) throws JSONException {

    if (formats == null) throw new JSONException("jsonFormats is null");

    Map<String, List<ClipFormat>> clipFormats = new HashMap<String, List<ClipFormat>>(formats
        .length());
    for (Iterator<String> iter = formats.keys(); iter.hasNext();) {
      String formatName = iter.next();
      JSONArray jsonFormatArray = null;
      try {
        jsonFormatArray = formats.getJSONArray(formatName);
      } catch (JSONException e) {
        Log.e("JSONParser", "no json array associated with formatName: " + formatName);
        continue;
      }
      List<ClipFormat> clipFormatList = parseFormatArray(jsonFormatArray, formatInfo);
      clipFormats.put(formatName, clipFormatList);
    }
    return clipFormats;
  }

  /**
   * Does not propagate JSONException: entries that are not objects are skipped, while entries that
   * parseFormat rejects are kept as ClipFormat.EMPTY, so the list can contain placeholders.
   */
  private static List<ClipFormat> parseFormatArray(final JSONArray jsonFormats,
      final Map<String, Map<String, String>> formatInfo) {

    ArrayList<ClipFormat> clipFormatArray = new ArrayList<ClipFormat>(jsonFormats.length());
    for (int i = 0; i < jsonFormats.length(); i++) {
      JSONObject jsonClipFormatObject = null;
      try {
        jsonClipFormatObject = jsonFormats.getJSONObject(i);
      } catch (JSONException e) {
        Log.e("JSONParser", "No value for the index " + i + ", JSONException:" + e.getMessage());
        continue;
      }
      ClipFormat testFormat = parseFormat(jsonClipFormatObject, formatInfo);

      clipFormatArray.add(testFormat);
    }
    return clipFormatArray;
  }

  /**
   * A null object or any handled parse failure yields the shared ClipFormat.EMPTY placeholder
   * instead of an exception. content, isRef, type and title are required; icon, mimetype and
   * description default to null and size to 0.
   */
  private static ClipFormat parseFormat(final JSONObject jsonObject,
      final Map<String, Map<String, String>> formatInfo) {
    if (jsonObject == null) return ClipFormat.EMPTY;
    if (formatInfo.isEmpty()) Log.e("JSONParser", "formatInfo is empty!");

    try {
      String content = jsonObject.getString("content");
      String icon = jsonObject.has("icon") ? jsonObject.getString("icon") : null;
      String mimetype = jsonObject.has("mimetype") ? jsonObject.getString("mimetype") : null;
      String description = jsonObject.has("description") ? jsonObject.getString("description") : null;
      int size = jsonObject.has("size") ? jsonObject.getInt("size") : 0;
      // A missing or non-boolean isRef throws JSONException, caught below.
      boolean isRef = jsonObject.getBoolean("isRef");
      String type = jsonObject.getString("type");
      String title = jsonObject.getString("title");

      return new ClipFormat(type, title, isRef, content, icon, mimetype, description, size,
          formatInfo);

    } catch (JSONException e) {
      Log.e("JSONParser", "Unable to parse Clip formats from json");
      return ClipFormat.EMPTY;
    } catch (IllegalArgumentException e) {
      Log.e("JSONParser", "Unable to parse Clip field isRef from json");
      return ClipFormat.EMPTY;
    }
  }

  /**
   * Whitespace-only strings count as non-empty.
   */
  private static boolean isNullOrEmpty(final String value) {
    if (value == null || value.length() == 0) {
      return true;
    }
    return false;
  }
}
