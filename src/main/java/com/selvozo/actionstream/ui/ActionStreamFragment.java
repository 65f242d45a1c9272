/*
 * A list screen that shows action items which an ActionStreamObserver collects from its
 * ContentStream sources, through an ActionListAdapter. onCreate builds the copy-result callback,
 * the observer and the adapter. onActivityCreated wires up the list, the dismissible instructions
 * banner, the filter footer and the progress-to-empty view swap. The menu opens a filter dialog,
 * whose working set is applied to the adapter only on OK, starts a camera capture into a public
 * Pictures file, or opens the delete screen. The capture result is scanned into the gallery and
 * handed to IconGenerator with CopyRequestCallback, which reports posting outcomes. onDestroy
 * detaches the adapter's listener, unregisters the sources and stops the observer thread.
 */
package com.selvozo.actionstream.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ListFragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.selvozo.analytics.AnalyticsCategory;
import com.selvozo.analytics.AnalyticsEvent;
import com.selvozo.analytics.TrackerName;
import com.selvozo.actionstream.ActionListAdapter;
import com.selvozo.actionstream.ActionListener;
import com.selvozo.actionstream.ActionStreamObserver;
import com.selvozo.actionstream.ContentStream;
import com.selvozo.actionstream.PhotoMetadata;
import com.selvozo.actionstream.WebHistoryActionList;
import com.selvozo.app.R;
import com.selvozo.auth.AuthActivity;
import com.selvozo.common.ClipSyncListener;
import com.selvozo.common.FileUtils;
import com.selvozo.common.IconGenerator;
import com.selvozo.common.TaskRunner;
import com.selvozo.common.Task;
import com.selvozo.common.ToastHelper;
import com.selvozo.common.items.ImageClip;
import com.selvozo.common.json.JsonHelper;
import com.selvozo.common.json.NetworkRequest;
import com.selvozo.common.json.ResultHandler;
import com.selvozo.common.json.UrlHelper;
import com.selvozo.connection.WirelessSettings;
import com.selvozo.deletecopies.DeleteCopiesActivity;
import com.selvozo.feed.ActionType;
import com.selvozo.monitor.LoginStatusChangeReceiver;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * List of actions from the stream sources. It also hosts the quick photo capture and the
 * action-type filter dialog. It is recreated with its screen on a configuration change.
 */
public final class ActionStreamFragment extends ListFragment {

    /** Request code of the quick photo copy capture. */
    private static final int QUICK_PHOTO_COPY = 8437;

    /** Callback used when status messages are sent. */
    private ResultHandler callback;

    /**
     * Hidden once tapped; the choice is kept in the "action_instructions" preferences under
     * "instructionsDismissed".
     */
    private ViewGroup instructionsView;

    /**
     * Visible only while the adapter has at least one action type filtered out.
     */
    private View filteredFooter;

    /**
     * Serves as the list's empty view until the observer first loads, and is then replaced by
     * emptyLayout.
     */
    private View progressLayout;
    private View emptyLayout;

    /** Tracks the action sources and their listeners. */
    private ActionStreamObserver manager;

    /** Saves and displays the ActionItem objects to the user. */
    private ActionListAdapter adapter;

    private ListView listView;

    /**
     * Metadata of the capture in progress: set when the camera is launched and read in
     * onActivityResult. It is saved in onSaveInstanceState so it survives recreation while the
     * camera app is in front.
     */
    private PhotoMetadata pendingPhoto;

