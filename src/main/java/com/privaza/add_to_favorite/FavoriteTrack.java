/*
 * Three background tasks check, remove and add a track in the server-side favorites, keyed by a
 * recording id. Each one builds an action URL with mode=favorites and recording_id, opens a
 * connection on a worker thread, reads the first line of the reply as JSON and returns its
 * "result" value. On any failure it logs the error and returns null instead. The outer class only
 * stores a Context, both per instance and in a static field shared by all instances.
 */
package com.privaza.add_to_favorite;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.privaza.service.commands.BaseCommand;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class FavoriteTrack {

    private Context mCtx;
    /**
     * Static, so the most recent constructor call sets its value for every user of the class.
     */
    private static Context context;

    public FavoriteTrack(Context context) {
        mCtx = context;
        FavoriteTrack.context = context;

    }

    /**
     * Task asking the server whether the track is a favorite; the caller reads the answer from the
     * returned string, since onPostExecute here only calls the default.
     */
    public static class checkFavoriteData extends AsyncTask<Void, Void, String> {

        private String trackId;

        public checkFavoriteData(String trackId) {
            this.trackId = trackId;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

        }

        @Override
        protected String doInBackground(Void... voids) {
            String response = null;
            String strLine = null;
            try {
                // Tracks use the recording_id parameter where the album tasks use a_id, e.g. id 7
                // gives mode=favorites and recording_id=7.
                URL url=BaseCommand.
                        buildUrlForActions("check-track")
                        .withParameter("mode", "favorites")
                        .withParameter("recording_id", trackId).build();

                URL favoriteChkUrl = new URL(url.toString());
                HttpURLConnection
                        connection = (HttpURLConnection) favoriteChkUrl.openConnection();
                    // Opening the stream sends a default GET; an HTTP error status throws here and
                    // the task returns null.
                    InputStream is = connection.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                StringBuilder sb = new StringBuilder();
                // Only one line is read, so the server's reply must be single-line JSON.
                strLine = br.readLine();
                br.close();
                connection.disconnect();
                sb.append(strLine);
                Log.d("NowPlaying fav data is:", strLine);
                Log.d("NowPlaying rec id is:", trackId );
                // A null line, from an empty body, fails before "result" is read, and the catch
                // leaves response null.
                JSONObject responseJson = new JSONObject(strLine);
                // Non-string values are coerced, so a boolean result arrives as "true" or "false".
                response = responseJson.getString("result");
                Log.d("trackstatus", response);
            } catch (Exception e) {
                Log.d("NowPlaying error", e.toString());
            }
            return response;
        }
    }

    /**
     * Remove-track task with the same flow as the check task, except for the action name and the
     * logging of the URL.
     */
    public static class removeFavoriteData extends AsyncTask<Void, Void, String> {

        private String trackId;

        public removeFavoriteData(String trackId) {
            this.trackId = trackId;

        }

        @Override
        protected String doInBackground(Void... voids) {
            String response = null;
            String strLine = null;
            try {

                URL url=BaseCommand.
                        buildUrlForActions("remove-track")
                        .withParameter("mode", "favorites")
                        .withParameter("recording_id", trackId).build();


                URL removeFavoriteUrl = new URL(url.toString());
                Log.d("removeFavoriteUrl: ", "" + removeFavoriteUrl);

                HttpURLConnection
                        connection = (HttpURLConnection) removeFavoriteUrl.openConnection();
                InputStream is = connection.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                StringBuilder sb = new StringBuilder();
                strLine = br.readLine();
                br.close();
                connection.disconnect();
                sb.append(strLine);
                Log.d("NowPlaying fav data is:", strLine);
                JSONObject responseJson = new JSONObject(strLine);
                response = responseJson.getString("result");
                Log.d("response of add fav", response);
            } catch (Exception e) {
                Log.d("NowPlaying error", e.toString());
            }
            return response;
        }
    }

    /**
     * Add-track task using the add-track action; as with any AsyncTask, each instance runs once,
     * so a retry needs a new object.
     */
    public static class addFavoriteData extends AsyncTask<Void, Void, String> {

        private String trackId;

        public addFavoriteData(String trackId) {
            this.trackId = trackId;
        }

        @Override
        protected String doInBackground(Void... voids) {
            String response = null;
            String strLine = null;
            try {

                URL url=BaseCommand.
                        buildUrlForActions("add-track")
                        .withParameter("mode", "favorites")
                        .withParameter("recording_id", trackId).build();


                URL addFavoriteUrl = new URL(url.toString());
                Log.d("addFavoriteUrl: ", "" + addFavoriteUrl);

                HttpURLConnection
                        connection = (HttpURLConnection) addFavoriteUrl.openConnection();
                InputStream is = connection.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                StringBuilder sb = new StringBuilder();

                strLine = br.readLine();
                br.close();
                connection.disconnect();
                sb.append(strLine);
                Log.d("NowPlaying fav data is:", strLine);
                JSONObject responseJson = new JSONObject(strLine);
                // A reply without a result key throws here and is logged below, so the task
                // returns null rather than an empty string.
                response = responseJson.getString("result");
                Log.d("response of add fav", response);
            } catch (Exception e) {
                // Every kind of failure shares this branch, so a null return cannot tell a network
                // error from a bad reply.
                Log.d("NowPlaying error", e.toString());
            }
            return response;
        }
    }
}
