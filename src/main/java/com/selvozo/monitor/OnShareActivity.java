/*
 * Receives ACTION_SEND and ACTION_SEND_MULTIPLE share intents, turns each shared item into a clip
 * and starts its upload, without showing any UI. onCreate reads the MIME type and action and
 * dispatches to handleMultipleShare, shareText or handleSharedItem. Those route text to URL or
 * text clips, vCards to ContactHelper, images and videos to metadata-based clips, and anything
 * else to file clips. Content URIs are resolved through MediaStore columns. When only a name is
 * available, the content is copied to a temp file in the cache directory, and
 * TempFileCleanupCallback deletes it once the upload ends. Every failure becomes a notification
 * through UploadFailureNotifier.
 */
package com.selvozo.monitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Patterns;
import android.webkit.URLUtil;

import com.selvozo.actionstream.MediaMetadata;
import com.selvozo.actionstream.PhotoMetadata;
import com.selvozo.actionstream.VideoMetadata;
import com.selvozo.analytics.AnalyticsEvent;
import com.selvozo.analytics.TrackerName;
import com.selvozo.app.R;
import com.selvozo.common.ContactHelper;
import com.selvozo.common.FileUtils;
import com.selvozo.common.IconGenerator;
import com.selvozo.common.TimestampFormatter;
import com.selvozo.common.items.UrlClip;
import com.selvozo.common.items.BaseClip;
import com.selvozo.common.items.ImageClip;
import com.selvozo.common.items.ClipProvider;
import com.selvozo.common.items.FileClip;
import com.selvozo.common.items.TextClip;
import com.selvozo.common.items.VideoAction;
import com.selvozo.common.json.NetworkRequest;
import com.selvozo.common.json.PostingHelper;
import com.selvozo.common.json.UrlHelper;
import com.selvozo.connection.AndroidHttpRequest;
import com.google.common.base.Strings;
import com.google.common.io.Files;

