package com.privaza;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.privaza.utils.HandyUtils;

/**
 * Keeps the access token of the signed in user. The token is stored in the
 * shared preferences, so the user stays signed in across restarts.
 */
public class UserManager {

    private static final String ACCESS_TOKEN = "access_token";

    private SharedPreferences prefs;
    private String accessToken;

    public UserManager(Context context) {
        this.prefs = context.getSharedPreferences(HandyUtils.PREFS_ROOT, Context.MODE_PRIVATE);
        // Read once here. Later reads use the field, and the setters keep it in step with the
        // preferences.
        this.accessToken = prefs.getString(ACCESS_TOKEN, null);
    }

    public synchronized String getAccessToken() {
        return accessToken;
    }

    public synchronized void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
        // commit() writes synchronously, so the token is stored when this returns.
        prefs.edit().putString(ACCESS_TOKEN, accessToken).commit();
    }

    public synchronized void signOut() {
        this.accessToken = null;
        prefs.edit().remove(ACCESS_TOKEN).commit();
    }

    public synchronized boolean isSignedIn() {
        // Null and the empty string both count as signed out.
        return !TextUtils.isEmpty(accessToken);
    }
}