    /**
     * Clears the dismissed flag, so the banner shows again the next time onActivityCreated runs;
     * commit writes synchronously.
     */
    public static void resetInstructions(final Context context) {
        context.getSharedPreferences("action_instructions", android.content.Context.MODE_PRIVATE).edit().putBoolean("instructionsDismissed", false).commit(); // $NON-NLS-1$ $NON-NLS-2$ $NON-NLS-3$
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        AnalyticsCategory.ACTIONSTREAM.sendScreenView(TrackerName.APP);
        super.onCreate(savedInstanceState);

        // Created once per fragment, and shared by the adapter and the quick photo upload so that
        // both report through the same status tracking.
        callback = new CopyRequestCallback(getActivity());

        manager = new ActionStreamObserver();
        // The adapter is given the same observer whose sources and thread onDestroy tears down.
        adapter = new ActionListAdapter(getActivity(), callback, manager);

        // Restore any state from the saved instance state
        if (savedInstanceState != null) {
            // Reads the same key that onSaveInstanceState writes; the value stays null if none was
            // saved.
            pendingPhoto = savedInstanceState.getParcelable("quickPhotoCopyMetadata");
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.action_stream, container, false);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        listView = getListView();
        listView.setAdapter(adapter);

        // Show instructions if the user hasn't dismissed them
        instructionsView = (ViewGroup) getView().findViewById(R.id.action_stream_instructions);
        // With no stored value the default is false, so the banner shows on first use.
        instructionsView.setVisibility(getActivity().getSharedPreferences("action_instructions", android.content.Context.MODE_PRIVATE).getBoolean("instructionsDismissed", false) ? View.GONE : View.VISIBLE); // $NON-NLS-1$ $NON-NLS-2$
        instructionsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                getActivity().getSharedPreferences("action_instructions", android.content.Context.MODE_PRIVATE).edit().putBoolean("instructionsDismissed", true).commit(); // $NON-NLS-1$ $NON-NLS-2$ $NON-NLS-3$
                instructionsView.setVisibility(View.GONE);
            }
        });

        // Filter footer
        filteredFooter = getView().findViewById(R.id.action_stream_filtered_footer);
        // Matches the footer to whatever the adapter already filters out when the view is built.
        updateFilterFooter();

        // Empty list views
        progressLayout = getView().findViewById(R.id.mainProgressLayout);
        emptyLayout = getView().findViewById(R.id.mainEmptyListLayout);

        // Show the progress indicator once, on first load
        if (manager.loaded) {
            // Already loaded, so the progress indicator is skipped and the real empty layout is
            // used straight away.
            showEmptyList();
        }
        else {
            listView.setEmptyView(progressLayout);
            // Queued on the observer so that the progress view is swapped for the empty layout
            // once loading completes.
            manager.pendingCallbacks.add(new Task() {
                @Override
                public void run() {
                    showEmptyList();
                }
            });
        }

        // Menu options
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case QUICK_PHOTO_COPY:
                if (resultCode == Activity.RESULT_OK) {
                    // A missing pendingPhoto means there is no file path to scan or upload, so
                    // only the failure toast is shown.
                    if (pendingPhoto == null) {
                        ToastHelper.showToastRes(R.string.quickPhotoCopyFailed, getActivity());
                        break;
                    }

                    // Force the image to appear in the gallery
                    Intent mediaScanIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE"); // $NON-NLS-1$
                    File photo = new File(pendingPhoto.getFilePath());
                    Uri photoUri = Uri.fromFile(photo);
                    mediaScanIntent.setData(photoUri);
                    getActivity().sendBroadcast(mediaScanIntent);
                    // toAction can return null, which is reported with the same failure toast.
                    ImageClip clip = pendingPhoto.toAction();

                    if (clip == null) {
                        ToastHelper.showToastRes(R.string.quickPhotoCopyFailed, getActivity());
                    }
                    else {
                        AnalyticsEvent.CLIP_UPLOAD_FROM_QUICK_PHOTO_COPY.sendAction(TrackerName.APP, clip);
                        // The upload's success or failure comes back through callback, that is
                        // CopyRequestCallback.
                        IconGenerator.generateIcon(clip, "quickPhotoCopy", callback); // $NON-NLS-1$
                    }
                }
                else if (resultCode == Activity.RESULT_CANCELED) {
                    // ignore cancelled results
                }
                else {
                    new StringBuilder("Unknown result ").append(resultCode).append(" received from quick photo copy"); // $NON-NLS-1$ $NON-NLS-2$
                    ToastHelper.showToastRes(R.string.quickPhotoCopyFailed, getActivity());
                }
                break;
            default:
                break;

        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Only after the first load; each later resume refreshes web history.
        if (manager.loaded) {
            final WebHistoryActionList webHistory = manager.webHistory;
            // onContentChanged runs in doInBackground, off the main thread. The stream is captured
            // into a final local so that the anonymous task can reach it.
            TaskRunner.execute(new AsyncTask<Object, Void, Object>() {
                @Override
                protected Object doInBackground(final Object... params) {
                    webHistory.onContentChanged();
                    return null;
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // Nothing is stored when no capture is pending, so onCreate then restores null.
        if (pendingPhoto != null) {
            outState.putParcelable("quickPhotoCopyMetadata", pendingPhoto);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // action stream adapter
        ActionStreamObserver adapterObserver = adapter.observer;
        ActionListener adapterListener = adapter.listener;
        // The listener list is changed under the observer's lock, the same object the adapter
        // holds.
        synchronized (adapterObserver.lock) {
            adapterObserver.listeners.remove(adapterListener);
        }

        // action sources
        ActionStreamObserver streamObserver = manager;
        // Each source is unregistered before the thread is quit.
        for (ContentStream source: streamObserver.sources) {
            source.unregister();
        }
        // By this point the adapter's listener has been removed, so any entry left was registered
        // elsewhere and never removed.
        if (!streamObserver.listeners.isEmpty()) {
            Log.e("ActionStream", "Leaked ActionListChangeCallback, be sure to call removeObserver"); // $NON-NLS-1$ $NON-NLS-2$
        }
        streamObserver.observerThread.quit();
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        // Inflate menu items
        menu.clear();
        getActivity().getMenuInflater().inflate(R.menu.action_stream_fragment_activity, menu);
        // The icon is set on every prepare so that it reflects the current filter.
        updateFilterIcon(menu.findItem(R.id.filterMenuItem));

        // if no camera, disable photo menu item
        PackageManager pm = getActivity().getPackageManager();
        // Devices without a camera neither show nor enable the quick photo item.
        if (!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            MenuItem item = menu.findItem(R.id.photoMenuItem);
            item.setVisible(false);
            item.setEnabled(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.filterMenuItem:
                showFilterDialog(item);
                return true;
            case R.id.photoMenuItem:
                new FileUtils();
                File photoStorage;
                // A null directory, whether storage is unmounted or mkdirs fails, leads to the
                // storage-issue toast instead of a launch.
                if (!FileUtils.isExternalStorageMounted()) {
                    photoStorage = null;
                }
                else {
                    photoStorage = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "CopyCopy"); // $NON-NLS-1$
                    new StringBuilder("Photo storage directory: ").append(photoStorage.getAbsolutePath()); // $NON-NLS-1$
                    if (!photoStorage.exists() && !photoStorage.mkdirs()) {
                        new StringBuilder("Could not create photo storage directory: ").append(photoStorage.getAbsolutePath()); // $NON-NLS-1$
                        photoStorage = null;
                    }
                }

                // create metadata
                PhotoMetadata pendingPhotoMetadata = null;
                if (photoStorage != null) {
                    org.joda.time.DateTime now = org.joda.time.DateTime.now();
                    // The name has second resolution, so two captures in the same minute get
                    // their own paths.
                    String filename = getString(R.string.photoFilename, org.joda.time.format.DateTimeFormat.forPattern("dd-MMM-yyyy HH.mm.ss").print(now)); // $NON-NLS-1$
                    // Path = Pictures/CopyCopy + separator + formatted name + ".jpg".
                    File pendingPhotoFile = new File(photoStorage.getAbsolutePath() + File.separator + filename + ".jpg"); // $NON-NLS-1$

                    // Holds the capture time in millis, the display name, the absolute path, the
                    // file name and the JPEG MIME type.
                    pendingPhotoMetadata = new PhotoMetadata(now.getMillis(), filename, pendingPhotoFile.getAbsolutePath(), pendingPhotoFile.getName(), "image/jpeg"); // $NON-NLS-1$ $NON-NLS-2$
                }
                // Replaces any earlier pending capture, with null when storage failed.
                pendingPhoto = pendingPhotoMetadata;

                // launch image capture
                if (pendingPhoto == null) {
                    ToastHelper.showToastRes(R.string.quickPhotoCopyFailedStorageIssue, getActivity());

                }
                else {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // EXTRA_OUTPUT makes the camera write to this file, which is why
                    // onActivityResult reads the path from pendingPhoto rather than from the
                    // returned intent.
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(pendingPhoto.getFilePath())));
                    startActivityForResult(intent, QUICK_PHOTO_COPY);
                }
                return true;
            case R.id.deleteMenuItem:
                Intent deleteActivityIntent = new Intent(getActivity(), DeleteCopiesActivity.class);
                startActivity(deleteActivityIntent);
                return true;
            default:
                return false;
        }
    }

    /**
     * Creates and configures the dialog for displaying and setting up the action
     * filters.
     */
    @SuppressWarnings("unchecked")
    private void showFilterDialog(final MenuItem filterMenuItem) {
        AnalyticsEvent.ACTION_STREAM_FILTER_OPENED.send(TrackerName.APP);

        AlertDialog.Builder filterDialogBuilder = new AlertDialog.Builder(getActivity());
        filterDialogBuilder.setTitle(getString(R.string.dialogInstructions));

        // Get menu terms for all actions
        final List<ActionType> filterOptions = Arrays.asList(ActionType.values());

        // Get currently selected filters
        final Set<ActionType> selectedFilters = Collections.unmodifiableSet(adapter.filteredOut);

        // Get check state
        boolean[] checked = new boolean[filterOptions.size() + 1];
        checked[0] = selectedFilters.isEmpty();
        for (int i = 0; i < filterOptions.size(); i++) {
            checked[i + 1] = !selectedFilters.contains(filterOptions.get(i));
        }

        // Current filter selection
        final Set<ActionType> filter = new HashSet<ActionType>(selectedFilters);

        // Display list with friendly names
        final List<String> filterList = new ArrayList<String>(filterOptions.size() + 1);
        filterList.add(getString(R.string.selectAll));
        filterList.addAll(ActionType.toLabels(getActivity(), filterOptions));
        // No listener here, because the list view's item click listener is set directly after
        // create.
        filterDialogBuilder.setMultiChoiceItems(filterList.toArray(new String[] { }), checked, null);

        filterDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                AnalyticsEvent.ACTION_STREAM_FILTER_APPLIED.send(TrackerName.APP);
                // The adapter is updated first, because the icon and footer both read
                // hasFilteredOut.
                adapter.setFilteredOut(filter);
                updateFilterIcon(filterMenuItem);
                updateFilterFooter();
            }
        });

        // Show the dialog
        AlertDialog filterDialog = filterDialogBuilder.create();
        // Shares the working set and the option order with the listener, so list positions map to
        // options[position - 1].
        filterDialog.getListView().setOnItemClickListener(new FilterItemClickListener(filterDialog.getListView(), filter, filterOptions));
        filterDialog.show();
    }

    private void updateFilterIcon(final MenuItem menuItem) {
        // The plain filter icon shows while something is hidden, and the no-filter icon shows
        // otherwise.
        menuItem.setIcon(adapter.hasFilteredOut()
                ? R.drawable.ic_action_filter_icon
                : R.drawable.ic_action_filter_icon_no_filter);
    }

    private void updateFilterFooter() {
        filteredFooter.setVisibility(adapter.hasFilteredOut() ? View.VISIBLE : View.GONE);
    }

    /**
     * Called either directly or from the task queued in onActivityCreated once loading finishes.
     */
    private void showEmptyList() {
        progressLayout.setVisibility(View.GONE);
        listView.setEmptyView(emptyLayout);
    }

    /** Reports the results of posting copies to the user. */
    static final class CopyRequestCallback implements ResultHandler {

        /**
         * Used for toasts, for the failure dialog and for starting the auth screen.
         */
        private final Activity activity;

        /** Status of the last handled result */
        private UrlHelper.DownloadStatus lastStatus = UrlHelper.DownloadStatus.UNDEFINED_STATUS;

        /** Delegate callback, for notifying event listeners */
        private final ResultHandler delegate;

        public CopyRequestCallback(final Activity activity) {
            this.activity = activity;
            this.delegate = new ClipSyncListener(activity);
        }

        @Override
        public void onSuccess(UrlHelper.DownloadStatus status, final NetworkRequest response) {
            // Recorded even when the response is not treated as a success, so a later failure is
            // compared against it.
            lastStatus = status;

            // Either a JSON body or HTTP 200 counts as a posted copy; it sends the logged-in
            // broadcast and shows a short toast.
            if (response.isJson() || response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                // Copy was posted successfully
                LoginStatusChangeReceiver.sendLoggedInStatus();
                ToastHelper.showShortRes(R.string.copycopySuccess, activity);
            }
            else {
                new StringBuilder("Copy response was not json: ").append(response.getContentType()).append(" status: ").append(status); // $NON-NLS-1$ $NON-NLS-2$
            }
            delegate.onSuccess(status, response);
        }

        @Override
        public void onFailure(UrlHelper.DownloadStatus status, final NetworkRequest response) {
            new StringBuilder("Action Post Failed: ").append(status.toString()); // $NON-NLS-1$
            // Example: two connection errors in a row produce one dialog and one delegate call;
            // the second is ignored entirely.
            if (!status.equals(lastStatus)) {
                // When hasLfParam accepts the URL, the auth screen opens instead of a
                // dialog. lastStatus is not updated on this path, so each such failure opens it
                // again.
                if (UrlHelper.hasLfParam(response.getUrl())) {
                    // Open the auth screen.
                    LoginStatusChangeReceiver.sendLoggedOutStatus();
                    Intent copyPostFailedIntent = new Intent(activity, AuthActivity.class);
                    activity.startActivity(copyPostFailedIntent);
                }
                else {
                    // Build the error message
                    String message = activity.getString(R.string.copyPostFail) + "\n"; // $NON-NLS-1$
                    // The message is the copyPostFail text, a newline, then the server's JSON
                    // message or the status description.
                    message += response.isJson() ? JsonHelper.getResponseMessage(response, status) : status.getDescription();

                    // Show the message to the user

                    if (!activity.isFinishing()) {
                        AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
                        alertDialog.setMessage(message);
                        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, activity.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                dialog.dismiss();
                            }
                        });
                        // Only connection errors offer a shortcut to the wireless settings.
                        if (status.isConnectionError()) {
                            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, activity.getString(R.string.networkSettings), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                    WirelessSettings.openWirelessSettings(activity);
                                    dialog.dismiss();
                                }
                            });
                        }
                        alertDialog.show();
                    }
                    lastStatus = status;
                }
                delegate.onFailure(status, response);
            }
        }

        @Override
        public void onProgress(UrlHelper.DownloadStatus status, final NetworkRequest response) {
            // Progress is always forwarded unchanged.
            delegate.onProgress(status, response);
        }
    }

    /**
     * Keeps the dialog's working filter set in step with the checkboxes and keeps "Select all"
     * checked exactly when that set is empty.
     */
    private static final class FilterItemClickListener implements AdapterView.OnItemClickListener {

        private final ListView listView;
        private final Set<ActionType> selectedFilters;
        private final List<ActionType> filterOptions;

        /**
         * Set while this listener clicks position 0 itself, so the click only toggles its check
         * and does not run the select-all loop.
         */
        private boolean ignoreClicks;

        public FilterItemClickListener(final ListView listView, final Set<ActionType> selectedFilters, final List<ActionType> filterOptions) {
            this.listView = listView;
            this.selectedFilters = selectedFilters;
            this.filterOptions = filterOptions;

            this.ignoreClicks= false;
        }

        @Override
        public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
            if (ignoreClicks && position == 0) {
                return;
            }

            // In multiple-choice mode ListView toggles the check before calling this listener, so
            // checked is the new state.
            boolean checked = listView.isItemChecked(position);

            // Select All
            if (position == 0) {
                // Each option whose state differs is clicked, so it passes through the else branch
                // and updates the set. "Select all" can flip during the loop, but it ends checked
                // only when the set is empty.
                for (int i = 0; i < filterOptions.size(); i++) {
                    if (listView.isItemChecked(i + 1) != checked) {
                        listView.performItemClick(listView, i + 1, 0);
                    }
                }
            }
            // Other filter options
            else {
                // Update selectedFilters
                if (checked) {
                    // A checked option is shown, so it leaves the filtered-out set; an unchecked
                    // one is added to it.
                    selectedFilters.remove(filterOptions.get(position - 1));
                }
                else {
                    selectedFilters.add(filterOptions.get(position - 1));
                }

                // Check/uncheck Select All
                if ((selectedFilters.isEmpty() && !listView.isItemChecked(0)) || (!selectedFilters.isEmpty() && listView.isItemChecked(0))) {
                    ignoreClicks = true;
                    listView.performItemClick(listView, 0, 0);
                    ignoreClicks = false;
                }
            }
        }
    }
}
