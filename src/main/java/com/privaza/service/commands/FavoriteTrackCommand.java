/*
 * Downloads the favorite tracks returned by the "fav-tracks" action in favorites mode and rebuilds
 * the favorite table from them. After Gson parses the response, the table is cleared and one
 * insert per track is queued. The inserts are applied together in one batch, followed by a single
 * change notification on the regular favorite URI. Nothing crosses a parcel, so the parcel
 * constructor and writeToParcel are empty.
 */
package com.privaza.service.commands;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.util.Log;

import com.privaza.schema.CAProvider;
import com.privaza.service.dto.FavPerformer;
import com.privaza.service.dto.FavoriteJson;
import com.privaza.service.dto.Favtrk;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

public class FavoriteTrackCommand extends BaseCommand {

    private static final String TAG = FavoriteTrackCommand.class.getSimpleName();
    private int type;
    /**
     * Package-private; assigned the parsed track list during execute and null before it.
     */
    List<Favtrk> records = null;
    public static final Parcelable.Creator<FavoriteTrackCommand> CREATOR =
            new Parcelable.Creator<FavoriteTrackCommand>() {

                @Override
                public FavoriteTrackCommand createFromParcel(Parcel source) {
                    return new FavoriteTrackCommand(source);
                }

                @Override
                public FavoriteTrackCommand[] newArray(int size) {
                    return new FavoriteTrackCommand[size];
                }
            };


    public FavoriteTrackCommand() {
    }

    /**
     * Reads nothing because writeToParcel writes nothing; a rebuilt command has only default
     * fields.
     */
    public FavoriteTrackCommand(Parcel in) {
    }

    @Override
    public void execute(Context context) throws MalformedURLException,
            IOException {
        HttpsURLConnection connection = (HttpsURLConnection) buildUrlForActions("fav-tracks")
                .withParameter("mode", "favorites").build().openConnection();

        // using Gson to parse the JSON response to a FavoriteJson
        FavoriteJson result = new Gson().fromJson(new InputStreamReader(connection.getInputStream()),FavoriteJson.class);
        connection.disconnect();
        // An empty list still clears the table below and applies an empty batch.
        records = result.getFavtrk();
            Log.e("Result", ""+records.size());
        // adding each record to the favorite table
        ContentResolver resolver = context.getContentResolver();
        // Clears all favorite rows before the new inserts, so stale favorites do not survive a
        // refresh.
        resolver.delete(CAProvider.getNoNotifyContentUri("favorite"), null, null);
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        ContentValues cv = null;
        for(Favtrk record:records){
            Log.e("recordid:", ""+record.getRecordingId());
            cv = new ContentValues();
            cv.put("recording_id",record.getRecordingId());
            cv.put("composer", record.getComposer());
            cv.put("track_title", record.getTrackTitle());
            cv.put("a_id", record.getAId());
            cv.put("img", record.getImg());
            Log.e("RECORDING_ID:", ""+record.getRecordingId());

            List<FavPerformer> perfList = record.getPerformers();
            // add performers
            for (int i = 0; i < Math.min(2, record.getPerformers().size()); i++) {
                cv.put("fav_perf_" + (i + 1) + "_name", perfList.get(i).getName());
                cv.put("fav_perf_" + (i + 1) + "_type", perfList.get(i).getType());
            }

            resolver.delete(CAProvider.getNoNotifyContentUri("favorite"), null, null);
            operations.add(ContentProviderOperation.newInsert(CAProvider.getNoNotifyContentUri("favorite"))
                    .withValues(cv)
                    .build());

        }
            try{
                // One applyBatch call carries every insert for the provider under
                // CAProvider.AUTHORITY.
                resolver.applyBatch(CAProvider.AUTHORITY, operations);
                // Reached only after a successful batch; the inserts used the no-notify URI, so
                // observers are told here.
                resolver.notifyChange(CAProvider.getContentUri("favorite"), null);

            }catch(OperationApplicationException e){
                e.printStackTrace();
                Log.e("OperationApp.Exception", e.toString());
            }catch(RemoteException e){
                e.printStackTrace();
                Log.e("RemoteException", e.toString());
            }

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }
}
