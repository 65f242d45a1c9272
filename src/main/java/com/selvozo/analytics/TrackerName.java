/*
 * Keys App.getTracker by tracker name; APP is the only one.
 */
package com.selvozo.analytics;

public enum TrackerName
{
    APP
}
