/*
 * Fetches the works under one category, or under a composer when no category is given, from the
 * "work" action in library mode and bulk-inserts them into library_work. The two ids cross a
 * parcel so the command can be rebuilt before execute runs. Each stored row combines the server's
 * id, name and type with the ids used for the request and the row's position in the response.
 */
package com.privaza.service.commands;

import android.content.ContentValues;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.privaza.schema.CAProvider;
import com.privaza.service.dto.CategoryJson;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

public class GetCategoryDataCommand extends BaseCommand {
    /**
     * A value of -1 means no category: execute then queries by composerId and stores a null
     * parent_id.
     */
    private long categoryId;
    private long composerId;
    
    public GetCategoryDataCommand() {
    }
    
    public GetCategoryDataCommand(long composerId, long categoryId) {
        super();
        
        this.composerId = composerId;
        this.categoryId = categoryId;
    }

    @Override
    public void execute(Context context) throws MalformedURLException,
            IOException {
        
        UrlBuilder builder = buildUrlForActions("work");
        
        // Exactly one filter is sent, category_id when a category is set and composer_id
        // otherwise.
        if (categoryId != -1) {
            builder.withParameter("category_id", String.valueOf(categoryId));
        }
        else {
            builder.withParameter("composer_id", String.valueOf(composerId));
        }
        
        HttpsURLConnection connection = (HttpsURLConnection) builder.withParameter("mode", "library").build()
                .openConnection();
        
        List<CategoryJson> results = new Gson().fromJson(new InputStreamReader(connection.getInputStream()),
                new TypeToken<List<CategoryJson>>(){}.getType());
        
        ContentValues[] values = new ContentValues[results.size()];
        
        int i = 0;

        for (CategoryJson json: results) {
            ContentValues cv = new ContentValues();
    
            cv.put("_id", json.getId());
            // &#039; is the HTML numeric entity for an apostrophe; replacing it stores names with
            // a plain apostrophe.
            cv.put("name", json.getName().replace("&#039;", "\'"));
            cv.put("composer_id", composerId);
            // With categoryId -1 the parent is stored as null; otherwise the category becomes each
            // work's parent.
            cv.put("parent_id", (categoryId == -1) ? null : categoryId);
            cv.put("type", json.getType());
            // i is stored before it is incremented, so the first work gets ord 0 and lands in
            // values[0], and the second gets ord 1 in values[1].
            cv.put("ord", i++);
            
            values[i - 1] = cv;   
        }
        
        // All rows go in with one bulkInsert on the regular URI; no existing rows are deleted
        // first.
        context.getContentResolver().bulkInsert(CAProvider.getContentUri("library_work"), values);
    }
    
    public static final Parcelable.Creator<GetCategoryDataCommand> CREATOR =
            new Parcelable.Creator<GetCategoryDataCommand>() {

                @Override
                public GetCategoryDataCommand createFromParcel(Parcel source) {
                    return new GetCategoryDataCommand(source);
                }

                @Override
                public GetCategoryDataCommand[] newArray(int size) {
                    return new GetCategoryDataCommand[size];
                }
            };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the private constructor's reads: categoryId first, then
        // composerId.
        dest.writeLong(categoryId);
        dest.writeLong(composerId);
    }
    
    private GetCategoryDataCommand(Parcel in) {
        categoryId = in.readLong();
        composerId = in.readLong();
    }
    
}
