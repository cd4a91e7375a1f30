/*
 * Loads the performances of one work, or of one performer, and stores them in the performance
 * table. For a performer, it also stores links in performer_performance. The mode is fixed by
 * workId: the String constructor sets it to -1 and keeps the performer id, while the long
 * constructor keeps the work id. execute picks the action and parameters, parses the list with
 * Gson and queues deletes and inserts in order. It applies them as one batch, then notifies two
 * combined URIs. Both fields cross a parcel so the command can be rebuilt before it executes.
 */
package com.privaza.service.commands;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.privaza.schema.CAProvider;
import com.privaza.service.dto.PerformanceJson;
import com.privaza.service.dto.PerformerJson;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

public class GetPerformancesCommand extends BaseCommand {
    /**
     * -1 selects performer mode; any other value is sent as work_id.
     */
    private long workId;
    private String performerId;
    
    public GetPerformancesCommand() {
        
    }
    
    public GetPerformancesCommand(long workId) {
        super();
        this.workId = workId;
    }
    
    public GetPerformancesCommand(String performerId) {
        super();
        this.workId = -1;
        this.performerId = performerId;
    }

    @Override
    public void execute(Context context) throws MalformedURLException, IOException {
        
        boolean isForWork = workId != -1;
        
        HttpsURLConnection connection;
        
        if (isForWork) {
            connection = (HttpsURLConnection) buildUrlForActions("perf").withParameter("work_id",
                    String.valueOf(workId)).withParameter("mode", "library").build().openConnection();
        }
        else {
            // Performer mode uses a different action keyed by the performer id string.
            connection = (HttpsURLConnection) buildUrlForActions("performer_perf_list").withParameter("performer_id",
                    performerId).withParameter("mode", "library").build().openConnection();
        }

        List<PerformanceJson> results = new Gson().fromJson(new InputStreamReader(connection.getInputStream()),
                new TypeToken<List<PerformanceJson>>(){}.getType());
        connection.disconnect();

        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        
        // In performer mode this performer's old links are deleted first in the same batch, so
        // their link rows end up matching this response. Performance rows themselves are never
        // deleted here.
        if (performerId != null) {
            operations.add(
                    ContentProviderOperation.newDelete(
                            CAProvider.getNoNotifyContentUri("performer_performance"))
                    .withSelection("performer_id = ?", new String[] { performerId }).build()
            );
        }
        
        ContentValues[] values = new ContentValues[results.size()];
        
        int i = 0;

        for (PerformanceJson json: results) {
            ContentValues cv = new ContentValues();
    
            cv.put("_id", json.getId());
            cv.put("release_date", json.getReleaseDate());
            cv.put("album_id", json.getAlbumId());
            // For a performer, the work and composer come from each performance; for a work, every
            // row takes the command's own workId.
            if (!isForWork) {
                cv.put("work_id", json.getWorkId());
                cv.put("work_title", json.getWorkTitle());
                cv.put("composer_id", json.getComposerId());
                cv.put("composer_name", json.getComposerName());
            }
            else {
                cv.put("work_id", workId);
            }
            cv.put("image_url", json.getImageUrl());
            cv.put("tracks", json.getTracks());
            cv.put("dur", json.getDurationSeconds());
            // ord is set before i advances, so the first performance gets 0 and the server's order
            // is kept.
            cv.put("ord", i);
            values[i++] = cv;
            
            List<PerformerJson> performers = json.getPerformers();
            
            // Up to two performers are copied. With three, the third is dropped; with none, both
            // perf column pairs stay unset.
            if (performers.size() > 0) {
                cv.put("perf_1_name", performers.get(0).getName());
                cv.put("perf_1_type", performers.get(0).getType());
            }
            
            if (performers.size() > 1) {
                cv.put("perf_2_name", performers.get(1).getName());
                cv.put("perf_2_type", performers.get(1).getType());
            }
            
            // Built from the performance row's values before cv is reassigned below for the link
            // row.
            operations.add(ContentProviderOperation.newInsert(CAProvider.getNoNotifyContentUri("performance"))
                    .withValues(cv).build());
            
            // Each performance in performer mode also gets a link row pairing performerId with the
            // performance id.
            if (performerId != null) {
                cv = new ContentValues();
                
                cv.put("performer_id", performerId);
                cv.put("performance_id", json.getId());

                operations.add(ContentProviderOperation.newInsert(CAProvider.getNoNotifyContentUri("performer_performance"))
                        .withValues(cv).build());
            }
        }
        
        try {
            ContentResolver resolver = context.getContentResolver();

            // Operations run in queue order: the link delete, then for each performance its insert
            // followed by its link insert.
            resolver.applyBatch(CAProvider.AUTHORITY, operations);
            // The writes used no-notify URIs, so the change is announced here on both combined
            // URIs, and only after the batch succeeds.
            resolver.notifyChange(CAProvider.getContentUri("performance_and_performers"), null);
            resolver.notifyChange(CAProvider.getContentUri("performers_performances"), null);
        }
        catch (Exception e) {
            Log.e("GetPerformancesCommand", "Failed loading performances", e);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must match the private constructor's read order. In work mode performerId is null, which
        // writeString and readString carry as null.
        dest.writeLong(workId);
        dest.writeString(performerId);
    }
    
    private GetPerformancesCommand(Parcel in) {
        workId = in.readLong();
        performerId = in.readString();
    }
    
    public static final Parcelable.Creator<GetPerformancesCommand> CREATOR =
            new Parcelable.Creator<GetPerformancesCommand>() {

                @Override
                public GetPerformancesCommand createFromParcel(Parcel source) {
                    return new GetPerformancesCommand(source);
                }

                @Override
                public GetPerformancesCommand[] newArray(int size) {
                    return new GetPerformancesCommand[size];
                }
            };

    @Override
    public int describeContents() {
        return 0;
    }
}
