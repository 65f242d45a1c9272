/*
 * Shows the user's online clips in a swipe-to-refresh ListView, backed by the shared
 * OnlineClipList through an OnlineClipsController. onCreate builds the controller, adapter and
 * list observers once, because the instance is retained. onActivityCreated binds the views, the
 * first-time guide and the alert manager. onStart and onStop attach and detach a status observer,
 * and onStart may also reload or check for alerts; onDestroy removes the observers and listener
 * registered in onCreate. ClipsController callbacks switch multi-select off and on and update the
 * list after trash and restore, while an inner scroll listener pages in older clips near the
 * list's end.
 */
package com.selvozo.onlinecopies;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ListFragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.selvozo.analytics.AnalyticsCategory;
import com.selvozo.analytics.AnalyticsEvent;
import com.selvozo.analytics.TrackerName;
import com.selvozo.app.App;
import com.selvozo.app.R;
import com.selvozo.app.view.OnlineStreamActivity;
import com.selvozo.app.view.PopupActionStreamActivity;
import com.selvozo.common.ClipListBroadcasts;
import com.selvozo.common.LinkHelper;
import com.selvozo.common.OnlineClipList;
import com.selvozo.common.json.Clip;
import com.selvozo.common.json.AbstractOnlineClipList;
import com.selvozo.common.json.NetworkRequest;
import com.selvozo.common.json.ResultHandler;
import com.selvozo.common.json.UrlHelper;
import com.selvozo.common.postdata.FormPostData;
import com.selvozo.connection.AndroidHttpRequest;
import com.selvozo.monitor.ClipNotificationManager;
import com.felipecsl.gifimageview.library.GifImageView;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.joda.time.DateTime;
import org.joda.time.Hours;

import java.util.Collection;

public final class OnlineCopiesFragment extends ListFragment implements ClipsListener {

    /**
     * Layout for the logged-out state, looked up in onActivityCreated and reachable from the
     * package.
     */
    View notLoggedInLayout;
    View warningView;
    OnlineClipsController controller;
    private TextView warningText;
    private Button warningButton;
    private ListView listView;
    private View loadingFooter;
    private View connectionWarningView;
    private View emptyListLayout;
    private View emptyView;
    private GifImageView gifImageView;
    private SlidingUpPanelLayout slidingPanel;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Read in onStart; while true, every start reloads the list.
     */
    boolean refreshOnStart = true;
    private AdapterChangeObserver dataObserver;
    private ViewGroup coordinatorContainer;
    private AlertMessageManager alertManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AnalyticsCategory.ONLINE_STREAM.sendScreenView(TrackerName.APP);
        super.onCreate(savedInstanceState);
        // A retained fragment survives configuration changes, so onCreate and onDestroy run once
        // while the views are rebuilt; the controller and its observers live across rotations.
        setRetainInstance(true);

        this.controller = new OnlineClipsController(this);
        // clipStore is set first because the adapter is built from it. The list is a shared
        // singleton, so any listener added to it outlives this fragment unless it is removed.
        controller.clipStore = OnlineClipList.getInstance();
        // The adapter reads straight from the shared clip list, so changes to that list show up
        // once the adapter is notified.
        controller.adapter = new ClipListAdapter(controller.fragment.getActivity(), controller.clipStore);
        controller.fragment.setListAdapter(controller.adapter);
        controller.refreshListener = controller.new AdapterRefreshHandler();
        // Removed again in onDestroy, where refreshListener is also cleared.
        controller.clipStore.addObserver(controller.refreshListener);

