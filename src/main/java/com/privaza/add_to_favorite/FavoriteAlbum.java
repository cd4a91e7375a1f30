/*
 * Three background tasks add, check and remove an album in the user's favorites on the server.
 * Each task takes an album id in its constructor and builds an action URL with mode=favorites and
 * a_id set to that id. It then sends the request on a worker thread through AsyncTask, reads only
 * the first line of the reply as a JSON object and returns its "result" field as text. Any failure
 * is logged and yields null, so callers must treat null as an unknown outcome rather than a
 * negative answer.
 */
package com.privaza.add_to_favorite;

import android.os.AsyncTask;
import android.util.Log;

import com.privaza.service.commands.BaseCommand;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class FavoriteAlbum {
    /**
     * Task that asks the server to add the album to favorites; the id stays fixed for the task's
     * life because an AsyncTask instance can only be executed once.
     */
    public static class addFavoriteAlbum extends AsyncTask<Void, Void, String> {
        private String album_id;

        public addFavoriteAlbum(String album_id) {
            this.album_id = album_id;
        }

        @Override
        protected String doInBackground(Void... voids) {
            // Stays null unless every step up to reading "result" succeeds.
            String response = null;
            String strLine = null;
            try {
                // The action name selects the server operation and the album id goes in as a_id,
                // e.g. id 42 gives the parameters mode=favorites and a_id=42.
                URL url = BaseCommand.
                        buildUrlForActions("add-album")
                        .withParameter("mode", "favorites")
                        .withParameter("a_id", album_id).build();

                URL add_Fav_Album_Url = new URL(url.toString());
                Log.d("add_Fav_Album_Url: ", "" + add_Fav_Album_Url);
                HttpURLConnection
                        connection = (HttpURLConnection) add_Fav_Album_Url.openConnection();

                // getInputStream sends the request with the default GET method and throws an
                // IOException for HTTP error statuses, which drops into the catch below.
                InputStream is = connection.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                StringBuilder sb = new StringBuilder();

                // Only the first line is read, so the reply must be one-line JSON; a multi-line
                // body would be cut off and fail to parse.
                strLine = br.readLine();
                br.close();
                connection.disconnect();
                sb.append(strLine);
                Log.d("NowPlay fav album data:", strLine);
                // A null line, from an empty body, makes this step or the log above it throw, so
                // response stays null.
                JSONObject responseJson = new JSONObject(strLine);
                // getString coerces a non-string value, so a boolean true comes back as the text
                // "true"; a missing key throws JSONException and leaves response null.
                response = responseJson.getString("result");
                Log.d("resp of add fav album", response);
            } catch (Exception e) {
                // Catching Exception means network, parse and missing-key errors all end the same
                // way: logged, with a null return.
                Log.d("NowPlaying Album error", e.toString());
            }
            return response;
        }
    }

    /**
     * Same request and parsing as the add task but with the check-album action; the returned text
     * is the server's status for this album.
     */
    public static class checkFavoriteAlbum extends AsyncTask<Void, Void, String> {

        private String album_Id;

        public checkFavoriteAlbum(String album_Id) {
            this.album_Id = album_Id;
        }

        @Override
        protected String doInBackground(Void... voids) {
            String response = null;
            String strLine = null;
            try {
                URL url = BaseCommand.
                        buildUrlForActions("check-album")
                        .withParameter("mode", "favorites")
                        .withParameter("a_id", album_Id).build();

                URL chkFavAlbumUrl = new URL(url.toString());
                Log.d("chkFavAlbumUrl: ", "" + chkFavAlbumUrl);

                HttpURLConnection
                        connection = (HttpURLConnection) chkFavAlbumUrl.openConnection();

                InputStream is = connection.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                StringBuilder sb = new StringBuilder();

                strLine = br.readLine();
                br.close();
                connection.disconnect();
                sb.append(strLine);
                Log.d("NowPlayng fav album is:", strLine);
                Log.d("NowPlaying album id is:", album_Id);

                JSONObject responseJson = new JSONObject(strLine);
                response = responseJson.getString("result");
                Log.d("albumStatus", response);
            } catch (Exception e) {
                Log.d("NowPlying chk album err", e.toString());
            }
            return response;
        }
    }


    /**
     * Uses the remove-album action; apart from the action name and log tags it follows the add
     * task step for step.
     */
    public static class removeFavoriteAlbum extends AsyncTask<Void, Void, String> {
        private String albumId;

        public removeFavoriteAlbum(String albumId) {
            this.albumId = albumId;
        }

        @Override
        protected String doInBackground(Void... voids) {
            String response = null;
            String strLine = null;
            try {

                URL url = BaseCommand.
                        buildUrlForActions("remove-album")
                        .withParameter("mode", "favorites")
                        .withParameter("a_id", albumId).build();

                URL removeFavAlbumUrl = new URL(url.toString());
                Log.d("removeFavAlbumUrl: ", "" + removeFavAlbumUrl);
                HttpURLConnection
                        connection = (HttpURLConnection) removeFavAlbumUrl.openConnection();
                InputStream is = connection.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                StringBuilder sb = new StringBuilder();

                strLine = br.readLine();
                br.close();
                connection.disconnect();
                sb.append(strLine);
                Log.d("NowPlaying fav Album :", strLine);
                JSONObject responseJson = new JSONObject(strLine);
                response = responseJson.getString("result");
                Log.d("response of add fav", response);
            } catch (Exception e) {
                Log.d("NowPlaying error", e.toString());
            }
            return response;
        }
    }
}
