/*
 * Application subclass used as a process-wide holder. The constructor stores the instance in a
 * static field so getApplication works without a Context. onCreate enables Crashlytics collection
 * and creates the user, config and service helpers that activities fetch. It also keeps in-memory
 * session state: the playing flag, which drives BaseActivity's shared player button, per-session
 * loaded flags and the queue size, none of which is persisted. isOnline reports whether an active
 * network is connected.
 */
package com.privaza;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.privaza.service.ServiceHelper;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class PrivaZaApplication extends Application
{
    private static PrivaZaApplication application;

    public static final String PACKAGE = "com.privaza";
    public static final String BASE_PATH = "https://www.privaza.com";

    private ServiceHelper serviceHelper;
    private UserManager userManager;
    private ApplicationConfigManager configManager;
    private ConnectivityManager connectivityManager;

    private boolean isPlaying = false;

    public PrivaZaApplication() {
        // Set in the constructor, before onCreate, so getApplication returns this instance early,
        // but the helpers stay null until onCreate runs.
        application = this;
    }

    public boolean isPlaying() {
        return isPlaying;
    }

    public void setPlaying(boolean isPlaying) {

        // Forwards to BaseActivity's static methods, which affect only the menu item created most
        // recently.
        this.isPlaying = isPlaying;
        if(isPlaying){
            BaseActivity.showPlayerButton();
        }else{
            BaseActivity.hidePlayerButton();
        }

    }

    /**
     * Reset to false on each process start, unlike the persisted loaded flags in
     * ApplicationConfigManager.
     */
    private boolean loadedLibraryInSession = false;
    private boolean loadedMustKnowInSession = false;

    public boolean isLoadedLibraryInSession() {
        return loadedLibraryInSession;
    }

    public void setLoadedLibraryInSession(boolean loadedLibraryInSession) {
        this.loadedLibraryInSession = loadedLibraryInSession;
    }

    public boolean isLoadedMustKnowInSession() {
        return loadedMustKnowInSession;
    }

    public void setLoadedMustKnowInSession(boolean loadedMustKnowInSession) {
        this.loadedMustKnowInSession = loadedMustKnowInSession;
    }


    private int queueSize;

    public int getQueueSize() {
        return queueSize;
    }

    public void setQueueSize(int queueSize) {
        this.queueSize = queueSize;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
        userManager = new UserManager(this);
        configManager = new ApplicationConfigManager(this);
        serviceHelper = new ServiceHelper(this);
    }

    public static final PrivaZaApplication getApplication()
    {
        return application;
    }

    public ServiceHelper getServiceHelper()
    {
        return serviceHelper;
    }

    public UserManager getUserManager()
    {
        return userManager;
    }

    public ApplicationConfigManager getConfigManager() {
        return configManager;
    }

    /**
     * Checks the context itself, then its application context, and throws IllegalArgumentException
     * if neither is this class.
     */
    public final static PrivaZaApplication getApplication(Context context)
            throws IllegalArgumentException {

        if (context instanceof PrivaZaApplication) {
            return (PrivaZaApplication) context;
        }

        if (context.getApplicationContext() instanceof PrivaZaApplication) {
            return (PrivaZaApplication) context.getApplicationContext();
        }

        throw new IllegalArgumentException("Context or its application context " +
                "is not an instance of Application");
    }

    public final boolean isOnline() {
        // Looked up again on every call; the result is false when there is no active network and
        // true only when it is connected.
        connectivityManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return (info != null && info.isConnected());
    }
}
