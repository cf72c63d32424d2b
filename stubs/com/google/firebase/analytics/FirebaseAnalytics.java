// Stand-in for Firebase Analytics' FirebaseAnalytics (not served here): events are kept in memory, not sent.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FirebaseAnalytics {

    private static FirebaseAnalytics instance;

    /** Every logged event, oldest first, for tests to read. */
    public final List<Event> events = Collections.synchronizedList(new ArrayList<Event>());

    private final Context appContext;

    private FirebaseAnalytics(Context appContext) {
        this.appContext = appContext;
    }

    /** One instance per application, so a new application (a new test) starts with no events. */
    public static synchronized FirebaseAnalytics getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.appContext != app) {
            instance = new FirebaseAnalytics(app);
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        // Keeps every name as given; the library's logEvent checks event names (up to 40 letters,
        // digits or underscores) and does not log invalid ones.
        events.add(new Event(name, params == null ? null : new Bundle(params)));
    }

    /** One logged event: its name and a copy of its parameters (null when none were given). */
    public static final class Event {

        public final String name;

        public final Bundle params;

        public Event(String name, Bundle params) {
            this.name = name;
            this.params = params;
        }
    }
}
