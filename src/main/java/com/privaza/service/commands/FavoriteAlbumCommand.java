/*
 * Downloads the favorite albums returned by the "fav-albums" action in favorites mode and replaces
 * the contents of the favorite_album table with them. execute opens an HTTPS connection from the
 * inherited URL builder and parses the body with Gson. It then clears the table, turns each record
 * into one ContentValues row and applies all inserts as a single content-provider batch. Writes
 * use the no-notify URI, and one notifyChange on the regular URI follows the batch. The command
 * carries no parameters, so its parcel methods write and read nothing.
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
import com.privaza.service.dto.AlbumPerformer;
import com.privaza.service.dto.Favalb;
import com.privaza.service.dto.FavoriteAlbumJson;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

public class FavoriteAlbumCommand extends BaseCommand{
    private static final String TAG = FavoriteAlbumCommand.class.getSimpleName();
    private int type;
    /**
     * Set from the parsed response in execute and null until then.
     */
    private List<Favalb> album_records = null;
    public static final Parcelable.Creator<FavoriteAlbumCommand> CREATOR =
            new Parcelable.Creator<FavoriteAlbumCommand>() {

                @Override
                public FavoriteAlbumCommand createFromParcel(Parcel source) {
                    return new FavoriteAlbumCommand(source);
                }

                @Override
                public FavoriteAlbumCommand[] newArray(int size) {
                    return new FavoriteAlbumCommand[size];
                }
            };


    public FavoriteAlbumCommand() {
    }

    /**
     * Reads nothing, matching writeToParcel, which writes nothing, so a rebuilt command starts
     * with default fields.
     */
    public FavoriteAlbumCommand(Parcel in) {
    }

    @Override
    public void execute(Context context) throws MalformedURLException,
            IOException {
        Log.e("FavoriteAlbumCommand", "execute method");
        HttpsURLConnection connection = (HttpsURLConnection) buildUrlForActions("fav-albums")
                .withParameter("mode", "favorites").build().openConnection();

        // using Gson to parse the JSON response to a FavoriteAlbumJson
        FavoriteAlbumJson result = new Gson().fromJson(new InputStreamReader(connection.getInputStream()),FavoriteAlbumJson.class);
        connection.disconnect();
        // An empty list still reaches the delete below, leaving the table empty and the batch with
        // no operations.
        album_records = result.getFavalb();

        Log.e("Album_Result", ""+album_records.size());
        // adding each record to the favorite album table
        ContentResolver resolver = context.getContentResolver();
        // A null selection removes every favorite_album row, so after the batch the table holds
        // only this response's records.
        resolver.delete(CAProvider.getNoNotifyContentUri("favorite_album"), null, null);
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        ContentValues cv = null;
        for(Favalb record:album_records){
            Log.e("album_record_id:", ""+record.getAId());
            cv = new ContentValues();
            cv.put("a_id",record.getAId());
            cv.put("label", record.getLabel());
            cv.put("release_date", record.getReleaseDate());
            cv.put("dur", record.getDur());
            cv.put("img", record.getImg());

            List<AlbumPerformer> perfList = record.getPerformers();
            // add performers
            for (int i = 0; i < Math.min(2, record.getPerformers().size()); i++) {
                cv.put("fav_alb_perf_" + (i + 1) + "_name", perfList.get(i).getName());
                cv.put("fav_alb_perf_" + (i + 1) + "_type", perfList.get(i).getType());
            }

            resolver.delete(CAProvider.getNoNotifyContentUri("favorite_album"), null, null);
            operations.add(ContentProviderOperation.newInsert(CAProvider.getNoNotifyContentUri("favorite_album"))
                    .withValues(cv)
                    .build());

        }
        try{
            // All queued inserts go to the provider named by CAProvider.AUTHORITY in one
            // applyBatch call.
            resolver.applyBatch(CAProvider.AUTHORITY, operations);
            // Runs only when the batch did not throw, and announces the change on the regular URI
            // because the inserts used the no-notify one.
            resolver.notifyChange(CAProvider.getContentUri("favorite_album"), null);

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