import core.app.settings.AppSettings;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class OnShareActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Intent intent = getIntent();

		new StringBuilder()
			.append("Intent type: ")
			.append(intent.getType());

		final Bundle extras = intent.getExtras();
		if(extras != null){
			Set<String> keys = extras.keySet();
			for (String key : keys) {
				Object obj = extras.get(key);
				if(obj == null) {
					new StringBuilder()
						.append(key)
						.append(" has a null value");
				} else {
					new StringBuilder()
						.append(key)
						.append(" (")
						.append(obj.getClass().getName())
						.append("): ")
						.append(obj.toString());	
				}
			}
		}
		// A share without a MIME type is rejected before the action is looked at; reportFailure
		// then gets a null type, so the notification has no title.
		String shareContentType = intent.getType();
		if(shareContentType == null){
			reportFailure(shareContentType, R.string.shareFailedNotComplete);
		} else {
			// For a single share, a stream URI takes precedence over any text extras.
			if (Intent.ACTION_SEND.equals(intent.getAction())){ // uri of file
				// Get resource path from intent callee
				Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
				if (uri == null) {
					// Text data from intent
					if (shareContentType.startsWith("text/")){
						// Missing extras become empty strings, so shareText's emptiness check
						// catches a share with no text.
						String text = toStringOrEmpty(intent.getCharSequenceExtra(Intent.EXTRA_TEXT));
						String subject = toStringOrEmpty(intent.getCharSequenceExtra(Intent.EXTRA_SUBJECT));
						String title = toStringOrEmpty(intent.getCharSequenceExtra(Intent.EXTRA_TITLE));
						shareText(text, subject, title, intent.getType());
					} else {
						reportFailure(shareContentType, R.string.shareFailedNotComplete);
					}
				} else {
					new StringBuilder()
						.append("Share uri: ")
						.append(uri);

					handleSharedItem(uri, shareContentType);
				}
			} else if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
				handleMultipleShare(intent, shareContentType); 
			} else {
				Log.e("OnShareActivity", "Not a share action");
				reportFailure(shareContentType, R.string.shareFailedNotSupported);
			}
		}
		// finish runs on every path, so the activity never stays on screen; whatever was started
		// above is left to its callbacks.
		finish();
	}

	/**
	 * Handles a multiple share in two ways. For text types it prefers the text list, and falls
	 * back to stream URIs paired by position with the subject list. For other types it works out
	 * each URI's own MIME type and handles it as a single item.
	 */
	private void handleMultipleShare(final Intent intent, String shareContentType) {
		if (shareContentType.startsWith("text/")){
			List<CharSequence> texts = intent.getCharSequenceArrayListExtra(Intent.EXTRA_TEXT);
			List<CharSequence> subjects = intent.getCharSequenceArrayListExtra(Intent.EXTRA_SUBJECT);
			if (subjects == null) {
				// An empty list lets the pairing below run without null checks.
				subjects = Collections.emptyList();
			}

			if (texts == null) {
				ArrayList<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
				if (uris != null && !uris.isEmpty()){
					Iterator<CharSequence> subjectIterator = subjects.iterator();
					for (Uri uri : uris){
						// Subjects pair with URIs by position. For example, 3 URIs and 1 subject
						// upload the first with that subject and the other two through shareFile
						// with an empty subject.
						String subject = subjectIterator.hasNext() ? subjectIterator.next().toString() : null;
						if (subject != null){
							uploadFile(uri, shareContentType, subject);
						} else {
							shareFile(uri, shareContentType);
						}
					}
				} else { // No text or uris
					reportFailure(shareContentType, R.string.shareFailedNotComplete);
				}
			} else {
				// Each text takes the subject at its index as its title, and the subject argument
				// is always empty. For example, texts [a, b] with subjects [s] give a titled s and
				// b titled "".
				for(int i = 0; i < texts.size(); i++) {
					String text = texts.get(i).toString();
					String subject = "";
					if (i < subjects.size()){
						subject = subjects.get(i).toString();
					}
					shareText(text, "", subject, shareContentType);
				} 
			}
		} else {
			// try to handle it as a uri
			ArrayList<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
			if (uris != null && !uris.isEmpty()){
				for (Uri uri : uris){
					if(uri != null) {
						// A URI with no scheme is treated like a file path and goes to the
						// name-based guess below.
						if (uri.getScheme() != null && !uri.getScheme().equals("file")){
							if(!uri.getScheme().equals("content")){
								new StringBuilder()
									.append("Unknown uri scheme: ")
									.append(uri.getScheme());

								showFailureNotification(null, R.string.shareFailedNotSupported);
							} else {
								// shareContentType is overwritten per URI, so each item is handled
								// with the provider's type rather than the intent's overall type.
								shareContentType = getContentResolver().getType(uri);
								if(shareContentType == null){
									new StringBuilder()
										.append("Could not determine mimetype for uri ")
										.append(uri);

									reportFailure(shareContentType, R.string.shareFailedNotComplete);
								} else {
									handleSharedItem(uri, shareContentType);
								}
							}
						} else {
							// guessContentTypeFromName looks only at the name's extension, so a
							// file without a known extension gets a null type and fails.
							shareContentType = URLConnection.guessContentTypeFromName(uri.toString());
							if(shareContentType == null){
								new StringBuilder()
									.append("Could not determine mimetype for file ")
									.append(uri);

								reportFailure(shareContentType, R.string.shareFailedNotComplete);
							} else {
								handleSharedItem(uri, shareContentType);
							}
						}
					}
				}
			} else {
				reportFailure(shareContentType, R.string.shareFailedNotComplete);
			}
		}
	}

	// Shares a single uri, using the media metadata of images and videos where it is available
	private void handleSharedItem(Uri uri, String shareContentType) {
		// vCards are imported as contacts rather than uploaded as files. A missing contact is
		// reported through ContactNotFoundCallback.
		if(shareContentType.equals("text/x-vcard")){
			ContactHelper.importVcard(this, uri, "androidshare",
				new UploadFailureNotifier(null, this),
				new ContactNotFoundCallback(this), 
				AnalyticsEvent.CLIP_UPLOAD_FROM_APP_SHARE);
		} else if (shareContentType.startsWith("image/")){
			// Content URIs get metadata from a MediaStore query; any other URI is treated as a
			// file path.
			if (isContentUri(uri)) {
				PhotoMetadata metadata = getPhotoMetadata(uri, shareContentType);
				if(needsTempCopy(metadata)){
					new StringBuilder()
						.append("Handling raw photo stream share for uri ")
						.append(uri);
					// Copy raw content to temp file, that we can use for upload
					try {
						// The copy replaces the missing file path, but the clip keeps the
						// provider's file name and MIME type. The temp file is deleted by
						// TempFileCleanupCallback once the upload reports success or failure.
						File tempFile = copyToTempFile(uri);
						ImageClip clip = new ImageClip(
								metadata.getDateTaken(),
								metadata.getTitle(),
								tempFile.getAbsolutePath(),
								metadata.getFileName(),
								metadata.getMimeType(),
								new TimestampFormatter());

						AnalyticsEvent.CLIP_UPLOAD_FROM_APP_SHARE.sendAction(TrackerName.APP, clip);

						// Image clips go through IconGenerator.generateIcon with the upload
						// callback, while video clips below call upload directly.
						IconGenerator.generateIcon(clip, "androidshare", new TempFileCleanupCallback(clip, this, tempFile));
					} catch (IOException e) {
						Log.e("OnShareActivity", "Error copying content from raw photo stream share", e);
						showFailureNotification(metadata.getFileName(), R.string.shareFailedFileWriteFailed);
					}
				} else {
					// toAction may yield null, which is reported with the file name as the
					// notification title.
					ImageClip clip = metadata.toAction();
					if(clip == null){
						showFailureNotification(metadata.getFileName(), R.string.shareFailedNotComplete);
					} else {
						AnalyticsEvent.CLIP_UPLOAD_FROM_APP_SHARE.sendAction(TrackerName.APP, clip);
						IconGenerator.generateIcon(clip, "androidshare", new UploadFailureNotifier(clip, this));
					}
				}
			} else {
				// The file name is guessed from the URI and MIME type, and the path comes from
				// MediaMetadata.uriToPath; both must be non-empty.
				FileInfo fileInfo = FileInfo.fromUri(uri, shareContentType);
				if(!fileInfo.isComplete()){
					new StringBuilder()
						.append("Unable to share image ")
						.append(uri)
						.append(" the uri cannot be converted into a filepath and filename");

					showFailureNotification(fileInfo.fileName, R.string.shareFailedNotComplete);
				} else {
					// The timestamp is the current time, and the file name serves as both title
					// and file name.
					ImageClip clip = new ImageClip(System.currentTimeMillis(), fileInfo.fileName,
							fileInfo.filePath, fileInfo.fileName, shareContentType, new TimestampFormatter());
					AnalyticsEvent.CLIP_UPLOAD_FROM_APP_SHARE.sendAction(TrackerName.APP, clip);
					IconGenerator.generateIcon(clip, "androidshare", new UploadFailureNotifier(clip, this));
				}
			}
		} else if (shareContentType.startsWith("video/")) {
			if (isContentUri(uri)) {
				VideoMetadata metadata = getVideoMetadata(uri, shareContentType);
				if(needsTempCopy(metadata)){
					new StringBuilder()
						.append("Handling raw video stream share for uri ")
						.append(uri);
					// Copy raw content to temp file, that we can use for upload
					try {
						File tempFile = copyToTempFile(uri);
						VideoAction clip = new VideoAction(
								metadata.getDateTaken(),
								metadata.getTitle(),
								tempFile.getAbsolutePath(),
								metadata.getFileName(),
								metadata.getMimeType(),
								new TimestampFormatter());

						AnalyticsEvent.CLIP_UPLOAD_FROM_APP_SHARE.sendAction(TrackerName.APP, clip);

						clip.upload(
								AndroidHttpRequest.getFactory(), 
								new TempFileCleanupCallback(clip, this, tempFile), 
								new FileUtils(), 
								"androidshare");
					} catch (IOException e) {
						Log.e("OnShareActivity", "Error copying content from raw video stream share", e);
						showFailureNotification(metadata.getFileName(), R.string.shareFailedFileWriteFailed);
					}
				} else {
					VideoAction clip = metadata.toAction();
					if(clip == null){
						// Here the failure goes through reportFailure, so the title is the app's
						// default video title rather than the file name.
						reportFailure(shareContentType, R.string.shareFailedNotComplete);
					} else {
						AnalyticsEvent.CLIP_UPLOAD_FROM_APP_SHARE.sendAction(TrackerName.APP, clip);
						clip.upload(
								AndroidHttpRequest.getFactory(), 
								new UploadFailureNotifier(clip, this), 
								new FileUtils(), 
								"androidshare");
					}
				}
			} else {
				FileInfo fileInfo = FileInfo.fromUri(uri, shareContentType);
				if(!fileInfo.isComplete()){
					new StringBuilder()
						.append("Unable to share video ")
						.append(uri)
						.append(" the uri cannot be converted into a filepath and filename");

					showFailureNotification(fileInfo.fileName, R.string.shareFailedNotComplete);
				} else {
					VideoAction clip = new VideoAction(System.currentTimeMillis(), fileInfo.fileName,
							fileInfo.filePath, fileInfo.fileName, shareContentType, new TimestampFormatter());
					AnalyticsEvent.CLIP_UPLOAD_FROM_APP_SHARE.sendAction(TrackerName.APP, clip);
					clip.upload(
							AndroidHttpRequest.getFactory(), 
							new UploadFailureNotifier(clip, this), 
							new FileUtils(), 
							"androidshare");
				}
			}
		} else {
			// We can't handle this content type with action metadata
			shareFile(uri, shareContentType);
		}
	}

	/**
	 * Reads photo metadata with PhotoMetadata.PROJECTION. If the cursor is null, empty or throws,
	 * it falls back to the name and path from resolveFileInfo. The intent's MIME type is always
	 * set on the result, and the finally block closes the cursor on every return, including the
	 * early ones.
	 */
	private PhotoMetadata getPhotoMetadata(Uri uri, String mimeType) {
		Cursor cursor = null;
		try {
			cursor = getContentResolver().query(uri, PhotoMetadata.PROJECTION, null, null, null);

			if(cursor == null || !cursor.moveToFirst()){
				// Cursor invalid or URI not handled
				FileInfo fileInfo = resolveFileInfo(uri);
				return PhotoMetadata.fromFile(fileInfo.filePath, fileInfo.fileName, mimeType);
			} else {
				// Everything is fine so create the clip
				PhotoMetadata metadata = PhotoMetadata.fromCursor(cursor);
				metadata.setMimeType(mimeType);
				return metadata;
			}
		} catch (Exception e){
			FileInfo fileInfo = resolveFileInfo(uri);
			return PhotoMetadata.fromFile(fileInfo.filePath, fileInfo.fileName, mimeType);
		} finally {
			FileUtils.closeCursor(cursor);
		}
	}

	// True when the content has no file path but has a file name and a mime type, so it has to be copied before upload
	private static boolean needsTempCopy(MediaMetadata metadata) {
		return Strings.isNullOrEmpty(metadata.getFilePath()) && !Strings.isNullOrEmpty(metadata.getFileName())
				&& !Strings.isNullOrEmpty(metadata.getMimeType());

	}

	/**
	 * Works like getPhotoMetadata with VideoMetadata's projection and builders, including the same
	 * fallback to resolveFileInfo and the same cursor closing.
	 */
	private VideoMetadata getVideoMetadata(Uri uri, String mimeType) {
		Cursor cursor = null;
		try {
			cursor = getContentResolver().query(uri, VideoMetadata.PROJECTION, null, null, null);

			if(cursor == null || !cursor.moveToFirst()){
				// Cursor invalid or URI not handled
				FileInfo fileInfo = resolveFileInfo(uri);
				return VideoMetadata.fromFile(fileInfo.filePath, fileInfo.fileName, mimeType);
			} else {
				// Everything is fine so create the clip
				VideoMetadata metadata = VideoMetadata.fromCursor(cursor);
				metadata.setMimeType(mimeType);
				return metadata;
			}
		} catch (Exception e){
			FileInfo fileInfo = resolveFileInfo(uri);
			return VideoMetadata.fromFile(fileInfo.filePath, fileInfo.fileName, mimeType);
		} finally {
			FileUtils.closeCursor(cursor);
		}
	}

	/**
	 * A CharSequence representing a value with a null or toString method that will never return null. This function returns the toString of
	 * the value if it is not null, or an empty string if it is.
	 * @param original A CharSequence representing a value.
	 * @return The toString of the value, or an empty string if it is null.
	 */
	private static String toStringOrEmpty(CharSequence original) {
		return original == null ? "" : original.toString();
	}

	/**
	 * Shares the specified text.
	 * @param text The text to share.
	 * @param subject The subject of the share, used as the title of a url clip.
	 * @param title The title of a resulting text clip.
	 * @param shareContentType The mime type of the text data.
	 */
	private void shareText(String text, String subject, String title, String shareContentType) {
		//Make sure the text is not empty
		if(Strings.isNullOrEmpty(text)){
			new StringBuilder()
				.append("No text in ")
				.append(shareContentType)
				.append(" share");

			reportFailure(shareContentType, R.string.shareFailedNotComplete);
		} else {
			BaseClip clip;
			if (Patterns.WEB_URL.matcher(text).matches()){
				// Use the given subject as the title of the url clip.
				String urlTitle = toStringOrEmpty(subject);
				clip = UrlClip.create(new Date().getTime(), urlTitle, text, new TimestampFormatter());
			} else if (shareContentType.startsWith("text/plain")) {
				// Create a text clip with the given title and subject
				TextClip.TextClipBuilder builder = new TextClip.TextClipBuilder(text, new TimestampFormatter());
				builder.title = title;
				builder.subject = subject;
				clip = builder.build();
			} else {
				// Weird content type, don't handle it
				new StringBuilder()
					.append(text)
					.append("(")
					.append(shareContentType)
					.append(") is not a url or plain text");

				reportFailure(shareContentType, R.string.shareFailedNotSupported);
				// The early return keeps an unsupported text from reaching the analytics event and
				// post below.
				return;
			}

			AnalyticsEvent.CLIP_UPLOAD_FROM_APP_SHARE.sendAction(TrackerName.APP, clip);
			// Text and URL clips are posted with a new AndroidHttpRequest, while file-based clips
			// upload through AndroidHttpRequest.getFactory.
			PostingHelper.postCopy(new AndroidHttpRequest(), new UploadFailureNotifier(clip, OnShareActivity.this), clip, "androidshare");
		}
	}

	/**
	 * Shares the file at the given uri.
	 * @param uri The uri of the file to share.
	 * @param shareContentType The mime type of the file to share.
	 */
	private void shareFile(Uri uri, String shareContentType) {
		uploadFile(uri, shareContentType, "");
	}

	/**
	 * Uploads the file at the given URI.
	 * @param uri The URI of the file to upload.
	 * @param shareContentType The type of content at the URI.
	 * @param subject for a clip.
	 */
	private void uploadFile(Uri uri, String shareContentType, String subject) {
		// A content URI tries three cases in order: a full name and path uploads the file in
		// place, a name alone triggers a temp copy, and no name fails.
		if(isContentUri(uri)){
			// Need to use a content provider to get contents as this uri is not a file path
			new StringBuilder()
				.append("Uploading file from content provider ")
				.append(uri);

			final FileInfo fileInfo = resolveFileInfo(uri);
			if(fileInfo.isComplete()){
				uploadResolvedFile(fileInfo, uri, shareContentType, subject);
			} else if(fileInfo.hasFileName()) {
				// Can't get the path but still have a filename, so copy to a temp file and upload that
				try {
					File tempFile = copyToTempFile(uri);
					// The clip reads bytes from the temp file but carries the provider's display
					// name, not the generated share_ name.
					FileClip clip = new FileClip(System.currentTimeMillis(), tempFile.getPath(), fileInfo.fileName, shareContentType, subject, new TimestampFormatter());
					AnalyticsEvent.CLIP_UPLOAD_FROM_APP_SHARE.sendAction(TrackerName.APP, clip);
					clip.upload(AndroidHttpRequest.getFactory(), 
							new TempFileCleanupCallback(clip, OnShareActivity.this, tempFile), new FileUtils(), "androidshare");
				} catch (IOException e) {
					Log.e("OnShareActivity", "Error copying content from file share", e);
					showFailureNotification(fileInfo.fileName, R.string.shareFailedFileWriteFailed);
				}
			} else {
				// We don't have the complete details necessary to upload the file so don't even try
				new StringBuilder()
					.append("Could not get filename from content provider for ")
					.append(uri);
				reportFailure(shareContentType, R.string.shareFailedNotComplete);
			}
		} else { 
			// URI corresponds directly to a file path
			final FileInfo fileInfo = FileInfo.fromUri(uri, shareContentType);
			// uploadResolvedFile repeats the completeness check, so a file URI that yields no name
			// or path fails there.
			uploadResolvedFile(fileInfo, uri, shareContentType, subject);
		}
	}

	/**
	 * Uploads the file from it's resolved FileInfo, if the info is not complete we don't know enough about the file to upload it.
	 * @param fileInfo The resolved FileInfo extracted from the file's metadata.
	 * @param uri The uri corresponding to the file.
	 * @param shareContentType The type of the content at the uri.
	 * @param subject The subject to use for the resulting clip.
	 */
	private void uploadResolvedFile(FileInfo fileInfo, Uri uri, String shareContentType, String subject) {
		// A FileInfo missing its name or path is reported rather than uploaded, with the file name
		// as the title when there is one.
		if(!fileInfo.isComplete()){
			new StringBuilder()
				.append("Unable to share file ")
				.append(uri)
				.append(" the uri cannot be converted into a filepath and filename");

			showFailureNotification(fileInfo.fileName, R.string.shareFailedNotComplete);
		} else {
			FileClip clip = new FileClip(System.currentTimeMillis(), fileInfo.filePath, fileInfo.fileName, shareContentType, subject, new TimestampFormatter());
			AnalyticsEvent.CLIP_UPLOAD_FROM_APP_SHARE.sendAction(TrackerName.APP, clip);
			clip.upload(AndroidHttpRequest.getFactory(), 
					new UploadFailureNotifier(clip, OnShareActivity.this), new FileUtils(), "androidshare");
		}
	}

	private File copyToTempFile(final Uri uri) throws IOException {
		// createTempFile gives a unique name in the cache directory on each call, so concurrent
		// shares do not overwrite each other.
		File tempFile = File.createTempFile("share_", ".tmp", getCacheDir());
		// try-with-resources closes the stream on every path. On a failed open or write the
		// partial temp file is deleted before the exception is rethrown to the caller, which shows
		// the file-write failure.
		try (InputStream in = getContentResolver().openInputStream(uri)) {
			Files.asByteSink(tempFile).writeFrom(in);
		} catch (IOException e) {
			tempFile.delete();
			throw e;
		}
		return tempFile;
	}

	/**
	 * Queries only DISPLAY_NAME and returns null when the cursor is null or empty, the column is
	 * missing, or the query throws.
	 */
	private String getDisplayName(Uri uri) {
		String fileName = null;
		String[] projection = {MediaStore.MediaColumns.DISPLAY_NAME};
		Cursor cursor = null;
		try {
			cursor = getContentResolver().query(uri, projection, null, null, null);
			if(cursor != null && cursor.moveToFirst()){
				int fileNameColumn = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
				
				// getColumnIndex returns -1 when the provider does not supply the column.
				if (fileNameColumn != -1){
					fileName = cursor.getString(fileNameColumn);
				}
			} else {
				new StringBuilder()
					.append("Invalid URI: ")
					.append(uri);
			}
		} catch(Exception e) {
			new StringBuilder()
				.append("Unable to get filename for ")
				.append(uri)
				.append(" from content provider");
		} finally {
			FileUtils.closeCursor(cursor);
		}

		return fileName;
	}

	/**
	 * Queries DISPLAY_NAME and the DATA path column together. If the cursor is null or empty, or
	 * the query throws, it retries through getDisplayName for the name alone and leaves the path
	 * null. The finally block closes the cursor even on the early return.
	 */
	private FileInfo resolveFileInfo(Uri uri) {
		String fileName = null;
		String path = null;
		final String[] projection = {MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.DATA};
		Cursor cursor = null;
		try {
			cursor = getContentResolver().query(uri, projection, null, null, null);
			if(cursor == null || !cursor.moveToFirst()){
				new StringBuilder()
					.append("Unable to get filename and path for ")
					.append(uri)
					.append(" from content provider, trying just filename");
				return new FileInfo(getDisplayName(uri), null);
			}

			int fileNameColumn = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
			if(fileNameColumn != -1){
				fileName = cursor.getString(fileNameColumn);
			}
			int pathColumn = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
			if(pathColumn != -1){
				path = cursor.getString(pathColumn);
			}
		} catch(Exception e) {
			new StringBuilder()
				.append("Unable to get filename and path for ")
				.append(uri)
				.append(" from content provider, trying just filename");
			fileName = getDisplayName(uri);
		} finally {
			FileUtils.closeCursor(cursor);
		}
		return new FileInfo(fileName, path);
	}

	/**
	 * Picks a default title from the MIME type prefix, formatted with the app name. The prefixes
	 * exclude one another, so at most one check matches; any other type, or a null type, leaves
	 * the title null.
	 */
	private void reportFailure(String shareContentType, int resourceToShow) {
		String actionTitle = null;
		if(shareContentType != null){
			String appName = UploadFailureNotifier.appNameProvider.getAppName(AppSettings.getInstance());
			if (shareContentType.startsWith("text/")){
				actionTitle = getString(R.string.defaultTextActionTitle, appName);
			}
			if (shareContentType.startsWith("image/")){
				actionTitle = getString(R.string.defaultImageActionTitle, appName);
			}
			if(shareContentType.startsWith("video/")){
				actionTitle = getString(R.string.defaultVideoActionTitle, appName);
			}
		}

		showFailureNotification(actionTitle, resourceToShow);
	}

	private void showFailureNotification(String actionTitle, int bodyId) {
		UploadFailureNotifier.showFailureNotification(actionTitle, getString(bodyId), this);
	}

	/**
	 * Reports a contact the vCard import could not find, with no title.
	 */
	private static final class ContactNotFoundCallback implements ContactHelper.ContactMissingCallback {
		private final Context context;

		public ContactNotFoundCallback(Context context){
			this.context = context;
		}

		@Override
		public final void onNotFound(){
			UploadFailureNotifier.showFailureNotification(null, context.getString(R.string.contactNotFound),
					context);
		}
	}

	/**
	 * TempFileCleanupCallback
	 * Cleans up the temp file it is given after the clip upload fails or succeeds.
	 */
	private static final class TempFileCleanupCallback extends UploadFailureNotifier {
		/**
		 * The callback calls the superclass's handler first and deletes the file afterwards, so
		 * the notifier's work on the result runs before the copy disappears.
		 */
		private final File tempFile;

		public TempFileCleanupCallback(ClipProvider clip, Context context, File tempFile) {
			super(clip, context);
			this.tempFile = tempFile;
		}

		@Override
		public final void onSuccess(UrlHelper.DownloadStatus downloadStatus, NetworkRequest request) {
			super.onSuccess(downloadStatus, request);
			deleteTempFile();
		}

		@Override
		public final void onFailure(UrlHelper.DownloadStatus downloadStatus, NetworkRequest request) {
			super.onFailure(downloadStatus, request);
			deleteTempFile();
		}

		private void deleteTempFile() {
			if(!tempFile.delete()){
				new StringBuilder()
					.append("Temp file ")
					.append(tempFile.getName())
					.append(" was not deleted");
			}
		}
	}

	/**
	 * Hold the File name and path for a file to be shared.
	 */
	private static final class FileInfo {
		final String fileName;
		final String filePath;
		
		/**
		 * Passes null as the content disposition, so guessFileName works only from the URI and
		 * MIME type.
		 */
		public static FileInfo fromUri(Uri uri, final String shareContentType){
			final String fileName = URLUtil.guessFileName(uri.toString(), null, shareContentType);
			final String filePath = MediaMetadata.uriToPath(uri.toString());
			return new FileInfo(fileName, filePath);
		}

		public FileInfo(String fileName, String filePath) {
			this.fileName = fileName;
			// Every path passes through MediaMetadata.uriToPath here, including the DATA value
			// from resolveFileInfo and paths already converted by fromUri.
			this.filePath = MediaMetadata.uriToPath(filePath);
		}

		/**
		 * @return True if the file has a name and path associated with it, false if not.
		 */
		public final boolean isComplete() {
			// Both the name and the path must be non-empty; a null or empty string counts as
			// missing.
			return hasFileName() && !Strings.isNullOrEmpty(filePath);
		}

		/**
		 * @return True if the FileInfo as a valid fileName set, false if not.
		 */
		public final boolean hasFileName() {
			return !Strings.isNullOrEmpty(fileName);
		}
	}

	private static boolean isContentUri(Uri uri) {
		// A null scheme gives false, so a bare path is handled as a file rather than through the
		// content resolver.
		return uri.getScheme() != null && uri.getScheme().equals("content");
	}
}
