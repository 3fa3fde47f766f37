/*
 * Stand-in for the Flurry analytics SDK (com.flurry.android.FlurryAgent), which would send the
 * app's events to Flurry's servers. It only records the calls it gets, for tests; it sends
 * nothing.
 */
package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Instead of sending anything to Flurry, every call is written as a line of text to one shared
 * synchronized list, which tests read back or clear.
 */
public final class FlurryAgent {

    private static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    private FlurryAgent() {
    }

    /** The recorded calls, oldest first, e.g. "logEvent EMAIL_FORM {Param=x}". */
    public static List<String> getRecordedCalls() {
        synchronized (calls) {
            return new ArrayList<String>(calls);
        }
    }

    public static void clearRecordedCalls() {
        calls.clear();
    }

    public static void setUseHttps(boolean useHttps) {
        calls.add("setUseHttps " + useHttps);
    }

    public static void onStartSession(Context context, String apiKey) {
        calls.add("onStartSession " + apiKey);
    }

    public static void onEndSession(Context context) {
        calls.add("onEndSession");
    }

    public static void onError(String errorId, String message, Throwable throwable) {
        calls.add("onError " + errorId + " " + message);
    }

    public static void logEvent(String eventId) {
        calls.add("logEvent " + eventId);
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        calls.add("logEvent " + eventId + " " + new TreeMap<String, String>(parameters));
    }
}
