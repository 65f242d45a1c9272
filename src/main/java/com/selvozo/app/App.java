/*
 * Sets up process-wide state when the application starts. It stores the context and instance for
 * static access, registers the shared cookie store for updates from the other processes, starts
 * the referral session and then starts CopyCopyService. The other static helpers look up the
 * process name, hand out one analytics tracker per name and pass the signed-in user to the support
 * desk. Because onCreate runs in every process, each process gets its own receiver and its own
 * statics.
 */
package com.selvozo.app;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.google.android.gms.analytics.Tracker;
import com.selvozo.analytics.TrackerName;
import com.selvozo.common.UserInfo;
import com.selvozo.connection.CookieUtils;
import com.selvozo.connection.MultiProcessCookieStore;
import com.selvozo.monitor.CopyCopyService;
import com.zendesk.sdk.model.access.AnonymousIdentity;
import com.zendesk.sdk.network.impl.ZendeskConfig;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * The application. Its context is set first in onCreate, because static initialisers elsewhere
 * (CookieUtils, LoginNotifications) read it.
 */
public class App extends Application {
    private static Context context;
    private static App instance;
    private static final Map<TrackerName, Tracker> trackers = new EnumMap<TrackerName, Tracker>(TrackerName.class);

    @Override
    public void onCreate() {
        super.onCreate();
        // These are plain statics, so getContext and getInstance return null to any code that runs
        // before this line.
        context = getApplicationContext();
        instance = this;

        // Every process listens for cookie store updates from the others; the store throws until
        // it is marked registered.
        MultiProcessCookieStore cookieStore = CookieUtils.getCookieStore();
        context.registerReceiver(cookieStore,
                new IntentFilter("com.selvozo.connection.WrappedCookieStore.cookieStoreUpdated"));
        // The flag is set only once the receiver is registered, so the store is never in use while
        // updates from other processes could go unheard.
        cookieStore.registered = true;

        // BranchUtils sets its fields and sends its broadcast right here, before any screen
        // exists, which is why a late listener has to read its received flag.
        BranchUtils.getInstance().start(this);
        // This start carries no action, unlike the start from OnRebootReceiver, so the service can
        // tell the two cases apart.
        startService(new Intent(this, CopyCopyService.class));
    }

    public static Context getContext() {
        return context;
    }

    public static App getInstance() {
        return instance;
    }

    /**
     * The name of the current process, e.g. "com.selvozo.app:sync"; the application's process name
     * when the running processes don't list this one.
     */
    public static String getProcessName(Context context) {
        int pid = android.os.Process.myPid();
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        if (processes != null) {
            // The running processes are matched by pid. Entries with a null or empty name are
            // skipped.
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.pid == pid && process.processName != null && !process.processName.isEmpty()) {
                    return process.processName;
                }
            }
        }
        // This is the fallback when the list is null or has no usable entry for this pid. It is
        // the default process name, so it is wrong for a secondary process.
        return context.getApplicationInfo().processName;
    }

    /**
     * One tracker per TrackerName, created on first use.
     */
    public static synchronized Tracker getTracker(TrackerName name) {
        // The method is synchronized because EnumMap is not thread-safe. A second call with the
        // same name returns the tracker created by the first call.
        Tracker tracker = trackers.get(name);
        if (tracker == null) {
            tracker = new Tracker();
            trackers.put(name, tracker);
        }
        return tracker;
    }

    /**
     * The support desk knows the user by friendly name and by the email the account signs in
     * with.
     */
    public static void setZendeskIdentity(UserInfo user) {
        ZendeskConfig.INSTANCE.setIdentity(new AnonymousIdentity.Builder()
                .withNameIdentifier(user.friendlyName)
                .withEmailIdentifier(user.username)
                .build());
    }
}
