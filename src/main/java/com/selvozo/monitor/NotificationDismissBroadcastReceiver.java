/*
 * Records which clip's notification was dismissed and then replays the intents packed into the
 * dismiss broadcast. buildDismissIntent is the entry point. It builds a broadcast carrying the
 * clip id, a pending intent that opens the clip's details over OnlineStreamActivity, and a
 * close-system-dialogs marker. onReceive writes the id to shared preferences before replaying
 * either wrapped intent. getSavedClipId reads that same preference back, so the two methods share
 * one preferences file and one key.
 */
package com.selvozo.monitor;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.selvozo.app.view.OnlineStreamActivity;
import com.selvozo.common.json.Clip;
import com.selvozo.onlinecopies.ClipWebView;

/**
 * BroadcastReceiver that stores the id of a dismissed clip notification and forwards the intents wrapped in the broadcast.
 */
public class NotificationDismissBroadcastReceiver extends BroadcastReceiver {
	private static final String LOG_TAG = NotificationDismissBroadcastReceiver.class.getName();

	/**
	 * Serves both as the intent extra key and as the preference key under which onReceive stores
	 * the id.
	 */
	public static final String CLIP_ID_EXTRA = "clipId";
	private static final String CLIP_DATA_PREFS = NotificationDismissBroadcastReceiver.class.getSimpleName();

	/**
	 * Creates an intent to send a broadcast for the dismissal of a notification, for the given clip.
	 * @param clipId The ID of the clip who's notification was dismissed.
	 * @return An intent that will trigger the dismiss processing.
	 */
	public static Intent createBroadcastIntent(String clipId) {
		// The action is the fully qualified class name plus ".broadcast"; onReceive does not check
		// it.
		Intent intent = new Intent(NotificationDismissBroadcastReceiver.class.getName() + ".broadcast");
		intent.putExtra(CLIP_ID_EXTRA, clipId);
		return intent;
	}

	/**
	 * Creates the intent to use for the notification dismiss action.
	 * @param context The context to build the intent within.
	 * @param clip The clip to build the dismiss intent for.
	 * @return The intent to use for the notification dismiss action.
	 */
	public static Intent buildDismissIntent(Context context, Clip clip) {
		Intent broadcastIntent = createBroadcastIntent(clip.getId());
		// The broadcast forwards the wrapped intents while storing off the dismissed clip id so we can use it later
		final TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(context).addNextIntent(new Intent(context, OnlineStreamActivity.class));
		Intent detailsIntent = ClipWebView.createIntent(clip, context);
		detailsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		detailsIntent.setAction("details");
		taskStackBuilder.addNextIntent(detailsIntent);
		// FLAG_CANCEL_CURRENT cancels any existing matching pending intent for request code 0 and
		// creates a new one, so the one sent carries this clip's extras.
		final PendingIntent pendingIntent = taskStackBuilder.getPendingIntent(0, PendingIntent.FLAG_CANCEL_CURRENT);
		broadcastIntent.putExtra("wrappedPendingIntent", pendingIntent);

		// Only this intent's action matters: onReceive checks it and broadcasts a fresh intent
		// with the same action.
		Intent wrappedIntent = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		broadcastIntent.putExtra("wrappedBroadcastIntent", wrappedIntent);
		return broadcastIntent;
	}

	/**
	 * Gets the id of the last dismissed clip notification.
	 * @param context The context.
	 * @return The id of the last dismissed clip notification.
	 */
	public static String getSavedClipId(Context context) {
		// MODE_MULTI_PROCESS makes getSharedPreferences reload the file, so a value committed by
		// onReceive is read even from another process.
		SharedPreferences prefs = context.getSharedPreferences(CLIP_DATA_PREFS, Context.MODE_MULTI_PROCESS);
		return prefs.getString(CLIP_ID_EXTRA,  "");
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String clipId = intent.getExtras().getString(CLIP_ID_EXTRA);
		SharedPreferences prefs = context.getSharedPreferences(CLIP_DATA_PREFS, Context.MODE_MULTI_PROCESS);
		// commit writes synchronously, so the id is stored before either wrapped intent is sent
		// below.
		prefs.edit().putString(CLIP_ID_EXTRA, clipId).commit();

		if (intent.getExtras().containsKey("wrappedPendingIntent")) {
			PendingIntent pendingIntent = intent.getExtras().getParcelable("wrappedPendingIntent");
			try {
				// A cancelled pending intent is only logged; the close-dialogs step still runs.
				pendingIntent.send();
			} catch (PendingIntent.CanceledException e) {
				Log.e(LOG_TAG, "CanceledException sending wrapped intent", e);
			}
		}
		if (intent.getExtras().containsKey("wrappedBroadcastIntent")) {
			Intent wrappedIntent = intent.getExtras().getParcelable("wrappedBroadcastIntent");
			if (wrappedIntent != null && Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(wrappedIntent.getAction())) {
				context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
			}
		}
	}
}
