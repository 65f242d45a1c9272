/*
 * Reads contacts from the Android contacts provider and works with their vCard text.
 * confirmAndImport asks first through UploadConfirmer and then calls importVcard, which splits a
 * multi-contact URI into one vCard URI per contact, reads each one fully and posts it as a
 * multipart request to the copy endpoint. Phone lookups query the PhoneLookup filter URI for a
 * lookup key or a display name. shareVcard writes a vCard file named after its source and
 * deleteVcard removes it, both through vcfFileName.
 */
package com.selvozo.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.util.Log;

import com.selvozo.analytics.AnalyticsEvent;
import com.selvozo.analytics.TrackerName;
import com.selvozo.app.R;
import com.selvozo.common.json.CacheStore;
import com.selvozo.common.json.NetworkRequest;
import com.selvozo.common.json.PostingHelper;
import com.selvozo.common.json.ResultHandler;
import com.selvozo.common.json.UrlHelper;
import com.selvozo.common.postdata.MultipartPostData;
import com.selvozo.connection.AndroidHttpRequest;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * Class with helper methods for Contacts.
 * 
 */
public final class ContactHelper {

  private static final String TAG = "ContactHelper";

  /**
   * URI for several contacts as vcards, used before API 21.
   * 
   * The last path segment holds the contact ids, separated by ':'.
   */
  public static final Uri MULTI_VCARD_URI = Uri.withAppendedPath(
      ContactsContract.Contacts.CONTENT_URI, "as_multi_vcard");

  /**
   * Share the contact using the given resultHandler. If the user has configured to confirm each
   * contact upload, a confirmation dialog is shown first.
   * 
   * @param context
   * @param data The URI of a single contact or of several contacts
   * @param resultHandler The handler for the upload result.
   * @param notFoundCallback
   */
  public static void confirmAndImport(Context context, Uri data, String source,
      ResultHandler resultHandler, ContactMissingCallback notFoundCallback,
      AnalyticsEvent uploadEvent) {
    // The contacts confirmer reads and writes its own preference, so turning the question off here
    // does not affect SMS uploads.
    UploadConfirmer confirmer = UploadConfirmer.forContacts();

    confirmer.confirm(context, new UploadConfirmer.ConfirmCallback() {

      @Override
      public void onConfirmed(Context context) {
        // Runs only after confirmation, either at once when the question is turned off or from the
        // dialog's yes button; a no never reaches the import.
        importVcard(context, data, source, resultHandler, notFoundCallback, uploadEvent);
      }
    });
  }

  /**
   * Import the contact for the given data with the given resultHandler.
   * 
   * There may be multiple contacts.
   * 
   * @param context The context
   * @param data The contact URI
   * @param resultHandler The handler to handle the upload result
   */
  public static void importVcard(Context context, Uri data, String source,
      ResultHandler resultHandler, ContactMissingCallback notFoundCallback,
      AnalyticsEvent uploadEvent) {
    final Uri vcardUri;
    // From Lollipop on, the platform exposes the multi-vCard URI as a constant; older versions use
    // the hand-built equivalent above.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      vcardUri = ContactsContract.Contacts.CONTENT_MULTI_VCARD_URI;
    } else {
      vcardUri = MULTI_VCARD_URI;
    }