        // Registers for the trash and restore callbacks below; onDestroy removes this
        // registration.
        ClipsController.getInstance().addListener(this);
        dataObserver = new AdapterChangeObserver();
        // Each adapter change reruns updateEmptyState, which switches between the list and the
        // current empty view.
        this.controller.adapter.registerDataSetObserver(dataObserver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Without this call onCreateOptionsMenu is never invoked for this fragment.
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.online_stream_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Load from scratch when nothing is loaded yet, otherwise only reload the head.
                if (controller.clipStore.size() == 0) {
                    controller.clipStore.requestHead();
                } else {
                    controller.clipStore.fetchNewer();
                }
            }
        };

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.very_light_purple, R.color.highlight_purple, R.color.light_purple, R.color.dark_purple);
        swipeRefreshLayout.setOnRefreshListener(refreshListener);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ClipNotificationManager clipNotificationManager = new ClipNotificationManager(getActivity());
        // Opening the list clears the clip notification, since the user is now looking at the
        // clips.
        clipNotificationManager.cancelNotification();

        // The button belongs to the activity's layout, not to this fragment's view, so it is
        // looked up through the activity.
        final FloatingActionButton button = (FloatingActionButton) getActivity().findViewById(R.id.phoneHistoryButton);
        button.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AnalyticsEvent.ACTION_STREAM_OPENED_VIA_FLOATING_ACTION_BUTTON.send(TrackerName.APP);
                        OnlineStreamActivity activity = (OnlineStreamActivity) getActivity();
                        Intent intent = new Intent(activity, PopupActionStreamActivity.class);
                        activity.startActivity(intent);
                    }
                });

        listView = (ListView) getActivity().findViewById(android.R.id.list);

        // MULTIPLE_MODAL lets a long press start the action mode handled by MultiChoiceListener.
        setMultiChoiceEnabled(true);
        listView.setMultiChoiceModeListener(new MultiChoiceListener(this));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the adapter directly. The web view is started for a result,
                // which onActivityResult reads under ClipFormatStyle.REQUEST_CODE_WEBVIEW.
                Clip clip = controller.adapter.getClip(position);
                ClipFormatStyle.startWebViewForResult(clip, OnlineCopiesFragment.this);
            }
        });

        warningView = getActivity().findViewById(R.id.warningView);
        warningText = (TextView) warningView.findViewById(R.id.warningText);
        warningButton = (Button) warningView.findViewById(R.id.warningButton);

        emptyListLayout = getActivity().findViewById(R.id.emptyListLayout);
        notLoggedInLayout = getActivity().findViewById(R.id.notLoggedInLayout);

        // On ListView before API 19, footers can be added only if one was present when setAdapter
        // ran. The footer is therefore added, the adapter set, and the footer removed at once, so
        // setLoadingFooterVisible can add it later.
        loadingFooter = getLayoutInflater(savedInstanceState).inflate(R.layout.list_loading_footer, null);
        listView.addFooterView(loadingFooter);
        listView.setAdapter(controller.adapter);
        listView.removeFooterView(loadingFooter);

        connectionWarningView = getActivity().findViewById(R.id.connectionWarning);
        Button syncButton = (Button) connectionWarningView.findViewById(R.id.refreshButton);
        syncButton.setOnClickListener(new View.OnClickListener() {
                                          @Override
                                          public void onClick(View v) {
                                              // refresh() only shows the spinner and hides the
                                              // empty view; fetchNewer is what loads the newer
                                              // clips.
                                              refresh();
                                              OnlineClipList.getInstance().fetchNewer();
                                          }
                                      }
        );

        final Resources resources = getResources();
        final DisplayMetrics metrics = resources.getDisplayMetrics();
        // Converts 24dp to pixels for the spinner's end position; on a screen with density 2.0
        // this gives 48px.
        float progressViewOffset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, metrics);
        int offsetPx = (int) progressViewOffset;
        swipeRefreshLayout.setProgressViewOffset(false, 0, offsetPx);

        listView.setOnScrollListener(new InfiniteScrollListener());

        coordinatorContainer = ((ViewGroup) getActivity().findViewById(R.id.coordinatorContainer));

        // Paired with untrackView in onDestroyView, since this container is recreated with each
        // view.
        ClipsController.getInstance().trackView(coordinatorContainer);

        slidingPanel = (SlidingUpPanelLayout) getActivity().findViewById(R.id.online_stream_sliding_layout);

        // Setup the first time user guide.
        Context context = getActivity();
        final LinearLayout getStartedLayout = (LinearLayout) getActivity().findViewById(R.id.getStartedLayout);
        // The guide is built only while it has not been dismissed. DismissListener is given the
        // layout so it can hide it.
        if (!GetStartedHelper.isDismissed(context)) {

            final int copyIcon = R.drawable.ic_content_copy_black_24px;
            final int sharePhotosIcon = R.drawable.ic_share_black_24px;

            // PART 1: Getting Started: Copy from phone.
            // Generate the getting started title text with bold and icons.
            SpannableString copyString = new SpannableString(context.getString(R.string.getStartedCopy));
            // The bold range and icon positions come from integer resources, not from offsets in
            // code, so each string resource has its own bounds.
            GetStartedHelper.applyBoldStyle(copyString, R.integer.getStartedCopy_boldStartIndex, R.integer.getStartedCopy_boldEndIndex, context);
            // Add icons to the string.
            TextView title = (TextView) getStartedLayout.findViewById(R.id.getStartedCopyText);
            GetStartedHelper.applyIconSpan(copyString, copyIcon, R.integer.getStartedCopy_copyIconIndex, title, context);
            GetStartedHelper.applyIconSpan(copyString, R.drawable.logo_filled_purple_24px, R.integer.getStartedCopy_copycopyIconIndex, title, context);
            title.setText(copyString);


            // PART 2: Getting Started: Share photos.
            // Generate the getting started title text with bold and icons.
            SpannableString shareString = new SpannableString(context.getString(R.string.getStartedShare));
            GetStartedHelper.applyBoldStyle(shareString, R.integer.getStartedShare_photosBoldStartIndex, R.integer.getStartedShare_photosBoldEndIndex, context);
            GetStartedHelper.applyBoldStyle(shareString, R.integer.getStartedShare_shareBoldStartIndex, R.integer.getStartedShare_shareBoldEndIndex, context);

            TextView shareTextView = (TextView) getStartedLayout.findViewById(R.id.getStartedShareText);
            // Add icons to the string.
            GetStartedHelper.applyIconSpan(shareString, sharePhotosIcon, R.integer.getStartedShare_shareIconIndex, shareTextView, context);
            GetStartedHelper.applyIconSpan(shareString, R.drawable.logo_in_purple_circle_24px, R.integer.getStartedShare_copycopyIconIndex, shareTextView, context);
            shareTextView.setText(shareString);

            // Next setup some listeners.
            // 1. Guide listener on the learn more button.
            Button learnMoreButton = (Button) getStartedLayout.findViewById(R.id.getStartedLearnMore);
            learnMoreButton.setOnClickListener(new GuideLinkListener(context));

            // 2. Dismiss listener on the close button.
            Button dismissButton = (Button) getStartedLayout.findViewById(R.id.getStartedCloseButton);
            dismissButton.setOnClickListener(new DismissListener(getStartedLayout, context));

            getStartedLayout.setVisibility(View.VISIBLE);
        }

        final ViewGroup alertContainer = (ViewGroup) getActivity().findViewById(R.id.alertContainer);
        // Used in onStart to decide whether to fetch the latest alert.
        alertManager = new AlertMessageManager(getActivity(), new AlertViewHolder(alertContainer));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        new StringBuilder("onActivityResult() for request ").append(requestCode).append(" was ").append(resultCode);
        // A successful result for this request code clears the empty view and warnings and then
        // reloads from the head.
        if (requestCode == 19242) {
            if (resultCode == Activity.RESULT_OK) {
                hideEmptyView();
                hideWarnings();
                reloadClips();
            }
        } else if (requestCode == ClipFormatStyle.REQUEST_CODE_WEBVIEW) {
            // Logout.
            if (resultCode == 1) {
                controller.logout();
            }
        }
    }

    /**
     * statusListener exists only between onStart and onStop, so status updates reach the fragment
     * only while it is visible. refreshListener stays registered throughout.
     */
    @Override
    public void onStart() {
        controller.statusListener = controller.new StatusHandler();
        controller.clipStore.addObserver(controller.statusListener);
        // Notifying the adapter also runs AdapterChangeObserver, so the empty state is rechecked
        // on every start.
        controller.adapter.notifyDataSetChanged();
        if (refreshOnStart) {
            reloadClips();
        }
        // Alerts are checked only after the guide has been dismissed.
        if (GetStartedHelper.isDismissed(getActivity())) {
            AlertMessageManager manager = alertManager;
            // Fetch the latest alert only while none is shown and the next check is due.
            if (manager.view.root.getVisibility() != View.VISIBLE) {
                // A missing preference gives time 0, which plus one hour is long past, so the
                // first check always fetches. The compareAndSet lets only one alert request run at
                // a time.
                DateTime nextCheck = new DateTime(manager.getPreferences().getLong("lastAlertCheckTime", 0L));
                nextCheck = nextCheck.plus(Hours.ONE);
                if (nextCheck.isBeforeNow() && manager.inProgress.compareAndSet(false, true)) {
                    AlertCheckHandler handler = new AlertCheckHandler(manager);
                    new AndroidHttpRequest().fetch(UrlHelper.getBaseUrl() + "/api/v2/alerts/latest", handler);
                }
            }
        }
        super.onStart();
    }

    @Override
    public void onStop() {
        // Detaches the observer added in onStart, so status changes no longer reach a stopped
        // fragment.
        controller.clipStore.removeObserver(controller.statusListener);
        controller.statusListener = null;
        // The GIF view may never have been set, hence the null check before stopping its
        // animation.
        if (gifImageView != null) {
            gifImageView.stopAnimation();
        }
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // Undoes trackView from onActivityCreated before the view hierarchy is torn down.
        ClipsController.getInstance().untrackView(coordinatorContainer);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        controller.adapter.unregisterDataSetObserver(dataObserver);
        PartialUploadClipUpdater updater = controller.adapter.updater;
        // The worker loop checks this flag only between queue takes, so it exits after its next
        // take returns.
        updater.stopped = true;
        // Clearing the field keeps the receiver from being unregistered twice; Android throws
        // IllegalArgumentException for a receiver that is not registered.
        if (updater.clipIdReceiver != null) {
            App.getInstance().unregisterReceiver(updater.clipIdReceiver);
            updater.clipIdReceiver = null;
        }
        // Removing the observer from the shared singleton list stops it from holding the
        // controller after this fragment is gone.
        controller.clipStore.removeObserver(controller.refreshListener);
        controller.refreshListener = null;
        ClipsController.getInstance().removeListener(this);
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.online_copies_fragment_activity, menu);
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        MenuItem item = menu.findItem(R.id.searchMenuItem);
        MenuItemCompat.setOnActionExpandListener(item, new SearchExpandListener());
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(item);
        // Search is wired to the hosting activity's searchable configuration, and the keyboard
        // shows a search action.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        searchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
    }

    /**
     * Called when an item in the action bar is selected.
     *
     * @return true if an option was chosen and it was consumed by the fragment
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.updateMenuItem:
                // Shows the spinner, then asks the shared list to refresh itself.
                refresh();
                OnlineClipList.getInstance().refresh();
                handled = true;
                break;
            case R.id.logoutMenuItem:
                // Success and failure both log out locally, so the user leaves the account even
                // when the server cannot be reached; progress is ignored.
                new AndroidHttpRequest().fetchWithOptions(UrlHelper.getBaseUrl() + "/logout", new ResultHandler() {
                    @Override
                    public void onSuccess(UrlHelper.DownloadStatus status, NetworkRequest request) {
                        AnalyticsEvent.ACCOUNT_LOGOUT.send(TrackerName.APP);
                        controller.logout();
                    }

                    @Override
                    public void onFailure(UrlHelper.DownloadStatus status, NetworkRequest request) {
                        AnalyticsEvent.ACCOUNT_LOGOUT.send(TrackerName.APP);
                        controller.logout();
                    }

                    @Override
                    public void onProgress(UrlHelper.DownloadStatus status, NetworkRequest request) {}
                }, new FormPostData());
                handled = true;
                break;
            case R.id.webappMenuItem:
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.webapp)
                        .setMessage(R.string.filterFromWebapp);
                builder.setPositiveButton(android.R.string.ok, new DismissDialogListener(this));
                AlertDialog dialog = builder.show();
                // The message view exists only after show(). LinkMovementMethod makes the links in
                // the message tappable.
                View messageView = dialog.findViewById(android.R.id.message);
                if (messageView != null && messageView instanceof TextView) {
                    ((TextView) messageView).setMovementMethod(LinkMovementMethod.getInstance());
                }
                AnalyticsEvent.WEBAPP_INFO_CLICKED.send(TrackerName.APP);
                handled = true;
                break;
            case R.id.howToCopyMenuItem:
                // The guide opens outside the app at a path under the base URL.
                Uri uri = Uri.parse(UrlHelper.getBaseUrl() + "/support/guides/how-to-copy");
                LinkHelper.openExternal(getActivity(), uri);
                handled = true;
                break;
        }
        return handled;
    }

    @Override
    public void onUpdateStarted() {
        // Turns off multi-select while a trash update runs; onTrashed turns it back on.
        setMultiChoiceEnabled(false);
    }

    @Override
    public void onTrashed(Collection<String> clipIds, Collection<String> failed) {
        setMultiChoiceEnabled(true);
        // Trashed cards leave at once; the new layout also clears the highlight of the selection.
        controller.clipStore.removeClips(clipIds);
        controller.adapter.notifyDataSetChanged();
    }

    @Override
    public void onRestored(Collection<String> clipIds) {
        // Restored clips come back in their places with the next reload of the list.
        if (!clipIds.isEmpty()) {
            // An empty restore list needs no fetch.
            controller.clipStore.fetchNewer();
        }
    }

    protected final void setLoadingFooterVisible(boolean visible) {
        if (!visible) {
            listView.removeFooterView(loadingFooter);
        } else if (!swipeRefreshLayout.isRefreshing() && listView.getFooterViewsCount() == 0) {
            listView.addFooterView(loadingFooter);
        }
    }

    protected final void showConnectionWarning() {
        connectionWarningView.setVisibility(View.VISIBLE);
    }

    protected final void showEmptyState() {
        // Stopping the spinner first matters: updateEmptyState shows the empty view only when the
        // list is not refreshing.
        stopRefreshing();
        setLoadingFooterVisible(false);
        setEmptyView(emptyListLayout);
    }

    protected final void hideWarnings() {
        warningView.setVisibility(View.GONE);
        connectionWarningView.setVisibility(View.GONE);
    }

    protected final void refresh() {
        // The empty view is hidden first, so the spinner does not appear over an empty-state
        // message.
        hideEmptyView();
        swipeRefreshLayout.setRefreshing(true);
    }

    public final void stopRefreshing() {
        swipeRefreshLayout.setRefreshing(false);
    }

    final void showWarning(String warning) {
        warningText.setVisibility(View.VISIBLE);
        warningText.setText(warning);
    }

    final void showRetryButton() {
        warningButton.setVisibility(View.VISIBLE);
        warningButton.setText(getString(R.string.retry));
        warningButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry broadcasts a request to reload the head of the list; the button keeps this
                // listener until it is set again.
                ClipListBroadcasts.sendUpdateHead();
            }
        });
    }

    final void showNetworkSettingsButton() {
        warningButton.setVisibility(View.VISIBLE);
        warningButton.setText(getString(R.string.networkSettings));
        warningButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the system wireless settings screen.
                startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
            }
        });
    }

    private void setMultiChoiceEnabled(boolean enable) {
        if (enable) {
            listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        } else {
            listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
        }
    }

    private void hideEmptyView() {
        if (emptyView != null) {
            emptyView.setVisibility(View.GONE);
        }
    }

    final void setEmptyView(View emptyView) {
        // The previous empty view is hidden before the new one is stored, so two empty views are
        // never visible at once.
        hideEmptyView();
        this.emptyView = emptyView;
        updateEmptyState();
    }

    private void updateEmptyState() {
        // The empty view appears only when one is set, the adapter has no rows and no refresh is
        // running; in that case the list container is hidden. For example, an empty list during a
        // refresh keeps the list container visible with its spinner.
        if (emptyView != null && controller.adapter.getCount() == 0 && !swipeRefreshLayout.isRefreshing()) {
            emptyView.setVisibility(View.VISIBLE);
            swipeRefreshLayout.setVisibility(View.GONE);
        } else {
            if (emptyView != null) {
                emptyView.setVisibility(View.GONE);
            }
            swipeRefreshLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shared by onStart and onActivityResult: shows the spinner, then refreshes the shared list.
     */
    private void reloadClips() {
        refresh();
        OnlineClipList.getInstance().refresh();
    }

    private final class SearchExpandListener implements MenuItemCompat.OnActionExpandListener {

        @Override
        public boolean onMenuItemActionExpand(MenuItem item) {
            applySearchTheme(R.style.Theme_Search_Copycopy);
            return true;
        }

        @Override
        public boolean onMenuItemActionCollapse(MenuItem item) {
            applySearchTheme(R.style.Theme_Copycopy);
            return true;
        }

        /**
         * setTheme on a running activity does not recolor bars that already exist, so the status
         * bar and action bar colors are read from the new theme and set by hand.
         */
        private void applySearchTheme(int styleResId) {
            // Use search theme for activity.
            getActivity().setTheme(styleResId);

            // Window.setStatusBarColor exists only from Lollipop on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Match status bar with search theme.
                getActivity().getWindow().setStatusBarColor(resolveThemeColor(R.attr.colorPrimaryDark));
            }
            // Match action bar with search theme.
            ((AppCompatActivity) OnlineCopiesFragment.this.getActivity()).getSupportActionBar()
                    .setBackgroundDrawable(new ColorDrawable(resolveThemeColor(R.attr.colorPrimary)));
        }

        private int resolveThemeColor(int attrId) {
            TypedValue typedValue = new TypedValue();
            Resources.Theme theme = getActivity().getTheme();
            // Passing true follows references, so the value's data field holds the final color.
            theme.resolveAttribute(attrId, typedValue, true);
            return typedValue.data;
        }
    }

    private final class AdapterChangeObserver extends DataSetObserver {

        @Override
        public void onChanged() {
            updateEmptyState();
        }

        @Override
        public void onInvalidated() {
            updateEmptyState();
        }
    }

    /**
     * Loads the next page of older clips when the user scrolls close to the end of the list.
     */
    private final class InfiniteScrollListener implements AbsListView.OnScrollListener {

        private int visibleItemCount = 0;
        private int firstVisibleItem = 0;
        private int totalItemCount = 0;
        /**
         * The distance from the end, in rows, at which the next page is requested.
         */
        private final int loadThreshold = 3;
        private int scrollState = SCROLL_STATE_IDLE;

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            this.visibleItemCount = visibleItemCount;
            this.firstVisibleItem = firstVisibleItem;
            this.totalItemCount = totalItemCount;
            // Scroll events with three or fewer visible rows are ignored.
            if (this.visibleItemCount > loadThreshold) {
                boolean isNetworkAvailable = AndroidHttpRequest.isNetworkAvailable();
                if (!isNetworkAvailable) {
                    showConnectionWarning();
                }
                // Rows left below the visible window. For example, 20 total, first visible 14 and
                // 4 visible gives 20-14-4=2, which is under 3, so the next page is loaded.
                boolean atEndOfList = totalItemCount - firstVisibleItem - visibleItemCount < loadThreshold;
                if (isNetworkAvailable
                        && !OnlineClipList.getInstance().isEndReached()
                        && atEndOfList) {
                    AbstractOnlineClipList clipList = controller.clipStore;
                    String cursor = clipList.lastId();
                    requestNext:
                    {
                        // An empty cursor requests the first page, which does not go through the
                        // headLoading guard.
                        if ("".equals(cursor)) {
                            clipList.requestHead();
                        } else {
                            // Only one next page request may run at a time.
                            synchronized (clipList.headLock) {
                                // A request is already running, so the block exits without
                                // starting another one.
                                if (clipList.headLoading) {
                                    break requestNext;
                                }
                                clipList.headLoading = true;
                            }
                            // The response goes to the list's InitialLoadObserver, which belongs
                            // to that clip list.
                            clipList.newRequest().fetch(UrlHelper.buildPasteNextUrl(cursor, 10), clipList.new InitialLoadObserver());
                        }
                    }
                    // The footer is shown in every branch, including when an earlier request is
                    // still running.
                    setLoadingFooterVisible(true);
                }
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int newState) {
            scrollState = newState;
        }
    }
}
