/*
 * Keeps one shared session object that holds an email, a recommendation token and a received flag.
 * start fills these fields and then announces them with a local broadcast.
 */
package com.selvozo.app;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * A stand-in for the referral session (the README lists it): it holds what the session carries
 * over to sign-in, an email and a recommendation token. No referral SDK is part of the app, so the
 * response is empty and arrives as soon as start is called. received is set before the broadcast,
 * because RegisterFragment checks it again when the broadcast arrives.
 */
public final class BranchUtils {
    public static final String RECEIVED_BRANCH_RESPONSE = "com.selvozo.app.BranchUtils.ReceivedBranchResponse";
    private static BranchUtils instance;

    public String email;
    public String recommendationToken;
    public boolean received = false;

    private BranchUtils() {
    }

    public static synchronized BranchUtils getInstance() {
        if (instance == null) {
            instance = new BranchUtils();
        }
        return instance;
    }

    public void start(Context context) {
        // Both values are reset on every start, so nothing from an earlier start carries over.
        email = null;
        recommendationToken = null;
        received = true;
        // LocalBroadcastManager collects the matching receivers when the broadcast is sent and
        // delivers later on the main thread. A receiver registered after this call never sees it,
        // so it has to read received instead.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(RECEIVED_BRANCH_RESPONSE));
    }
}