    List<Uri> contactUris = null;
    // The prefix test picks the mode: a URI under the multi-vCard base carries several ids, and
    // anything else is treated as a single contact URI and used as is.
    if (data.toString().startsWith(vcardUri.toString())) {
      // Handle multiple contacts
      final String[] ids = data.getLastPathSegment().split(":");
      contactUris = new ArrayList<Uri>(ids.length);
      for (int i = 0; i < ids.length; i++) {
        Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, ids[i]);
        contactUris.add(uri);
      }
    } else {
      contactUris = ImmutableList.of(data);
    }

    // Each contact is read and uploaded on its own, so a missing contact only skips that entry
    // after notFoundCallback runs, and the rest still upload.
    for (Uri contactUri : contactUris) {
      final ContentResolver resolver = context.getContentResolver();
      InputStream stream = null;
      try {
        stream = resolver.openInputStream(contactUri);
      } catch (FileNotFoundException e) {
        Log.e(TAG, "Unable to find contact for uri " + contactUri);
        notFoundCallback.onNotFound();
        continue;
      }
      try {
        // The stream is closed below.
        @SuppressWarnings("resource")
        final Scanner scanner = new Scanner(stream, "UTF-8").useDelimiter("\\A");
        final String content = scanner.hasNext() ? scanner.next() : "";
        // An empty vCard sends no analytics event and no request; the stream is still closed in
        // finally.
        if (content.length() > 0) {
          // The size is counted in UTF-8 bytes, not characters, so a name with multi-byte letters
          // reports more than its length.
          final long fileSize = content.getBytes(StandardCharsets.UTF_8).length;
          uploadEvent.sendWithValue(TrackerName.APP, "CONTACT", fileSize);

          final NetworkRequest uploader = new AndroidHttpRequest();
          final MultipartPostData postData = new MultipartPostData();

          String title = "";
          String type = "CONTACT";
          String attributes = "";
          // The copy fields carry an empty title, empty attributes and the CONTACT type, the same
          // type used for the analytics event above.
          PostingHelper.addCopyFields(postData, title, type, attributes, null,
              source);

          // Content
          {
            MultipartPostData.Part text = MultipartPostData.newTextPart(content);
            text.contentType = "text/vcard";
            text.fieldName = "content";
            postData.addPart(text);
          }

          // The same resultHandler is passed to the request of every contact in the list.
          uploader.fetchWithOptions(UrlHelper.getBaseUrl() + "/copy", resultHandler, postData);
        }
      } finally {
        FileUtils.closeQuietly(stream);
      }
    }
  }

  /**
   * Performs a contact lookup of the given phone number.
   * 
   * @return The vcard URI of the contact or null if it could not be found.
   */
  public static Uri lookupContactUri(Context context, String phone) {
    // Stays null when the cursor is null or holds no row.
    Uri contactUri = null;
    final Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
        Uri.encode(phone));
    final String[] projection = new String[] { ContactsContract.PhoneLookup.LOOKUP_KEY };
    final Cursor cursor = context.getContentResolver().query(lookupUri, projection, null, null,
        null);
    try {
      if (cursor != null && cursor.moveToFirst()) {
        final String lookupKey = cursor.getString(cursor
            .getColumnIndex(ContactsContract.PhoneLookup.LOOKUP_KEY));
        // Only the first matching row is used; the lookup key is appended to the vCard URI, giving
        // a URI that importVcard treats as a single contact.
        contactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, lookupKey);
      }
    } finally {
      FileUtils.closeQuietly(cursor);
    }
    return contactUri;
  }

  /**
   * importVcard calls this once for each contact URI it cannot open.
   */
  public interface ContactMissingCallback {
    void onNotFound();
  }

  /**
   * ContactNotFoundHandler shows a generic "no contact found" message.
   */
  public static final class ContactNotFoundHandler implements ContactMissingCallback {

    private final Context context;

    public ContactNotFoundHandler(Context context) {
      this.context = context;
    }

    @Override
    public void onNotFound() {
      ToastHelper.showToastRes(R.string.contactNotFound, context);
    }

  }

  /**
   * Returns the file name of the VCF contact file for the given source. A slash in a contact's
   * name would make it a path, which openFileOutput refuses.
   */
  private static String vcfFileName(String source) {
    // Example: a source of A/B becomes A_B.vcf.
    return source.replace('/', '_') + ".vcf";
  }

  @SuppressLint("WorldReadableFiles")
  public static void shareVcard(String vcard, String source, Activity activity) {
    final String vcfFileName = vcfFileName(source);

    // The path is built by hand to match the file that openFileOutput writes into the same files
    // directory; deleteVcard builds it the same way.
    final String vcfFilePath = activity.getFilesDir().getPath() + "/" + vcfFileName;
    final File vcfFile = new File(vcfFilePath);

    FileOutputStream out = null;
    try {
      out = activity.openFileOutput(vcfFileName, Context.MODE_WORLD_READABLE);
      out.write(vcard.getBytes("UTF-8"));
      out.flush();

    } catch (IOException e) {
      Log.e(TAG, "Could not save vcf file.", e);
      ToastHelper.showToastRes(R.string.addContactFailed, activity);
      // After a write failure no viewer is started, since the file may be missing or partial.
      return;
    } finally {
      FileUtils.closeQuietly(out);
    }

    final Intent intent = new Intent();
    intent.setAction(Intent.ACTION_VIEW);
    intent.setDataAndType(Uri.fromFile(vcfFile), "text/x-vcard");
    try {
      activity.startActivityForResult(intent, 25661);
    } catch (ActivityNotFoundException e) {
      Log.e(TAG, "Could not launch vcard intent", e);
      ToastHelper.showToastRes(R.string.addContactFailed, activity);
    }
  }

  public static void deleteVcard(final String source, Context context) {
    final CacheStore utils = new FileUtils();
    final String vcfFileName = vcfFileName(source);
    final String vcfFilePath = context.getFilesDir().getPath() + "/" + vcfFileName;
    try {
      utils.delete(vcfFilePath);
    } catch (IOException e) {
      Log.e(TAG, "IOException when cleaning VcF file", e);
    }
  }

  /**
   * Returns the contact name for the given phone number.
   * 
   * @param phoneNumber
   * @param context
   * @return Empty string if the contact could not be found.
   */
  public static String getContactName(String phoneNumber, Context context) {
    // Stays empty when there is no match or the query fails in any way, since every exception is
    // caught below.
    String name = "";
    final Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
        Uri.encode(phoneNumber));
    final String[] projection = new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME, };
    final Cursor cursor = context.getContentResolver().query(lookupUri, projection, null, null,
        null);
    try {
      if (cursor != null && cursor.moveToFirst()) {
        // nullToEmpty keeps the empty-string result when the row holds a null display name.
        name = Strings.nullToEmpty(cursor.getString(cursor
            .getColumnIndexOrThrow(ContactsContract.PhoneLookup.DISPLAY_NAME)));
      }
    } catch (Exception e) {
      // Fall back to an empty name.
    } finally {
      FileUtils.closeQuietly(cursor);
    }
    return name;
  }

}
