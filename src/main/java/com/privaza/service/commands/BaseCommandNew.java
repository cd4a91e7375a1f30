/*
 * Base class parallel to BaseCommand, with the same receiver handling and builder API but a
 * different base address and URL layout. Its builder appends "/" and then each action name
 * followed by ".json?", and after that the parameters joined by "&", instead of sending one
 * comma-separated action parameter. A subclass builds a URL with buildUrlForActions, withParameter
 * and build, sends its request in execute, and reports through notifySuccess or notifyFailure.
 * Those calls reach a ResultReceiver only when one has been set.
 */
package com.privaza.service.commands;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Log;

import com.privaza.PrivaZaApplication;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

public abstract class BaseCommandNew implements Parcelable {

    public static final int RESULT_SUCCESS = 0;
 
    public static final int RESULT_FAILURE = 1;

    public static final String BASE_URL = "https://dev.music-service.example/ajax/cma-api-2.json?";

    public static UrlBuilder buildUrlForActions(String... actionName) throws MalformedURLException {
        return new UrlBuilder(actionName);
    }

    public static class UrlBuilder {

        private static final String PARAM_SEPARATOR = "&";

        private String[] actions;

        private ArrayList<String> parameters = new ArrayList<String>(5);

        public UrlBuilder(String[] actionName) {
            actions = actionName;
        }

        /**
         * Values are URL-encoded as UTF-8 but names are not; an encoding failure only logs and
         * leaves the parameter out.
         */
        public UrlBuilder withParameter(String name, String value) {
            try {
                parameters.add(name + "=" + URLEncoder.encode(value, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                Log.d("BaseCommand", "Failed adding command", e);
            }
            return this;
        }

        /**
         * Worked case: with action "x" and parameters a=1 and b=2, the result is BASE_URL +
         * "/x.json?a=1&b=2", before any access token is added.
         */
        public URL build() throws MalformedURLException {
            StringBuilder stringBuilder = new StringBuilder(BASE_URL);
            stringBuilder.append("/");
            for (String action : actions) {
                stringBuilder.append(action).append(".json?");
            }

            // the first parameter follows the "?" directly, the rest are separated
            int counter = 1;
            for (String param : parameters) {
                // The counter only marks that the first parameter has been written, so it never
                // goes past 2.
                if (counter == 1) {
                    stringBuilder.append(param);

                    counter = counter + 1;

                } else stringBuilder.append(PARAM_SEPARATOR).append(param);
            }

            // logged before the access token is appended
            Log.d("Url", "build: " + stringBuilder.toString());

            // The token is read from the user manager on every build and is left out when it is
            // null or empty.
            final String accessToken = PrivaZaApplication.getApplication().getUserManager().getAccessToken();
            if (!TextUtils.isEmpty(accessToken)) {
                stringBuilder.append(PARAM_SEPARATOR).append("access_token=" + accessToken);
            }

            return new URL(stringBuilder.toString());
        }
    }

    private ResultReceiver resultReceiver;

    public ResultReceiver getResultReceiver() {
        return resultReceiver;
    }

    public void setResultReceiver(ResultReceiver resultReceiver) {
        this.resultReceiver = resultReceiver;
    }

    public void notifySuccess() {
        notifySuccess(null);
    }

    /**
     * The receiver is optional; when none is set, the outcome is discarded.
     */
    public void notifySuccess(Bundle params) {
        if (resultReceiver != null) {
            resultReceiver.send(RESULT_SUCCESS, params);
        }
    }

    public void notifyFailure() {
        notifyFailure(null);
    }

    public void notifyFailure(Bundle params) {
        if (resultReceiver != null) {
            resultReceiver.send(RESULT_FAILURE, params);
        }
    }

    public abstract void execute(Context context) throws MalformedURLException, IOException;
}
