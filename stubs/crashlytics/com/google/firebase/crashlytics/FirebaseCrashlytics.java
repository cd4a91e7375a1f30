package com.google.firebase.crashlytics;

/**
 * Stand-in for Firebase Crashlytics (crash reporting service). The real library needs the
 * Google services plugin's configuration and the Firebase backend, which are not available
 * here; this class only keeps the collection switch the app sets.
 */
public class FirebaseCrashlytics {

    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    private boolean collectionEnabled;

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }
}
